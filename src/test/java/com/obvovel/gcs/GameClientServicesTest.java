/*
 * Exercises the Utils entry points that native code calls, with MainActivity launched under
 * Robolectric. Each test clears the Engine call log, shows a 640x480 surface and waits for the
 * game loop's first native call. Results are then read back as native call strings. Push and local
 * notifications are driven by firing their saved intents at the receivers by hand. Downloads and
 * connectivity checks run against FileServer on the loopback address. Teardown finishes any device
 * still held and then calls Device.end.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.canteenonlinehd.FirebaseNotificationListener;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.Device;
import stub.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameClientServicesTest {
    Device device;
    NotificationManager notifications;

    @Before public void start() {
        Engine.clear();
        device = Device.launch(true);
        device.showSurface(640, 480);
        Device.await("GameLoop.nativeLoop(");
        notifications = (NotificationManager) device.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After public void end() throws InterruptedException {
        // A test that finishes its own device sets the field to null, so it is not finished a
        // second time here.
        if (device != null)
            device.finish();
        Device.end();
    }

    /**
     * Lowercase hex of the MD5 digest, two digits per byte. Utils.GetFileHash must return its hash
     * in this same form.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Waits up to 5 s for at least count notifications and returns them all, which may be more
     * than count.
     */
    List<Notification> shown(int count) {
        Device.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() >= count, 5000);
        return shadowOf(notifications).getAllNotifications();
    }

    @Test public void startUpHandsTheActivityToNativeAndTeardownUndoesIt() throws InterruptedException {
        // Start-up hands native the activity's class name, creates the canteen_notifications
        // channel and registers a NetworkChangeReceiver. Finishing the device must empty the
        // package name and unregister that receiver.
        assertEquals("Utils.Init(\"com.obvovel.canteenonlinehd.MainActivity\")", Engine.await("Utils.Init", 0));
        assertNotNull(notifications.getNotificationChannel("canteen_notifications"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(r -> r.broadcastReceiver instanceof Utils.NetworkChangeReceiver));
        assertEquals("com.obvovel.canteenonlinehd", Utils.GetPackageName());
        assertFalse(Utils.GetAppSetID().isEmpty());
        device.finish();
        device = null;
        assertEquals("", Utils.GetPackageName());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(r -> r.broadcastReceiver instanceof Utils.NetworkChangeReceiver));
    }

    @Test public void deepLinksReachNativeOnceItIsReady() {
        // A deep link that arrives before native is ready is held back. Utils.OnInit passes it on,
        // and later links go through at once.
        device.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("canteen://reward/7")));
        assertNull(Engine.await("Utils.CheckDeepLinkUrl", 0));
        Utils.OnInit();
        assertEquals("Utils.CheckDeepLinkUrl(\"canteen://reward/7\")", Engine.await("Utils.CheckDeepLinkUrl", 0));
        Engine.clear();
        device.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("canteen://menu")));
        assertEquals("Utils.CheckDeepLinkUrl(\"canteen://menu\")", Engine.await("Utils.CheckDeepLinkUrl", 0));
    }

    @Test public void pushMessagesAreShownAndTheirTapsCloseAndSnoozeReachTheGame() throws Exception {
        // The messaging service is built and created directly; a new token reaches native
        // unchanged.
        FirebaseNotificationListener service = Robolectric.buildService(FirebaseNotificationListener.class).create().get();
        service.onNewToken("token-9");
        assertEquals("FirebaseNotificationListener.nativeOnNewToken(\"token-9\")", Engine.await("FirebaseNotificationListener.nativeOnNewToken", 0));

        Bundle data = new Bundle();
        data.putString("title", "Lunch is served");
        data.putString("body", "Soup");
        data.putString("message", "lunch");
        data.putString("action", "open_menu");
        data.putString("url", "notification_icon");
        // The picture layout makes the notification carry EXTRA_PICTURE.
        data.putString("layout_priority", "picture");
        // Three buttons: Later with id snooze and delay 60, Dismiss with no id, and Eat with id
        // eat. Each becomes one notification action, in this order.
        data.putString("btns", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":60},{\"title\":\"Dismiss\"},{\"title\":\"Eat\",\"id\":\"eat\"}]");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = shown(1).get(0);
        assertEquals("Lunch is served", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Soup", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(3, notification.actions.length);

        // The user taps the notification: the OS starts the activity with its intent.
        device.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The user presses "Dismiss", then "Later".
        Context app = RuntimeEnvironment.getApplication();
        // actions[1] is Dismiss, the button without an id, which is reported to native as action
        // close.
        Intent close = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        new NotificationCloseReceiver().onReceive(app, close);
        // The game thread checks; a tap stored before the main thread delivers waits for the next check.
        Thread game = new Thread(Utils::CheckPushNotificationActions);
        // Joining the thread makes sure the check has finished before the next tap is stored.
        game.start();
        game.join();
        // This Eat tap is stored after the check has run, so it reaches native only on the next
        // CheckPushNotificationActions call below.
        NotificationCloseReceiver.handleNotificationContent(app, "eat", "lunch", 5, false);
        // Waits for exactly the two earlier taps: the content tap as open_menu and Dismiss as
        // close.
        Device.idleUntil(() -> Engine.calls().stream().filter(c -> c.startsWith("Utils.OnPushNotificationAction")).count() == 2, 2000);
        List<String> actions = Engine.calls();
        assertTrue(actions.stream().anyMatch(c -> c.startsWith("Utils.OnPushNotificationAction(\"lunch\", \"open_menu\", false,")));
        assertTrue(actions.stream().anyMatch(c -> c.startsWith("Utils.OnPushNotificationAction(\"lunch\", \"close\", false,")));
        Utils.CheckPushNotificationActions();
        assertNotNull(Device.await("Utils.OnPushNotificationAction(\"lunch\", \"eat\", false,"));

        // Cancelling all notifications first makes the snoozed re-post the only one shown
        // afterwards.
        notifications.cancelAll();
        // actions[0] is Later with delay 60, so an alarm must be set about 60 s ahead. The check
        // allows 5 s of slack, accepting anything from 55000 ms on.
        new NotificationCloseReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 55000);
        // Firing the alarm's intent at the close receiver posts the same notification again.
        new NotificationCloseReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("Lunch is served", shown(1).get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Two pushes sent a second apart must keep separate pending intents. Soup's content intent
     * must still carry soup, and its delete intent must not have been cancelled by cake's.
     */
    @Test public void eachPushKeepsItsOwnTapAndSwipe() throws Exception {
        FirebaseNotificationListener service = Robolectric.buildService(FirebaseNotificationListener.class).create().get();
        for (String dish : new String[]{"soup", "cake"}) {
            Bundle data = new Bundle();
            data.putString("title", "Canteen");
            data.putString("body", dish);
            data.putString("message", dish);
            data.putString("action", "open_menu");
            data.putString("url", "");
            data.putString("layout_priority", "text");
            service.onMessageReceived(new RemoteMessage(data));
            // Notification ids count seconds.
            Thread.sleep(1100);
        }
        Notification soup = shown(2).stream().filter(n -> "soup".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
        Bundle tapped = shadowOf(soup.contentIntent).getSavedIntent().getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        assertEquals("soup", tapped.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE));
        assertFalse(shadowOf(soup.deleteIntent).isCanceled());
    }

    @Test public void localNotificationsFireShowAndAreAllDismissed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scheduling takes either a JSON description or separate title, body, an empty string and
        // message. Both forms also take a number after the description.
        Utils.ScheduleLocalNotification("{title:'Bonus', body:'Daily bonus ready', action:'bonus', message:'daily', btns:[],"
            + " url:'', layout_priority:'text', hide_content_icon:'false'}", 60);
        Utils.ScheduleLocalNotification("Chef", "Your soup is ready", "", 120, "soup");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Each schedule call sets its own alarm, so the two calls give two alarms.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            new LocalNotifications.AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        List<Notification> shown = shown(2);
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "Chef".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        Utils.CheckPushNotificationActions();
        // The local notification for message soup is reported with action default and true as the
        // third value, whereas the push taps above carry false.
        assertNotNull(Device.await("Utils.OnPushNotificationAction(\"soup\", \"default\", true,"));

        // A new process keeps the alarms it didn't set apart from its own.
        device.finish();
        device = Device.launch(true);
        Utils.ScheduleLocalNotification("Chef", "Dessert", "", 300, "cake");
        // After dismissing, no notification is shown and no alarm remains: not the new one, and
        // not the two set before the relaunch.
        Utils.DismissAllLocalNotifications();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test public void downloadsReportProgressFinishResumeAndFailure() throws Exception {
        // Seed 1 gives the same 20000 bytes on every run.
        byte[] content = new byte[20000];
        new Random(1).nextBytes(content);
        try (FileServer server = new FileServer()) {
            server.files.put("/dlc/menu.bin", content);
            String root = Utils.GetPathToRootFolder();
            assertTrue(root.endsWith("/"));
            // Registers 1000 blocks with 400 free and 400 available for the root. With 4096-byte
            // blocks, free space is 400 * 4096 = 1638400 bytes.
            org.robolectric.shadows.ShadowStatFs.registerStats(root, 1000, 400, 400);
            assertEquals(400L * 4096, Utils.GetFreeSpaceOnDevice());

            // Id 7 and the last number come back in every result call. Here they are 7 and 1,
            // which is how each download's results are told apart below.
            Utils.DownloadFile(7, server.url("/dlc/menu.bin"), "dlc/menu.bin", "player-1", 0, 1);
            assertEquals("Utils.OnFinish(7, 1)", Device.await("Utils.OnFinish(7, 1)"));
            // Progress reports bytes done and the total; the final report for the whole file is
            // 20000 of 20000.
            assertNotNull(Engine.await("Utils.OnRegisterProgress(7, 1, 20000, 20000)", 0));
            assertEquals(md5(content), Utils.GetFileHash("dlc/menu.bin"));

            // A leftover .tmp holding the first 5000 bytes makes the download resume. The request
            // carries bytes=5000-, the server sends the other 15000 bytes, and the joined file
            // matches the full hash.
            File partial = new File(root + "dlc/again.bin.tmp");
            Files.write(partial.toPath(), java.util.Arrays.copyOf(content, 5000));
            Utils.DownloadFile(7, server.url("/dlc/menu.bin"), "dlc/again.bin", "player-1", 0, 2);
            assertNotNull(Device.await("Utils.OnFinish(7, 2)"));
            assertEquals("bytes=5000-", server.ranges.get("/dlc/menu.bin"));
            assertEquals(md5(content), Utils.GetFileHash("dlc/again.bin"));

            // A server that ignores the range sends the whole file, which replaces the partial one.
            Files.write(new File(root + "dlc/whole.bin.tmp").toPath(), java.util.Arrays.copyOf(content, 5000));
            server.ignoreRanges = true;
            Utils.DownloadFile(7, server.url("/dlc/menu.bin"), "dlc/whole.bin", "player-1", 0, 5);
            assertNotNull(Device.await("Utils.OnFinish(7, 5)"));
            // Progress ends at 20000 of 20000, so the full body replaced the 5000 leftover bytes
            // rather than being appended after them.
            assertNotNull(Engine.await("Utils.OnRegisterProgress(7, 5, 20000, 20000)", 0));
            assertEquals(md5(content), Utils.GetFileHash("dlc/whole.bin"));
            server.ignoreRanges = false;
            // A whole leftover can't be resumed: that try fails, and the next one starts over.
            Files.write(new File(root + "dlc/done.bin.tmp").toPath(), content);
            Utils.DownloadFile(7, server.url("/dlc/menu.bin"), "dlc/done.bin", "player-1", 0, 6);
            // A 20000-byte leftover asks for bytes=20000-, which the server answers with 416, so
            // this try fails. The next try with the same path then succeeds.
            assertNotNull(Device.await("Utils.OnFail(7, 6"));
            Utils.DownloadFile(7, server.url("/dlc/menu.bin"), "dlc/done.bin", "player-1", 0, 8);
            assertNotNull(Device.await("Utils.OnFinish(7, 8)"));
            assertEquals(md5(content), Utils.GetFileHash("dlc/done.bin"));

            Utils.DownloadFile(7, server.url("/dlc/none.bin"), "dlc/none.bin", "player-1", 0, 3);
            // A 404 for a missing file is reported as OnFail with 5 as its last value.
            assertEquals("Utils.OnFail(7, 3, 5)", Device.await("Utils.OnFail(7, 3"));

            // After CancelDownloads, a new download of a missing file reports no failure within
            // the 500 ms that follow.
            Utils.CancelDownloads();
            Utils.DownloadFile(7, server.url("/dlc/none.bin"), "dlc/none.bin", "player-1", 0, 4);
            Device.idleUntil(() -> false, 500);
            assertNull(Engine.await("Utils.OnFail(7, 4", 0));
        }
    }

    @Test public void hashesOfFilesAndData() throws Exception {
        byte[] content = "canteen".getBytes();
        // GetFileHash takes a path relative to the root folder and returns an empty string for a
        // missing file.
        Files.write(new File(Utils.GetPathToRootFolder() + "menu.txt").toPath(), content);
        assertEquals(md5(content), Utils.GetFileHash("menu.txt"));
        assertEquals("", Utils.GetFileHash("missing.txt"));
        // The async form returns an index at once and later reports the same MD5 under that index.
        int index = Utils.GetFileHashAsync("menu.txt");
        assertEquals("Utils.OnCalculatedHash(" + index + ", \"" + md5(content) + "\")", Device.await("Utils.OnCalculatedHash(" + index));
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content))
            sha1.append(String.format("%02x", b));
        // GetDataHash hashes the bytes in memory with SHA-1, not MD5.
        assertEquals(sha1.toString(), Utils.GetDataHash(content));
    }

    @Test public void connectivityIsReportedAndChecked() throws Exception {
        assertTrue(Utils.IsConnectedToInternet());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, IsConnectedToInternet is false, while GetNetworkType still
        // returns 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Utils.IsConnectedToInternet());
        assertEquals(1, Utils.GetNetworkType());
        // The broadcast reaches the NetworkChangeReceiver registered at start-up, which tells
        // native the connection is gone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(Device.await("Utils.OnInternetDisconnected()"));

        try (FileServer server = new FileServer()) {
            server.files.put("/ok", new byte[]{1});
            // The check passes when one URL answers: /none gives 404 but /ok answers, so the
            // result is true. With /none alone it is false.
            Utils.CheckInternetConnection(new String[]{server.url("/none"), server.url("/ok")}, 2);
            assertEquals("Utils.OnInternetConnectionCheck(true)", Device.await("Utils.OnInternetConnectionCheck"));
            Engine.clear();
            Utils.CheckInternetConnection(new String[]{server.url("/none")}, 1);
            assertEquals("Utils.OnInternetConnectionCheck(false)", Device.await("Utils.OnInternetConnectionCheck"));
        }
        // A server that takes the connection and never answers counts as no connection.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Engine.clear();
            Utils.CheckInternetConnection(new String[]{"http://127.0.0.1:" + silent.getLocalPort() + "/"}, 1);
            // The wait is 8 s, so the check must give up on the silent socket within that time.
            assertTrue(Device.idleUntil(() -> Engine.await("Utils.OnInternetConnectionCheck(false)", 0) != null, 8000));
        }
    }

    @Test public void cacheKeepsValuesUntilRemoved() {
        Utils.SaveCache("tray", "soup");
        assertEquals("soup", Utils.LoadCache("tray"));
        Utils.RemoveCache("tray");
        // A removed key loads as an empty string, not null.
        assertEquals("", Utils.LoadCache("tray"));
    }

    @Test public void deviceAndAppInfoComeFromTheDeviceAndPackage() {
        // Version name 2.0.1 and build 650 come from the package info.
        assertEquals("2.0.1", Utils.GetVersion());
        assertEquals(650, Utils.GetBuild());
        assertFalse(Utils.GetDeviceModel().isEmpty());
        assertFalse(Utils.GetDeviceOSVersion().isEmpty());
        // Robolectric's default locale gives the region US.
        assertEquals("US", Utils.GetDeviceRegion());
        assertFalse(Utils.GetDeviceLanguage().isEmpty());
        // The device id is read from Settings.Secure ANDROID_ID when called, so setting it just
        // before the call is enough.
        android.provider.Settings.Secure.putString(device.activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Utils.GetDeviceIdentifier());
        assertNotNull(Utils.GetCertificateHash());
        assertTrue(Utils.GetUpTime() >= 0);
    }

    @Test public void integrityTokenArrivesForTheHashedNonce() throws Exception {
        Utils.InitGooglePlayIntegrity("nonce-1");
        String call = Engine.await("Utils.OnGooglePlayIntegrityToken", 5000);
        // The token is whatever lies between the first and last quote of the recorded call.
        String token = call.substring(call.indexOf('"') + 1, call.lastIndexOf('"'));
        // The expected nonce repeats the code's steps: SHA-1 of the nonce text, %040x so leading
        // zeros keep it at 40 hex digits, then Base64 with the default flags.
        String sha1 = String.format("%040x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1").digest("nonce-1".getBytes("UTF-8"))));
        String nonce = android.util.Base64.encodeToString(sha1.getBytes(), android.util.Base64.DEFAULT);
        // Decoded as URL-safe Base64, the token must begin with the package name, a dot, the
        // encoded nonce and a further dot.
        assertTrue(new String(java.util.Base64.getUrlDecoder().decode(token), "UTF-8").startsWith("com.obvovel.canteenonlinehd." + nonce + "."));
    }

    @Test public void urlsOpenAndTheTimerFires() {
        Utils.OpenUrl("https://example.org/menu");
        // OpenUrl starts an activity from the game activity with the URL as its data.
        assertEquals(Uri.parse("https://example.org/menu"), shadowOf(device.activity).getNextStartedActivity().getData());
        // A scheme that no activity handles reports false.
        assertFalse(Utils.CanOpenUrl("canteen-unknown://x"));
        // The runnable fires OnRunnable once the main looper has idled past its 50 ms delay.
        Utils.PostRunnable(50);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(Device.await("Utils.OnRunnable()"));
        Engine.clear();
        Utils.PostRunnable(300);
        // RemoveRunnable drops the pending 300 ms run, so OnRunnable is not called within 600 ms.
        Utils.RemoveRunnable(false);
        Device.idleUntil(() -> false, 600);
        assertNull(Engine.await("Utils.OnRunnable()", 0));
    }
}
