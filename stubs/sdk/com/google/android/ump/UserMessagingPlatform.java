package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * UMP (consent) stand-in (stubs/sdk). Consent information loads asynchronously (on the main looper); until the user has
 * answered, consent is REQUIRED. The form has no UI here: when it is shown it is dismissed at once
 * and the status becomes what the form reports, OBTAINED. The status is kept in the app's
 * preferences, as the real library keeps it.
 */
public final class UserMessagingPlatform {
    static final String PREFERENCES = "ump_consent";
    static final String STATUS = "status";
    private static Consent consent;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consent == null || consent.preferences != preferences(context))
            consent = new Consent(preferences(context));
        return consent;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Consent information = (Consent) getConsentInformation(activity);
        if (information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            information.set(ConsentInformation.ConsentStatus.OBTAINED);
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    static final class Consent implements ConsentInformation {
        final SharedPreferences preferences;

        Consent(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        void set(int status) {
            preferences.edit().putInt(STATUS, status).apply();
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getConsentStatus() == ConsentStatus.UNKNOWN)
                    set(ConsentStatus.REQUIRED);
                success.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public int getConsentStatus() {
            return preferences.getInt(STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public void reset() {
            set(ConsentStatus.UNKNOWN);
        }
    }
}
