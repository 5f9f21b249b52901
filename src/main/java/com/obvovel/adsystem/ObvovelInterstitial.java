/*
 * Shows two kinds of full-screen ad on the ad system's root view. A "default" ad is built from a
 * feature id, text, install link and a downloaded image. A "custom" ad is a zip package whose
 * ad.json describes sprites, texts, buttons and nested containers. Each kind keeps a two-slot
 * array (next ad, ad on screen) guarded by the array's own monitor. Refresh fills the next slots
 * on two background handler threads; Show and ShowCustom move the next ad on screen; the remove
 * paths clear it and flag the next ad until Refresh confirms it again. Listener calls go through
 * the ad system's AddCallback, and a shared preference flag records whether cached refresh data
 * may be replayed.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class ObvovelInterstitial extends Module {

    private static final String TAG = "AdSystem: NI";

    /**
     * Slot indexes into oldAds and newAds. AD_ON_SCREEN holds the ad whose view was posted to the
     * root view and is not yet removed. AD_NEXT holds the ad that Refresh prepared and that the
     * next Show or ShowCustom will use. AD_COUNT sizes both arrays.
     */
    private static final int AD_ON_SCREEN = 0;
    private static final int AD_NEXT = 1;
    private static final int AD_COUNT = 2;

    /**
     * A square whose side is the shorter display dimension, fixed once in the constructor. Custom
     * ad coordinates and text sizes are fractions of it. On a 1080x1920 display it is 1080x1080,
     * so an element with X 0.25 starts 270 px from the left of the frame.
     */
    @NonNull
    protected final Rect baseRect;
    /**
     * Static, so it is shared by every instance. It serializes LoadWithLocale and UpdateAdPackage,
     * so two package downloads never unpack into the cache at once. Java monitors are reentrant,
     * so UpdateAdPackage can take it again while LoadWithLocale already holds it.
     */
    @NonNull
    private static final Object lock = new Object();

    /**
     * Only key 67328 is read from this map. The constructor asserts that it is present, and its
     * value is cast to String and passed as the second argument of LoadWithLocale.
     */
    @NonNull
    private final Map<Integer, Object> parameters;
    /**
     * Label texts used only when building the default ad layout. SetButtonTexts replaces them and
     * falls back to these same defaults on null.
     */
    @NonNull
    private String buttonInstallText = "Install";
    @NonNull
    private String buttonNoThanksText = "No Thanks";

    /**
     * Default-style ads. The array's monitor guards both slots and the languageChanged check in
     * Show.
     */
    @NonNull
    private final AdContentDefault[] oldAds = new AdContentDefault[AD_COUNT];
    /**
     * May be null; every callback site checks it before calling.
     */
    @Nullable
    final ObvovelInterstitial.IObvovelInterstitial listener;
    /**
     * Create returns HoneycombAlphaSetter, so alpha is set through View.setAlpha.
     */
    @NonNull
    private final AlphaSetter alphaSetter = AlphaSetter.Create();

    /**
     * Set by OnLanguageChanged. While it is true, Show refuses to display anything. The next
     * old-thread Refresh task resets it and rebuilds the default ad.
     */
    private boolean languageChanged = false;
    /**
     * Language passed as the first argument of LoadWithLocale. It starts as "en" and changes only
     * in OnLanguageChanged.
     */
    @NonNull
    private String language = "en";

    /**
     * Custom-style ads, guarded by their own monitor, independent of the oldAds monitor.
     */
    @NonNull
    private final AdContentCustom[] newAds = new AdContentCustom[AD_COUNT];

    /**
     * Copied from the last Refresh JSON: 0 and -1 when the keys are absent. Volatile because
     * Refresh writes them on its caller's thread while the getters may run on another.
     */
    private volatile int installRewardCount = 0;
    private volatile int installRewardType = -1;

    //
    // Receiving inter data
    //
    private HandlerThread oldInterstitialsThread = new HandlerThread("oldInterstitialsThread", Process.THREAD_PRIORITY_FOREGROUND);
    /**
     * One worker thread per ad style, so a slow image download for a default ad does not hold up a
     * custom package download, and the reverse. Both threads are started in the constructor and
     * quit in Release.
     */
    private HandlerThread newInterstitialsThread = new HandlerThread("newInterstitialsThread", Process.THREAD_PRIORITY_FOREGROUND);
    /**
     * Bound to the threads' loopers in the constructor. Refresh and OnLanguageChanged post work
     * here, so each style's tasks run one at a time, in posting order.
     */
    private Handler oldInterstitialsHandler;
    private Handler newInterstitialsHandler;

    /**
     * Validates the parameters, starts the worker threads and measures the display before PostInit
     * runs. An activity must already be reachable through GetAdSystem, because its display metrics
     * are read here.
     */
    @Keep
    public ObvovelInterstitial(@NonNull final Communicator communicator, @Nullable final IObvovelInterstitial listener, @NonNull final Map<Integer, Object> parameters) {
        super(communicator, "ObvovelInterstitial");
        // JUnit's Assert throws AssertionError on null, so a missing 67328 entry aborts
        // construction before any thread is started.
        Assert.assertNotNull("Obvovel Interstitials languages wasn't set!", parameters.get(67328));

        //
        // NI threads
        //
        this.oldInterstitialsThread.start();
        // Handlers are created only after start, because HandlerThread.getLooper returns null for
        // a thread that has not been started.
        this.newInterstitialsThread.start();
        this.oldInterstitialsHandler = new Handler(this.oldInterstitialsThread.getLooper());
        this.newInterstitialsHandler = new Handler(this.newInterstitialsThread.getLooper());

        this.parameters = parameters;
        this.listener = listener;

        // Both arrays already default to nulls; this loop makes the empty starting state explicit:
        // no ad ready and none on screen.
        for (int i = 0; i < AD_COUNT; ++i) {
            this.oldAds[i] = null;
            newAds[i] = null;
        }

        final DisplayMetrics dMetrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();
        // The shorter side becomes the square's size. For example, 1920x1080 in landscape gives
        // 1080, the same as in portrait.
        final int minSize = dMetrics.widthPixels > dMetrics.heightPixels ? dMetrics.heightPixels : dMetrics.widthPixels;
        baseRect = new Rect(0, 0, minSize, minSize);

        // Called last, once every field above has its value.
        PostInit();
    }

    @Override
    @Keep
    public void Release() {
        // Looper.quit drops any Refresh or language tasks still queued on either thread. After
        // this, posting to the handlers has no effect.
        super.Release();

        this.oldInterstitialsThread.quit();
        this.newInterstitialsThread.quit();
    }

    /**
     * Moves the prepared default ad on screen. It returns false when there is no root view, a
     * custom ad is showing, a default ad is already showing, the language just changed, there is
     * no next ad, the next ad is flagged for reload, or its layout could not be built. It returns
     * true once the view is posted and the show callback is handed on; the view is attached later,
     * on the UI thread.
     */
    @Keep
    public boolean Show() {
        // Nowhere to show the ad without a root view
        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if (rootView == null) {
            return false;
        }

        // Let's not show two ads on screen
        synchronized (newAds) {
            if(newAds[AD_ON_SCREEN] != null) {
                return false;
            }
        }

        // Obtain permission to mess with this ad next
        synchronized (oldAds) {
            // After a language change, the existing text belongs to the old language, so the ad is
            // refused until Refresh rebuilds it.
            if (this.languageChanged) {
                return false;
            }
            if (this.oldAds[AD_ON_SCREEN] != null) {
                return false;
            }

            AdContentDefault nextAd = this.oldAds[AD_NEXT];
            // A true flag means this is the ad the user just used up. It stays unusable until a
            // Refresh task clears the flag.
            if (nextAd == null || nextAd.shouldCallbackReload) {
                return false;
            }

            // Build layout for the next ad
            try {
                // BuildLayout returns false without setting layout when there is no root view; the
                // null check below catches that case.
                oldAds[AD_NEXT].BuildLayout(this.buttonInstallText, this.buttonNoThanksText);
            } catch (Exception e) {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.e(TAG, "Unable to build interstitial: " + e.getMessage());
                }
                return false;
            }
            if (this.oldAds[AD_NEXT].layout  == null) {
                return false;
            }
            // AD_NEXT still points at the same object, so GetText, GetImageLink and the id
            // comparison in RemoveOldStyleAdView keep seeing it while it is on screen.
            this.oldAds[AD_ON_SCREEN] = this.oldAds[AD_NEXT];
            // Kept here, since a Hide from another thread may clear the slot before the post runs
            final AdContentDefault shownAd = this.oldAds[AD_ON_SCREEN];

            // Add ad view on screen
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout adLayout = shownAd.layout;
                    // A Hide that ran first may already have set layout to null, and then there is
                    // nothing to attach.
                    if(adLayout == null) {
                        return;
                    }
                    adLayout.setVisibility(View.VISIBLE);
                    rootView.addView(adLayout);
                    rootView.bringChildToFront(adLayout);
                }
            });

            // Give back the control
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelInterstitialShow();
                    }
                }
            });
            // True means the add was scheduled; the view appears only when the posted runnable
            // runs.
            return true;
        }
    }

    @Keep
    public void Hide() {
        // NONE tells the listener that the close came from code, not from a button.
        RemoveOldStyleAdView(ObvovelInterstitial.EButton.NONE);
    }

    @Keep
    public boolean ShowCustom() {
        // Nowhere to show the ad without a root view
        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if (rootView == null) {
            return false;
        }

        // Let's not show two ads on screen
        synchronized (oldAds) {
            if(oldAds[AD_ON_SCREEN] != null) {
                return false;
            }
        }

        // obtain permission to mess with this ad next
        synchronized (newAds) {
            if (newAds[AD_ON_SCREEN] != null) {
                return false;
            }

            AdContentCustom nextAd = newAds[AD_NEXT];
            if (nextAd == null || nextAd.localeData == null || nextAd.shouldCallbackReload) {
                return false;
            }

            // Build layout for the next ad
            try {
                // BuildCustomInterstitialView sets frame to null when the package's Elements array
                // is empty. When it returns false because Elements is missing, frame keeps its
                // earlier value.
                newAds[AD_NEXT].BuildCustomInterstitialView();
            } catch (Exception e) {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.e(TAG, "Unable to build cutom interstitial: " + e.getMessage());
                }
                return false;
            }
            if (newAds[AD_NEXT].frame == null) {
                return false;
            }
            // Unlike Show, the posted runnable below reads the on-screen slot again when it runs,
            // instead of capturing the ad now.
            newAds[AD_ON_SCREEN] = newAds[AD_NEXT];

            // Add ad view on screen
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // nice animation
                    final Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnim.setInterpolator(new AccelerateInterpolator());
                    alphaAnim.setDuration(250);
                    final Animation scaleAnim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, baseRect.width() / 2, baseRect.height() / 2);
                    scaleAnim.setInterpolator(new AccelerateInterpolator());
                    scaleAnim.setDuration(250);
                    final AnimationSet anims = new AnimationSet(true);
                    anims.addAnimation(alphaAnim);
                    anims.addAnimation(scaleAnim);
                    // Empty listener; the slot was already set before posting, so nothing has to
                    // happen when the fade-in ends.
                    anims.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });

                    final RelativeLayout adLayout = newAds[AD_ON_SCREEN].frame;
                    if(adLayout == null) {
                        return;
                    }
                    // The animation is attached before the view joins the hierarchy and begins on
                    // its first draw, so the frame never flashes at full size.
                    adLayout.startAnimation(anims);
                    adLayout.setVisibility(View.VISIBLE);
                    rootView.addView(adLayout);
                    rootView.bringChildToFront(adLayout);
                }
            });

            // Give back the control
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelInterstitialCustomShow();
                    }
                }
            });
            return true;
        }
    }

    @Keep
    public void HideCustom() {
        RemoveNewStyleAdView(ObvovelInterstitial.EButton.NONE);
    }

    /**
     * Reward count from the last Refresh ("FeatureReward"), or 0 when none was sent.
     */
    @Keep
    public int GetInstallRewardCount() {
        return installRewardCount;
    }

    /**
     * Reward type from the last Refresh ("FeatureRewardType"), or -1 when none was sent.
     */
    @Keep
    public int GetInstallRewardType() {
        return installRewardType;
    }

    @Nullable
    @Keep
    public String GetImageLink() {
        // Reads the next slot without taking the oldAds monitor, so it reflects whatever ad
        // Refresh last stored. It returns null before the first successful default ad build.
        final AdContentDefault nextAd = this.oldAds[AD_NEXT];
        if (nextAd == null) {
            return null;
        }
        return nextAd.interstitialImageLink;
    }

    @Nullable
    @Keep
    public String GetInstallLink() {
        final AdContentDefault nextAd = this.oldAds[AD_NEXT];
        if (nextAd == null) {
            return null;
        }
        // Converts the stored Uri back to its string form.
        return nextAd.interstitialInstallLink.toString();
    }

    @Nullable
    @Keep
    public String GetText() {
        final AdContentDefault nextAd = this.oldAds[AD_NEXT];
        if (nextAd == null) {
            return null;
        }
        return nextAd.interstitialText;
    }

    /**
     * Hands the next default ad's image to the listener as a copy mirrored top to bottom, with
     * that copy's width and height. With no default ad ready, it reports a null bitmap and a 0x0
     * size instead.
     */
    @Keep
    public void RequestImageBitmap() {
        final AdContentDefault adContent = oldAds[AD_NEXT];
        if (adContent == null) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelInterstitialImageBitmapReady(null, 0, 0);
                    }
                }
            });
            return;
        }

        final Bitmap origBmp = adContent.bitmap;
        Matrix flip = new Matrix();
        // A y scale of -1 mirrors rows, so the first row of the copy is the last row of the
        // original; the x axis is unchanged.
        flip.preScale(1.0f, -1.0f);
        // Same size as the source; filter false because a pure mirror needs no resampling.
        final Bitmap turnedBmp = Bitmap.createBitmap(origBmp, 0, 0, origBmp.getWidth(), origBmp.getHeight(), flip, false);

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnObvovelInterstitialImageBitmapReady(turnedBmp, turnedBmp.getWidth(), turnedBmp.getHeight());
                }
            }
        });
    }

    @Keep
    public void SetButtonTexts(@Nullable final String buttonInstallText, @Nullable final String buttonNoThanksText) {
        this.buttonInstallText = (buttonInstallText == null)
                ? "Install"
                : buttonInstallText;
        this.buttonNoThanksText = (buttonNoThanksText == null)
                ? "No Thanks"
                : buttonNoThanksText;
    }

    /**
     * Takes the default ad off screen and reports why. The ad counts as used up when the
     * cache-refresh flag is false and the next slot is empty or holds the same feature id as the
     * shown ad. Used up means the next default ad, and the next custom ad too, are flagged, so
     * Show and ShowCustom refuse them until Refresh runs. For example, tapping Install clears the
     * flag first, so closing ad 42 while the next slot also holds 42 reports USED.
     */
    private void RemoveOldStyleAdView(@NonNull final ObvovelInterstitial.EButton button) {
        final boolean shouldRemoveOld;
        final boolean shouldRemoveNew;
        synchronized (oldAds) {
            // With nothing on screen, no callbacks are sent, not even the close notice.
            if (oldAds[AD_ON_SCREEN] == null) {
                return;
            }

            shouldRemoveOld = !ShouldRefreshFromCache()
                    && (oldAds[AD_NEXT] == null
                    || oldAds[AD_ON_SCREEN].interstitialId == oldAds[AD_NEXT].interstitialId);
            // The flag takes the computed value, so a close that does not use up the ad also
            // clears an earlier flag.
            if (oldAds[AD_NEXT] != null) {
                oldAds[AD_NEXT].shouldCallbackReload = shouldRemoveOld;
            }
            final AdContentDefault ad = oldAds[AD_ON_SCREEN];
            // The slot is cleared at once under the monitor, so Show can run again. Only the view
            // removal waits for the UI thread.
            oldAds[AD_ON_SCREEN] = null;
            final RelativeLayout rootView = GetAdSystem().GetRootView();
            if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The captured ad is used because the slot is already null. Setting layout
                        // to null makes the next Show build a fresh layout.
                        rootView.removeView(ad.layout);
                        ad.layout = null;
                    }
                });
            }
        }

        // remove new ad only if old ad has been updated
        synchronized (newAds) {
            // The custom ad is flagged only when the default ad was used up, and then regardless
            // of which custom package is loaded.
            shouldRemoveNew = shouldRemoveOld && newAds[AD_NEXT] != null;
            if (shouldRemoveNew) {
                newAds[AD_NEXT].shouldCallbackReload = true;
            }
        }
        // The close notice is always sent. The removal notices follow only for the ads that were
        // flagged above.
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (null == listener) {
                    return;
                }

                listener.OnObvovelInterstitialClose(button);
                if (shouldRemoveOld) {
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
                }
                if (shouldRemoveNew) {
                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
                }
            }
        });
    }

    /**
     * Custom-style counterpart of RemoveOldStyleAdView; ads count as the same when their package
     * hashes are equal. Unlike the default path, the on-screen slot is cleared only when the 250
     * ms fade-out ends. Show and ShowCustom keep refusing during the animation, and the close
     * notice is sent after it.
     */
    private void RemoveNewStyleAdView(@NonNull final ObvovelInterstitial.EButton button) {
        final RelativeLayout adFrame;
        final boolean shouldRemoveNew;
        final boolean shouldRemoveOld;
        synchronized (newAds) {
            if (newAds[AD_ON_SCREEN] == null) {
                return;
            }

            adFrame = newAds[AD_ON_SCREEN].frame;
            // compareTo returns 0 only for equal strings, so two ads that both fell back to
            // "NO_HASH" also count as the same package.
            shouldRemoveNew = !ShouldRefreshFromCache()
                    && (newAds[AD_NEXT] == null || newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) == 0);
            if (newAds[AD_NEXT] != null) {
                newAds[AD_NEXT].shouldCallbackReload = shouldRemoveNew;
            }
        }

        // remove old ad only if new ad has been updated
        synchronized (oldAds) {
            // Mirrors the default path: the default next ad is flagged only when the custom ad was
            // used up.
            shouldRemoveOld = shouldRemoveNew && oldAds[AD_NEXT] != null;
            if (shouldRemoveOld) {
                oldAds[AD_NEXT].shouldCallbackReload = true;
            }
        }

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (null == listener) {
                    return;
                }

                if (shouldRemoveNew) {
                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
                }
                if (shouldRemoveOld) {
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
                }
            }
        });

        // Without a frame or root view, or while the frame still has an animation attached, no
        // fade-out starts. In those cases this call leaves the on-screen slot set and sends no
        // custom close notice; the removal notices above have already been handed on.
        if (adFrame == null || adFrame.getAnimation() != null) {
            return;
        }

        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if (rootView == null) {
            return;
        }

        // nice animation
        final Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(250);
        final Animation scaleAnim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, baseRect.width() / 2, baseRect.height() / 2);
        scaleAnim.setInterpolator(new DecelerateInterpolator());
        scaleAnim.setDuration(250);
        final AnimationSet anims = new AnimationSet(true);
        anims.addAnimation(alphaAnim);
        anims.addAnimation(scaleAnim);
        anims.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted rather than done inside the animation callback, so the view is
                // not detached during the draw pass that finished its animation.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.removeView(adFrame);
                    }
                });
                // The slot opens only now, so Show and ShowCustom see an ad on screen until the
                // exit animation has finished.
                synchronized (newAds) {
                    newAds[AD_ON_SCREEN] = null;
                }

                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnObvovelInterstitialCustomClose(button);
                        }
                    }
                });
            }
        });

        // Posted because HideCustom may call this from any thread, and animations must start on
        // the UI thread.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                adFrame.startAnimation(anims);
            }
        });
    }

    /**
     * Downloads the zip at link and unpacks it into baseDir + updateDir, unless a marker file
     * named after baseHash already exists there. It returns true when the marker exists or when a
     * fresh download and unpack succeeded, and false on any exception or unzip failure. The paths
     * are joined as plain strings, so both directory arguments must end in "/". For example, hash
     * "abc" with updateDir "base/" uses the marker ".../base/abc.hash".
     */
    private boolean UpdateAdPackage(@NonNull URL link, @NonNull String baseDir, @NonNull String updateDir, @NonNull String baseHash) {
        synchronized (lock) {
            final String hashName = baseHash + ".hash";
            final File hashFile = new File(baseDir + updateDir + hashName);
            // The marker is written only after a complete unpack, so its presence means this
            // hash's files are already on disk and no network access is needed.
            if (hashFile.exists()) {
                return true;
            }

            try {
                final URLConnection urlConnection = link.openConnection();
                final InputStream content = urlConnection.getInputStream();
                if (content == null) {
                    return false;
                }

                final File dir = new File(baseDir + updateDir);
                dir.mkdirs();
                // delete old content
                final File[] oldContent = dir.listFiles();
                for (final File file : oldContent) {
                    file.delete();
                }

                // An unzip failure returns before the marker is written, so the next load of the
                // same hash downloads again.
                if (!unpackZip(baseDir + updateDir, content)) {
                    return false;
                }

                // An empty marker file; only its existence is checked later.
                final OutputStream fout = new BufferedOutputStream(new FileOutputStream(baseDir + updateDir + hashName));
                fout.flush();
                fout.close();
            } catch (Exception e) {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.w(TAG, "Unable to download custom add: " + e.getMessage());
                }
                return false;
            }
            return true;
        }
    }

    @Nullable
    @CheckResult
    private File GetFile(@NonNull String baseDir, @NonNull String fileName, @NonNull String locale) {
        final File localeFile = new File(getCacheDir(), baseDir + "/" + locale + "/" + fileName);
        if (localeFile.exists()) {
            return localeFile;
        }

        final File baseFile = new File(getCacheDir(), baseDir + "/base/" + fileName);
        if (baseFile.exists()) {
            return baseFile;
        }

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.w(TAG, "Could not locate file(" + fileName + ")");
        }
        return null;
    }

    @CheckResult
    private static boolean HasJSONArrayValue(@NonNull JSONArray array, @NonNull String str) {
        for (int i = 0; i < array.length(); ++i) {
            final String value = array.optString(i, "");
            if (value.compareToIgnoreCase(str) == 0) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @CheckResult
    private static JSONObject parseJSONData(@NonNull String baseDir, @NonNull String file) {
        try {
            final FileInputStream stream = new FileInputStream(baseDir + file);
            final byte[] buffer = new byte[stream.available()];
            //noinspection ResultOfMethodCallIgnored
            stream.read(buffer);
            stream.close();
            return new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException|JSONException e) {
            return null;
        }
    }

    /**
     * Root of every custom package folder: an "ObvovelInterstitials" subfolder of the external
     * cache dir, or of the internal cache dir when getExternalCacheDir returns null because shared
     * storage is unavailable.
     */
    public File getCacheDir() {
        File dir = GetAdSystem().GetActivity().getExternalCacheDir();
        if (null == dir) {
            dir = GetAdSystem().GetActivity().getCacheDir();
        }
        return new File(dir, "ObvovelInterstitials");
    }

    /**
     * Extracts each file entry of the zip stream into outDir, dropping any folder part of its
     * name. Directory entries are skipped, and entries with the same file name in different
     * folders overwrite each other. It returns false on the first IOException, leaving any files
     * already written.
     */
    private boolean unpackZip(@NonNull String outDir, @NonNull InputStream inputStream) {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }

                String fileName = ze.getName();
                // Keeps the text after the last "/", so "img/logo.png" becomes "logo.png" and a
                // name without "/" stays as it is.
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                try (FileOutputStream fout = new FileOutputStream(outDir + fileName)) {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.w(TAG, "Unable to unzip file: " + e.getMessage());
            }
            return false;
        }
        return true;
    }

    @CheckResult
    @NonNull
    private static Bitmap FlipImage(@NonNull Bitmap src, boolean vertically, boolean horizontally) {
        // create new matrix object
        Matrix matrix = new Matrix();

        // setup vertical and horizontal flip
        matrix.preScale(vertically ? -1.0f : 1.0f, horizontally ? -1.0f : 1.0f);

        // create new bitmap object and apply the matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    @CheckResult
    private static int GetColor(@NonNull JSONObject json) {
        final int r = json.optInt("R", 0);
        final int g = json.optInt("G", 0);
        final int b = json.optInt("B", 0);
        final int a = json.optInt("A", 0);
        return Color.argb(a, r, g, b);
    }

    /**
     * Stores the cache-refresh flag in the activity's private preferences. apply updates the
     * in-memory value at once and writes it to disk in the background, so an immediate
     * ShouldRefreshFromCache call sees the new value.
     */
    private void SetRefreshFromCache(boolean value) {
        synchronized (this) {
            //noinspection deprecation
            final SharedPreferences settings = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ObvovelInterstitialsShouldLoad", value);
            editor.apply();
        }
    }

    @CheckResult
    private boolean ShouldRefreshFromCache() {
        //noinspection deprecation
        final SharedPreferences settings = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        return settings.getBoolean("ObvovelInterstitialsShouldLoad", false);
    }

    @Override
    public void Refresh(final int requestId, @NonNull final JSONObject json) {
        // A positive requestId is dropped while Communicator().HasFocus() is false.
        // RefreshFromCache passes 0, so replays of cached data go through whatever the focus state
        // is.
        if (!Communicator().HasFocus() && requestId > 0) {
            return;
        }
        // Set before the tasks run, so closes from now on do not use up the current ads until an
        // install tap clears the flag again.
        SetRefreshFromCache(true);
        installRewardCount = json.optInt("FeatureReward", 0);
        installRewardType = json.optInt("FeatureRewardType", -1);

        this.oldInterstitialsHandler.post(new Runnable() {
            @Override
            public void run() {
                // Get fields of pacakge with id
                final int id = json.optInt("FeatureID", 0);
                // The flags are captured under the monitor; the network work below runs without
                // holding it.
                boolean hasOldAd = false;
                boolean isCurrentOldAd = false;
                boolean shouldRemoveOld = false;
                AdContentDefault currentOldAd;
                synchronized (oldAds) {
                    currentOldAd = oldAds[AD_NEXT];
                    if (currentOldAd != null) {
                        hasOldAd = true;
                        isCurrentOldAd = currentOldAd.interstitialId == id;
                        shouldRemoveOld = currentOldAd.shouldCallbackReload;
                        // The reload flag is cleared whenever a next ad exists, so Show may use
                        // that ad again once this task has run.
                        oldAds[AD_NEXT].shouldCallbackReload = false;
                    }
                }

                // Rebuilds when the language changed, when no default ad exists, or when the
                // feature id differs. With id 0, an existing ad is dropped instead and reported as
                // EXPIRED.
                if (languageChanged || !hasOldAd || !isCurrentOldAd) {
                    // Reset here, before the build. If the build below fails, Show is unblocked
                    // but still holds the old-language ad.
                    languageChanged = false;
                    if (id != 0) { // Create default ad
                        // Image downloads synchronously on this background thread. Build returns
                        // null when any part is missing. A missing "FeatureImage" gives "", new
                        // URL("") throws, the bitmap stays null, and the existing next ad is kept
                        // without a callback.
                        AdContentDefault adContent = new AdContentDefault.Factory()
                                .ObvovelInterstitial(ObvovelInterstitial.this)
                                .Id(id)
                                .Text(json.optString("FeatureText"))
                                .InstallLink(Uri.parse(json.optString("FeatureLink", "")))
                                .Image(json.optString("FeatureImage"))
                                .Build();

                        if (adContent == null) {
                            return;
                        }
                        synchronized (oldAds) {
                            oldAds[AD_NEXT] = adContent;
                            GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.OnObvovelInterstitialReloaded();
                                    }
                                }
                            });
                        }

                    } else if (hasOldAd) {
                        // remove default ad
                        synchronized (oldAds) {
                            oldAds[AD_NEXT] = null;
                        }

                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
                                }
                            }
                        });
                    }
                } else if (shouldRemoveOld) {
                    // The same feature id came back after the ad was used up. Rebuilding is
                    // skipped, since the flag was already cleared above, and the listener hears
                    // that the ad is available again.
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnObvovelInterstitialReloaded();
                            }
                        }
                    });
                }
            }
        });

        this.newInterstitialsHandler.post(new Runnable() {
            @Override
            public void run() {
                // Get fields of pacakge with file name
                final String adPackage = json.optString("AdPkg", null);
                boolean hasNewAd = false;
                boolean isCurrentNewAd = false;
                boolean shouldRemoveNew = false;
                synchronized (newAds) {
                    AdContentCustom currentNewAd = newAds[AD_NEXT];
                    if (currentNewAd != null) {
                        // An ad whose earlier load failed has no localeData and counts as absent,
                        // so the same package is loaded again on the next Refresh.
                        hasNewAd = currentNewAd.localeData != null;
                        // The package URL is compared case-insensitively with the link the current
                        // ad was built from.
                        isCurrentNewAd = adPackage != null && adPackage.equalsIgnoreCase(currentNewAd.interstitialLink.toString());
                        shouldRemoveNew = currentNewAd.shouldCallbackReload;
                        newAds[AD_NEXT].shouldCallbackReload = false;
                    }
                }
                if (hasNewAd && isCurrentNewAd) { // Don't reload new style interstitial if the same package is already loaded
                    if (shouldRemoveNew) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomReloaded();
                                }
                            }
                        });
                    }
                } else if (adPackage != null) {
                    // Create new AdContentCustom and make it "in-use"
                    final URL adLink;
                    try {
                        // An unparseable package link leaves the current custom ad as it is and
                        // sends no callback.
                        adLink = new URL(adPackage);
                    } catch (MalformedURLException mue) {
                        return;
                    }
                    // A missing "AdPkgMD5" becomes "NO_HASH", which then names the marker file. A
                    // missing "FeatureLink" parses to an empty Uri rather than null, so Build does
                    // not fail on it.
                    final AdContentCustom adContentCustom = new AdContentCustom.Factory().ObvovelInterstitial(ObvovelInterstitial.this).Link(adLink).InstallLink(Uri.parse(json.optString("FeatureLink"))).Hash(json.optString("AdPkgMD5", "NO_HASH")).Build();
                    if (adContentCustom == null) {
                        return;
                    }
                    // Runs the download and unpack here, holding the static lock, before the ad is
                    // published to the slot.
                    boolean loaded = adContentCustom.LoadWithLocale(language, (String) parameters.get(67328));
                    synchronized (newAds) {
                        // Stored even when loading failed. ShowCustom then refuses it because
                        // localeData is null, and the next Refresh treats the slot as empty and
                        // retries.
                        newAds[AD_NEXT] = adContentCustom;
                    }
                    if (loaded) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomReloaded();
                                }
                            }
                        });
                    } else {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
                                }
                            }
                        });
                    }
                } else if (hasNewAd) {
                    // remove new ad
                    synchronized (newAds) {
                        // No package was sent but one was loaded, so the next custom ad is dropped
                        // and reported as EXPIRED.
                        newAds[AD_NEXT] = null;
                    }
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void RefreshFromCache(@NonNull JSONObject json, long savedOn, long savedUptime) {
        if (ShouldRefreshFromCache()) {
            Refresh(0, json);
        }
    }

    @Override
    public void OnLanguageChanged(@NonNull final String newLang) {
        if (newLang.compareTo(this.language) == 0) {
            return;
        }
        this.language = newLang;

        if (!ShouldRefreshFromCache()) {
            return;
        }
        // Checked by Show and by the next old-thread Refresh task, which clears it and rebuilds
        // the default ad.
        this.languageChanged = true;

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
                }
            }
        });

        this.newInterstitialsHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (newAds) {
                    if(newAds[AD_NEXT] == null) {
                        return;
                    }

                    // The removal is announced before the reload is tried. LoadWithLocale sets
                    // localeData to null at its start, so a failed reload leaves an ad that
                    // ShowCustom refuses.
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
                            }
                        }
                    });

                    // The download runs while the newAds monitor is held, so Show, ShowCustom and
                    // the custom remove path wait on that monitor until it finishes.
                    if (newAds[AD_NEXT].LoadWithLocale(newLang, (String) parameters.get(67328))) {
                        newAds[AD_NEXT].shouldCallbackReload = false;
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomReloaded();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Strategy for setting a view's opacity. The private constructor limits subclasses to the
     * nested ones, and Create returns the View.setAlpha variant.
     */
    public abstract static class AlphaSetter {
        private AlphaSetter() {

        }

        @CheckResult
        @NonNull
        public static AlphaSetter Create() {
            return new HoneycombAlphaSetter();
        }
        public abstract void SetAlpha(@NonNull View view, float alpha);

        public static class BaseAlphaSetter extends AlphaSetter {

            private BaseAlphaSetter() {
                super();
            }

            @Override
            public void SetAlpha(@NonNull View view, float alpha) {
                // A zero-length AlphaAnimation from alpha to alpha, with fill-after, applies the
                // opacity without touching the view's alpha property.
                final Animation alphaAnim = new AlphaAnimation(alpha, alpha);
                alphaAnim.setStartTime(0);
                alphaAnim.setDuration(0);
                alphaAnim.setFillAfter(true);
                // keep the alpha after the zero-length animation ends
                view.startAnimation(alphaAnim);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public static class HoneycombAlphaSetter extends AlphaSetter {

            private HoneycombAlphaSetter() {
                super();
            }

            @Override
            public void SetAlpha(@NonNull View view, float alpha) {
                // View.setAlpha is available from API level 11, which @TargetApi marks.
                view.setAlpha(alpha);
            }
        }
    }

    @Keep
    public interface IObvovelInterstitial {
        @Keep
        void OnObvovelInterstitialShow();
        @Keep
        void OnObvovelInterstitialClose(@NonNull EButton buttonIndex);
        @Keep
        void OnObvovelInterstitialReloaded();
        @Keep
        void OnObvovelInterstitialRemoved(@NonNull ERemoveReason reason);
        @Keep
        void OnObvovelInterstitialButtonPress(@NonNull EButton buttonIndex);
        @Keep
        void OnObvovelInterstitialButtonWithError(@NonNull EButton buttonIndex, @NonNull EInterstitialError error);

        @Keep
        void OnObvovelInterstitialCustomShow();
        @Keep
        void OnObvovelInterstitialCustomClose(@NonNull EButton buttonIndex);
        @Keep
        void OnObvovelInterstitialCustomReloaded();
        @Keep
        void OnObvovelInterstitialCustomRemoved(@NonNull ERemoveReason reason);
        @Keep
        void OnObvovelInterstitialCustomButtonPress(@NonNull EButton buttonIndex);
        @Keep
        void OnObvovelInterstitialCustomButtonWithError(@NonNull EButton buttonIndex, @NonNull EInterstitialError error);

        /**
         * Receives a null bitmap with width and height 0 when no default ad is ready.
         */
        @Keep
        void OnObvovelInterstitialImageBitmapReady(Bitmap bitmap, int width, int height);
    }

    @Keep
    public enum EButton {
        NONE(-1),

        INSTALL(0),
        CLOSE(1),
        LINK(2);

        private EButton(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        private final int value;
    }

    @Keep
    public enum ERemoveReason {
        UNKNOWN(0),

        USED(1),
        EXPIRED(2),
        LOAD_FAILED(3),
        LANGUAGE_CHANGED(4);

        private ERemoveReason(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        private final int value;
    }

    @Keep
    public enum EInterstitialError {
        NONE(-1),

        NO_INTERNET_CONNECTION(0);

        private EInterstitialError(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        private final int value;
    }

    /**
     * One default-style ad: fixed content from the refresh payload plus two mutable fields. layout
     * is set by BuildLayout and nulled on removal; shouldCallbackReload is set by the remove paths
     * and cleared by Refresh. The outer class reads and writes these private fields directly.
     */
    public static class AdContentDefault {
        @Nullable
        private RelativeLayout layout;

        private boolean shouldCallbackReload;

        private final int interstitialId;
        @NonNull
        private final String interstitialText;
        @NonNull
        private final Uri interstitialInstallLink;
        @NonNull
        private final String interstitialImageLink;
        @NonNull
        private final Bitmap bitmap;
        @NonNull
        private final ObvovelInterstitial ni;

        /**
         * Private; instances come only from Factory.Build, which has already checked every
         * argument for null.
         */
        private AdContentDefault(int id, @NonNull String text, @NonNull Uri installLink, @NonNull String imageLink, @NonNull Bitmap bitmap, @NonNull ObvovelInterstitial ni) {
            this.layout = null;
            this.shouldCallbackReload = false;
            this.interstitialId = id;
            this.interstitialText = text;
            this.interstitialInstallLink = installLink;
            this.interstitialImageLink = imageLink;
            this.bitmap = bitmap;
            this.ni = ni;
        }

        /**
         * Builds a black full-screen layout sized to the root view's measured size. The image,
         * message and two buttons stack vertically in portrait; in landscape, the image sits left
         * of a column with the text and buttons. It returns false when there is no root view. The
         * buttons call back into the owner: No Thanks removes the ad, and Install removes it and
         * opens the install link.
         */
        public boolean BuildLayout(@NonNull String buttonInstallText, @NonNull String buttonNoThanksText) {
            @NonNull
            final Activity activity = ni.GetAdSystem().GetActivity();
            @Nullable
            final View rootView = ni.GetAdSystem().GetRootView();
            if(rootView == null) {
                return false;
            }
            // Portrait means narrower than tall; a square root view counts as landscape.
            final boolean vertical = rootView.getMeasuredWidth() < rootView.getMeasuredHeight();

            layout = new RelativeLayout(activity);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()));
            layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

            final TextView dialogContainer = new TextView(activity);
            dialogContainer.setText(" ");
            dialogContainer.setGravity(Gravity.CENTER);
            layout.addView(dialogContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            final LinearLayout container = new LinearLayout(activity);
            container.setGravity(Gravity.CENTER);
            container.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Buttons
            final Button buttonNo = new Button(activity);
            buttonNo.setText(buttonNoThanksText);
            // Both buttons are a third of the shorter side: 360 px on a 1080x1920 portrait screen.
            buttonNo.setWidth((vertical ? rootView.getWidth() : rootView.getHeight()) / 3);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ni.listener != null) {
                        ni.listener.OnObvovelInterstitialButtonPress(EButton.CLOSE);
                    }
                    // The press is reported before the removal, so the listener sees the press,
                    // then the close.
                    ni.RemoveOldStyleAdView(EButton.CLOSE);
                }
            });

            final Button buttonYes = new Button(activity);
            buttonYes.setText(buttonInstallText);
            buttonYes.setWidth((vertical ? rootView.getWidth() : rootView.getHeight()) / 3);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ni.listener != null) {
                        ni.listener.OnObvovelInterstitialButtonPress(EButton.INSTALL);
                    }

                    // Without a connection, the ad stays on screen and only the error is reported.
                    if (Utils.IsInternetAvailable(activity)) {
                        // Cleared before the removal, so RemoveOldStyleAdView sees the flag false
                        // and can count the ad as used up.
                        ni.SetRefreshFromCache(false);
                        ni.RemoveOldStyleAdView(EButton.INSTALL);
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallLink);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException prompt) {
                            if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                Log.w(TAG, "Unable to open instal link: " + prompt.getMessage());
                            }
                        }
                    } else {
                        ni.GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (ni.listener != null) {
                                    ni.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
                                }
                            }
                        });
                    }
                }
            });

            // Buttons container
            final LinearLayout linearBody = new LinearLayout(activity);
            linearBody.addView(buttonYes);
            linearBody.addView(buttonNo);
            linearBody.setGravity(Gravity.CENTER);
            // A thirteenth of the height separates the buttons from the text: 147 px on a 1920 px
            // tall view.
            final int padding = rootView.getHeight() / 13;
            linearBody.setPadding(0, padding, 0, 0);

            // Text container
            final TextView message = new TextView(activity);
            message.setText(interstitialText);
            message.setGravity(Gravity.CENTER);
            message.setPadding(rootView.getWidth() / 10, rootView.getHeight() / 13, rootView.getWidth() / 10, 0);

            // A thirteenth of the longer side: 147 for a 1920x1080 view. Four times it, 588, is
            // passed as both numeric arguments of GetRoundedCornerBitmap.
            final int imagePadding = (vertical ? rootView.getHeight() : rootView.getWidth()) / 13;

            // Image container
            final ImageView imageContainer = new ImageView(activity);
            // The padding goes on the side facing the previous item: top in portrait, left in
            // landscape.
            imageContainer.setPadding(vertical ? 0 : imagePadding, vertical ? imagePadding : 0, 0, 0);
            imageContainer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageContainer.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, 4 * imagePadding, 4 * imagePadding));

            // Main ad layout
            if (vertical) {
                container.addView(imageContainer);
                container.addView(message);
                container.addView(linearBody);
            } else {
                final LinearLayout layoutTmp = new LinearLayout(activity);
                layoutTmp.setGravity(Gravity.CENTER);
                layoutTmp.setOrientation(LinearLayout.VERTICAL);
                layoutTmp.addView(message);
                layoutTmp.addView(linearBody);
                container.addView(imageContainer);
                container.addView(layoutTmp);
            }
            layout.addView(container);
            return true;
        }

        @Keep
        public static class Factory {
            @Nullable
            private ObvovelInterstitial ni;
            @Nullable
            private Integer id;
            @Nullable
            private String text;
            @Nullable
            private Uri installLink;
            @Nullable
            private String imageLink;
            @Nullable
            private Bitmap bitmap;

            public Factory() {
                this.ni = null;
                this.id = 0;
                this.text = null;
                this.installLink = null;
                this.imageLink = null;
                this.bitmap = null;
            }

            @NonNull
            public Factory ObvovelInterstitial(@NonNull ObvovelInterstitial ni) {
                this.ni = ni;
                return this;
            }

            @NonNull
            public Factory Id(int id) {
                this.id = id;
                return this;
            }

            @NonNull
            public Factory Text(@Nullable String text) {
                this.text = text;
                return this;
            }

            @NonNull
            public Factory InstallLink(@Nullable Uri installLink) {
                this.installLink = installLink;
                return this;
            }

            @NonNull
            public Factory Image(@Nullable String imageLink) {
                this.imageLink = imageLink;
                // Without a link, nothing is downloaded, and Build later returns null because the
                // link is null.
                if (imageLink == null) {
                    return this;
                }

                try {
                    final URLConnection connection = new URL(imageLink).openConnection();
                    connection.setUseCaches(true);
                    // max-stale=0 asks HTTP caches not to serve a stale copy, while setUseCaches
                    // still allows a fresh cached one.
                    connection.addRequestProperty("Cache-Control", "max-stale=0");
                    try (InputStream stream = connection.getInputStream()) {
                        // decodeStream returns null for data it cannot decode, which makes Build
                        // fail.
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                } catch (Exception e) {
                    // Logged at every log level, unlike the other warnings in this class, which
                    // check LogLevelEnabled first.
                    Log.w(TAG, "Unable to load image: " + e.getMessage());
                }

                return this;
            }

            @CheckResult
            @Nullable
            public AdContentDefault Build() {
                if (this.id == null) {
                    return null;
                }
                if (this.text == null) {
                    return null;
                }
                if (this.installLink == null) {
                    return null;
                }
                if (this.imageLink == null) {
                    return null;
                }
                if (this.bitmap == null) {
                    return null;
                }
                if (this.ni == null) {
                    return null;
                }
                return new AdContentDefault(this.id, this.text, this.installLink, this.imageLink, this.bitmap, this.ni);
            }
        }
    }

    /**
     * One package-based ad. interstitialName, taken from the package URL, names its cache folder
     * and is the base for GetFile lookups. localeData holds the chosen locale and parsed ad.json
     * after a successful LoadWithLocale. frame holds the built view while it is on screen.
     */
    public static class AdContentCustom {
        public static class LocaleData {
            /**
             * Result of locale selection: the language used for dictionary lookups, the folder
             * whose files are preferred, and the ad.json that was read.
             */
            @NonNull
            private final String interstitialLocale;
            @NonNull
            private final String interstitialLocaleFile;
            @NonNull
            private final JSONObject adJson;

            private LocaleData(@NonNull String locale, @NonNull String localeFile, @NonNull JSONObject adJson) {
                this.interstitialLocale = locale;
                this.interstitialLocaleFile = localeFile;
                this.adJson = adJson;
            }
        }

        /**
         * Null until LoadWithLocale succeeds, and reset to null at the start of every load, so a
         * failed reload leaves it null.
         */
        @Nullable
        private LocaleData localeData;
        @Nullable
        private RelativeLayout frame;

        private boolean shouldCallbackReload;

        @NonNull
        private final URL interstitialLink;
        @NonNull
        private final String interstitialHash;
        @NonNull
        private final String interstitialName;
        @NonNull
        private final Uri interstitialInstallUri;
        @NonNull
        private final ObvovelInterstitial ni;

        /**
         * Private; only Factory.Build creates instances, after its null checks.
         */
        private AdContentCustom(@NonNull ObvovelInterstitial ni,
                                @NonNull URL link,
                                @NonNull Uri installUri,
                                @NonNull String hash) {
            this.frame = null;
            this.shouldCallbackReload = false;
            this.ni = ni;
            this.interstitialLink = link;
            this.interstitialInstallUri = installUri;
            this.interstitialHash = hash;

            // The name is the file name up to its first dot: the path "/ads/promo.v2.zip" gives
            // "promo". A name without a dot keeps the rest of the path. URL.getFile includes any
            // query string, so that text is part of the name too.
            int begin = interstitialLink.getFile().lastIndexOf("/") + 1;
            int end = interstitialLink.getFile().indexOf(".", begin);
            if (end == -1) {
                end = interstitialLink.getFile().length();
            }
            this.interstitialName = interstitialLink.getFile().substring(begin, end);
        }

        @Keep
        public static class Factory {
            @Nullable
            private ObvovelInterstitial ni;
            @Nullable
            private URL link;
            @Nullable
            private Uri installLink;
            @Nullable
            private String hash;

            public Factory() {
                this.ni = null;
                this.link = null;
                this.installLink = null;
                this.hash = null;
            }

            @NonNull
            public Factory ObvovelInterstitial(@Nullable ObvovelInterstitial ni) {
                this.ni = ni;
                return this;
            }

            @NonNull
            public Factory Link(@Nullable URL link) {
                this.link = link;
                return this;
            }

            @NonNull
            public Factory InstallLink(@Nullable Uri installLink) {
                this.installLink = installLink;
                return this;
            }

            @NonNull
            public Factory Hash(@Nullable String hash) {
                this.hash = hash;
                return this;
            }

            @CheckResult
            @Nullable
            public AdContentCustom Build() {
                if (this.ni == null) {
                    return null;
                }
                if (this.link == null) {
                    return null;
                }
                if (this.installLink == null) {
                    return null;
                }
                if (this.hash == null) {
                    return null;
                }
                return new AdContentCustom(this.ni, this.link, this.installLink, this.hash);
            }
        }


        /**
         * Downloads the base package, parses base/ad.json and picks a locale. If ad.json lists
         * that locale under "LocalizationFiles", it also downloads "<package>_<locale>.<ext>" into
         * its own folder and rereads ad.json there. Example: device "de", ni_lang "en,de", locale
         * "fr", Localizations ["en","de"]: the first branch picks "de" because "fr" is not listed.
         * With LocalizationFiles ["de"], the de package is fetched, and localeData records "de",
         * "de" and the de ad.json. It returns false if any download or parse fails.
         */
        public boolean LoadWithLocale(@NonNull String locale, @NonNull String ni_lang) {
            synchronized (lock) {
                // obtain download dir
                localeData = null;
                // cache/ObvovelInterstitials/<interstitialName>/, with a trailing slash because
                // UpdateAdPackage joins paths as strings.
                final String loadDir = new File(ni.getCacheDir(), interstitialName) + "/";
                // download base ad first
                if (ni.UpdateAdPackage(this.interstitialLink, loadDir, "base/", this.interstitialHash)) {
                    // first load interstitial json from base ad
                    JSONObject adJson = parseJSONData(loadDir, "base/ad.json");
                    if (adJson == null) {
                        if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                            Log.w(TAG, "Unable to get custom ad json file from base");
                        }
                        return false;
                    }

                    JSONArray adLocales = adJson.optJSONArray("Localizations");
                    JSONArray adLocalesToDownload = adJson.optJSONArray("LocalizationFiles");
                    // get ads info about supported languages
                    String deviceLocale = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
                    String interstitialLocale;
                    // contains is a substring test on ni_lang. An empty ni_lang takes the first
                    // branch, which prefers the requested locale over the device language.
                    if (ni_lang.isEmpty() || ni_lang.contains(deviceLocale)) {
                        // if this language is supported by this ad -> use it
                        interstitialLocale = adLocales != null && HasJSONArrayValue(adLocales, locale) ? locale : deviceLocale;
                    } else {
                        // The device language is checked in its original case; HasJSONArrayValue
                        // ignores case, so this matches the lowercased value stored.
                        interstitialLocale = adLocales != null && HasJSONArrayValue(adLocales, Device.LOCALE_LANG) ? deviceLocale : locale;
                    }

                    // Any locale the ad does not list falls back to "en", even when "en" is not
                    // listed itself.
                    if (adLocales == null || !HasJSONArrayValue(adLocales, interstitialLocale)) {
                        // if not, set base as default
                        interstitialLocale = "en";
                    }

                    // ok, now check if we have to download files bound to this locale
                    String interstitialLocaleFile = adLocalesToDownload != null && HasJSONArrayValue(adLocalesToDownload, interstitialLocale) ? interstitialLocale : "en";
                    // interstitialLocaleFile is the chosen locale if it has downloadable files,
                    // otherwise "en". The check is then true unless "en" was the fallback and has
                    // no files; in that case the base ad.json stays in use.
                    if (adLocalesToDownload != null && HasJSONArrayValue(adLocalesToDownload, interstitialLocaleFile)) {
                        // download locale files
                        String link = interstitialLink.toString();
                        // The locale suffix goes before the last dot of the whole link:
                        // ".../promo.zip" with "de" becomes ".../promo_de.zip".
                        int extensionIndex = link.lastIndexOf(".");
                        try {
                            URL localeLink = new URL(link.substring(0, extensionIndex) + "_" + interstitialLocaleFile + link.substring(extensionIndex));
                            // The locale package reuses the base hash, so its marker lives in the
                            // locale folder under the same name.
                            if (!ni.UpdateAdPackage(localeLink, loadDir, interstitialLocaleFile + "/", this.interstitialHash)) {
                                return false;
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            return false;
                        }

                        // and read json again, this time from locale updated files
                        adJson = parseJSONData(loadDir, interstitialLocaleFile + "/" + "ad.json");
                        if (adJson == null) {
                            if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                Log.w(TAG, "Unable to get custom ad json file from locale patch");
                            }
                            return false;
                        }
                    }

                    // When no locale package was fetched, interstitialLocaleFile may name a folder
                    // that does not exist; GetFile then falls back to base for every asset.
                    localeData = new LocaleData(interstitialLocale, interstitialLocaleFile, adJson);
                    return true;
                }
            }
            // Reached when the base package could not be obtained.
            return false;
        }

        /**
         * Builds the root frame, sized to baseRect and centred in the parent, and fills it from
         * the "Elements" array. It returns false only without localeData or without an Elements
         * array. An empty array leaves frame null, which ShowCustom checks.
         */
        public boolean BuildCustomInterstitialView() {
            if (localeData == null) {
                return false;
            }
            final RelativeLayout layout = new RelativeLayout(ni.GetAdSystem().GetActivity());
            RelativeLayout.LayoutParams frameLayout = new RelativeLayout.LayoutParams(ni.baseRect.width(), ni.baseRect.height());
            frameLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layout.setLayoutParams(frameLayout);
            layout.setBackgroundColor(Color.TRANSPARENT);

            // host child items from json
            JSONArray elements = localeData.adJson.optJSONArray("Elements");
            if (elements == null) {
                return false;
            }
            frame = ArrayParser(layout, elements, ni.baseRect) ? layout : null;
            return true;
        }

        @Nullable
        @CheckResult
        private View GetContainer(@NonNull RelativeLayout parent, @NonNull JSONObject json, @NonNull Rect parentRect) {
            final RelativeLayout container = new RelativeLayout(ni.GetAdSystem().GetActivity());
            RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(parentRect.width(), parentRect.height());
            containerLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            container.setLayoutParams(containerLayout);
            container.setBackgroundColor(Color.TRANSPARENT);

            // host child items from json
            JSONArray elements = json.optJSONArray("Children");
            if (elements == null) {
                return null;
            }
            if (!ArrayParser(container, elements, parentRect)) {
                return null;
            }
            parent.addView(container);
            return container;
        }

        /**
         * Adds a view for each object in the array; entries that are not objects, and elements
         * that fail to build, are skipped. The result depends only on whether the array was
         * non-empty.
         */
        private boolean ArrayParser(@NonNull final RelativeLayout parent, @NonNull final JSONArray elements, @NonNull final Rect parentRect) {
            for (int i = 0; i < elements.length(); ++i) {
                JSONObject json = elements.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                GetElement(parent, json, parentRect);
            }
            return elements.length() != 0;
        }

        @Nullable
        @CheckResult
        private View GetElement(@NonNull final RelativeLayout parent, @NonNull JSONObject json, @NonNull Rect parentRect) {
            String type = json.optString("Type");
            if (type.compareToIgnoreCase("Container") == 0) {
                return GetContainer(parent, json, parentRect);
            } else if (type.compareToIgnoreCase("Sprite") == 0) {
                return GetSprite(parent, json, parentRect);
            } else if (type.compareToIgnoreCase("Button") == 0) {
                return GetButton(parent, json, parentRect);
            } else if (type.compareToIgnoreCase("Text") == 0) {
                return GetText(parent, json, parentRect);
            }
            return null;
        }

        @Nullable
        @CheckResult
        private View GetSprite(@NonNull RelativeLayout parent, @NonNull JSONObject json, @NonNull Rect parentRect) {
            if (localeData == null) {
                return null;
            }
            final double x = json.optDouble("X", 0.0d);
            final double y = json.optDouble("Y", 0.0d);
            final double w = json.optDouble("Width", 0.0d);
            final double h = json.optDouble("Height", 0.0d);
            Rect rectNative = new Rect((int) (ni.baseRect.width() * x),
                    (int) (ni.baseRect.height() * y),
                    (int) (ni.baseRect.width() * (x + w)),
                    (int) (ni.baseRect.height() * (y + h)));
            Rect rectRelative = new Rect(rectNative.left - parentRect.left,
                    rectNative.top - parentRect.top,
                    rectNative.right - parentRect.left,
                    rectNative.bottom - parentRect.top);

            final ImageView sprite = new ImageView(ni.GetAdSystem().GetActivity());

            if (json.has("Image")) {
                sprite.setBackgroundColor(Color.TRANSPARENT);
                final File imageFile = ni.GetFile(interstitialName, json.optString("Image"), localeData.interstitialLocaleFile);
                if (imageFile == null) {
                    return null;
                }

                Bitmap source = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                // Only when the platform decoder fails and the extension is exactly "webp" in
                // lower case is the reflective decoder tried. If that class or method is not
                // present, source stays null and the sprite shows no image.
                if (imageFile.getName().substring(imageFile.getName().lastIndexOf('.') + 1).equals("webp")
                        && source == null) {
                    // fall back to the optional webp decoder if it is bundled
                    try {
                        Class<?> webpFactory = Class.forName("com.obvovel.webp.WebPBitmapFactory");
                        Method method = webpFactory.getMethod("decodeFile", String.class);
                        source = (Bitmap) method.invoke(null, imageFile.getAbsolutePath());
                    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    }
                }

                // A failed decode leaves a null bitmap; the view is still sized and added.
                final Bitmap flippedBitmap = (source == null) ? null : FlipImage(source, json.optBoolean("FlipX"), json.optBoolean("FlipY"));

                // Opacity comes from the alpha of "Color": A 128 gives about 0.502. Without
                // "Color", the sprite is fully opaque.
                ni.alphaSetter.SetAlpha(sprite, json.has("Color") ? 1.0f * Color.alpha(GetColor(json.optJSONObject("Color"))) / 255.0f : 1.0f);
                sprite.setImageBitmap(flippedBitmap);
                sprite.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (json.has("Color")) {
                // Without an image, the colour fills the view, including its alpha.
                sprite.setBackgroundColor(GetColor(json.optJSONObject("Color")));
            }

            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(rectRelative.width(), rectRelative.height());
            frameParams.leftMargin = rectRelative.left;
            frameParams.topMargin = rectRelative.top;
            parent.addView(sprite, frameParams);
            return sprite;
        }

        @Nullable
        @CheckResult
        private View GetButton(@NonNull RelativeLayout parent, @NonNull final JSONObject json, @NonNull Rect parentRect) {
            final Activity activity = ni.GetAdSystem().GetActivity();
            // first get button params
            JSONObject hitBoxJson = json.optJSONObject("HitBox");
            final double x = hitBoxJson.optDouble("X", 0.0d);
            final double y = hitBoxJson.optDouble("Y", 0.0d);
            final double w = hitBoxJson.optDouble("Width", 0.0d);
            final double h = hitBoxJson.optDouble("Height", 0.0d);
            Rect rectNative = new Rect((int) (ni.baseRect.width() * x),
                    (int) (ni.baseRect.height() * y),
                    (int) (ni.baseRect.width() * (x + w)),
                    (int) (ni.baseRect.height() * (y + h)));
            Rect rectRelative = new Rect(rectNative.left - parentRect.left,
                    rectNative.top - parentRect.top,
                    rectNative.right - parentRect.left,
                    rectNative.bottom - parentRect.top);
            RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(rectRelative.width(), rectRelative.height());
            buttonLayout.leftMargin = rectRelative.left;
            buttonLayout.topMargin = rectRelative.top;

            // static and click views
            final View idle = GetElement(parent, Utils.JSONEmptyIfNull(json.optJSONObject("Idle")), parentRect);
            final View click = GetElement(parent, Utils.JSONEmptyIfNull(json.optJSONObject("Click")), parentRect);
            if (click != null) {
                click.setVisibility(View.GONE);
            }

            final Button buttonImpl = new Button(activity);
            buttonImpl.setWidth(rectRelative.width());
            buttonImpl.setHeight(rectRelative.height());
            buttonImpl.setClickable(true);
            // Alpha 0 hides the button while it still takes touches and clicks.
            ni.alphaSetter.SetAlpha(buttonImpl, 0.0f);

            buttonImpl.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Idle is hidden only when a click visual exists to replace it, so a
                        // button with only an idle visual keeps it while pressed.
                        if (idle != null && click != null) {
                            idle.setVisibility(View.GONE);
                        }
                        if (click != null) {
                            click.setVisibility(View.VISIBLE);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (idle != null) {
                            idle.setVisibility(View.VISIBLE);
                        }
                        if (click != null) {
                            click.setVisibility(View.GONE);
                        }
                    }
                    // Returning false lets the Button process the event itself, so its onClick
                    // still fires after ACTION_UP.
                    return false;
                }
            });

            // command handeling
            final String command = json.optString("Command");
            if (command.compareToIgnoreCase("Close") == 0) {
                buttonImpl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ni.listener != null) {
                            ni.listener.OnObvovelInterstitialCustomButtonPress(EButton.CLOSE);
                        }
                        ni.RemoveNewStyleAdView(EButton.CLOSE);
                    }
                });
            } else if (command.compareToIgnoreCase("Install") == 0) {
                buttonImpl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ni.listener != null) {
                            ni.listener.OnObvovelInterstitialCustomButtonPress(EButton.INSTALL);
                        }

                        if (Utils.IsInternetAvailable(activity)) {
                            // Cleared before the removal, so RemoveNewStyleAdView counts the ad as
                            // used up.
                            ni.SetRefreshFromCache(false);
                            ni.RemoveNewStyleAdView(EButton.INSTALL);

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException prompt) {
                                if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                    Log.w(TAG, "Unable to open instal link: " + prompt.getMessage());
                                }
                            }
                        } else {
                            ni.GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (ni.listener != null) {
                                        ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (command.compareToIgnoreCase("Link") == 0) {
                buttonImpl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ni.listener != null) {
                            ni.listener.OnObvovelInterstitialCustomButtonPress(EButton.LINK);
                        }

                        if (Utils.IsInternetAvailable(activity)) {
                            // The link button closes the ad but does not clear the cache flag, so
                            // the close does not count as using up the ad.
                            ni.RemoveNewStyleAdView(EButton.LINK);
                            try {
                                // The target is read from the button's "Url" field when clicked.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("Url")));
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException prompt) {
                                if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                    Log.w(TAG, "Unable to open custom link: " + prompt.getMessage());
                                }
                            }
                        } else {
                            ni.GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (ni.listener != null) {
                                        ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            parent.addView(buttonImpl, buttonLayout);
            return buttonImpl;
        }

        @Nullable
        @CheckResult
        private View GetText(@NonNull RelativeLayout parent, @NonNull JSONObject json, @NonNull Rect parentRect) {
            if (localeData == null) {
                return null;
            }
            try {
                final double x = json.optDouble("X", 0.0d);
                final double y = json.optDouble("Y", 0.0d);
                final double w = json.optDouble("Width", 0.0d);
                final double h = json.optDouble("Height", 0.0d);
                final double size = json.optDouble("Size", 0.0d);
                final double spacing = json.optDouble("LineSpacingExtra", 0.0d);
                int color = GetColor(json.optJSONObject("Color"));

                final JSONObject font = json.optJSONObject("Font");
                final File fontFile = ni.GetFile(interstitialName, font.optString("File"), localeData.interstitialLocaleFile);

                final String value = json.optString("Value");
                final String alignX = json.optString("AlignX");
                final String alignY = json.optString("AlignY");

                JSONObject dictionary = localeData.adJson.optJSONObject("Dictionary");
                final String text = dictionary.optJSONObject(localeData.interstitialLocale).optString(value);

                Rect rectNative = new Rect((int) (ni.baseRect.width() * x),
                        (int) (ni.baseRect.height() * y),
                        (int) (ni.baseRect.width() * (x + w)),
                        (int) (ni.baseRect.height() * (y + h)));
                Rect rectRelative = new Rect(rectNative.left - parentRect.left,
                        rectNative.top - parentRect.top,
                        rectNative.right - parentRect.left,
                        rectNative.bottom - parentRect.top);

                Typeface typeface = null;
                if (fontFile != null) {
                    typeface = Typeface.createFromFile(fontFile);
                }

                final TextView textView = new TextView(ni.GetAdSystem().GetActivity());
                textView.setWidth(rectRelative.width());
                textView.setHeight(rectRelative.height());
                textView.setBackgroundColor(Color.TRANSPARENT);
                textView.setText(text);
                textView.setTextColor(color);
                // Line spacing multiplier: Size 0.05 with LineSpacingExtra 0.01 gives (0.05 +
                // 0.01) / 0.05 = 1.2.
                float lineBefore = (float) ((size + spacing) / size);
                textView.setLineSpacing(0.0f, lineBefore);

                int gravity = 0;
                if (alignX.compareToIgnoreCase("Left") == 0) {
                    gravity |= Gravity.LEFT;
                } else if (alignX.compareToIgnoreCase("Center") == 0) {
                    gravity |= Gravity.CENTER_HORIZONTAL;
                } else if (alignX.compareToIgnoreCase("Right") == 0) {
                    gravity |= Gravity.RIGHT;
                }

                if (alignY.compareToIgnoreCase("Top") == 0) {
                    gravity |= Gravity.TOP;
                } else if (alignY.compareToIgnoreCase("Center") == 0) {
                    gravity |= Gravity.CENTER_VERTICAL;
                } else if (alignY.compareToIgnoreCase("Bottom") == 0) {
                    gravity |= Gravity.BOTTOM;
                }
                textView.setGravity(gravity);

                final DisplayMetrics dMetrics = ni.GetAdSystem().GetActivity().getResources().getDisplayMetrics();
                // Size is a fraction of baseRect's height. setTextSize(float) takes scaled pixels,
                // so dividing by density gives pixels at font scale 1: 0.05 × 1080 / 3 = 18 sp,
                // about 54 px.
                textView.setTextSize((float) (size * ni.baseRect.height() / dMetrics.density));

                // The package font can change line height. The difference becomes a negative or
                // positive extra spacing: for example, 60 before and 70 after adds -10 while
                // keeping the same multiplier.
                final int beforeTypefaceHeight = textView.getLineHeight();
                if (null != typeface) {
                    textView.setTypeface(typeface);
                }
                final int afterTypefaceHeight = textView.getLineHeight();
                if (afterTypefaceHeight != beforeTypefaceHeight) {
                    textView.setLineSpacing(beforeTypefaceHeight - afterTypefaceHeight, lineBefore);
                }

                RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(rectRelative.width(), rectRelative.height());
                frameParams.leftMargin = rectRelative.left;
                frameParams.topMargin = rectRelative.top;
                parent.addView(textView, frameParams);
                return textView;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }
}
