package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Google Mobile Ads stand-in (stubs/sdk). */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
