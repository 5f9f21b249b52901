/*
 * Wraps an Android web view for a native caller, which identifies each instance by the cppWebView
 * value. Public methods move their work onto the activity's UI thread and create the platform view
 * lazily on the first loadUrl, and results and events go back through static native methods. The
 * inner WebViewClient tracks one requested navigation at a time, queues a newer request until the
 * current page settles, and reports start, cancel, failure, error and success. A Presenter decides
 * how the view is shown; the default one puts it in a full-screen retained dialog fragment and
 * uses DialogHelper to keep the system bars hidden. Script snippets collected before
 * initialization are joined into one guarded script that runs on page events. dispose sets a flag
 * that every queued native callback checks before it runs.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewAssetLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Callers may use any thread. Each public method except getView, isDisposed and dispose's flag
 * write posts its work with activity.runOnUiThread, so view, presenter, webViewClient and
 * scriptInjections are only touched on the UI thread.
 */
public class WebView {
    public static final String BUNDLED_CONTENT_DOMAIN = "webview.gcs.example";
    public static final String BUNDLED_CONTENT_ORIGIN = "https://" + BUNDLED_CONTENT_DOMAIN;

    private static final String TAG = "GcsWebView";

    public final Activity activity;
    /**
     * Passed unchanged as the first argument of every native callback, so the native side can tell
     * which of its views an event belongs to.
     */
    public final long cppWebView;
    public final Settings settings;

    /**
     * Null until loadUrl calls initializeWebView, and null again after reset. Most methods check
     * it on the UI thread and only log when it is missing.
     */
    protected android.webkit.WebView view;
    protected WebViewClient webViewClient;
    /**
     * Never null: setPresenter swaps a null argument for a fresh DefaultPresenter.
     */
    protected Presenter presenter = new DefaultPresenter();
    /**
     * Set once by dispose and never cleared. Once it is true, queued callbacks return without
     * calling native code, and shouldLoadUrl refuses every url.
     */
    protected boolean disposed;

    /**
     * Read only when initializeWebView builds injectionsScript, so a snippet only takes effect if
     * it is added while view is null.
     */
    protected final ArrayList<String> scriptInjections = new ArrayList<>();
    /**
     * Rebuilt on each initializeWebView. executeInjections evaluates it, and page script can fetch
     * it through GCS.getScriptInjections.
     */
    protected String injectionsScript;

    /**
     * The clipboard snippet is always first in the list. Its leading semicolon keeps it from
     * joining an unterminated statement when the snippets are concatenated. It only copies when
     * text is a string and the _WebViewFeatures object exists.
     */
    public WebView(Activity activity, long cppWebView, Settings settings) {
        this.activity = activity;
        this.cppWebView = cppWebView;
        this.settings = settings;

        // Route navigator.clipboard.writeText through the _WebViewFeatures interface.
        scriptInjections.add(";(function() {\n" +
                "   if (!window.navigator) window.navigator = {};\n" +
                "   if (!window.navigator.clipboard) window.navigator.clipboard = {};\n" +
                "   window.navigator.clipboard.writeText = function(text) {\n" +
                "       if (typeof text === 'string' && window._WebViewFeatures) {\n" +
                "           window._WebViewFeatures.copyToClipboard(text);\n" +
                "       }\n" +
                "   };\n" +
                "})();\n");
    }
    /**
     * Uses Utils.activity as the host activity for the view and its dialogs.
     */
    public WebView(long cppWebView, Settings settings) {
        this(Utils.activity, cppWebView, settings);
    }

