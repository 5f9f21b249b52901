package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInNetwork;

/** Google Mobile Ads stand-in (stubs/sdk): an interstitial ad. */
public class InterstitialAd extends StandInNetwork.FullScreenAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        StandInNetwork.post(() -> {
            if (StandInNetwork.fills(adUnitId))
                callback.onAdLoaded(new InterstitialAd());
            else
                callback.onAdFailedToLoad(StandInNetwork.noFill());
        });
    }

    /**
     * Fires callbacks only; nothing is drawn, the activity unused.
     */
    public void show(Activity activity) {
        play(null);
    }
}
