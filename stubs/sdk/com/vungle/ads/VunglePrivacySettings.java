package com.vungle.ads;

/** Vungle mediation stand-in (stubs/sdk): a mediated network that AdMob passes consent to by reflection: keeps the GDPR status it is given. */
public final class VunglePrivacySettings {
    public static final VunglePrivacySettings INSTANCE = new VunglePrivacySettings();
    private static String status = "UNKNOWN";

    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        status = optIn ? "opted_in" : "opted_out";
    }

    public static String getGDPRStatus() {
        return status;
    }
}
