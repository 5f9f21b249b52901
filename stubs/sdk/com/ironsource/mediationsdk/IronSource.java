package com.ironsource.mediationsdk;

import android.app.Activity;

/** IronSource mediation stand-in (stubs/sdk): a mediated network that AdMob passes consent to by reflection; it follows the activity's pause and resume. */
public final class IronSource {
    public static boolean resumed;

    private IronSource() {
    }

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }
}
