/*
 * Tests the in-game WebView wrapper and the ObvovelIdViews screen under Robolectric, with the test
 * playing the web engine's part. It calls WebViewClient callbacks in page order, answers
 * evaluateJavascript callbacks and invokes the JavaScript interfaces that pages would call. Each
 * WebView is given an id, and native calls about it carry that id first, so tests match on it.
 * Private settings fields and the key listener are reached by reflection.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stub.Device;
import stub.Engine;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    /**
     * A relative path such as /Content/html/verify.html loads as this full https URL on the
     * bundled-content domain.
     */
    static final String PAGE = "https://" + WebView.BUNDLED_CONTENT_DOMAIN + "/Content/html/verify.html";
    Device device;

    @Before public void start() {
        Engine.clear();
        device = Device.launch(true);
        device.showSurface(640, 480);
        Device.await("GameLoop.nativeLoop(");
    }

    @After public void end() throws InterruptedException {
        device.finish();
    }

    /** The engine fills the settings' fields, as it does through JNI. */
    static WebView.Settings settings(boolean navigation) throws Exception {
        // The bundled-content, bindings and local-storage flags are set true every time; only
        // enableNavigation varies between tests.
        WebView.Settings settings = new WebView.Settings();
        for (String name : new String[]{"enableBundledContent", "enableBindings", "enableLocalStorage"}) {
            Field field = WebView.Settings.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(settings, true);
        }
        Field field = WebView.Settings.class.getDeclaredField("enableNavigation");
        field.setAccessible(true);
        field.setBoolean(settings, navigation);
        return settings;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole stream and decodes the bytes as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test public void inGameWebViewLoadsBundledPagesAndTalksToNative() throws Exception {
        // With navigation off, Back goes to the page as a message instead of walking history.
        WebView web = new WebView(42, settings(false));
        web.addScriptInjection("window.canteen = 1;");
        web.loadUrl("/Content/html/verify.html");
        // loadUrl reports state 0 for the resolved full URL at once; state 4 follows once the page
        // finishes.
        assertEquals("WebView.onLoadUrlState(42, \"" + PAGE + "\", 0)", Device.await("WebView.onLoadUrlState"));
        android.webkit.WebView view = web.getView();
        ShadowWebView shadow = shadowOf(view);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        // A bundled URL is answered from packaged content, whose verify page contains
        // NidUiNativeReceiver. Any other host gets null, which leaves the request to the web
        // engine.
        WebResourceResponse response = web.webViewClient.shouldInterceptRequest(view, PAGE);
        assertTrue(read(response.getData()).contains("NidUiNativeReceiver"));
        assertNull(web.webViewClient.shouldInterceptRequest(view, "https://elsewhere.example/x.html"));

        shadow.pushEntryToHistory(PAGE);
        // The web engine's part: the page starts, shows and finishes.
        web.webViewClient.onPageStarted(view, PAGE, null);
        web.webViewClient.onPageCommitVisible(view, PAGE);
        web.webViewClient.onPageFinished(view, PAGE);
        // By the time the page finishes, the injected script has been evaluated in the view.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.canteen = 1;"));
        assertEquals("WebView.onLoadUrlState(42, \"" + PAGE + "\", 4)", Device.await("WebView.onLoadUrlState(42, \"" + PAGE + "\", 4"));

        // A URL outside the bundle is reported to native as onInterceptRequest with id 42, and
        // shouldLoadUrl returns true.
        assertTrue(web.webViewClient.shouldLoadUrl("https://canteen.example/news"));
        assertNotNull(Engine.await("WebView.onInterceptRequest(42, \"https://canteen.example/news\")", 0));

        // eval posts the script to the view. The callback's raw JSON value, quotes included, goes
        // to native with request id 5.
        web.eval("document.title", 5);
        Device.idleUntil(() -> "document.title".equals(shadow.getLastEvaluatedJavascript()), 1000);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Verify\"");
        assertEquals("WebView.onEvalResult(42, 5, \"\"Verify\"\")", Device.await("WebView.onEvalResult"));
        web.getUrl(6);
        assertNotNull(Device.await("WebView.onGetUrlResult(42, 6, \"" + PAGE + "\")"));

        ((WebView.GcsInterface) shadow.getJavascriptInterface("GCS"))._postMessage("{\"type\":\"buy\"}");
        assertNotNull(Device.await("WebView.onMessageReceived(42, "));
        ((WebView.FeaturesInterface) shadow.getJavascriptInterface("_WebViewFeatures")).copyToClipboard("CODE-7");
        // The copy is posted to the main thread, so the looper must idle before the clipboard
        // holds it.
        Device.idleUntil(() -> false, 50);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        web.show();
        assertNotNull(Device.await("WebView.onShownStateChange(42, true)"));
        // With navigation off, Back reaches the page as an android_back message sent from native
        // code.
        pressBack(view);
        assertEquals("window.GCS._postFromNative('android_back')", shadow.getLastEvaluatedJavascript());
        web.hide();
        assertNotNull(Device.await("WebView.onShownStateChange(42, false)"));
        WebView.WebViewClient client = web.webViewClient;
        web.dispose();
        // Disposal completes in posted work, so getView turns null only after the main looper runs
        // it.
        Device.idleUntil(() -> web.getView() == null, 1000);
        assertTrue(web.isDisposed());
        // The web engine's last callback may come after the view is gone.
        client.onPageFinished(view, PAGE);
    }

    /** Back reaches the view's key listener, as View.dispatchKeyEvent hands it on a device. */
    static void pressBack(android.view.View view) throws Exception {
        // View keeps its OnKeyListener inside the private mListenerInfo holder. Both fields are
        // read by reflection and the listener is called with a Back key-down only, with no key-up.
        Field info = android.view.View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
        key.setAccessible(true);
        ((android.view.View.OnKeyListener) key.get(listeners)).onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test public void navigationBackWalksThePageHistory() throws Exception {
        // With navigation on and canGoBack true, the Back key and goBack each call the view's
        // goBack once, giving two calls in all.
        WebView web = new WebView(43, settings(true));
        web.loadUrl("/Content/html/verify.html");
        Device.await("WebView.onLoadUrlState(43");
        shadowOf(web.getView()).setCanGoBack(true);
        pressBack(web.getView());
        web.goBack();
        Device.idleUntil(() -> shadowOf(web.getView()).getGoBackInvocations() == 2, 1000);
        assertEquals(2, shadowOf(web.getView()).getGoBackInvocations());
    }

    ActivityController<ObvovelIdViews> screen;

    /**
     * Builds and sets up the screen from the intent the code started. The controller is kept for
     * later lifecycle steps such as pause.
     */
    ObvovelIdViews open(Intent started) {
        screen = Robolectric.buildActivity(ObvovelIdViews.class, started).setup();
        return screen.get();
    }

    @Test public void idScreensOpenOnTheirPageAndBridgeThePageToNative() throws Exception {
        ObvovelIdViews.init(device.activity);
        assertNotNull(Engine.await("ObvovelIdViews.nativeInit()", 0));
        // Showing a screen starts ObvovelIdViews as an activity of its own; the test builds that
        // activity from the started intent.
        ObvovelIdViews.showVerify("chef@canteen.example", true);
        Intent started = shadowOf(device.activity.getApplication()).getNextStartedActivity();
        assertEquals(ObvovelIdViews.class.getName(), started.getComponent().getClassName());
        // Landscape qualifiers put orientation=landscape in the URL fragment. The email is
        // URL-encoded, with @ as %40, and language en follows.
        RuntimeEnvironment.setQualifiers("+land");
        ObvovelIdViews views = open(started);
        assertNotNull(Engine.await("ObvovelIdViews.nativeReportOpenState(true)", 0));
        android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) views.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://id.studio.example/assets/Content/html/verify.html#email=chef%40canteen.example&orientation=landscape&language=en",
            shadow.getLastLoadedUrl());
        // The page URL looks remote, but the view's client serves it from packaged content, and
        // that page contains invokeReply.
        assertTrue(read(shadow.getWebViewClient().shouldInterceptRequest(view, shadow.getLastLoadedUrl()).getData()).contains("invokeReply"));

        ObvovelIdViews.WebAppInterface bridge = (ObvovelIdViews.WebAppInterface) shadow.getJavascriptInterface("Android");
        // An invoke JSON is split into its action, its id and its args object as text for native.
        // The page is then told that id 1 has finished.
        bridge.invoke("{\"action\":\"verify\",\"id\":\"1\",\"args\":{\"email\":\"chef@canteen.example\"}}");
        assertEquals("ObvovelIdViews.nativeInvoke(\"verify\", \"1\", \"{\"email\":\"chef@canteen.example\"}\")", Engine.await("ObvovelIdViews.nativeInvoke", 0));
        Device.idleUntil(() -> false, 50);
        assertEquals("window.NidUiNativeReceiver.invokeFinish(...[\"1\"])", shadow.getLastEvaluatedJavascript());
        // A reply passes null in the error slot before the result, while an error reply passes
        // only the id and the error.
        ObvovelIdViews.javascriptReply("2", "{\"sent\":true}");
        Device.idleUntil(() -> false, 50);
        assertEquals("window.NidUiNativeReceiver.invokeReply(...[\"2\",null,{\"sent\":true}])", shadow.getLastEvaluatedJavascript());
        ObvovelIdViews.javascriptReplyError("3", "{\"code\":4}");
        Device.idleUntil(() -> false, 50);
        assertEquals("window.NidUiNativeReceiver.invokeReply(...[\"3\",{\"code\":4}])", shadow.getLastEvaluatedJavascript());

        bridge.open("default_screen");
        assertNotNull(Engine.await("ObvovelIdViews.nativeShowDefault(true)", 0));
        bridge.copyToClipboard("email", "chef@canteen.example");
        ClipboardManager clipboard = (ClipboardManager) views.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("chef@canteen.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back first asks the page whether NidUiNativeReceiver exists; on a true answer, the press
        // is forwarded to the page.
        views.onBackPressed();
        assertEquals("typeof window.NidUiNativeReceiver !== 'undefined'", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.NidUiNativeReceiver.onHardwareBackButtonPressed();", shadow.getLastEvaluatedJavascript());

        // showView on an open screen reloads it with the new fragment, with orientation and
        // language appended after it.
        ObvovelIdViews.showView("verify", "#code=7", true);
        Device.idleUntil(() -> false, 50);
        assertTrue(shadow.getLastLoadedUrl().endsWith("verify.html#code=7&orientation=landscape&language=en"));
        // A close action from the page finishes the activity. Native hears that the screen is
        // closed only when the activity pauses.
        bridge.invoke("{\"action\":\"close\",\"id\":\"4\",\"args\":{}}");
        Device.idleUntil(views::isFinishing, 1000);
        assertTrue(views.isFinishing());
        screen.pause();
        assertNotNull(Engine.await("ObvovelIdViews.nativeReportOpenState(false)", 0));
    }

    /**
     * hideView finishes the open screen without any nativeInvoke call reaching native.
     */
    @Test public void hideViewClosesTheOpenScreen() {
        ObvovelIdViews.init(device.activity);
        ObvovelIdViews.showView("verify", true);
        ObvovelIdViews views = open(shadowOf(device.activity.getApplication()).getNextStartedActivity());
        ObvovelIdViews.hideView();
        Device.idleUntil(views::isFinishing, 1000);
        assertTrue(views.isFinishing());
        assertFalse(Engine.calls().contains("ObvovelIdViews.nativeInvoke"));
    }
}
