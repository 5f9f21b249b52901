package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

/** Mintegral mediation stand-in (stubs/sdk): a mediated network that AdMob passes consent to by reflection. */
public final class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    private MBridgeSDKFactory() {
    }

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }
}