    /**
     * Only logs when no page was loaded yet, so loadUrl must be called before show does anything.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view == null) { Log.e(TAG, "No page loaded"); return; }
            presenter.show(WebView.this);
        }});
    }

    public void hide() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view == null) { Log.e(TAG, "No page loaded"); return; }
            presenter.hide(WebView.this);
        }});
    }

    /**
     * The old presenter hides the view before it is replaced. setupWebView is only called from
     * initializeWebView, so a presenter set after the view exists gets that call only when reset
     * and a later loadUrl recreate the view.
     */
    public void setPresenter(@Nullable final Presenter newPresenter) {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view != null) presenter.hide(WebView.this);
            presenter = newPresenter == null ? new DefaultPresenter() : newPresenter;
        }});
    }

    /**
     * Reads the field directly rather than on the UI thread. It returns null before the first
     * loadUrl and after reset.
     */
    @Nullable
    public android.webkit.WebView getView() {
        return view;
    }

    public boolean isDisposed() {
        return disposed;
    }

    // Called automatically to set up WebView when load url happens.
    // UI thread.
    @SuppressLint({"SetJavaScriptEnabled"})
    public void initializeWebView() {
        // Each call makes a new platform view. loadUrl only calls this when view is null, so a
        // second view appears only after reset.
        view = new android.webkit.WebView(activity);
        // Handles the hardware "back" button.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press of back acts once instead of once for
                // down and again for up.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                android.webkit.WebView webView = (android.webkit.WebView) v;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // With navigation enabled, back walks the page history. When there is
                        // none, the key falls through unconsumed so the host window handles it.
                        // The bindings branch is reached only when navigation is disabled.
                        if (settings.enableNavigation()) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                        }
                        else if (settings.enableBindings()) {
                            // Hands back to the page's own window.GCS._postFromNative and consumes
                            // the key, so the page decides what back means.
                            webView.evaluateJavascript("window.GCS._postFromNative('android_back')", null);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        // Attaching to and detaching from a window are reported to the native side as shown and
        // hidden, skipped once disposed.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Utils.RunOnMainThread(new Runnable() { public void run() {
                    if (disposed) return;
                    WebView.onShownStateChange(cppWebView, true);
                }});
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Utils.RunOnMainThread(new Runnable() { public void run() {
                    if (disposed) return;
                    WebView.onShownStateChange(cppWebView, false);
                }});
            }
        });
        if (settings.enableTransparency()) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        WebSettings webviewSettings = view.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setUseWideViewPort(true);
        webviewSettings.setDisplayZoomControls(false);
        webviewSettings.setSupportZoom(true);
        webviewSettings.setLoadWithOverviewMode(true);
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        webviewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // For example, with gcsVersion "1.0", gcsPlatform 2 and no custom agent the default agent
        // gets " GCS/1.0/2" appended. A custom agent "X" adds " X" after that.
        webviewSettings.setUserAgentString(webviewSettings.getUserAgentString()
                + " GCS/" + settings.gcsVersion() + "/" + settings.gcsPlatform()
                + (settings.customAgent() == null ? "" : " " + settings.customAgent()));
        if (settings.enableLocalStorage()) {
            webviewSettings.setDomStorageEnabled(true);
        }
        // _WebViewFeatures is always exposed because the clipboard snippet depends on it. The GCS
        // object is exposed only when bindings are enabled.
        view.addJavascriptInterface(new FeaturesInterface(), "_WebViewFeatures");
        if (settings.enableBindings()) {
            view.addJavascriptInterface(new GcsInterface(), "GCS");
        }
        WebViewAssetLoader assetLoader = null;
        if (settings.enableBundledContent()) {
            webviewSettings.setAllowFileAccess(true);

            assetLoader = new WebViewAssetLoader.Builder()
                    .setDomain(BUNDLED_CONTENT_DOMAIN)
                    .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(activity))
                    .build();
        }
        else {
            webviewSettings.setAllowFileAccess(false);
        }

        // When bundled content is off, assetLoader stays null and the client lets every request go
        // to the network.
        webViewClient = new WebViewClient(view, assetLoader);
        view.setWebViewClient(webViewClient);
        view.setWebChromeClient(new WebChromeClient());

        // All injections are wrapped so that they run only once per page.
        injectionsScript = "";
        // executeInjections runs on page start, every progress change, commit and finish, so the
        // window flag lets the body run once per document. A new document has a fresh window and
        // runs it again. A throw in any snippet skips the rest, and the flag is still set, so
        // failed snippets are not retried on that page.
        injectionsScript += "if (!window._GCS_injectionsExecuted) {\n";
        injectionsScript += "   try {\n";
        for (String str: scriptInjections) {
            injectionsScript += str;
        }
        injectionsScript += "   } catch (err) {\n";
        injectionsScript += "       console.error('Script injections failed: ', err);\n";
        injectionsScript += "   }\n";
        injectionsScript += "   window._GCS_injectionsExecuted = true;\n";
        injectionsScript += "}\n";
        Log.d(TAG, "The following script will be injected for each WebView page:\n" + injectionsScript);
        // Called last, so the presenter sees a fully configured view and client.
        presenter.setupWebView(this);
    }

    /**
     * Order matters: hiding first lets the presenter release the view, and disposing the client
     * first stops injections, url checks and state reports from the dying view. Afterwards the
     * next loadUrl builds a new view, and addScriptInjection is accepted again.
     */
    public void reset() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view == null) return;
            presenter.hide(WebView.this);
            webViewClient.dispose();
            view.stopLoading();
            view.destroy();
            webViewClient = null;
            view = null;
        }});
    }

    public void goBack() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view == null) { Log.w(TAG, "No page loaded"); return; }
            view.goBack();
        }});
    }

    /**
     * Should be called before loading url, ie initialize webview.
     */
    public void addScriptInjection(final String script) {
        // This and loadUrl both go through runOnUiThread. Calls made in order from one thread
        // therefore reach the UI thread in that order, and an injection added just before the
        // first loadUrl is included.
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view != null) { Log.w(TAG, "Script injection added after webview is initialized"); return; }
            scriptInjections.add(script);
        }});
    }

    /**
     * On KitKat and later the callback value is the JSON-encoded result of the script, returned to
     * native code with the caller's id. The older javascript: url path sends no onEvalResult for
     * id.
     */
    public void eval(final String script, final int id) {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (view == null) { Log.e(TAG, "No page loaded"); return; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Utils.RunOnMainThread(new Runnable() { public void run() {
                            if (disposed) return;
                            WebView.onEvalResult(cppWebView, id, value);
                        }});
                    }
                });
            }
            else {
                view.loadUrl("javascript:" + script);
            }
        }});
    }

    public void loadUrl(final String url) {
        activity.runOnUiThread(new Runnable() { public void run() {
            // The first load creates the view. State tracking and cancelling of earlier loads
            // happen in the client's onLoadUrl, not in the platform view.
            if (view == null) initializeWebView();
            // Paths are resolved against the bundled content origin.
            String prefixedUrl = url.startsWith("/") ? "https://" + WebView.BUNDLED_CONTENT_DOMAIN + url : url;
            webViewClient.onLoadUrl(prefixedUrl);
        }});
    }

    public void getUrl(final int id) {
        activity.runOnUiThread(new Runnable() { public void run() {
            // An empty string stands for both "no view" and "no url yet". The url is read on the
            // UI thread and then handed back with the caller's id.
            final String url = (view == null || view.getUrl() == null) ? "" : view.getUrl();
            Utils.RunOnMainThread(new Runnable() { public void run() {
                if (disposed) return;
                onGetUrlResult(cppWebView, id, url);
            }});
        }});
    }

    /**
     * The flag is written under the lock that shouldLoadUrl reads it under, then reset tears the
     * view down. No method clears the flag, so a disposed instance stays inert.
     */
    public void dispose() {
        synchronized (this) {
            disposed = true;
        }
        reset();
    }

    @Nullable
    public static native WebView getWebView(long cppWebView);
    /**
     * shouldLoadUrl lets a navigation proceed only when this returns true.
     */
    public static native boolean onInterceptRequest(long cppWebView, String url);
    /**
     * Receives the client's state code minus one, so LOAD_URL_STATE_START 1 arrives as 0 and
     * LOAD_URL_STATE_SUCCESS 5 as 4.
     */
    public static native void onLoadUrlState(long cppWebView, String url, int state);
    public static native void onEvalResult(long cppWebView, int id, String data);
    public static native void onGetUrlResult(long cppWebView, int id, String data);
    public static native void onShownStateChange(long cppWebView, boolean shown);
    public static native void onMessageReceived(long cppWebView, String message);

    /**
     * JavaScript interface methods run on a background thread of the web view, not the UI thread.
     * The try block keeps a clipboard failure from reaching the page's call.
     */
    public class FeaturesInterface {
        private FeaturesInterface() { }
        @JavascriptInterface
        public void copyToClipboard(String text) {
            try {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Copied text", text));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered as window.GCS only when bindings are enabled.
     */
    public class GcsInterface {
        private GcsInterface() { }
        @JavascriptInterface
        public String getScriptInjections() {
            // Returns the same combined, self-guarding script, so page code can run it itself
            // without running it twice.
            return injectionsScript;
        }
        @JavascriptInterface
        public void _postMessage(final String json) {
            // The JSON text is passed through unparsed, and not at all once the wrapper is
            // disposed.
            Utils.RunOnMainThread(new Runnable() { public void run() {
                if (disposed) return;
                onMessageReceived(cppWebView, json);
            }});
        }
    }

    /**
     * Tracks one navigation at a time. onLoadUrl starts a requested load or queues it behind the
     * current one. Page events record commit, finish and main-frame errors, and checkPageSettle
     * reports the outcome once the page settles, clears all per-page state and starts any queued
     * url. All callbacks run on the UI thread except the shouldInterceptRequest overrides.
     */
    public class WebViewClient
            extends android.webkit.WebViewClient {
        // 1 = in progress, 2 = cancel
        protected static final int LOAD_URL_STATE_START = 1;
        protected static final int LOAD_URL_STATE_CANCEL = 2;
        /**
         * Codes are ordered by stage, so checks like "< LOAD_URL_STATE_CANCEL" mean nothing beyond
         * start was reported. reportLoadUrlState subtracts one before sending.
         */
        protected static final int LOAD_URL_STATE_FAILURE = 3;
        protected static final int LOAD_URL_STATE_ERROR = 4;
        protected static final int LOAD_URL_STATE_SUCCESS = 5;

        protected final android.webkit.WebView webView;
        @Nullable
        protected final WebViewAssetLoader assetLoader;

        // Url requested through onLoadUrl; null when the current page was not loaded that way.
        @Nullable
        protected String navigationCurrentLoadUrl;
        // This is not null when new url should be loaded after current one is reported.
        @Nullable
        protected String navigationPendingLoadUrl;
        // Last state reported for navigationCurrentLoadUrl, 0 if none.
        protected int navigationLastReportedState;
        // Set when the page navigates on its own, not through onLoadUrl.
        protected boolean navigationUserAction;
        // Success is only reported once the page has been committed.
        protected boolean receivedPageCommit;
        /**
         * Set by onPageFinished. Together with receivedPageCommit it decides when checkPageSettle
         * may report and reset.
         */
        protected boolean receivedPageFinish;
        // Urls that received SSL errors; checked when their page finishes.
        protected final HashSet<String> receivedSslErrorUrls = new HashSet<String>();
        // Set when the main frame received an HTTP, SSL or load error.
        protected boolean receivedMainFrameErrors;
        // Stops further requests and reports once the owning WebView is reset.
        protected boolean clientDisposed;

        public WebViewClient(android.webkit.WebView view, @Nullable WebViewAssetLoader assetLoader) {
            this.webView = view;
            this.assetLoader = assetLoader;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                                                          WebResourceRequest request) {
            // Runs on a web view background thread. The asset loader returns null for any other
            // host or a missing asset, and then the default handling lets the request go to the
            // network.
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (new): url=" + request.getUrl().toString()
                    + ", isForMainFrame=" + request.isForMainFrame());
            WebResourceResponse response = null;
            if (assetLoader != null) {
                response = assetLoader.shouldInterceptRequest(request.getUrl());
                if (response != null) {
                    String path = request.getUrl().getPath();
                    if (path.endsWith(".js")) {
                        // Scripts are served with an explicit JavaScript mime type.
                        response.setMimeType("text/javascript");
                    }
                }
            }
            return response == null ? super.shouldInterceptRequest(view, request) : response;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (old): url=" + url);
            WebResourceResponse response = null;
            if (assetLoader != null) {
                response = assetLoader.shouldInterceptRequest(Uri.parse(url));
                if (response != null) {
                    if (url.endsWith(".js")) {
                        // Scripts are served with an explicit JavaScript mime type.
                        response.setMimeType("text/javascript");
                    }
                }
            }
            return response == null ? super.shouldInterceptRequest(view, url) : response;
        }

        // The WebView handles the navigation itself.
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Returning false lets the web view load the url itself. On this older path the native
            // side is never asked through shouldLoadUrl.
            return false;
        }

        @Override
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(@NonNull android.webkit.WebView view, @NonNull WebResourceRequest request) {
            Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: url=" + request.getUrl().toString());
            // Returning true cancels the navigation when the native side refuses the url or the
            // client is disposed.
            if (!shouldLoadUrl(request.getUrl().toString())) {
                return true;
            }
            // A pending load follows anyway; this navigation is not tracked.
            if (navigationPendingLoadUrl != null) {
                return false;
            }
            // A main-frame navigation with no requested url was started by the page itself, so
            // checkPageSettle will report it under the view's current url.
            if (request.isForMainFrame() && navigationCurrentLoadUrl == null) {
                navigationUserAction = true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Asks the system to dispatch window insets again so the new page is laid out against
            // the current system bars.
            view.requestApplyInsets();
            Log.d(TAG, "WebViewClient.onPageStarted: url=" + url);
            executeInjections();

            if (navigationCurrentLoadUrl == null) {
                // A page that was not requested through onLoadUrl.
                navigationUserAction = true;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        @RequiresApi(Build.VERSION_CODES.M)
        public void onPageCommitVisible(@NonNull android.webkit.WebView view, @NonNull String url) {
            super.onPageCommitVisible(view, url);
            view.requestApplyInsets();
            Log.d(TAG, "WebViewClient.onPageCommitVisible: url=" + url);

            executeInjections();
            // A commit for a url other than the view's current one, such as a stopped earlier
            // load, is ignored. Settling here happens only if onPageFinished already arrived;
            // otherwise the later finish settles the page.
            if (url.equals(view.getUrl())) {
                receivedPageCommit = true;
                checkPageSettle(true);
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "WebViewClient.onPageFinished: url=" + url);
            executeInjections();
            receivedPageFinish = true;
            // Matches the finished url exactly against the urls that had SSL errors. The set is
            // cleared on every finish, so errors never carry over to a later page.
            final boolean justSslErrData = receivedSslErrorUrls.contains(url);
            receivedSslErrorUrls.clear();
            if (justSslErrData) {
                receivedMainFrameErrors = true;
            }
            // Passing false settles the page without waiting for a commit. For example, after
            // onLoadUrl stops a page to start a queued url, that page's finish settles it at once
            // and the queued load begins.
            checkPageSettle(!justSslErrData && navigationPendingLoadUrl == null);
        }

        @SuppressWarnings("deprecation")
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d(TAG, "WebViewClient.onReceivedHttpError: url=" + request.getUrl()
                + ", error_code=" + errorResponse.getStatusCode() + ", error_msg=" + errorResponse.getReasonPhrase());
            // Subresource errors, such as a missing image, do not change the reported outcome;
            // only the main document counts.
            if (request.isForMainFrame()) {
                receivedMainFrameErrors = true;
            }
        }

        @Override
        public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG, "WebViewClient.onReceivedSslError: error=" + error + ", error_url=" + error.getUrl());
            receivedSslErrorUrls.add(error.getUrl());
            // The default handling cancels the load. The url is remembered so onPageFinished can
            // mark that page as failed.
            super.onReceivedSslError(view, handler, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Only defers to the default handling and does not set receivedMainFrameErrors.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(@NonNull android.webkit.WebView view, @NonNull WebResourceRequest request,
                                    @NonNull WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "WebViewClient.onReceivedError (new): url=" + request.getUrl().toString()
                    + ", error_code=" + error.getErrorCode() + ", error_msg=" + error.getDescription()
                    + ", req_url=" + request.getUrl().toString());
            if (request.isForMainFrame()) {
                receivedMainFrameErrors = true;
            }
        }

        /**
         * Called by WebChromeClient.onProgressChanged. Running injections as progress advances
         * lets them apply before the page finishes; the guard in the script keeps them to one run.
         */
        public void onLoadProgressChanged(android.webkit.WebView view, int newProgress) {
            Log.d(TAG, "WebViewClient.onLoadProgressChanged: progress=" + newProgress);
            executeInjections();
        }

        public void onLoadUrl(String url) {
            Log.d(TAG, "WebViewClient.onLoadUrl: url=" + url);
            // Example: loadUrl A and then B before A settles. B is queued, A is stopped and
            // reported as cancelled (native code 1). When A's page finishes, checkPageSettle runs
            // with success false because B is pending, reports nothing more for A, resets and
            // starts B. A third url C arriving before then replaces B, and B is never reported.
            if (navigationCurrentLoadUrl != null) {
                // Cancel the current load; the new one starts once the page settles.
                navigationPendingLoadUrl = url;
                WebView.this.view.stopLoading();
                // Cancel is reported at most once per requested load, because later requests see
                // LOAD_URL_STATE_CANCEL and skip this.
                if (navigationLastReportedState < LOAD_URL_STATE_CANCEL) {
                    String oldUrl = navigationCurrentLoadUrl;
                    navigationLastReportedState = LOAD_URL_STATE_CANCEL;
                    reportLoadUrlState(oldUrl, LOAD_URL_STATE_CANCEL);
                }
            }
            else if (navigationUserAction) {
                // Page navigation in progress. Stop it; the new load starts once the page settles.
                navigationPendingLoadUrl = url;
                WebView.this.view.stopLoading();
            }
            else {
                // New page load. Set new url tag. It is only reset once page settles and is reported to C++.
                navigationCurrentLoadUrl = url;
                // Stays set until checkPageSettle resets it, so a second request before then takes
                // the cancel branch.
                navigationLastReportedState = LOAD_URL_STATE_START;
                // Report new state to C++.
                reportLoadUrlState(url, LOAD_URL_STATE_START);
                WebView.this.view.loadUrl(url);
            }
        }

        /**
         * Checked by executeInjections, shouldLoadUrl and reportLoadUrlState, so nothing reaches
         * the page or native code after reset.
         */
        public void dispose() {
            clientDisposed = true;
        }

        @RequiresApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
            Log.d(TAG, "WebViewClient.onRenderProcessGone: did_crash=" + (detail != null && detail.didCrash()));
            // Only a crash of this client's own current view is handled here: the wrapper is reset
            // and true tells the system the app dealt with it. Any other case uses the default
            // handling.
            if (view == WebView.this.view && detail != null && detail.didCrash()) {
                WebView.this.reset();
                return true;
            }
            return super.onRenderProcessGone(view, detail);
        }

        public void checkPageSettle(boolean success) {
            // && binds tighter than ||, so this returns when the page has not finished, or when a
            // success result is asked for before a commit. A call with success false settles
            // without a commit.
            if (!receivedPageFinish || !receivedPageCommit && success) {
                return;
            }

            if (navigationLastReportedState < LOAD_URL_STATE_FAILURE) {
                if (navigationCurrentLoadUrl != null) {
                    if (navigationLastReportedState != LOAD_URL_STATE_CANCEL) {
                        // Cancel was already reported otherwise.
                        if (receivedMainFrameErrors) {
                            // For example, a main-frame HTTP 500 with commit and finish gives
                            // ERROR (native 3). A page whose url had an SSL error finishes with
                            // success false and gives FAILURE (native 2).
                            reportLoadUrlState(navigationCurrentLoadUrl,
                                    success ? LOAD_URL_STATE_ERROR : LOAD_URL_STATE_FAILURE);
                        }
                        else {
                            reportLoadUrlState(navigationCurrentLoadUrl, LOAD_URL_STATE_SUCCESS);
                        }
                    }
                }
                else {
                    // Page-started navigations are reported under the view's current url, which
                    // after redirects can differ from the url the page first asked for. With a
                    // load queued they are not reported at all, and a failure is not reported
                    // either; only errors with success true are.
                    if (navigationUserAction && navigationPendingLoadUrl == null) {
                        // Redirect or path change
                        if (receivedMainFrameErrors) {
                            if (success) {
                                reportLoadUrlState(WebView.this.view.getUrl(), LOAD_URL_STATE_ERROR);
                            }
                        }
                        else {
                            reportLoadUrlState(WebView.this.view.getUrl(), LOAD_URL_STATE_SUCCESS);
                        }
                    }
                }
            }

            // Page settled: reset its state and start any pending load.
            receivedMainFrameErrors = false;
            receivedPageCommit = false;
            receivedPageFinish = false;
            navigationUserAction = false;
            navigationCurrentLoadUrl = null;
            receivedSslErrorUrls.clear();
            navigationLastReportedState = 0;

            // The queued url is cleared before onLoadUrl runs, so it starts as a fresh requested
            // load. That call takes the new-load branch, because the reset above cleared the
            // current url and the user-action flag, and it does not call back into this method.
            final String pendUrl = navigationPendingLoadUrl;
            if (pendUrl != null) {
                navigationPendingLoadUrl = null;
                onLoadUrl(pendUrl);
            }
        }

        public void executeInjections() {
            // After reset the view is gone; the client was disposed just before.
            if (clientDisposed) return;
            if (view.getUrl() == null) return; // Error page?
            // Runs the combined script with no result callback; its own window flag keeps repeated
            // calls harmless.
            view.evaluateJavascript(injectionsScript, null);
        }

        // Asks C++ whether the url may be loaded.
        public boolean shouldLoadUrl(String url) {
            if (clientDisposed)
                return false;
            // Reading the flag under the wrapper's lock matches dispose's write, so the native
            // side is not asked once dispose has set the flag.
            synchronized (WebView.this) {
                return !WebView.this.disposed && WebView.onInterceptRequest(cppWebView, url);
            }
        }

        // Only initialStart url gets State_Start.
        public void reportLoadUrlState(final String url, final int state) {
            if (clientDisposed)
                return;
            Utils.RunOnMainThread(new Runnable() { public void run() {
                if (disposed) return;
                // Posted through Utils.RunOnMainThread and checked against disposed again there.
                // For example, LOAD_URL_STATE_ERROR 4 reaches native code as 3.
                WebView.onLoadUrlState(cppWebView, url, state - 1);
            }});
        }
    }

    public class WebChromeClient
            extends android.webkit.WebChromeClient {
        /**
         * A newly created ARGB_8888 bitmap has every pixel zero, so video elements without a
         * poster show a transparent 10x10 image.
         */
        private Bitmap defaultPoster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        @Override
        public Bitmap getDefaultVideoPoster() {
            return defaultPoster;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks the message as handled, so only this log line records it, with
            // its source and line.
            Log.d(TAG, cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId() );
            return true;
        }

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            // webViewClient is null after reset, when late progress events may still arrive.
            if (WebView.this.webViewClient != null) {
                WebView.this.webViewClient.onLoadProgressChanged(view, newProgress);
            }
        }
    }

    /**
     * Options read when the view is set up, by the back-key handler and by the dialogs.
     * gcsVersion, gcsPlatform and customAgent feed the user agent string.
     */
    public static class Settings {
        private int gcsPlatform;
        @Nullable
        private String gcsVersion;
        @Nullable
        private String customAgent;

        private boolean enableBundledContent;
        private boolean enableLocalStorage;
        private boolean enableBindings;

        private boolean enableTransparency;
        private boolean enableNavigation;
        private boolean enableIncrementalRendering;
        private boolean enableAutomaticMediaPlayback;

        public String gcsVersion() { return gcsVersion; }
        public int gcsPlatform() { return gcsPlatform; }
        public String customAgent() { return customAgent; }

        public boolean enableBundledContent() { return enableBundledContent; }
        public boolean enableLocalStorage() { return enableLocalStorage; }
        public boolean enableTransparency() { return enableTransparency; }
        public boolean enableNavigation() { return enableNavigation; }
        public boolean enableIncrementalRendering() { return enableIncrementalRendering; }
        public boolean enableAutomaticMediaPlayback() { return enableAutomaticMediaPlayback; }
        public boolean enableBindings() { return enableBindings; }
    }

    /**
     * Common view of both dialog fragments, so DialogHelper and DefaultPresenter can handle either
     * kind.
     */
    public interface Dialog {
        @Nullable WebView getGcsWebView();
        void dismiss();
        @Nullable android.app.Dialog getDialog();
    }

    /**
     * All three calls happen on the UI thread: setupWebView from initializeWebView, and show and
     * hide from the wrapper's show, hide, setPresenter and reset.
     */
    public interface Presenter {
        void setupWebView(WebView webView);
        void show(WebView webView);
        void hide(WebView webView);
    }

    /**
     * Holds at most one dialog. show does nothing while one exists, and a cancel through the
     * dialog clears the reference so the next show builds a new one.
     */
    public static class DefaultPresenter
            implements Presenter {
        @Nullable
        protected Dialog dialog;

        @Override
        public void setupWebView(WebView webView) {
        }

        @Override
        public void show(final WebView webView) {
            if (dialog != null) return;
            Runnable onCancel = new Runnable() { @Override public void run() { onCancel(); } };
            // A FragmentActivity uses the AndroidX fragment manager; any other activity uses the
            // framework's legacy one. Both fragments are tagged "GcsWebView".
            if (webView.activity instanceof FragmentActivity) {
                DialogAndroidX fragment = DialogAndroidX.newInstance(webView, onCancel);
                dialog = fragment;
                fragment.show(((FragmentActivity) webView.activity).getSupportFragmentManager(), "GcsWebView");
            }
            else {
                DialogLegacy fragment = DialogLegacy.newInstance(webView, onCancel);
                dialog = fragment;
                fragment.show(webView.activity.getFragmentManager(), "GcsWebView");
            }
        }

        @Override
        public void hide(WebView webView) {
            if (this.dialog == null) return;
            // Dismisses and forgets the dialog, so a later show creates a fresh fragment around
            // the same web view.
            this.dialog.dismiss();
            this.dialog = null;
        }

        public void onCancel() {
            this.dialog = null;
        }
    }

    public static class DialogHelper {
        /**
         * Looks the class up on every call and returns true only when it can be loaded.
         */
        public static boolean isRunningInUnity() {
            try {
                Class.forName("com.unity3d.player.UnityPlayer");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        /**
         * Resumes the web view paused in onPause and reapplies insets. The window is made
         * focusable again: right away on a first resume, and after 1000 ms on the web view's
         * handler when resuming from a pause under the isRunningInUnity check.
         */
        public static void onResume(Dialog dialog, boolean paused) {
            android.webkit.WebView webView = null;
            if (dialog.getGcsWebView() != null) {
                webView = dialog.getGcsWebView().getView();
                if (webView != null) {
                    webView.onResume();
                    webView.requestApplyInsets();

                }
            }
            final android.app.Dialog platformDialog = dialog.getDialog();
            if (platformDialog != null) {
                final Window window = platformDialog.getWindow();
                if (window != null) {
                    if (paused) {
                        // Under Unity, the window becomes focusable again after a delay.
                        if (DialogHelper.isRunningInUnity() && webView != null) {
                            webView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                }
                            }, 1000);
                        }
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                    // Bars are hidden again on each resume.
                    hideSystemUi(window.getDecorView());
                }
            }
        }

        /**
         * Makes the dialog window fill the screen, including cutout edges on Android P and later
         * and behind the system bars on R and later. It starts the window non-focusable, hides the
         * bars, and gives the web view focus when one exists.
         */
        public static void onCreateDialog(final Dialog gcsDialog, android.app.Dialog dialog) {
            // Make the dialog window fill the screen.
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(window.getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(false);
                }

                // The dialog window starts out non-focusable; onResume clears the flag.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Bars are hidden immediately and again each time the window regains focus, for
                // example after they were swiped into view.
                hideSystemUi(window.getDecorView());
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            if (hasFocus) {
                                hideSystemUi(gcsDialog);
                            }
                        }
                    });
                }
            }
            // The webview may not exist yet.
            if (gcsDialog.getGcsWebView() != null &&
                    gcsDialog.getGcsWebView().getView() != null) {
                // Focus lets key events such as back reach the key listener set in
                // initializeWebView.
                gcsDialog.getGcsWebView().getView().requestFocus();
            }
        }

        public static void hideSystemUi(@NonNull Dialog dialog) {
            android.app.Dialog platformDialog = dialog.getDialog();
            if (platformDialog != null) {
                Window window = platformDialog.getWindow();
                if (window != null) {
                    hideSystemUi(window.getDecorView());
                }
            }
        }

        /**
         * On Android R and later with an insets controller, only the navigation bars are hidden
         * and they reappear briefly on a swipe. Otherwise the legacy flags hide both status and
         * navigation bars in sticky immersive mode.
         */
        public static void hideSystemUi(@Nullable View view) {
            if (view == null) return;
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (view.getWindowInsetsController() != null) {
                    view.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    view.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
                }
                else {
                    view.setSystemUiVisibility(flags);
                }
            }
            else {
                view.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Detects the soft keyboard by how much of the root view the visible window frame leaves out,
     * and tells listeners only when the visible state flips. dispose must be called to remove the
     * layout listener.
     */
    public static class KeyboardHelper {
        Activity activity;
        ArrayList<IKeyboardListener> listeners;
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
        /**
         * The threshold is in dp and is converted to pixels once per listener.
         */
        final float KEYBOARD_VISIBLE_THRESHOLD_IN_DP = 100;

        public KeyboardHelper(Activity activity) {
            this.activity = activity;
            listeners = new ArrayList<>();
            registerViewObserver(activity);
        }

        public void dispose() {
            unregisterViewObserver(activity);
        }

        public void addListener(IKeyboardListener listener) {
            // Ignores duplicates, so each listener is notified once per change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(IKeyboardListener listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        private void registerViewObserver(final Activity activity) {
            // Uses the first child of the activity's content view, so that view must already have
            // a child when this runs.
            final View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private final Rect rect = new Rect();
                private boolean oldVisibilityState = false;
                private final int visibleThreshold = convertDpToPixels(activity, KEYBOARD_VISIBLE_THRESHOLD_IN_DP);

                @Override
                public void onGlobalLayout() {
                    // The keyboard counts as visible when it hides more than the threshold.
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // Example: root height 2400 px and visible frame 1500 px give 900 px hidden.
                    // At 440 dpi the threshold is 275 px, so the keyboard counts as visible.
                    boolean currentVisibilityState = (rootView.getRootView().getHeight() - rect.height() > visibleThreshold);

                    // Layout passes without a change are ignored.
                    if (currentVisibilityState != oldVisibilityState) {
                        notifyListeners(currentVisibilityState);
                        oldVisibilityState = currentVisibilityState;
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        private void unregisterViewObserver(final Activity activity) {
            final View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        private void notifyListeners(boolean currentVisibilityState) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onKeyboardVisibilityChange(currentVisibilityState);
            }
        }

        /**
         * Scales by densityDpi over the 160 dpi baseline and rounds. For example, 100 dp at 320
         * dpi gives 200 px.
         */
        public static int convertDpToPixels(Activity activity, float dp) {
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            return Math.round(dp * (metrics.densityDpi / 160f));
        }
    }

    public interface IKeyboardListener {
        void onKeyboardVisibilityChange(boolean keyboardVisible);
    }

    /**
     * Dialog fragment used on a FragmentActivity that shows the wrapper's platform view as its own
     * content view.
     */
    public static class DialogAndroidX
            extends DialogFragment
            implements Dialog {
        @Nullable
        protected WebView gcsWebView;
        @Nullable
        protected Runnable runOnCancel;
        protected boolean paused;

        /**
         * The wrapper and cancel action are set as fields, not fragment arguments. A fragment the
         * system recreates has gcsWebView null and dismisses itself in onCreate.
         */
        public static DialogAndroidX newInstance(@NonNull WebView webView, @Nullable Runnable onCancel) {
            DialogAndroidX fragment = new DialogAndroidX();
            fragment.init(webView, onCancel);
            return fragment;
        }
        public void init(@NonNull WebView webView, @Nullable Runnable onCancel) {
            this.gcsWebView = webView;
            this.runOnCancel = onCancel;
        }
        public @Nullable WebView getGcsWebView() { return gcsWebView; }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (gcsWebView == null) {
                dismiss(); // Why did it even start?
                return;
            }
            // Retaining the instance keeps gcsWebView and runOnCancel across configuration
            // changes.
            setRetainInstance(true);
            // A transparent page gets a translucent theme so whatever is behind the dialog stays
            // visible.
            setStyle(STYLE_NORMAL, gcsWebView.settings.enableTransparency()
                    ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (gcsWebView == null)
                return null;
            // A view can have only one parent, so it is removed from any previous container, such
            // as a dialog from an earlier show.
            View webView = gcsWebView.getView();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setFitsSystemWindows(false);
            return webView;
        }

        @NonNull
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Lets DefaultPresenter forget this dialog when it is cancelled instead of hidden
            // through the presenter.
            if (runOnCancel != null) runOnCancel.run();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (gcsWebView != null) {
                android.webkit.WebView webView = gcsWebView.getView();
                if (webView != null) {
                    webView.onPause();
                }
            }
            // Under Unity, the window is non-focusable while paused.
            if (DialogHelper.isRunningInUnity()) {
                android.app.Dialog platformDialog = getDialog();
                if (platformDialog != null) {
                    Window window = platformDialog.getWindow();
                    if (window != null) {
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            }
            paused = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }
    }

    /**
     * Framework-fragment counterpart of DialogAndroidX for activities that are not
     * FragmentActivity. It also hides the bars again whenever the soft keyboard closes.
     */
    public static class DialogLegacy
            extends android.app.DialogFragment
            implements Dialog {
        @Nullable
        protected WebView gcsWebView;
        @Nullable
        protected Runnable runOnCancel;
        protected boolean paused;
        @Nullable
        protected KeyboardHelper keyboardHelper;

        /**
         * The same argument-less setup as DialogAndroidX, so a system-recreated fragment also
         * dismisses itself.
         */
        public static DialogLegacy newInstance(@NonNull WebView webView, @Nullable Runnable onCancel) {
            DialogLegacy fragment = new DialogLegacy();
            fragment.init(webView, onCancel);
            return fragment;
        }
        public void init(@NonNull WebView webView, @Nullable Runnable onCancel) {
            this.gcsWebView = webView;
            this.runOnCancel = onCancel;
        }
        public @Nullable WebView getGcsWebView() { return gcsWebView; }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (gcsWebView == null) {
                dismiss(); // Why did it even start?
                return;
            }
            setRetainInstance(true);
            setStyle(STYLE_NORMAL, gcsWebView.settings.enableTransparency()
                    ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            // Closing the keyboard can bring the system bars back, so they are hidden again
            // whenever it closes.
            keyboardHelper = new KeyboardHelper(gcsWebView.activity);
            keyboardHelper.addListener(new IKeyboardListener() {
                @Override
                public void onKeyboardVisibilityChange(boolean keyboardVisible) {
                    if (!keyboardVisible) {
                        DialogHelper.hideSystemUi(DialogLegacy.this);
                    }
                }
            });
        }

        @Override
        public void onDestroy() {
            // Removes the keyboard helper's layout listener, which would otherwise stay on the
            // activity's view after this fragment is gone.
            super.onDestroy();
            if (keyboardHelper != null) {
                keyboardHelper.dispose();
                keyboardHelper = null;
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (gcsWebView == null)
                return null;
            // As in DialogAndroidX, the web view is detached from any previous parent before it
            // becomes this fragment's content.
            View webView = gcsWebView.getView();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setFitsSystemWindows(false);
            return webView;
        }

        @NonNull
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (runOnCancel != null) runOnCancel.run();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (gcsWebView != null) {
                android.webkit.WebView webView = gcsWebView.getView();
                if (webView != null) {
                    webView.onPause();
                }
            }
            // Under Unity, the window is non-focusable while paused.
            if (DialogHelper.isRunningInUnity()) {
                android.app.Dialog platformDialog = getDialog();
                if (platformDialog != null) {
                    Window window = platformDialog.getWindow();
                    if (window != null) {
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            }
            paused = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }

        // Keeps a retained dialog from being dismissed when its view is destroyed.
        @Override
        public void onDestroyView() {
            // Clearing the dismiss message happens before super tears the view down, and only for
            // a retained instance.
            android.app.Dialog platformDialog = getDialog();
            if (platformDialog != null && getRetainInstance()) {
                platformDialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }
}
