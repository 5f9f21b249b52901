package com.applovin.sdk;

/** AppLovin stand-in (stubs/sdk). */
public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
