/*
 * Collects device, app, network, locale and advertising details into public static fields that the
 * rest of the program reads, all filled by one call to Init. Init wraps each lookup in its own try
 * block, so a failure leaves a fallback or earlier value and, in debug mode, logs an error before
 * moving on. The subscriber ID is written only from the READ_PHONE_STATE granted callback, and the
 * advertising ID is fetched on a new background thread that then runs the supplied handler, so
 * those fields may not be set yet when Init returns. MARKET is assigned last, synchronously.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Internal class for storing device information.
 */
public class Device {
    /*
     * Device information
     */
    @NonNull
    public static String DEVICE_NAME = "Unknown device";
    @Nullable
    public static String DEVICE_ID;
    @Nullable
    public static String IMEI;
    @Nullable
    public static String ANDROID_ID;

    /**
     * "-" marks an unknown country; Init also writes "-" when the telephony service reports an
     * empty or failing value.
     */
    @NonNull
    public static String NETWORK_COUNTRY_ISO = "-";
    @NonNull
    public static String OPERATOR_NAME = "-";

    /*
     * Application information
     */
    @NonNull
    public static String APP_VERSION = "Unknown app version";
    /**
     * Stays 0 when the package info cannot be read, because Init then skips the version fields
     * entirely.
     */
    public static int APP_CODE = 0;

    /*
     * Market information
     */
    @Nullable
    public static String ADVERTISING_ID;
    /**
     * Holds GOOGLE until Init assigns the caller's market at its very end.
     */
    @NonNull
    public static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;

    /*
     * Locale information
     */
    @NonNull
    public static String LOCALE_COUNTRY = "";
    /**
     * Remains empty when the default locale could not be obtained, since Init skips both locale
     * fields when the locale is null.
     */
    @NonNull
    public static String LOCALE_LANG = "";

    /**
     * Checks whether device is rooted (android.os.Build.TAGS contains "test-keys" or Superuser.apk exists)
     */
    public static boolean ROOTED = false;

    @NonNull
    public volatile static String GENERATED_DEVICE_ID = "";

    /**
     * Initializes device information
     *
     * @param adSystem      instance of the ad system
     * @param activity      current main activity
     * @param marketType    market type
     * @param handler       callback to execute after market information is received (e.g. advertising ID)
     */
    public static void Init(@NonNull final AdSystem adSystem, @NonNull final Activity activity, @NonNull final AdSystem.EMarket marketType, @NonNull final Runnable handler) {
        // Left null if the service lookup throws; the country, operator and subscriber steps check
        // for null and keep their existing values instead of failing.
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            if (adSystem.IsInDebugMode()) {
                Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
            }
        }

