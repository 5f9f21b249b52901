package com.google.android.gms.ads.initialization;

/** Google Mobile Ads stand-in (stubs/sdk). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
