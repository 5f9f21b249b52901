package com.applovin.sdk;

import android.content.Context;

/** AppLovin stand-in (stubs/sdk): the SDK, started for the app's SDK key (meta-data applovin.sdk.key). */
public final class AppLovinSdk {
    public static final String VERSION = "0.0.0-stand-in";
    private static AppLovinSdk instance;
    private final String sdkKey;
    private String userIdentifier;
    private boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(Context context) {
        String key = null;
        try {
            key = context.getPackageManager().getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
                .metaData.getString("applovin.sdk.key");
        } catch (Exception ignored) {
        }
        sdkKey = key;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null)
            instance = new AppLovinSdk(context);
        return instance;
    }

    /**
     * Always succeeds here, on the main looper, with an empty configuration and no network.
     */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            sdk.initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
