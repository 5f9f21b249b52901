package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk). */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
