/*
 * Holds the integer keys and enums that configure the ad system. EKey lists keys for the
 * parameters map, which is how the offerwall reads NORDCURRENTOFFERWALL_MARKET_ID. EModule gives
 * one bit to each module, while EProviders and ELogLevels map names to fixed ints.
 * Provider-specific keys are derived from a provider id through GetParamsKeyBaseForProvider, and
 * general keys are fixed values from 0x00010000 upward.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

@Keep
public class Parameters {
    /**
     * External settings keys.
     */
    public static class EKey {
        /**
         * Fixed keys are grouped by their middle byte: 0x000102xx for the communicator and
         * 0x000103xx for DLC. Provider bases stay below 0x10000 while ids fit in eight bits, so
         * the two kinds of key cannot collide.
         */
        public final static int COMMUNICATOR_APP_ID = 0x00010200;
        public final static int COMMUNICATOR_SECRET_KEY = 0x00010201;
        public final static int COMMUNICATOR_LANGUAGE = 0x00010202;
        public final static int COMMUNICATOR_RETRY_COUNT = 0x00010203;

        /**
         * ADJUST has id 1, so its base is 0x100 and these keys run from 0x100 to 0x104.
         */
        public final static int ADJUST_FLAGS = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 0;
        public final static int ADJUST_APP_TOKEN = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 1;
        public final static int ADJUST_APP_SECRET = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 2;
        public final static int ADJUST_USE_SANDBOX_ENVIRONMENT = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 3;
        public final static int ADJUST_FACEBOOK_APP_ID = GetParamsKeyBaseForProvider(EProviders.ADJUST) + 4;

        public final static int DLC_MIN_VERSION = 0x00010300;
        public final static int DLC_MAX_VERSION = 0x00010301;
        public final static int DLC_FILES_PATH = 0x00010302;
        public final static int ADSYSTEM_LOG_LEVEL = 0x00020000;
        public final static int PRIVACY_IS_CHINA_BUILD = 0x00010C00;

        public final static int ADMOB_FLAGS = GetParamsKeyBaseForProvider(EProviders.ADMOB) + 0;
        public final static int ADMOB_BANNERS_AD_UNIT_ID = GetParamsKeyBaseForProvider(EProviders.ADMOB) + 1;
        public final static int ADMOB_ENABLE_TEST_ADS = GetParamsKeyBaseForProvider(EProviders.ADMOB) + 2;

        public final static int NORDCURRENTOFFERWALL_MARKET_ID = 0x00010800;
        public final static int NORDCURRENTINTERSTITIALS_LANGUAGES = 0x00010700;

        public final static int OBVOVEL_FLAGS = GetParamsKeyBaseForProvider(EProviders.OBVOVEL) + 0;

        public final static int AMAZON_FLAGS = GetParamsKeyBaseForProvider(EProviders.AMAZON) + 0;
        public final static int AMAZON_APP_KEY = GetParamsKeyBaseForProvider(EProviders.AMAZON) + 1;

        /**
         * VUNGLE has id 6, giving keys 0x600 to 0x602.
         */
        public final static int VUNGLE_FLAGS = GetParamsKeyBaseForProvider(EProviders.VUNGLE) + 0;
        public final static int VUNGLE_APP_ID = GetParamsKeyBaseForProvider(EProviders.VUNGLE) + 1;
        public final static int VUNGLE_PLACEMENT_ID = GetParamsKeyBaseForProvider(EProviders.VUNGLE) + 2;

        public final static int APPLOVIN_FLAGS = GetParamsKeyBaseForProvider(EProviders.APPLOVIN) + 0;

        public final static int VIDEO_AUTOMATIC_LOADING = 0x00010E00;
        public final static int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS = 0x00010E01;
    }

    /**
     * Unwraps the enum to its int id and uses the int overload.
     */
    public static int GetParamsKeyBaseForProvider(EProviders id) {
        return GetParamsKeyBaseForProvider(id.asInt());
    }

    public static int GetParamsKeyBaseForProvider(int id) {
        // Reserves 256 key slots per provider: ADMOB, with id 2, gets 0x200, so
        // ADMOB_ENABLE_TEST_ADS is 0x202.
        return (id << 8);
    }

    /**
     * EModule flags
     */
    public static class EModule {
        /**
         * Each module is a single bit, so several modules can be combined in one mask.
         */
        public final static int NONE = 0x00000000;
        public final static int ADVERTISERS = 0x00000001;
        public final static int BANNERS = 0x00000002;
        public final static int COMMUNICATOR = 0x00000004;
        public final static int DLC = 0x00000008;
        public final static int EVENTS = 0x00000010;
        public final static int FRIENDS = 0x00000020;
        public final static int INTERSTITIALS = 0x00000040;
        public final static int OBVOVEL_INTERSTITIAL = 0x00000080;
        public final static int OBVOVEL_OFFERWALL = 0x00000100;
        public final static int OFFERS = 0x00000200;
        public final static int OFFERWALLS = 0x00000400;
        public final static int POINTS = 0x00000800;
        public final static int PRIVACY = 0x00001000;
        public final static int SAVES = 0x00002000;
        public final static int VIDEO = 0x00004000;

        /**
         * Sets every bit (-1 as an int), so it matches every module in a mask.
         */
        public final static int ANY = 0xFFFFFFFF;
        public final static int FIRST = ADVERTISERS;
        public final static int LAST = VIDEO;

        public static int First() {
            return FIRST;
        }

        public static int Last() {
            return LAST;
        }

        public static int Next(int module) {
            // Starting from First, repeated calls visit 0x1, 0x2, and so on up to Last at 0x4000,
            // fifteen modules; one step past Last gives 0x8000, which has no name.
            return module << 1;
        }

        public static String GetName(int module) {
            // Only exact single values have names; a combined mask such as BANNERS|DLC (0xA) gives
            // "Unknown".
            switch (module) {
                case NONE:
                    return "None";
                case ANY:
                    return "Any";
                case ADVERTISERS:
                    return "Advertisers";
                case BANNERS:
                    return "Banners";
                case COMMUNICATOR:
                    return "Communicator";
                case DLC:
                    return "DLC";
                case EVENTS:
                    return "Events";
                case FRIENDS:
                    return "Friends";
                case INTERSTITIALS:
                    return "Interstitials";
                case OBVOVEL_INTERSTITIAL:
                    return "Obvovel Interstitial";
                case OBVOVEL_OFFERWALL:
                    return "Obvovel Offerwall";
                case OFFERS:
                    return "Offers";
                case OFFERWALLS:
                    return "Offerwalls";
                case POINTS:
                    return "Points";
                case PRIVACY:
                    return "Privacy";
                case SAVES:
                    return "Saves";
                case VIDEO:
                    return "Video";
                default:
                    return "Unknown";
            }
        }
    }

    public enum EProviders {
        /**
         * These values are the ids that GetParamsKeyBaseForProvider shifts into key bases.
         */
        UNKNOWN(0x00000000),
        ADJUST(0x00000001),
        ADMOB(0x00000002),
        AMAZON(0x00000003),
        APPLOVIN(0x00000004),
        OBVOVEL(0x00000005),
        VUNGLE(0x00000006);

        private final int value;

        EProviders(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        public static EProviders fromInt(int value) {
            // Linear scan over the constants; an unmatched value gives UNKNOWN, never null.
            for (EProviders provider : values()) {
                if (provider.asInt() == value) {
                    return provider;
                }
            }
            return UNKNOWN;
        }

        public String GetName() {
            switch (this) {
                case UNKNOWN:
                    return "Unknown";
                case ADJUST:
                    return "Adjust";
                case ADMOB:
                    return "AdMob";
                case AMAZON:
                    return "Amazon";
                case APPLOVIN:
                    return "AppLovin";
                case OBVOVEL:
                    return "Obvovel";
                case VUNGLE:
                    return "Vungle";
            }

            // The switch names every constant; this return is needed because Java does not treat a
            // switch over an enum as exhaustive.
            return "None";
        }
    }

    public enum ELogLevels {
        /**
         * Values rise with verbosity; the offerwall writes its debug logs only when the
         * communicator reports ALL as enabled.
         */
        NONE(0x00000000),
        BASIC(0x00000001),
        DETAILED(0x00000002),
        ALL(0x00000003);

        private final int value;

        ELogLevels(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }
    }
}
