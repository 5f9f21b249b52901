package com.mbridge.msdk;

import android.content.Context;

/** Mintegral mediation stand-in (stubs/sdk): a mediated network that AdMob passes consent to by reflection: keeps the consent it is given. */
public final class MBridgeSDK {
    private int consent = MBridgeConstans.IS_SWITCH_OFF;

    public void setConsentStatus(Context context, int status) {
        consent = status;
    }

    public boolean getConsentStatus(Context context) {
        return consent == MBridgeConstans.IS_SWITCH_ON;
    }
}
