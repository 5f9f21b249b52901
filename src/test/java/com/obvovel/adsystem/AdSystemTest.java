/*
 * Robolectric tests of the ad SDK, built on SdkTest, which supplies the started activity, a shared
 * events list, a local server and helpers such as communicator and happened. Each test records
 * what its listeners see as strings in events and asserts on their presence or order. Together
 * they cover the AdSystem instance's activity binding and callback queue, the one-at-a-time
 * permission queue, and the Communicator's refresh cycle and cached replay. They also cover
 * Session cancellation, refusal of badly signed replies, and the Privacy consent states.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.preference.PreferenceManager;

import com.seldera.gear.GearActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Device;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest extends SdkTest {
    /**
     * The instance is bound to the activity the base class started; pause().resume() on the
     * Robolectric controller must reach the registered listener in that order.
     */
    @Test public void sdkInstanceFollowsTheActivityAndRunsQueuedCallbacks() {
        AdSystem adSystem = AdSystem.GetInstance();
        assertSame(device.activity, adSystem.GetActivity());
        assertSame(GearActivity.getRoot(), adSystem.GetRootView());
        AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification() {
            @Override public void OnPause() { events.add("pause"); }
            @Override public void OnResume() { events.add("resume"); }
            @Override public void OnPlayerIdSet(String playerId) { events.add("player " + playerId); }
            @Override public void OnRemotePushNotificationsTokenSet(String token) { events.add("token " + token); }
        };
        adSystem.AddListener(listener);
        device.controller.pause().resume();
        assertEquals(List.of("pause", "resume"), events.subList(0, 2));

        // Drains anything queued during setup, so the count asserted below is the one callback
        // added here.
        adSystem.ExecuteCallbacks();
        // AddCallback only queues; nothing runs until ExecuteCallbacks, which returns how many
        // callbacks it ran, 1 here.
        assertTrue(adSystem.AddCallback(() -> events.add("callback")));
        assertFalse(events.contains("callback"));
        assertEquals(1, adSystem.ExecuteCallbacks());
        assertTrue(events.contains("callback"));

        adSystem.SetPlayerId("chef-7");
        adSystem.SetRemotePushNotificationsToken("push-1");
        assertEquals("chef-7", adSystem.GetPlayerId());
        assertTrue(events.contains("player chef-7") && events.contains("token push-1"));
    }

    @Test public void permissionRequestsAreAnsweredOneAtATime() {
        AdSystem adSystem = AdSystem.GetInstance();
        // Two requests are queued; answerPermission answers the oldest pending one and returns its
        // permission, so phone is answered before location.
        adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, () -> events.add("phone granted"), () -> events.add("phone denied"));
        adSystem.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, () -> events.add("location granted"), () -> events.add("location denied"));
        assertEquals(Manifest.permission.READ_PHONE_STATE, Device.answerPermission(device.activity, true));
        assertEquals(List.of("phone granted"), events);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, Device.answerPermission(device.activity, false));
        assertEquals(List.of("phone granted", "location denied"), events);
        // Granted already: no dialog.
        adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, () -> events.add("phone again"), null);
        assertTrue(events.contains("phone again"));
    }

    @Test public void decliningTheRationaleDialogMovesOnToTheNextRequest() {
        AdSystem adSystem = AdSystem.GetInstance();
        // The start's own request is answered first, so that the next one is the first of a queue.
        Device.answerPermission(device.activity, false);
        List<Runnable> declines = new ArrayList<>();
        // The dialog listener receives the permission and its accept and decline runnables; the
        // declines are kept to run by hand below.
        adSystem.SetPermissionDialogListener((permission, accept, decline) -> {
            events.add("dialog " + permission);
            declines.add(decline);
        });
        // With a rationale wanted for both permissions, each request goes through the dialog
        // listener instead of the system prompt.
        org.robolectric.Shadows.shadowOf(device.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        org.robolectric.Shadows.shadowOf(device.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, null, () -> events.add("phone denied"));
        adSystem.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, null, null);
        declines.get(0).run();
        // The location dialog appears only after the phone decline has run its denied callback, so
        // dialogs come one at a time.
        assertEquals(List.of("dialog " + Manifest.permission.READ_PHONE_STATE, "phone denied", "dialog " + Manifest.permission.ACCESS_COARSE_LOCATION), events);
    }

    @Test public void sessionRefreshesFromTheServerAndReplaysTheCache() throws Exception {
        // This key matches the one the test server signs with, so replies pass Validate; the test
        // at 927 shows the failing case.
        Communicator communicator = communicator("canteen-secret-1");
        communicator.Start();
        assertTrue(happened("refresh 1 2"));
        assertTrue(happened("received"));
        // The first request sent is the session start: command "ss" with the app's name.
        JSONObject sent = server.requests.get(0);
        assertEquals("ss", sent.getString("cm"));
        assertEquals("canteen-online-hd", sent.getString("app"));
        // No IMEI or Android id on this device: the advertising id is the device id.
        assertEquals(communicator.GetDeviceID(), sent.getString("idfa"));
        assertFalse(communicator.GetDeviceID().isEmpty());
        // The server asked for the next refresh in 2 s.
        assertTrue(happened("refresh 2 2"));
        assertNotNull(communicator.GetLastResponseJson());

        // Changing the language triggers another refresh whose request carries the new "lang".
        communicator.SetLanguage("de");
        assertTrue(happened("language de"));
        assertTrue(happened("refresh 3 2"));
        assertEquals("de", server.requests.get(server.requests.size() - 1).getString("lang"));

        // Errors go out as their own "err" request with the message Base64-encoded, decoded here
        // to compare.
        communicator.ReportError("tray empty", true);
        JSONObject error = server.requests.get(server.requests.size() - 1);
        assertEquals("err", error.getString("cm"));
        assertEquals("tray empty", new String(Base64.decode(error.getString("msg"))));
        communicator.Release();

        // A new session starts from the saved response before the network answers.
        events.clear();
        // A fresh Communicator with the same key must report "cache 2", replaying the reply saved
        // by the first session.
        Communicator again = communicator("canteen-secret-1");
        again.Start();
        assertTrue(happened("cache 2"));
        again.Release();
    }

    @Test public void aRequestStartedRightAfterACancelGetsOnlyItsOwnResult() throws Exception {
        // A localhost address that gives no reply, so a request there ends in OnSessionFailed.
        Session session = new Connection(new java.net.URL[]{new java.net.URL("http://127.0.0.1:9/")}).OpenSession();
        session.SetListener(new Session.Listener() {
            @Override public void OnSessionFailed(Error error, Object userData) { events.add("failed " + userData); }
            @Override public void OnSessionCanceled(Object userData) { events.add("canceled " + userData); }
        });
        session.Request(new Request.Data(new JSONObject()), "first");
        // The cancel lands while "first" is in flight; the checks below show it is not reported
        // against the request started right after it.
        session.Cancel();
        session.Request(new Request.Data(new JSONObject()), "second");
        assertTrue(happened("failed second"));
        assertFalse(events.contains("canceled second"));
        // A refresh interval that isn't a number falls back to the default.
        assertEquals(60, Utils.OptLongFormJson(new JSONObject().put("Refresh", "soon"), "Refresh", 60));
    }

    @Test public void replyWithAWrongContentHashIsRefusedAndRetried() throws Exception {
        // A key that differs from the server's, so each reply's Content-Hash fails Validate and
        // its body is dropped.
        Communicator communicator = communicator("not-the-key");
        communicator.Start();
        assertTrue(happened("failed 1"));
        assertTrue(happened("receive failed"));
        // No refresh is reported, because a reply that fails validation is never used.
        assertFalse(events.stream().anyMatch(e -> e.startsWith("refresh")));
        assertNull(communicator.GetLastResponse());
        // The retry is queued for a minute later.
        java.lang.reflect.Field field = Communicator.class.getDeclaredField("executor");
        field.setAccessible(true);
        java.util.concurrent.ScheduledThreadPoolExecutor executor = (java.util.concurrent.ScheduledThreadPoolExecutor) field.get(communicator);
        long delay = ((java.util.concurrent.ScheduledFuture<?>) executor.getQueue().peek()).getDelay(java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(delay > 50 && delay <= 60);
        communicator.Release();
    }

    @Test public void consentLoadsShowsItsFormsAndConfiguresGoogleAds() {
        Privacy privacy = AdSystem.GetInstance().GetPrivacy();
        Privacy.IPrivacy listener = new Privacy.IPrivacy() {
            @Override public void OnGDPRConsentInfoLoaded() { events.add("loaded"); }
            @Override public void OnGDPRConsentPopupClosed() { events.add("closed"); }
        };
        // kept holds a strong reference to the listener for the length of the test.
        kept.add(listener);
        privacy.AddListener(listener, false);
        // The consent information loaded while the activity started.
        assertEquals(Privacy.EGDPRConsentStatus.REQUIRED, privacy.GetGDPRConsentStatus());
        assertFalse(privacy.CanRequestAds());

        privacy.RequestGDPRConsentPopup();
        assertTrue(happened("closed"));
        assertEquals(Privacy.EGDPRConsentStatus.OBTAINED, privacy.GetGDPRConsentStatus());
        assertTrue(privacy.CanRequestAds());
        assertEquals(Privacy.EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());

        // 754 zeros then "1": only position 755 of the vendor consent string is set.
        String google = "0".repeat(754) + "1";
        PreferenceManager.getDefaultSharedPreferences(device.activity).edit()
            .putString("IABTCF_PurposeConsents", "1111111111")
            .putString("IABTCF_VendorConsents", google).commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());
        assertTrue(privacy.HasGDPRConsentForPurpose(7, Privacy.EGDPRVendor.GOOGLE));
        // Each string below clears one purpose character: clearing the third gives
        // NONPERSONALIZED, the first LIMITED, the seventh NONE.
        PreferenceManager.getDefaultSharedPreferences(device.activity).edit().putString("IABTCF_PurposeConsents", "1101111111").commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.NONPERSONALIZED, privacy.GetGoogleAdsConfiguration());
        PreferenceManager.getDefaultSharedPreferences(device.activity).edit().putString("IABTCF_PurposeConsents", "0111111111").commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.LIMITED, privacy.GetGoogleAdsConfiguration());
        PreferenceManager.getDefaultSharedPreferences(device.activity).edit().putString("IABTCF_PurposeConsents", "1111110111").commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.NONE, privacy.GetGoogleAdsConfiguration());

        events.clear();
        // The options popup closes through the same OnGDPRConsentPopupClosed callback as the
        // consent popup.
        privacy.ShowGDPROptionsPopup();
        assertTrue(happened("closed"));
        // Reset takes the status back to UNKNOWN, not to the REQUIRED seen at start.
        privacy.ResetGDPRConsent();
        assertEquals(Privacy.EGDPRConsentStatus.UNKNOWN, privacy.GetGDPRConsentStatus());
    }
}
