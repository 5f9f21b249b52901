package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

/**
 * Google Mobile Ads stand-in (stubs/sdk): the stand-in ad network behind every ad format. It has inventory for well-formed ad
 * unit ids ("ca-app-pub-<publisher>/<unit>") and reports no fill for others; loads and shows
 * answer on the main looper, and a shown ad reports shown, impression, its paid value and, when
 * the user has watched it, its reward, then dismissed.
 */
public final class StandInNetwork {
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DOMAIN = "com.google.android.gms.ads";
    /** Paid value of one impression: 0.0015 USD. */
    public static final long VALUE_MICROS = 1500;
    private static final Pattern AD_UNIT = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static int responses;

    private StandInNetwork() {
    }

    public static boolean fills(String adUnitId) {
        return adUnitId != null && AD_UNIT.matcher(adUnitId).matches();
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", DOMAIN);
    }

    public static synchronized ResponseInfo response() {
        return new ResponseInfo("stand-in-response-" + (++responses));
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** What the full-screen formats (rewarded, interstitial, app-open) share. */
    public abstract static class FullScreenAd {
        private final ResponseInfo responseInfo = response();
        private FullScreenContentCallback callback;
        private OnPaidEventListener paid;

        public ResponseInfo getResponseInfo() {
            return responseInfo;
        }

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        public void setOnPaidEventListener(OnPaidEventListener paid) {
            this.paid = paid;
        }

        /** Shown, impression, paid value, the reward if any, dismissed. */
        protected void play(Runnable reward) {
            post(() -> {
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                if (paid != null)
                    paid.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", VALUE_MICROS));
                if (reward != null)
                    reward.run();
                if (callback != null)
                    callback.onAdDismissedFullScreenContent();
            });
        }
    }
}
