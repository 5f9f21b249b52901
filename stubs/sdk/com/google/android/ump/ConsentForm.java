package com.google.android.ump;

/** UMP (consent) stand-in (stubs/sdk): the consent form, which reports its dismissal. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
