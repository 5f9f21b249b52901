/*
 * Exercises the Events, Video and Banners modules under Robolectric against the test server that
 * SdkTest sets up. Each test builds a Communicator through communicator() and wraps it in a module
 * configured by providers(). It then starts the refresh cycle and polls happened() for listener
 * events while the SDK's callback queue runs. Sent refreshes are read back from server.requests,
 * where lastRefresh() picks the newest one. The ad tests obtain consent through consent() before
 * loading anything, and every test releases its Communicator at the end.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Device;
import stub.Engine;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends SdkTest {
    /**
     * Integer form of the Adjust provider, passed where the Events calls take the provider as an
     * int.
     */
    static final int ADJUST = Parameters.EProviders.ADJUST.asInt();

    /** The engine's parameters with the providers: Adjust and Obvovel events, AdMob video and banners, AppLovin video. */
    static Map<Integer, Object> providers(String key) {
        // Starts from the same base map the Communicator gets, so the module and its Communicator
        // agree on app id and key.
        Map<Integer, Object> parameters = parameters(key);
        parameters.put(256, Parameters.EModule.EVENTS);
        parameters.put(Parameters.EKey.ADJUST_APP_TOKEN, "adjust-token");
        // EModule values are bit flags, so VIDEO | BANNERS turns on both modules for one provider
        // entry.
        parameters.put(512, Parameters.EModule.VIDEO | Parameters.EModule.BANNERS);
        parameters.put(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID, "ca-app-pub-3940256099942544/6300978111");
        parameters.put(1024, Parameters.EModule.VIDEO);
        parameters.put(1280, Parameters.EModule.EVENTS);
        return parameters;
    }

    /**
     * The Communicator is not started here, so a caller can queue counted events before the first
     * refresh goes out.
     */
    Events events(String key) {
        Communicator communicator = communicator(key);
        Events module = new Events(communicator, providers(key));
        kept.add(module);
        return module;
    }

    /**
     * Scans newest first, so a test gets the latest refresh (command "ss") even after several have
     * been sent. Returns null when no refresh request has arrived yet.
     */
    JSONObject lastRefresh() {
        for (int i = server.requests.size() - 1; i >= 0; i--)
            if ("ss".equals(server.requests.get(i).optString("cm")))
                return server.requests.get(i);
        return null;
    }

    /**
     * Counted events pile up per id until a refresh carries them. Named events go to Adjust with
     * the tokens that a refresh delivered.
     */
    @Test public void eventsReachAdjustWithTheirTokensAndCountsTravelWithTheRefresh() throws Exception {
        Events events = events("canteen-secret-1");
        // Building Events has already configured Adjust with the app token from providers().
        assertEquals("adjust-token", Adjust.config.appToken);
        events.SetStoreLocale("de_DE");
        // Two sends of event 7, with counts 3 and 2, are summed, so the first refresh must carry
        // "7": 5.
        events.SendEvent(7, 3);
        events.SendEvent(7, 2);
        events.SetSessionParameter(ADJUST, "table", "12");
        assertEquals("12", Adjust.sessionCallbackParameters.get("table"));
        events.Communicator().Start();
        // Probe logs a refresh as its id and the response's Refresh value. Waiting for it also
        // guarantees the request is already in server.requests.
        assertTrue(happened("refresh 1 2"));
        JSONObject first = lastRefresh();
        assertEquals(5, first.getJSONObject("events").getInt("7"));
        // The store locale set before Start travels in the refresh's "sc" field.
        assertEquals("de_DE", first.getString("sc"));
        // Consumed with that refresh's success: the next refresh carries none.
        assertTrue(happened("refresh 2 2"));
        assertFalse(lastRefresh().has("events"));

        // The refresh brought the Adjust tokens.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("dish", "soup");
        // "LevelUp" is looked up in the token table from the refresh, and the map's entries become
        // Adjust callback parameters.
        events.SendEvent(ADJUST, "LevelUp", parameters, null);
        AdjustEvent levelUp = Adjust.events.get(Adjust.events.size() - 1);
        assertEquals("d4e5f6", levelUp.eventToken);
        assertEquals("soup", levelUp.callbackParameters.get("dish"));

        Map<String, String> purchase = new HashMap<>();
        purchase.put(Events.ParameterNames.PURCHASE_TRANSACTION, "{\"orderId\":\"GPA.1\",\"productId\":\"coins_small\"}");
        // The price in micros is divided by one million: 1990000 becomes revenue 1.99. The order
        // id is parsed out of the transaction JSON.
        purchase.put(Events.ParameterNames.PURCHASE_PRICE_AMOUNT_IN_MICROS, "1990000");
        purchase.put(Events.ParameterNames.PURCHASE_CURRENCY_CODE, "EUR");
        events.SendEvent(ADJUST, "Purchase", purchase, null);
        AdjustEvent bought = Adjust.events.get(Adjust.events.size() - 1);
        assertEquals("a1b2c3", bought.eventToken);
        assertEquals(1.99, bought.revenue, 1e-9);
        assertEquals("EUR", bought.currency);
        assertEquals("GPA.1", bought.orderId);
        // A name with no token reaches Adjust as nothing, so the last recorded event is still the
        // purchase.
        events.SendEvent(ADJUST, "Unknown", parameters, null);
        assertEquals(bought, Adjust.events.get(Adjust.events.size() - 1));
        events.Communicator().Release();
    }

    @Test public void countedEventsStayWhenTheirRefreshFails() throws Exception {
        // A wrong key makes the server reject the refresh, which Probe logs as "failed 1".
        Events events = events("not-the-key");
        events.SendEvent(9, 1);
        events.Communicator().Start();
        assertTrue(happened("failed 1"));
        // The counts were sent with the failed refresh, yet the module still holds them for the
        // next attempt.
        assertEquals(1, lastRefresh().getJSONObject("events").getInt("9"));
        assertEquals(1, events.obvovel.GetEvents().getInt("9"));
        events.Communicator().Release();
    }

    @Test public void refreshesGoOnInTestModeAndCarryTheProviders() throws Exception {
        // A device with an Android id that the server's own data folder lists as a tester.
        device.finish();
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "tester-1");
        device = Device.launch(true);
        // A temporary data folder reuses the usual server files through symbolic links and adds
        // testers.json, which lists this device's id.
        File data = java.nio.file.Files.createTempDirectory("server").toFile();
        for (String name : new String[]{"apps.json", "ss.json", "files"})
            java.nio.file.Files.createSymbolicLink(new File(data, name).toPath(), new File("stubs/server/data", name).getAbsoluteFile().toPath());
        java.nio.file.Files.write(new File(data, "testers.json").toPath(), "{\"devices\":[\"tester-1\"]}".getBytes());
        // The replacement server listens on a new address, so the property is reset before any
        // Communicator reads it.
        server.close();
        server = new stub.Server(0, data);
        System.setProperty(Connection.SERVER_PROPERTY, server.address());
        Events events = events("canteen-secret-1");
        events.Communicator().Start();
        assertTrue(happened("refresh 1 2"));
        // The first refresh switched the Communicator into test mode. Only after that does a
        // refresh carry the per-provider report checked below.
        assertTrue(events.Communicator().IsTestMode());
        assertTrue(happened("refresh 2 2"));
        assertTrue(lastRefresh().getJSONObject("providers").getJSONObject(Parameters.EProviders.OBVOVEL.GetName()).has("Pending events"));
        events.Communicator().Release();
    }

    /** The user's consent comes first: AdMob starts only once ads may be requested. */
    void consent() {
        AdSystem.GetInstance().GetPrivacy().RequestGDPRConsentPopup();
        // Polls for up to 5 s without checking the result, so a test that lacks consent fails
        // later on its own assertions.
        Device.idleUntil(() -> AdSystem.GetInstance().GetPrivacy().CanRequestAds(), 5000);
    }

    @Test public void attributionCarriesConsentPushTokenAndIds() throws Exception {
        Events events = events("canteen-secret-1");
        consent();
        // Consent reaches Adjust as third-party-sharing records. The latest record's google_dma
        // options carry the consent result.
        assertFalse(Adjust.thirdPartySharing.isEmpty());
        assertEquals("1", Adjust.thirdPartySharing.get(Adjust.thirdPartySharing.size() - 1).granularOptions.get("google_dma").get("eea"));
        AdSystem.GetInstance().SetRemotePushNotificationsToken("push-7");
        assertEquals("push-7", Adjust.pushToken);
        // Attribution arrives asynchronously, so it is polled for up to 5 s. Its text begins with
        // the app token.
        assertTrue(Device.idleUntil(() -> !com.obvovel.gcs.Utils.GetAdjustAttribution().isEmpty(), 5000));
        assertTrue(com.obvovel.gcs.Utils.GetAdjustAttribution().startsWith("adjust-token,Organic,Organic,"));
        // The engine side is told through Utils.OnAdjustDataReceived() once the attribution data
        // is in.
        assertNotNull(Engine.await("Utils.OnAdjustDataReceived()", 2000));
        assertTrue(Device.idleUntil(() -> !com.obvovel.gcs.Utils.GetAdvertiserID().isEmpty(), 5000));
        events.Communicator().Release();
    }

    @Test public void videosLoadShowRewardAndReportImpressionsAndNoFill() throws Exception {
        Communicator communicator = communicator("canteen-secret-1");
        Video.IVideo listener = new Video.IVideo() {
            // Logs each callback as its name, the provider and the arguments joined by spaces. A
            // missing AdUnitId prints as "null".
            void add(String name, Parameters.EProviders provider, Object... args) {
                StringBuilder event = new StringBuilder(name).append(' ').append(provider);
                for (Object arg : args)
                    event.append(' ').append(arg);
                events.add(event.toString());
            }
            @Override public void OnVideoLoad(Parameters.EProviders p, AdUnitId id, Map<String, String> m) { add("OnVideoLoad", p, id); }
            @Override public void OnVideoLoadFailed(Parameters.EProviders p, AdUnitId id, Map<String, String> m) { add("OnVideoLoadFailed", p, id); }
            @Override public void OnVideoOpen(Parameters.EProviders p, AdUnitId id, Map<String, String> m) { add("OnVideoOpen", p, id); }
            @Override public void OnVideoOpenFailed(Parameters.EProviders p, AdUnitId id, Map<String, String> m) { add("OnVideoOpenFailed", p, id); }
            @Override public void OnVideoClose(Parameters.EProviders p, AdUnitId id, Map<String, String> m) { add("OnVideoClose", p, id); }
            @Override public void OnVideoReward(Parameters.EProviders p, String currency, int amount, AdUnitId id, Map<String, String> m) { add("OnVideoReward", p, currency, amount, id); }
            @Override public void OnVideoProviderInitialized(Parameters.EProviders p, Map<String, String> m) { add("OnVideoProviderInitialized", p); }
            // The impression line ends with the revenue value in micros, which varies, so the
            // assertion on it matches by prefix only.
            @Override public void OnVideoImpressionSuccess(Parameters.EProviders p, AdUnitId id, Map<String, String> m) { add("OnVideoImpressionSuccess", p, id, m.get("valueInMicros")); }
        };
        kept.add(listener);
        Video video = new Video(communicator, listener, providers("canteen-secret-1"));
        kept.add(video);
        consent();
        communicator.Start();
        // Listeners hear of the refresh after every module, the video module too.
        assertTrue(happened("received"));
        // Rewards are for a player: videos load once the game has one.
        AdSystem.GetInstance().SetPlayerId("chef-7");

        // Loading waits for the refresh and the player id set above.
        video.Load("rewarded");
        // The first unit has no fill: the walk goes on to the next one.
        assertTrue(happened("OnVideoLoad ADMOB rewarded:ca-app-pub-3940256099942544/5224354917"));
        // The unfilled first unit causes no failure report, because a later unit in the same
        // category filled.
        assertFalse(events.contains("OnVideoLoadFailed ADMOB rewarded:unfilled-unit"));
        assertTrue(video.IsAvailable("rewarded"));
        // The reward amount of 10 comes from the category's server configuration.
        assertEquals(10, video.GetRewardAmount("rewarded"), 0);
        video.Show("rewarded");
        assertTrue(happened("OnVideoOpen ADMOB rewarded:ca-app-pub-3940256099942544/5224354917"));
        assertTrue(happened("OnVideoReward ADMOB coins 10 rewarded:ca-app-pub-3940256099942544/5224354917"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("OnVideoImpressionSuccess ADMOB rewarded:ca-app-pub-3940256099942544/5224354917")));
        assertTrue(happened("OnVideoClose ADMOB rewarded:ca-app-pub-3940256099942544/5224354917"));

        // Interstitial and app-open ads give no reward. Their close may only be delivered once the
        // callback queue runs, so the fallback poll executes callbacks before checking again.
        for (String category : new String[]{"interstitial", "appopenad"}) {
            video.Load(category);
            assertTrue(happened("OnVideoLoad ADMOB " + category + ":" + (category.equals("interstitial") ? "ca-app-pub-3940256099942544/1033173712" : "ca-app-pub-3940256099942544/9257395921")));
            video.Show(category);
            assertTrue(events.stream().anyMatch(e -> e.startsWith("OnVideoClose ADMOB " + category))
                || Device.idleUntil(() -> AdSystem.GetInstance().ExecuteCallbacks() >= 0 && events.stream().anyMatch(e -> e.startsWith("OnVideoClose ADMOB " + category)), 5000));
        }

        // A category whose only unit has no fill is reported failed.
        video.Load("bigreward");
        assertTrue(happened("OnVideoLoadFailed ADMOB bigreward:unfilled-unit"));
        assertFalse(video.IsAvailable("bigreward"));

        // AppLovin serves the category AdMob lacks.
        video.Load("bonus");
        // AppLovin reports no AdUnitId on load and close, yet its reward callback carries the unit
        // "default:default" and an amount of 5.
        assertTrue(happened("OnVideoLoad APPLOVIN null"));
        video.Show("bonus");
        assertTrue(happened("OnVideoReward APPLOVIN coins 5 default:default"));
        assertTrue(happened("OnVideoClose APPLOVIN null"));
        communicator.Release();
    }

    @Test public void bannersShowHideRefreshAndReportTheirEvents() {
        Communicator communicator = communicator("canteen-secret-1");
        Banners.IBanners listener = new Banners.IBanners() {
            @Override public void OnBannersLoaded(Parameters.EProviders provider) { events.add("loaded " + provider); }
            @Override public void OnBannersLoadFailed(Parameters.EProviders provider) { events.add("load failed " + provider); }
            @Override public void OnBannersOpen(Parameters.EProviders provider) { events.add("open " + provider); }
            @Override public void OnBannersClose(Parameters.EProviders provider) { events.add("close " + provider); }
        };
        kept.add(listener);
        Banners banners = new Banners(communicator, listener, providers("canteen-secret-1"));
        kept.add(banners);
        consent();
        // After consent, the banner layout gets exactly one child view within 5 s.
        assertTrue(Device.idleUntil(() -> AdSystem.GetInstance().GetBannersLayout().getChildCount() == 1, 5000));
        // Nothing counts as available until Refresh has loaded a banner.
        assertFalse(banners.IsAvailable());
        banners.Refresh();
        assertTrue(happened("loaded ADMOB"));
        View view = banners.GetView();
        assertNotNull(view);
        banners.Show();
        // Visibility changes on the main thread, so the test polls first and then asserts the
        // final state.
        Device.idleUntil(() -> view.getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, view.getVisibility());
        // A click on the banner produces an open report followed by a close report.
        view.performClick();
        assertTrue(happened("open ADMOB"));
        assertTrue(happened("close ADMOB"));
        banners.Hide();
        Device.idleUntil(() -> view.getVisibility() == View.GONE, 2000);
        assertEquals(View.GONE, view.getVisibility());
        // The banners are released before the Communicator they were built on.
        banners.Release();
        communicator.Release();
    }
}
