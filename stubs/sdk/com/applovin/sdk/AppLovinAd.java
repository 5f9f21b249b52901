package com.applovin.sdk;

/** AppLovin stand-in (stubs/sdk): an ad. */
public interface AppLovinAd {
    String getZoneId();
}
