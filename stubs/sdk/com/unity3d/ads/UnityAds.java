package com.unity3d.ads;

/** Unity Ads mediation stand-in (stubs/sdk): a mediated network that AdMob passes consent to by reflection. */
public final class UnityAds {
    public static final UnityAds INSTANCE = new UnityAds();

    private UnityAds() {
    }
}
