package com.applovin.sdk;

/** AppLovin stand-in (stubs/sdk). */
public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
