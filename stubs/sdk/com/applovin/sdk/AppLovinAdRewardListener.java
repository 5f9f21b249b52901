package com.applovin.sdk;

/** AppLovin stand-in (stubs/sdk). */
public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, java.util.Map response);

    void userOverQuota(AppLovinAd ad, java.util.Map response);

    void userRewardRejected(AppLovinAd ad, java.util.Map response);

    void validationRequestFailed(AppLovinAd ad, int errorCode);
}
