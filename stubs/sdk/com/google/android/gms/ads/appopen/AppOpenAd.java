package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInNetwork;
import com.google.android.gms.ads.LoadAdError;

/** Google Mobile Ads stand-in (stubs/sdk): an app-open ad. */
public class AppOpenAd extends StandInNetwork.FullScreenAd {
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        StandInNetwork.post(() -> {
            if (StandInNetwork.fills(adUnitId))
                callback.onAdLoaded(new AppOpenAd());
            else
                callback.onAdFailedToLoad(StandInNetwork.noFill());
        });
    }

    /**
     * Shows nothing on screen: the activity is ignored and only the callbacks fire.
     */
    public void show(Activity activity) {
        play(null);
    }
}
