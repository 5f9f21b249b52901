package com.applovin.sdk;

/** AppLovin stand-in (stubs/sdk). */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
