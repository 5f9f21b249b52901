package com.applovin.sdk;

/** AppLovin stand-in (stubs/sdk): the SDK's configuration after start. */
public class AppLovinSdkConfiguration {
}
