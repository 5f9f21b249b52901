/*
 * Serves rewarded videos through a single AppLovin incentivized interstitial and relays its load,
 * display, hide and reward callbacks to registered Video.IVideo listeners. The constructor starts
 * SDK initialization, whose callback marks the provider initialized, pushes any known player ID
 * and announces readiness to listeners; the interstitial is created right after, without waiting
 * for that callback. Each SDK listener is a field, so the anonymous callbacks reach
 * iVideoListeners through this instance. Callers' ad unit IDs are ignored for loading, showing and
 * availability, since one interstitial serves every request.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
class AppLovin extends Provider implements IVideoService {
    /**
     * Set only by the SDK initialization callback and reported by IsInitializedForVideos.
     */
    private boolean initialized = false;

    /**
     * Constructor.
     *
     * @param parameters A map of initialization parameters.
     */
    private AppLovin(@NonNull Map<Integer, Object> parameters) {
        super(Parameters.EProviders.APPLOVIN.GetName());

        this.parameters = parameters;

        // Field initializers, including iVideoListeners and the ad listeners, have already run
        // before this constructor body, so the callback can notify listeners whenever it fires.
        AppLovinSdk.initializeSdk(GetAdSystem().GetActivity(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration config) {
                initialized = true;
                // A player ID that was known before initialization finished is applied now; later
                // changes come through VideoOnPlayerIdChanged.
                String playerId = GetAdSystem().GetPlayerId();
                if (playerId != null) {
                    VideoOnPlayerIdChanged(playerId);
                }
                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                    @Override
                    public void perform(@NonNull Video.IVideo video) {
                        video.OnVideoProviderInitialized(Parameters.EProviders.APPLOVIN, new HashMap<String, String>());
                    }
                });
            }
        });
        // Created at once even if initialization is still pending; VideoLoad and VideoAvailable
        // use it regardless of the initialized flag.
        video = AppLovinIncentivizedInterstitial.create(GetAdSystem().GetActivity());
    }

    @Override
    @NonNull
    public String GetServiceName() {
        return GetName();
    }

    /**
     * Returns JSONObject with expanded AppLovin module's parameters
     *
     * @param properties The "root" JSONObject under which module will write its data
     * @return Same JSONObject with added AppLovin fields
     */
    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull JSONObject properties) {
        /* If properties is null, return new empty JSONObject to avoid null handling */
        properties = Utils.JSONEmptyIfNull(properties);

        AppLovinSdk sdk = AppLovinSdk.getInstance(GetAdSystem().GetActivity());

        // The identifier is read back from the SDK rather than from the ad system, so it shows
        // what was actually set; null becomes "-".
        String playerId = sdk.getUserIdentifier();
        playerId = playerId != null ? playerId : "-";
        Utils.JSONPut(properties, "Player ID", playerId);

        Utils.JSONPut(properties, "SDK key", sdk.getSdkKey());

        Utils.JSONPut(properties, "Version", AppLovinSdk.VERSION);
        Utils.JSONPut(properties, "Status", sdk.isInitialized() ? "initialized" : "not-initialized");

        WriteConnectedModulesToJson(properties);
        return properties;
    }

    @Override
    public boolean IsInitializedForVideos() {
        return initialized;
    }

    @NonNull
    private final AppLovinAdLoadListener videoLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo value) {
                    // The SDK callback gives no ad unit, so listeners get null for it plus an
                    // empty extras map, as in the other callbacks below.
                    value.OnVideoLoad(Parameters.EProviders.APPLOVIN, null, new HashMap<String, String>());
                }
            });
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // The error code is only logged; listeners are told of the failure without it.
            Log.e("AdSystem: Video", "Failed to receive AppLovin video, errorCode: " + errorCode);
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo value) {
                    value.OnVideoLoadFailed(Parameters.EProviders.APPLOVIN, null, new HashMap<String, String>());
                }
            });
        }
    };

    @NonNull
    private final AppLovinAdRewardListener videoRewardListener = new AppLovinAdRewardListener() {
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
            // Reward values are read as strings: amount "2.7" parses to 2.7 and is truncated to 2,
            // while an unparsable amount logs an error and rewards 0.
            final String currency = (String) map.get("currency");
            String rewardAmountStr = (String) map.get("amount");
            double rewardAmount = 0.0;
            try {
                rewardAmount = Double.parseDouble(rewardAmountStr);
            } catch (NumberFormatException e) {
                Log.e("AdSystem: Video", "Received invalid AppLovin video reward: " + rewardAmountStr);
            }
            final int amount = (int) rewardAmount;
            // The ad's zone ID fills both fields of the AdUnitId passed to listeners.
            final String zoneId = appLovinAd.getZoneId();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo value) {
                    value.OnVideoReward(Parameters.EProviders.APPLOVIN, currency, amount, new AdUnitId(zoneId, zoneId), new HashMap<String, String>());
                }
            });
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map map) {
            // Quota, rejection and failed-validation outcomes are only logged; listeners get no
            // reward call for them.
            Log.w("AdSystem: Video", "AppLovin reward validation request exceeded quota with response: " + map);
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
            Log.e("AdSystem: Video", "AppLovin reward validation request was rejected with response: " + map);
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int error) {
            Log.e("AdSystem: Video", "AppLovin reward validation request failed with error code: " + error);
        }
    };

    /**
     * Playback and click events have no handling; these listeners exist because show takes all
     * four listener types.
     */
    @NonNull
    final AppLovinAdVideoPlaybackListener videoPlaybackListener = new AppLovinAdVideoPlaybackListener() {

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {

        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {

        }
    };

    @NonNull
    final AppLovinAdDisplayListener videoDisplayListener = new AppLovinAdDisplayListener() {
        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo value) {
                    // Display and hide map to OnVideoOpen and OnVideoClose, each with a null ad
                    // unit.
                    value.OnVideoOpen(Parameters.EProviders.APPLOVIN, null, new HashMap<String, String>());
                }
            });
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo value) {
                    value.OnVideoClose(Parameters.EProviders.APPLOVIN, null, new HashMap<String, String>());
                }
            });
        }
    };

    @NonNull
    final AppLovinAdClickListener videoClickListener = new AppLovinAdClickListener() {
        @Override
        public void adClicked(AppLovinAd appLovinAd) {

        }
    };

    @NonNull
    private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();

    private final AppLovinIncentivizedInterstitial video;

    @Override
    public void VideoLoad(@Nullable AdUnitId adUnitId) {
        // Preloading is skipped while an ad is ready, so repeated calls then do nothing; the
        // result arrives through videoLoadListener.
        if (!VideoAvailable(adUnitId)) {
            video.preload(videoLoadListener);
        }
    }

    @Override
    public boolean VideoShow(@Nullable AdUnitId adUnitId) {
        // The outcome is reported through the display and reward listeners; the return value is
        // true in every case.
        video.show(GetAdSystem().GetActivity(), videoRewardListener, videoPlaybackListener, videoDisplayListener, videoClickListener);
        return true;
    }

    @Override
    public boolean VideoAvailable(@Nullable AdUnitId adUnitId) {
        // Readiness comes from the shared interstitial, whatever adUnitId is given.
        return video.isAdReadyToDisplay();
    }

    @Override
    public void VideoAddListener(@NonNull Video.IVideo iVideo) {
        iVideoListeners.Add(iVideo);
    }

    @Override
    public void VideoRemoveListener(@NonNull Video.IVideo iVideo) {
        iVideoListeners.Remove(iVideo);
    }

    @Override
    public void VideoOnPlayerIdChanged(String playerId) {
        Log.d("AdSystem: Video", "AppLovin: Updated player ID to \"" + playerId + "\".");
        // Applied to the SDK instance, from which GetParameters reads it back through
        // getUserIdentifier.
        AppLovinSdk.getInstance(GetAdSystem().GetActivity()).setUserIdentifier(playerId);
    }

    @Override
    public void SetVideoUnitIds(@NonNull List<AdUnitId> videoUnitIds) {
        /* Won't do anything */
    }

    @Override
    public float GetRewardAmount(@Nullable AdUnitId adUnitId) {
        // Reward amount and currency aren't known before display here; they reach listeners only
        // through userRewardVerified.
        return 0;
    }

    @Nullable
    @Override
    public String GetRewardCurrency(@Nullable AdUnitId adUnitId) {
        return null;
    }

    @Override
    public void OnDeviceIdGenerated(@NonNull String deviceId) {
        /* Not used */
    }

    /**
     * Factory for AppLovin.
     */
    @Keep
    public static class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int providerIdBase)
        {
            // No parameter is required, so this factory builds a provider for any map.
            return new AppLovin(parameters);
        }
    }
}
