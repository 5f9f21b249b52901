package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): what a full-screen ad reports while shown. */
public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
