package com.mbridge.msdk;

/** Mintegral mediation stand-in (stubs/sdk): a mediated network that AdMob passes consent to by reflection: consent constants. */
public final class MBridgeConstans {
    public static final int IS_SWITCH_OFF = 0;
    public static final int IS_SWITCH_ON = 1;

    private MBridgeConstans() {
    }
}
