package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): what a banner reports. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
