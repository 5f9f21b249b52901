package com.facebook;

/** Facebook login stand-in (stubs/sdk), for a device with no Facebook account: login ends cancelled or in error: the SDK's settings, kept. */
public final class FacebookSdk {
    public static boolean autoInitEnabled;
    public static boolean initialized;
    public static boolean advertiserIdCollectionEnabled;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

    public static String getSdkVersion() {
        return "0-stand-in";
    }
}
