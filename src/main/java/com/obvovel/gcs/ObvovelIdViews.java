/*
 * An activity hosts one WebView that shows HTML pages bundled in the app's assets and connects
 * them to native code. Static entry points such as showView, hideView and javascriptReply reach
 * the live activity through a static field and post work to its UI thread, or start the activity
 * when none exists. init must supply a context first, because onCreate finishes at once without
 * one. Page script calls back through an interface named "Android", whose invoke method handles
 * "close" itself and passes every other action to native code. Registered lifetime handlers
 * receive pause and resume events, and a layout helper watches the soft keyboard so the page can
 * be moved above it.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ObvovelIdViews extends AppCompatActivity
{
    /**
     * The live activity, set in onCreate and cleared in onDestroy; every static entry point reads
     * it, and null means no activity is alive.
     */
    private static ObvovelIdViews instance = null;
    /**
     * Set only by init; onCreate and onPause check it, and showView needs it to start the activity
     * when none is open.
     */
    private static Context context;

    private WebView view;
    enum EFlow { FLOW_ONE_TAP }

    private EFlow flow = EFlow.FLOW_ONE_TAP;
    /**
     * True only when the manifest orientation is one of the fixed values in onCreate's switch;
     * loadView then adds an orientation parameter to the page URL.
     */
    private boolean hasFixedOrientation = false;

    /**
     * A set, so registering the same handler twice still calls it once per pause or resume.
     */
    private static final Set<LifetimeHandler> lifetimeHandlers = new HashSet<LifetimeHandler>();

    private static final String DOMAIN = "id.studio.example";
    private static final String ASSETS_PATH = "/assets/";

    /**
     * Script expression for the page-side receiver; back-button, reply and finish calls are made
     * on it.
     */
    private static final String NID_NATIVE_RECEIVER = "window.NidUiNativeReceiver";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Assigned before the context check, so an activity that finishes at once can still be
        // reached by static calls until onDestroy clears the field.
        instance = this;

        super.onCreate(savedInstanceState);

        // Without a prior init there is no context, so the activity closes before building the web
        // view and never reports itself open.
        if(context == null) {
            finish();
            return;
        }
        
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        boolean debug = false;
        
        try
        {
            // Both lookups share one catch. A failure leaves orientation unspecified and debug
            // false, so a missing orientation is only logged.
            orientation = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
            // Reads DEBUG from the app's generated BuildConfig class by reflection; if the class
            // or field is absent, the catch keeps debug false.
            debug = Class.forName(getPackageName() + ".BuildConfig").getField("DEBUG").getBoolean(null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            debug = false;
        }
        
        // For example, "portrait" in the manifest sets hasFixedOrientation, while a sensor-driven
        // value such as "sensor" falls to the default branch and is only logged.
        if(orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            switch(orientation)
            {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    hasFixedOrientation = true;
                    break;
                default:
                    Log.e("GCS", "Specified ObvovelIdViews orientation is not a fixed portrait or landscape orientation, it is recommended that you specify a fixed one.");
            }
        }
        else
        {
            // In debug builds a missing orientation crashes the activity at once; other builds
            // only log it.
            if(debug) {
                throw new RuntimeException("No activity orientation specified. Please specify activity orientation for ObvovelIdViews in your AndroidManifest.xml");
            } else {
                Log.e("GCS", "No activity orientation specified. Please specify activity orientation for ObvovelIdViews in your AndroidManifest.xml");
            }
        }
        
        view = new WebView(this);
        // Passing true also drops the disk cache, so each new activity reads the bundled pages
        // afresh.
        view.clearCache(true);

        WebSettings settings = view.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Exposes the @JavascriptInterface methods of WebAppInterface to page script as
        // window.Android.
        view.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Bundled assets and resources are served under the virtual domain
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(DOMAIN)
                .addPathHandler(ASSETS_PATH, new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();

        view.setWebViewClient(new LocalContentWebViewClient(assetLoader));

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // Returning true marks the console message as handled after it is written to the
                // log.
                Log.d("MyApplication", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                return true;
            }
        });

        // These extras are the ones showView puts on the intent when it has to start the activity.
        String path = getIntent().getStringExtra("view");
        String extras = getIntent().getStringExtra("hash");
        
        if(path != null)
        {
            // On recreation the page is not loaded again here; onRestoreInstanceState restores the
            // saved web view state instead.
            if(savedInstanceState == null) {
                loadView(path, extras);
            }
        }

        setContentView(view);

        // Shift the web view up so the focused element stays above the keyboard
        new ObvovelIdViews.LayoutHelper(this).addListener(new ObvovelIdViews.IKeyboardListener() {

            @Override
            public void onKeyboardVisibilityChange(boolean keyboardVisible, int contentHeight) {
                if(keyboardVisible)
                {
                    view.evaluateJavascript("[document.activeElement?.getBoundingClientRect().y, document.activeElement?.getBoundingClientRect().height];", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value)
                        {
                            try
                            {
                                // The script result is the JSON text of a two-element array. If an
                                // entry is not a number, getDouble throws and the catch leaves the
                                // view where it is.
                                JSONTokener tokener = new JSONTokener(value);
                                JSONArray array = new JSONArray(tokener);

                                // Converts CSS pixels to device pixels. For example, y 500 and
                                // height 40 at densityDpi 320 become 1000 and 80, so the bottom is
                                // at 1080. With a visible height of 900 the shift is 1080 − 900 +
                                // 30 = 210, and the view moves up by 210 px.
                                float y = ObvovelIdViews.LayoutHelper.convertDpToPixels(ObvovelIdViews.this, (float) array.getDouble(0));
                                float height = ObvovelIdViews.LayoutHelper.convertDpToPixels(ObvovelIdViews.this, (float) array.getDouble(1));
                                float inputBottom = y + height;

                                if (inputBottom > contentHeight)
                                {
                                    float translateAmount = (inputBottom - contentHeight) + 30;
                                    view.setTranslationY(-translateAmount);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    // Once the keyboard is gone, the view is put back at its normal position.
                    view.setTranslationY(0);
                }
            }
        });

        // Pan mode keeps the window from being resized when the keyboard opens; the translation
        // above moves the page itself.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Tells native code the screen is open; onPause reports it closed once the activity is
        // finishing.
        nativeReportOpenState(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(view != null) {
            // Saves the web view's history and state into the same bundle that
            // onRestoreInstanceState reads back.
            view.saveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(view != null) {
            view.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (context == null) {
            return;
        }

        // Checked so that pausing for another activity is not reported as closing.
        if(isFinishing()) nativeReportOpenState(false);

        for (LifetimeHandler handler : lifetimeHandlers) {
            // Handlers are called in the set's iteration order, which is not fixed.
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        for (LifetimeHandler handler : lifetimeHandlers) {
            handler.onResume();
        }
    }

    @Override
    public void onBackPressed()
    {
        if(view != null)
        {
            // The result arrives as JSON text, so an existing receiver gives the string "true".
            view.evaluateJavascript("typeof " + NID_NATIVE_RECEIVER + " !== 'undefined'", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value)
                {
                    // With no receiver, the default back behaviour runs. Otherwise the page
                    // decides, and the activity stays open unless the page asks to close.
                    if(value == null || value.equals("false"))
                    {
                        handleBackPress();
                    }
                    else
                    {
                        view.evaluateJavascript(NID_NATIVE_RECEIVER + ".onHardwareBackButtonPressed();", null);
                    }
                }
            });
        }
        else
        {
            handleBackPress();
        }
    }

    private void handleBackPress()
    {
        // Kept as a separate method because the anonymous callback above cannot call the
        // activity's super.onBackPressed directly.
        super.onBackPressed();
    }
    
    @Keep
    public static void showServiceLogin(final String service, boolean createAnActivity)
    {
    }

    @Keep
    public static void showVerify(final String userId, boolean createAnActivity)
            throws UnsupportedEncodingException {

        showView("verify", "email=" + URLEncoder.encode(userId, "utf8"), createAnActivity);
    }

    @Keep
    public static void hideView()
    {
        // The instance is read again inside the posted Runnable, because the activity may be
        // destroyed before the Runnable runs.
        Activity activity = instance;

        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(instance != null)
                    instance.invokeClose();
            }
        });
    }
    
    @Keep
    public static void showView(final String view, boolean createAnActivity)
    {
        showView(view, null, createAnActivity);
    }

    @Keep
    public static void showView(final String view, final String extras, boolean createAnActivity)
    {
        // A live activity reloads in place. Otherwise a new one starts only when createAnActivity
        // is true and init has stored a context.
        Activity activity = instance;

        if(activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(instance != null)
                        instance.loadView(view, extras);
                }
            });
        }
        else if(createAnActivity)
        {
            if(context != null)
            {
                Intent intent = new Intent(context, ObvovelIdViews.class);
                intent.putExtra("view", view);
                // The extras travel as the "hash" extra, which onCreate reads back and passes to
                // loadView.
                intent.putExtra("hash", extras);
                context.startActivity(intent);
            }
        }
    }

    @Keep
    public static void javascriptReply(final String id, final String payload)
    {
        Activity activity = instance;

        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance != null && instance.view != null) {
                    try {
                        // The list is spread into invokeReply, so the page gets the id, null, and
                        // the parsed result. javascriptReplyError puts its object in the second
                        // slot instead. A payload that is not a JSON object throws, and nothing is
                        // sent.
                        List<Object> array = Arrays.asList(id, null, new JSONObject(payload));
                        String script = NID_NATIVE_RECEIVER + ".invokeReply(..." + new JSONArray(array).toString() + ")";

                        instance.view.evaluateJavascript(script, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Keep
    public static void javascriptReplyError(final String id, final String payload)
    {
        Activity activity = instance;

        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(instance != null && instance.view != null)
                {
                    try
                    {
                        // Only two arguments are passed, so the error object takes the slot that
                        // javascriptReply leaves null.
                        List<Object> array = Arrays.asList(id, new JSONObject(payload));
                        String script = NID_NATIVE_RECEIVER + ".invokeReply(..." + new JSONArray(array).toString() + ")";

                        instance.view.evaluateJavascript(script, null);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Keep
    public static void javascriptFinish(final String id)
    {
        Activity activity = instance;

        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(instance != null && instance.view != null)
                {
                    // For example, id "7" produces invokeFinish(...["7"]), which the page receives
                    // as invokeFinish("7").
                    String script = NID_NATIVE_RECEIVER + ".invokeFinish(..." + new JSONArray(Arrays.asList(id)).toString() + ")";

                    instance.view.evaluateJavascript(script, null);
                }
            }
        });
    }

    public static void init(Context context)
    {
        init(context, null);
    }
    
    /**
     * Stores the context used by onCreate and showView, then starts the native side. It must run
     * before any view is shown.
     */
    public static void init(Context context, String game_id)
    {
        ObvovelIdViews.context = context;
        nativeInit();
    }

    public static void registerLifetimeHandler(LifetimeHandler handler)
    {
        // HashSet rules apply: an equal handler already present is not added again, and removing
        // an absent one does nothing.
        ObvovelIdViews.lifetimeHandlers.add(handler);
    }

    public static void unregisterLifetimeHandler(LifetimeHandler handler)
    {
        ObvovelIdViews.lifetimeHandlers.remove(handler);
    }

    private void loadView(String view) {
        loadView(view, null);
    }

    private void loadView(String view, String extras)
    {
        if(extras == null)
            extras = "";

        // The host and path match the asset loader's domain and assets handler, so the page comes
        // from the assets folder Content/html.
        final String ROOT_URL = "https://" + DOMAIN + ASSETS_PATH + "Content/html/";
        String path = ROOT_URL + view + ".html";

        if(hasFixedOrientation)
        {
            final int orientation = getResources().getConfiguration().orientation;
            String orientationName = null;

            switch(orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientationName = "landscape";
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientationName = "portrait";
                    break;
                default:
                    orientationName = null;
            }

            if(!extras.isEmpty())
                extras += "&";

            if(orientationName != null)
                extras += "orientation=" + orientationName;
        }

        // A null language from native code adds no language parameter.
        String language = nativeGetGameLanguage();

        if(language != null)
        {
            if(!extras.isEmpty())
                extras += "&";

            extras += "language=" + language;
        }

        if(!extras.isEmpty())
        {
            // Extras that already start with "#" are appended as they are, so the marker is not
            // doubled.
            if(!extras.startsWith("#"))
                path += "#" + extras;
            else
                path += extras;
        }

        // Called before loadUrl so that back navigation inside the web view does not return to the
        // previous view's pages.
        this.view.clearHistory();
        this.view.loadUrl(path);
    }

    public class LocalContentWebViewClient extends WebViewClientCompat
    {
        private final WebViewAssetLoader mAssetLoader;

        public LocalContentWebViewClient(WebViewAssetLoader assetLoader)
        {
            mAssetLoader = assetLoader;
        }

        @RequiresApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // The loader returns null for URLs outside its domain and paths, and the web view then
            // loads those URLs normally.
            WebResourceResponse response = mAssetLoader.shouldInterceptRequest(request.getUrl());

            // Any served path ending in "js", such as app.js, is given the JavaScript MIME type.
            if(response != null && request.getUrl().getPath().endsWith("js"))
            {
                response.setMimeType("text/javascript");
            }

            return response;
        }

        /**
         * The string-URL form of the callback, used where the request-object form above is not
         * called.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse response = mAssetLoader.shouldInterceptRequest(Uri.parse(url));

            if(response != null && url.endsWith("js"))
            {
                response.setMimeType("text/javascript");
            }

            return response;
        }

        // External http(s) links are opened in the browser instead of the web view
        @RequiresApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request)
        {
            // The "http" prefix matches both http and https. The host comparison ignores case, and
            // links on the asset domain keep the default handling.
            if(request.getUrl().getScheme().startsWith("http") && !request.getUrl().getHost().equalsIgnoreCase(DOMAIN))
            {
                openUri(request.getUrl());
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);

            if(uri.getScheme().startsWith("http") && !uri.getHost().equalsIgnoreCase(DOMAIN))
            {
                openUri(uri);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        private void openUri(Uri uri)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Started from the outer activity, so the link opens in whatever app handles
                // ACTION_VIEW for that URI.
                startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                // If no app can show the link, only a toast appears and the page stays as it is.
                Toast.makeText(getApplicationContext(), "Cannot open link, no browser found", Toast.LENGTH_LONG).show();
            }
        }
    }

    public class WebAppInterface
    {
        ObvovelIdViews mViews;

        public WebAppInterface(ObvovelIdViews views)
        {
            mViews = views;
        }

        @JavascriptInterface
        public void open(String path)
        {
            // Only "default_screen" does anything; any other path is ignored.
            if("default_screen".equals(path))
            {
                mViews.nativeShowDefault(true);
            }
        }

        @JavascriptInterface
        public void copyToClipboard(String clipCode, String message)
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            
            if (clipboard != null)
            {
                // The label and the text both come from page script; the text becomes the primary
                // clip.
                ClipData clip = ClipData.newPlainText(clipCode, message);
                clipboard.setPrimaryClip(clip);
            }
        }

        @JavascriptInterface
        public void invoke(String payload)
        {
            try
            {
                // The payload must hold string fields "action" and "id" and an object "args"; if
                // any is missing, the exception is only printed and the page gets no finish call.
                JSONObject json = new JSONObject(payload);

                String action = json.getString("action");
                String id = json.getString("id");
                JSONObject args = json.getJSONObject("args");

                switch(action)
                {
                    case "close":
                        // "close" is handled here and never reaches native code: the activity
                        // finishes and the call is ended for the page.
                        invokeClose();
                        javascriptFinish(id);
                        return;
                }

                // A false result makes the page receive invokeFinish at once. On true, ending the
                // call is left to native code, which can use the static reply and finish methods.
                if(!nativeInvoke(action, id, args.toString()))
                    javascriptFinish(id);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void invokeClose()
    {
        finish();
    }
    
    /**
     * These are implemented in native code through JNI.
     */
    private static native void nativeInit();
    private native void nativeShowDefault(boolean now);
    private native String nativeGetGameLanguage();
    private native boolean nativeInvoke(String action, String id, String payload);
    private static native void nativeReportOpenState(boolean isOpen);

    /**
     * Callers register implementations with registerLifetimeHandler to follow the activity's
     * onPause and onResume.
     */
    public interface LifetimeHandler {
        public void onPause();
        public void onResume();
    }

    public static class LayoutHelper {
        /**
         * With densityDpi 320 this threshold is 200 px.
         */
        final float KEYBOARD_VISIBLE_THRESHOLD_IN_DP = 100;

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

        /**
         * addListener skips a listener already in the list, so each is notified once per change.
         */
        ArrayList<ObvovelIdViews.IKeyboardListener> listeners = new ArrayList<>();

        public LayoutHelper(final Activity rootActivity)
        {
            registerViewObserver(rootActivity);
        }

        public void addListener(ObvovelIdViews.IKeyboardListener listener)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }

        public void removeListener(ObvovelIdViews.IKeyboardListener listener)
        {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }

        // The keyboard counts as visible when the visible frame is notably shorter than the root view
        private void registerViewObserver(final Activity rootActivity)
        {
            ViewGroup vg = rootActivity.findViewById(android.R.id.content);
            // Read when the helper is built, so the helper must be created after setContentView,
            // as onCreate does; otherwise the content view has no child yet.
            final View rootView = vg.getChildAt(0);

            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private final Rect rect = new Rect();

                private boolean oldVisibilityState = false;
                private final int visibleThreshold = convertDpToPixels(rootActivity, KEYBOARD_VISIBLE_THRESHOLD_IN_DP);

                @Override
                public void onGlobalLayout() {
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // For example, a root height of 2000 and a visible frame of 1200 give a
                    // difference of 800. That is above a 200 px threshold, so the keyboard counts
                    // as visible and listeners receive 1200.
                    final int heightDiff = rootView.getRootView().getHeight() - rect.height();

                    final boolean isKeyboardVisible = heightDiff > visibleThreshold;

                    // Listeners hear only about changes, not about every layout pass.
                    if (isKeyboardVisible != oldVisibilityState) {
                        notifyListeners(isKeyboardVisible, rect.height());
                        oldVisibilityState = isKeyboardVisible;
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void notifyListeners(boolean isOpen, int visibleHeight) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onKeyboardVisibilityChange(isOpen, visibleHeight);
            }
        }

        public static int convertDpToPixels(Activity activity, float dp) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Density buckets are relative to 160 dpi, so 40 dp at 480 dpi is 40 × 3 = 120 px,
            // rounded to the nearest integer.
            return Math.round(dp * (metrics.densityDpi / 160f));
        }
    }

    public interface IKeyboardListener {
        /**
         * visibleHeight is the visible frame's height in pixels at the moment of the change.
         */
        void onKeyboardVisibilityChange(boolean isKeyboardVisible, int visibleHeight);
    }
}