        // A null package info skips both APP_VERSION and APP_CODE, so they keep their previous
        // values rather than being reset.
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            if (adSystem.IsInDebugMode()) {
                Log.e("AdSystem: Device", "Error getting packet info from package manager (" + e.getMessage() + ")");
            }
        }

        // A null locale skips both LOCALE_COUNTRY and LOCALE_LANG, keeping their previous values.
        Locale locale = null;
        try {
            locale = Locale.getDefault();
        } catch (Exception e) {
            if (adSystem.IsInDebugMode()) {
                Log.e("AdSystem: Device", "Error getting locale (" + e.getMessage() + ")");
            }
        }

        /*
         * Getting android ID
         */
        try {
            ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            ANDROID_ID = null;
            if (adSystem.IsInDebugMode()) {
                Log.e("AdSystem: Device", "Error getting android ID (" + e.getMessage() + ")");
            }
        }

        /*
         * Getting network country ISO
         */
        try {
            // With no telephony manager the field keeps its current value, which is "-" on a first
            // call or whatever an earlier Init stored.
            if (telephonyManager != null) {
                NETWORK_COUNTRY_ISO = telephonyManager.getNetworkCountryIso();
            }
            // If getNetworkCountryIso returned null, length() throws a NullPointerException, which
            // the catch turns into "-"; an empty string such as "" is also mapped to "-" here.
            if (NETWORK_COUNTRY_ISO.length() == 0) {
                NETWORK_COUNTRY_ISO = "-";
            }
        } catch (Exception e) {
            NETWORK_COUNTRY_ISO = "-";
            if (adSystem.IsInDebugMode()) {
                Log.e("AdSystem: Device", "Error getting country ISO code (" + e.getMessage() + ")");
            }
        }

        /*
         * Getting operator name
         */
        try {
            if (telephonyManager != null) {
                OPERATOR_NAME = telephonyManager.getNetworkOperatorName();
            }
            // Same rule as the country code: an empty operator name becomes "-", and a null one
            // reaches the catch and also becomes "-".
            if (OPERATOR_NAME.length() == 0) {
                OPERATOR_NAME = "-";
            }
        } catch (Exception e) {
            OPERATOR_NAME = "-";
            if (adSystem.IsInDebugMode()) {
                Log.e("AdSystem: Device", "Error getting operator name (" + e.getMessage() + ")");
            }
        }

        /*
         * Getting device name
         */
        final TelephonyManager finalTelephonyManager = telephonyManager;
        // DEVICE_NAME is only overwritten inside the granted callback and holds the subscriber ID,
        // or "Unknown device" when there is none.
        // If the permission is refused, the field keeps its previous value and only a debug
        // message is logged.
        adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a telephony manager DEVICE_NAME is not touched at all, so it keeps
                    // "Unknown device" or an earlier value.
                    if (finalTelephonyManager != null) {
                        String subscriberId = finalTelephonyManager.getSubscriberId();
                        DEVICE_NAME = subscriberId != null ? subscriberId : "Unknown device";
                    }
                } catch (Exception e) {
                    DEVICE_NAME = "Unknown device";
                    if (adSystem.IsInDebugMode()) {
                        Log.e("AdSystem: Device", "Error getting device name (" + e.getMessage() + ")");
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (adSystem.IsInDebugMode()) {
                    Log.e("AdSystem: Device", "Error getting device name: " + Manifest.permission.READ_PHONE_STATE + " permission required");
                }
            }
        });

        /*
         * Getting application version
         */
        if (pInfo != null) {
            try {
                APP_VERSION = pInfo.versionName;
            } catch (Exception e) {
                APP_VERSION = "Unknown app version";
                if (adSystem.IsInDebugMode()) {
                    Log.e("AdSystem: Device", "Error getting application version (" + e.getMessage() + ")");
                }
            }
        }

        /*
         * Getting application code
         */
        if (pInfo != null) {
            try {
                APP_CODE = pInfo.versionCode;
            } catch (Exception e) {
                APP_CODE = 0;
                if (adSystem.IsInDebugMode()) {
                    Log.e("AdSystem: Device", "Error getting application code (" + e.getMessage() + ")");
                }
            }
        }

        /*
         * Getting locale country
         */
        if (locale != null) {
            try {
                LOCALE_COUNTRY = locale.getCountry();
            } catch (Exception e) {
                LOCALE_COUNTRY = "";
                if (adSystem.IsInDebugMode()) {
                    Log.e("AdSystem: Device", "Error getting country (" + e.getMessage() + ")");
                }
            }
        }

        /*
         * Getting locale language
         */
        if (locale != null) {
            try {
                LOCALE_LANG = locale.getLanguage();
            } catch (Exception e) {
                LOCALE_LANG = "";
                if (adSystem.IsInDebugMode()) {
                    Log.e("AdSystem: Device", "Error getting language (" + e.getMessage() + ")");
                }
            }
        }

        /*
         * Checking whether device is rooted
         */
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            // Build tags containing "test-keys" decide the result immediately, and the
            // Superuser.apk file check is then not performed.
            ROOTED = true;
        } else {
            try {
                // Only the one fixed path is checked; any Throwable from the check is swallowed,
                // leaving ROOTED at its previous value.
                File file = new File("/system/app/Superuser.apk");
                ROOTED = file.exists();
            } catch (Throwable e1) { }
        }

        /*
         * Getting advertising ID (cannot be run on UI thread)
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup goes through reflection, so a missing method, a failed invocation
                    // or a wrong return type all land in the catch below, which clears
                    // ADVERTISING_ID instead of propagating.
                    Method getAdvertisingInfoMethod = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);
                    Object adInfoObj = getAdvertisingInfoMethod.invoke(null/*static*/, activity);

                    Method getIdMethod = AdvertisingIdClient.Info.class.getMethod("getId");
                    ADVERTISING_ID = (String)getIdMethod.invoke(adInfoObj);
                } catch (Exception e) {
                    ADVERTISING_ID = null;
                    // The failure is logged only for the GOOGLE market and only in debug mode; for
                    // any other market the field is still cleared, but silently.
                    if (marketType == AdSystem.EMarket.GOOGLE && adSystem.IsInDebugMode()) {
                        Log.e("AdSystem: Device", "Error getting advertising ID (" + e.getMessage() + ")");
                    }
                }

                // The handler runs after every attempt, whether ADVERTISING_ID was set or cleared,
                // and it executes on this background thread rather than the UI thread.
                handler.run();
            }
        }).start();

        /*
         * Bundled fields
         */
        MARKET = marketType;
    }
}
