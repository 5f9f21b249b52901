package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Adjust (attribution) stand-in (stubs/sdk): keeps what it is given (configuration, session parameters, events, third-party
 * sharing, push token, deep links) and prints it. Once started it has a device id and answers
 * the attribution of an organic install, as the attribution service does for an app that no
 * campaign brought.
 */
public final class Adjust {
    public static AdjustConfig config;
    public static boolean resumed;
    public static String pushToken;
    public static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharing = new ArrayList<>();
    public static final List<Uri> deepLinks = new ArrayList<>();
    private static String adid;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        // An adid is made at the first onCreate, so getAdid answers at once, unlike Adjust, whose
        // adid comes from its server some time after start.
        if (adid == null)
            adid = UUID.randomUUID().toString().replace("-", "");
        System.out.println("adjust start " + adjustConfig.appToken + " " + adjustConfig.environment);
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static synchronized void removeSessionCallbackParameter(String key) {
        sessionCallbackParameters.remove(key);
    }

    public static synchronized void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        events.add(event);
        System.out.println("adjust event " + event.eventToken + " " + event.callbackParameters
            + (event.revenue == null ? "" : " revenue " + event.revenue + " " + event.currency));
    }

    public static synchronized void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        thirdPartySharing.add(sharing);
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        deepLinks.add(url);
    }

    public static synchronized String getAdid() {
        return config == null ? null : adid;
    }

    /**
     * This stub gives a fixed string, where Adjust gives its own version.
     */
    public static String getSdkVersion() {
        return "android0-stand-in";
    }

    public static synchronized boolean isEnabled() {
        return config != null;
    }

    /**
     * This stub builds an organic attribution at once, with the app token as tracker token, unlike
     * Adjust, whose attribution comes from its server.
     */
    public static synchronized AdjustAttribution getAttribution() {
        if (config == null)
            return null;
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = config.appToken;
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.adid = adid;
        return attribution;
    }
}
