/*
 * Drives MainActivity's store, sign-in and crash-report code under Robolectric, with a device
 * launched and the game loop already making native calls. Each test starts from a cleared Engine
 * call log. Outcomes are read back as recorded native call strings, matched by prefix through
 * Device.await or Engine.await. Screens opened for a result are answered through the activity's
 * shadow, as the OS would answer them. Private fields and methods are reached by reflection where
 * the code offers no other hook.
 */
package com.obvovel.canteenonlinehd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.Device;
import stub.Engine;
import stub.Renderer;

@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {
    Device device;
    MainActivity activity;

    /**
     * Setup returns only after the first GameLoop.nativeLoop call has been recorded, so every test
     * starts with a 640x480 surface shown and the loop running.
     */
    @Before public void start() {
        Engine.clear();
        device = Device.launch(true);
        activity = device.activity;
        device.showSurface(640, 480);
        Device.await("GameLoop.nativeLoop(");
    }

    @After public void end() throws InterruptedException {
        device.finish();
    }

    /**
     * getDeclaredField looks only at the object's own class. A field inherited from a superclass
     * throws NoSuchFieldException here.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The screen that was opened for a result answers, as the OS hands it back. */
    void answer(String action, int resultCode) {
        // This takes the next screen started for a result and checks its action. A test that opens
        // two screens must answer them in the order they were opened.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, opened.intent.getAction());
        // The result carries only its code, with null data.
        shadowOf(activity).receiveResult(opened.intent, resultCode, null);
    }

    @Test public void storeSellsFromPricesJsonWhileBillingIsUnavailable() {
        // Idling 50 ms on a condition that never holds just lets pending main-thread work run
        // before the request.
        Device.idleUntil(() -> false, 50);
        // While billing is unavailable, prices come from the prices JSON. The unknown id is
        // dropped, so three requested ids give two ids and two prices, in request order.
        activity.m_store.requestProducts(new String[]{"coins_small", "vip_monthly", "unknown"});
        assertEquals("CustomStore.nativeOnProductsUpdated([\"coins_small\", \"vip_monthly\"], [\"$0.99\", \"$2.99\"])",
            Device.await("CustomStore.nativeOnProductsUpdated"));
        Engine.clear();
        activity.m_store.requestProducts(new String[]{"unknown"});
        // A request in which no id is known reports null arrays, not empty ones.
        assertEquals("CustomStore.nativeOnProductsUpdated(null, null)", Device.await("CustomStore.nativeOnProductsUpdated"));

        activity.m_store.purchase("coins_small");
        // A purchase while billing is down fails at once with every field null and opens Google
        // sign-in. Cancelling the sign-in leaves getStore at 0.
        assertEquals("CustomStore.nativeOnPurchaseUpdated(null, null, null, false)", Device.await("CustomStore.nativeOnPurchaseUpdated"));
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED);
        assertEquals(0, CustomStore.getStore());
    }

    @Test public void storeWithAPaidAccountSellsAndConsumes() throws Exception {
        Device.idleUntil(() -> false, 50);
        CustomStore store = activity.m_store;
        PaidBilling paid = new PaidBilling(store);
        // Reflection swaps the private billing client for PaidBilling. From this point,
        // CustomStore's listener callbacks come from PaidBilling.
        Field client = CustomStore.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        client.set(store, paid);
        store.requestProducts(new String[]{"coins_small"});
        Device.await("CustomStore.nativeOnProductsUpdated");
        Engine.clear();

        // A sign-in result restarts billing after its failed setup: now it connects.
        store.purchase("coins_small");
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK);
        assertNotNull(Device.await("CustomStore.nativeOnStoreRegionChanged()"));
        // The price text is formattedPrice as given. Revenue is 1990000 micros / 1e6 = 1.99, and
        // the currency is EUR.
        assertEquals("CustomStore.nativeOnProductsUpdated([\"coins_small\"], [\"1,99 €\"])", Device.await("CustomStore.nativeOnProductsUpdated"));
        assertEquals(1.99, store.getRevenue("coins_small"), 1e-9);
        assertEquals("EUR", store.getCurrency("coins_small"));

        Engine.clear();
        store.purchase("coins_small");
        assertEquals("CustomStore.nativeOnPurchaseUpdated(\"coins_small\", \"GPA.1\", \"token-1\", false)", Device.await("CustomStore.nativeOnPurchaseUpdated"));
        // Consuming order GPA.1 must look up token-1 and hand it to the billing client. The event
        // sent to native then ends with the micros 1990000 and currency EUR from the product
        // details.
        store.consume("GPA.1", true);
        assertEquals("token-1", paid.consumed.get(0));
        assertTrue(Engine.await("CustomStore.nativeSendAdjustEvent", 0).endsWith(", \"1990000\", \"EUR\")"));
    }

    @Test public void playGamesSignInResultsReachNative() throws Exception {
        // onNativeReady is private, so it is invoked by reflection to put GooglePlay in its
        // native-ready state before login.
        GooglePlay play = (GooglePlay) field(activity.m_store, "mGooglePlay");
        Method ready = GooglePlay.class.getDeclaredMethod("onNativeReady");
        ready.setAccessible(true);
        ready.invoke(play);
        assertFalse(play.isLoggedIn());

        play.login();
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED);
        // The read defaults to true, so the assertion passes only if a cancelled sign-in really
        // wrote false under google_play_auto_login.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("google_play_auto_login", true));
        play.login();
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK);
        // An OK result with no account on the device still reports a failure with this message,
        // and no user id is set.
        assertEquals("GooglePlay.nativeOnLoginResult(null, \"No Google account on this device\")", Device.await("GooglePlay.nativeOnLoginResult"));
        assertNull(play.getUserId());
        play.logout();
    }

    @Test public void facebookLoginResultsReachNative() {
        Facebook facebook = activity.m_facebook;
        facebook.login();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED);
        // A cancelled Facebook login reports null for both values. An OK result without an account
        // reports the message below.
        assertEquals("Facebook.nativeOnLoginResult(null, null)", Engine.await("Facebook.nativeOnLoginResult", 0));
        Engine.clear();
        facebook.login();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK);
        assertEquals("Facebook.nativeOnLoginResult(null, \"No Facebook account on this device\")", Engine.await("Facebook.nativeOnLoginResult", 0));
        assertFalse(facebook.isLoggedIn());
        assertNull(facebook.getUserId());
        // Granting GDPR consent switches on advertiser id collection in the Facebook SDK.
        facebook.onGDPRGranted();
        assertTrue(FacebookSdk.advertiserIdCollectionEnabled);
    }

    @Test public void crashReportsCarryHardwareAndTheNativeSourceLocation() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Crashlytics.setHardwareMetadata();
        // The GL renderer string is stored upper-cased; the vendor is stored as is.
        assertEquals(Renderer.RENDERER.toUpperCase(), crashlytics.customKeys.get("gl_renderer"));
        assertEquals(Renderer.VENDOR, crashlytics.customKeys.get("gl_vendor"));

        Crashlytics.reportError("/src/game/Canteen.cpp", "void game::hall::Canteen::serve(int)", 42, "tray empty");
        // A free function has no class, so its frame's class is <global>.
        Crashlytics.reportError("main.cpp", "int main(int)", 7, "no args");
        // Each report adds one exception, so the last two in the list are these two reports, in
        // call order.
        Throwable serve = crashlytics.exceptions.get(crashlytics.exceptions.size() - 2);
        assertEquals("tray empty", serve.getMessage());
        assertEquals(new StackTraceElement("game.hall.Canteen", "serve", "Canteen.cpp", 42), serve.getStackTrace()[0]);
        Throwable main = crashlytics.exceptions.get(crashlytics.exceptions.size() - 1);
        assertEquals(new StackTraceElement("<global>", "main", "main.cpp", 7), main.getStackTrace()[0]);
    }
}
