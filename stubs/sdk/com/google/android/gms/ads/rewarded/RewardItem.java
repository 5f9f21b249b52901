package com.google.android.gms.ads.rewarded;

/** Google Mobile Ads stand-in (stubs/sdk): what a rewarded ad gives. */
public interface RewardItem {
    String getType();

    int getAmount();
}
