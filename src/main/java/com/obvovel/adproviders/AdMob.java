/*
 * Wraps the Google Mobile Ads SDK as one ad provider of the ad system, serving a banner view plus
 * rewarded, interstitial and app-open ad units. The constructor registers for privacy and
 * communicator events and calls InitAdMob once ads may be requested. InitAdMob runs its body only
 * once: it passes consent to mediated network SDKs, starts the SDK on a worker thread and, when
 * the banner flag is set, builds a paused banner view. Video calls go to an AdUnitsService whose
 * units load and show on the UI thread under their own locks. GetParameters gathers configuration,
 * consent states and versions into a JSON report.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.FormError;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Provider that receives ad system, communicator and privacy events and acts as both the banners
 * service and the video service. The constructor is private, so instances come only from Factory.
 */
@Keep
class AdMob extends Provider
        implements AdSystem.IAdSystemNotification, Communicator.ICommunicator, IBannersService, IVideoService, Privacy.IPrivacy {
    /**
     * Factory through which the ad system builds this provider. providerIdBase is not used, and
     * each Build call creates a new AdMob around the given parameter map.
     */
    @Keep
    public static class Factory implements Provider.Factory {
        @Keep
        @Override
        public Provider Build(@NonNull Map<Integer, Object> parameters, int providerIdBase) {
            return new AdMob(parameters);
        }
    }

    /**
     * Mediated networks known to this provider. Within this class only DT_EXCHANGE and UNITY_ADS
     * are used, as keys of gdprConsentStatuses.
     */
    public enum EMediatedProviders {
        APPLOVIN,
        CHARTBOOST,
        DT_EXCHANGE,
        FACEBOOK_AUDIENCE_NETWORK,
        INMOBI,
        IRONSOURCE,
        MINTEGRAL,
        PANGLE,
        UNITY_ADS,
        VUNGLE
    }

    // ---------------------------------------------------
    // -- CALLBACKS ---------------------------------------
    // ---------------------------------------------------

    @Override
    public void OnCreate() {

    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Forwards the activity resume to ironSource's static onResume, found by reflection and
     * invoked with a null receiver and the ad system's activity. Once the class literal resolves,
     * any reflection failure is printed and rethrown as RuntimeException, so a changed signature
     * surfaces as a crash rather than a silent skip.
     */
    @Override
    public void OnResume() {
        // Resolving the class literal inside a try is the presence check; the reflective call is
        // attempted only when a class was obtained.
        Class<?> ironSourceClass = null;
        try {
            ironSourceClass = IronSource.class;
        } catch (Exception ignored) {}
        if (ironSourceClass != null) {
            try {
                ironSourceClass.getMethod("onResume", Activity.class).invoke(null, GetAdSystem().GetActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnResume: Exception while passing OnResume event to ironSource API via reflection. Probably API has changed.", ex);
            }
        }
    }

    /**
     * Mirror of OnResume for the pause event, with the same reflection path and the same rethrow
     * on failure.
     */
    @Override
    public void OnPause() {
        Class<?> ironSourceClass = null;
        try {
            ironSourceClass = IronSource.class;
        } catch (Exception ignored) {}
        if (ironSourceClass != null) {
            try {
                ironSourceClass.getMethod("onPause", Activity.class).invoke(null, GetAdSystem().GetActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnPause: Exception while passing OnPause event to ironSource API via reflection. Probably API has changed.", ex);
            }
        }
    }

    @Override
    public void OnStart() {

    }

    @Override
    public void OnStop() {

    }

    @Override
    public void OnDeviceIdGenerated(@NonNull String deviceId) {

    }

    @Override
    public void OnAdvertisingIdReceived() {

    }

    @Override
    public void OnRemotePushNotificationsTokenSet(String token) {

    }

    @Override
    public void OnPlayerIdSet(String playerId) {

    }

    /**
     * Re-runs RefreshTestModeStatus so that the test device list registered with the SDK follows
     * the ad system's test flag at run time.
     */
    @Override
    public void OnTestModeChanged(boolean isTestMode) {
        RefreshTestModeStatus();
    }

    /**
     * The video methods delegate to adUnitsService, which keeps one AdUnit per configured ID, each
     * built through the CreateAdUnit override in the field section. A null adUnitId is passed
     * through unchanged.
     */
    @Override
    public void VideoLoad(@Nullable AdUnitId adUnitId) {
        adUnitsService.Load(adUnitId);
    }

    @Override
    public boolean VideoShow(@Nullable AdUnitId adUnitId) {
        return adUnitsService.Show(adUnitId);
    }

    @Override
    public boolean VideoAvailable(@Nullable AdUnitId adUnitId) {
        return adUnitsService.IsAvailable(adUnitId);
    }

    /**
     * Video listeners live in a Delegates collection. Every ad unit callback walks it with ForEach
     * to report load, open, close, reward and impression events.
     */
    @Override
    public void VideoAddListener(@NonNull Video.IVideo listener) {
        iVideoListeners.Add(listener);
    }

    @Override
    public void VideoRemoveListener(@NonNull Video.IVideo listener) {
        iVideoListeners.Remove(listener);
    }

    /**
     * Goes through the service override, which first records the ID in playerId and then hands the
     * change to the base service.
     */
    @Override
    public void VideoOnPlayerIdChanged(@Nullable String playerId) {
        adUnitsService.OnPlayerIdChanged(playerId);
    }

    @NonNull
    @Override
    public String GetServiceName() {
        return GetName();
    }

    @Override
    public void SetVideoUnitIds(@NonNull List<AdUnitId> adUnitIds) {
        adUnitsService.SetAdUnitIds(adUnitIds);
    }

    /**
     * True only after the SDK's initialization-complete callback has run, not merely after
     * InitAdMob was called.
     */
    @Override
    public boolean IsInitializedForVideos() {
        return initialized;
    }

    /**
     * Both reward getters read values that a rewarded unit caches after it loads. Interstitial and
     * app-open units use the base AdUnit versions, which return null and 0.
     */
    @Nullable
    @Override
    public String GetRewardCurrency(@Nullable AdUnitId adUnitId) {
        return adUnitsService.GetRewardCurrency(adUnitId);
    }

    @Override
    public float GetRewardAmount(@Nullable AdUnitId adUnitId) {
        return adUnitsService.GetRewardAmount(adUnitId);
    }

    /**
     * BannersShow, BannersHide and BannersRefresh do nothing until InitAdMob has created
     * adMobView. They post their work to the banners layout's message queue so that the view is
     * touched on the UI thread.
     */
    @Override
    public void BannersShow() {
        View bannersLayout = GetAdSystem().GetBannersLayout();
        if (bannersLayout != null && adMobView != null)
        bannersLayout.post(new Runnable() {
            @Override
            public void run() {
                // The view is created paused, so the banner runs only between a BannersShow and
                // the next BannersHide.
                adMobView.resume();
            }
        });
    }

    @Override
    public void BannersHide() {
        View bannersLayout = GetAdSystem().GetBannersLayout();
        if (bannersLayout != null && adMobView != null)
        bannersLayout.post(new Runnable() {
            @Override
            public void run() {
                adMobView.pause();
            }
        });
    }

    @Override
    public void BannersRefresh() {
        View bannersLayout = GetAdSystem().GetBannersLayout();
        if (bannersLayout != null && adMobView != null)
        bannersLayout.post(new Runnable() {
            @Override
            public void run() {
                // Each refresh sends a fresh AdRequest. The result comes back through the
                // AdListener set in InitAdMob, which updates bannerAvailable and notifies the
                // banner listeners.
                AdRequest adRequest = new AdRequest.Builder().build();
                adMobView.loadAd(adRequest);
            }
        });
    }

    @Override
    public boolean BannersAvailable() {
        // Holds the outcome of the last banner load: onAdLoaded sets it to true and
        // onAdFailedToLoad sets it to false.
        return bannerAvailable;
    }

    @Override
    public View BannersGetView() {
        return adMobView;
    }

    @Override
    public void BannersAddListener(@NonNull Banners.IBanners listener) {
        // Listeners are held through WeakReference, so this set does not keep them alive.
        // WeakReference compares by identity, so adding the same listener twice creates two
        // entries.
        iBannersListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void BannersRemoveListener(@NonNull final Banners.IBanners listener) {
        // Walks the weak listener set with Utils.ForEach, passing an action that answers true for
        // the entry that is this exact listener object.
        Utils.ForEach(iBannersListeners, new Utils.Action<Banners.IBanners>() {
            @Override
            public boolean perform(Banners.IBanners arg) {
                return arg == listener;
            }
        });
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull JSONObject res) {
        // A null res is replaced by an empty object before any field is written.
        res = Utils.JSONEmptyIfNull(res);
        Utils.JSONPut(res, "App ID", appId);
        Utils.JSONPut(res, "Banners ad unit ID", parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
        Utils.JSONPut(res, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
        Utils.JSONPut(res, "Player ID", playerId == null ? "-" : playerId);
        // activeMediatedProviders is filled from SDK callbacks, so it is read under the same lock
        // that RegisterActiveMediatedProvider takes.
        synchronized (activeMediatedProviders)
        {
            Utils.JSONPut(res, "Active mediated providers", activeMediatedProviders);
        }
        // The status combines two facts, banner creation and SDK initialization. Both give
        // initialized, only the view gives banners-initialized, only initialization gives
        // video-initialized, and neither gives not-initialized.
        Utils.JSONPut(res, "Status", adMobView != null ? (initialized ? "initialized" : "banners-initialized") : (initialized ? "video-initialized" : "not-initialized"));
        Utils.JSONPut(res, "Version", MobileAds.getVersion().toString());
        // The consent and version helpers each add one entry holding a nested object serialised as
        // a string.
        WriteGDPRConsentStatusToJson(res);
        WriteConnectedModulesToJson(res);
        WriteMediatedProvidersVersionsToJson(res);
        WriteMediationAdaptersVersionsToJson(res);
        return res;
    }

    @Override
    public void OnGDPRConsentInfoLoaded() {
        // Consent info has arrived. InitAdMob runs only if the privacy module now allows ad
        // requests.
        if (GetAdSystem().GetPrivacy().CanRequestAds())
            InitAdMob();
    }

    @Override
    public void OnGDPRConsentInfoLoadError(FormError error) {
        // On a consent load error InitAdMob runs without checking CanRequestAds. The
        // isInitializeCalled guard keeps a later consent callback from initialising a second time.
        InitAdMob();
    }

    @Override
    public void OnGDPRConsentPopupClosed() {
        // Consent is pushed to mediated networks before the init check. A choice made in the popup
        // therefore reaches them even when the SDK is already initialised and InitAdMob returns
        // early.
        PassGDPRConsentToMediationProviders();
        if (GetAdSystem().GetPrivacy().CanRequestAds())
            InitAdMob();
    }

    // ---------------------------------------------------
    // -- PRIVATE ---------------------------------------
    // ---------------------------------------------------

    private AdMob(@NonNull Map<Integer, Object> parameters) {
        // The provider name comes from the ADMOB entry of Parameters.EProviders.
        super(Parameters.EProviders.ADMOB.GetName());
        this.parameters = parameters;
        this.usePlayerIdForRewards = true;
        // A value of 1 turns off the player ID requirement for rewarded videos
        try { this.usePlayerIdForRewards = ((int)parameters.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1); } catch (Exception ignored) {}
        // Registering with the privacy module and the communicator is what routes the consent
        // callbacks and system notifications above to this object.
        GetAdSystem().GetPrivacy().AddListener(this, false);
        GetAdSystem().GetCommunicator().AddListener(this, false);

        final Context context = GetAdSystem().GetActivity();
        try {
            // The app ID is read from the manifest metadata key
            // com.google.android.gms.ads.APPLICATION_ID. A missing package entry or an absent
            // metadata bundle leaves appId null, which affects only the GetParameters report.
            appId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException | NullPointerException exception) {
            appId = null;
        }

        // Test devices are configured before any initialization, so the first requests made after
        // InitAdMob already use them.
        RefreshTestModeStatus();

        // If consent does not yet allow ad requests, initialization waits for one of the three
        // consent callbacks.
        if (GetAdSystem().GetPrivacy().CanRequestAds())
            InitAdMob();
    }

    /**
     * Starts the SDK and, if configured, the banner view. Every consent callback may call it,
     * because only the first call gets past the guard.
     */
    private void InitAdMob() {
        // getAndSet returns the old value. The first caller sees false and proceeds, and every
        // later caller returns at once.
        if (isInitializeCalled.getAndSet(true))
            return;

        // MobileAds.initialize runs on a new background thread. Consent is passed to mediated
        // networks first, so their SDKs start with the current choice.
        final Activity activity = GetAdSystem().GetActivity();
        (new Thread(() -> {
            PassGDPRConsentToMediationProviders();
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Set on the SDK's callback thread. IsInitializedForVideos and
                        // GetParameters read it.
                        initialized = true;
                        // Only adapters that report READY join the active list. Each adapter
                        // class-name key is reduced to a short upper-case name by
                        // ExtractProviderNameFromAdapter.
                        for (String name : initializationStatus.getAdapterStatusMap().keySet()) {
                            AdapterStatus adapterStatus = initializationStatus.getAdapterStatusMap().get(name);
                            if (adapterStatus.getInitializationState() == AdapterStatus.State.READY)
                                RegisterActiveMediatedProvider(name);
                        }
                        // Consent is passed a second time after initialization, so networks whose
                        // SDKs came up during it also receive the current values.
                        PassGDPRConsentToMediationProviders();
                        // The listeners receive an empty map of extra parameters.
                        final Map<String, String> additionalParams = new HashMap<>();
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(@NonNull Video.IVideo iVideo) {
                                iVideo.OnVideoProviderInitialized(Parameters.EProviders.ADMOB, additionalParams);
                            }
                        });
                    }
                });
        })).start();
        {
            // Banners are created only when flag bit 2 is set
            boolean notNeedBanners = true;
            try {
                // If ADMOB_FLAGS is missing or not an int, the cast throws, notNeedBanners stays
                // true and no banner is built. When every bit of EModule.BANNERS is present in the
                // flags, the AND equals BANNERS and the banner path continues.
                notNeedBanners = (((int)parameters.get(Parameters.EKey.ADMOB_FLAGS)) & Parameters.EModule.BANNERS) != Parameters.EModule.BANNERS;
            } catch (Exception ignored) {}
            if (notNeedBanners)
                return;
        }
        // Without a banners layout from the ad system no view is created, adMobView stays null,
        // and the Banners methods do nothing.
        final LinearLayout adMobLayout = GetAdSystem().GetBannersLayout();
        if (adMobLayout != null)
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is built on the UI thread with the smart banner size and the banner
                // unit ID from parameters. Listener setup and insertion into the layout are then
                // posted to the layout's queue.
                adMobView = new AdView(activity);
                adMobView.setAdSize(AdSize.SMART_BANNER);
                adMobView.setAdUnitId((String) parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
                adMobLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        adMobView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // Banner listener events fan out through Utils.ForEach over the
                                // weak references, each one tagged with the ADMOB provider.
                                bannerAvailable = true;
                                Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                    @Override
                                    public void simplePerform(Banners.IBanners iBanners) {
                                        iBanners.OnBannersLoaded(Parameters.EProviders.ADMOB);
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                bannerAvailable = false;
                                Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                    @Override
                                    public void simplePerform(Banners.IBanners iBanners) {
                                        iBanners.OnBannersLoadFailed(Parameters.EProviders.ADMOB);
                                    }
                                });
                            }

                            @Override
                            public void onAdOpened() {
                                Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                    @Override
                                    public void simplePerform(Banners.IBanners iBanners) {
                                        iBanners.OnBannersOpen(Parameters.EProviders.ADMOB);
                                    }
                                });
                            }

                            @Override
                            public void onAdClosed() {
                                Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                    @Override
                                    public void simplePerform(Banners.IBanners iBanners) {
                                        iBanners.OnBannersClose(Parameters.EProviders.ADMOB);
                                    }
                                });
                            }
                        });
                        // The view is created paused, in the banners layout, and no load happens
                        // here. BannersRefresh loads an ad, and BannersShow resumes the view.
                        adMobLayout.addView(adMobView);
                        adMobView.pause();
                    }
                });
            }
        });
    }

    /**
     * Adds a reduced network name to activeMediatedProviders. A null input, as from a unit with no
     * response info, is ignored. The set drops duplicates, so repeated loads from one network keep
     * a single entry.
     */
    private void RegisterActiveMediatedProvider(@Nullable String mediatedAdapter) {
        if (mediatedAdapter == null)
            return;
        String mediatedProvider = ExtractProviderNameFromAdapter(mediatedAdapter);
        synchronized (activeMediatedProviders) {
            activeMediatedProviders.add(mediatedProvider);
        }
    }

    // ---------------------------------------------------
    // -- GDPR ---------------------------------------
    // ---------------------------------------------------

    private void PassGDPRConsentToMediationProviders() {
        // personalized is true only for the PERSONALIZED Google ads configuration and sets the
        // consent value for every network below. gdprApplies is used only for InMobi.
        boolean personalized = GetAdSystem().GetPrivacy().GetGoogleAdsConfiguration() == Privacy.EGoogleAdsConfiguration.PERSONALIZED;
        boolean gdprApplies = GetAdSystem().GetPrivacy().GetGDPRConsentStatus() != Privacy.EGDPRConsentStatus.NOT_REQUIRED;
        // Each block probes a network by class name or class literal and, when it is present, sets
        // its consent by reflection. A missing network is skipped, but a failure after a
        // successful probe is printed and rethrown as RuntimeException.
        Class<?> chartboostClass = null;
        try {
            chartboostClass = Class.forName("com.chartboost.sdk.Chartboost");
        } catch (Exception ignored) {}
        if (chartboostClass != null) {
            try {
                // Chartboost: picks the BEHAVIORAL or NON_BEHAVIORAL constant of the nested
                // GDPR_CONSENT enum, wraps it in a GDPR object, and registers it through
                // addDataUseConsent with the activity.
                final String chartboostGdprConsent = personalized ? "BEHAVIORAL" : "NON_BEHAVIORAL";
                final Class<?> chartboostGdprConsentClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR$GDPR_CONSENT");
                final Object gdprConsent = chartboostGdprConsentClass.getField(chartboostGdprConsent).get(null);
                final Object dataUseConsent = Class.forName("com.chartboost.sdk.privacy.model.GDPR").getConstructor(chartboostGdprConsentClass).newInstance(gdprConsent);
                chartboostClass.getMethod("addDataUseConsent", Context.class, Class.forName("com.chartboost.sdk.privacy.model.DataUseConsent"))
                        .invoke(null, AdSystem.GetInstance().GetActivity(), dataUseConsent);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Chartboost API via reflection. Probably API has changed.", ex);
            }
        }
        Class<?> dtxClass = null;
        try {
            dtxClass = Class.forName("com.fyber.inneractive.sdk.external.InneractiveAdManager");
        } catch (Exception ignored) {}
        if (dtxClass != null) {
            try {
                // DT Exchange takes a plain boolean. The value is also stored in
                // gdprConsentStatuses, because the consent report reads DT Exchange from that map
                // rather than from the SDK.
                dtxClass.getMethod("setGdprConsent", boolean.class).invoke(null, personalized);
                gdprConsentStatuses.put(EMediatedProviders.DT_EXCHANGE, personalized);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing DT Exchange API via reflection. Probably API has changed.", ex);
            }
        }
        Class<?> inmobiClass = null;
        try {
            inmobiClass = Class.forName("com.inmobi.sdk.InMobiSdk");
        } catch (Exception ignored) {}
        if (inmobiClass != null) {
            try {
                // InMobi: the key names come from InMobiSdk constants. applies is written as the
                // string 1 or 0 and availability as a boolean, and the object is handed to the
                // adapter's InMobiConsent.updateGDPRConsent.
                final JSONObject consentObj = new JSONObject();
                final String GDPR_APPLIES = (String)inmobiClass.getField("IM_GDPR_CONSENT_GDPR_APPLIES").get(null);
                final String AVAILABLE = (String)inmobiClass.getField("IM_GDPR_CONSENT_AVAILABLE").get(null);
                consentObj.put(GDPR_APPLIES, gdprApplies ? "1" : "0");
                consentObj.put(AVAILABLE, personalized);
                Class.forName("com.google.ads.mediation.inmobi.InMobiConsent").getMethod("updateGDPRConsent", JSONObject.class).invoke(null, consentObj);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing InMobi API via reflection. Probably API has changed.", ex);
            }
        }
        Class<?> mBridgeClass = null;
        try {
            mBridgeClass = MBridgeSDK.class;
        } catch (Exception ignored) {}
        if (mBridgeClass != null) {
            try {
                // Mintegral: fetches the SDK instance from the factory, then passes the int
                // constant IS_SWITCH_ON or IS_SWITCH_OFF to setConsentStatus together with the
                // activity.
                final Object api = MBridgeSDKFactory.class.getMethod("getMBridgeSDK").invoke(null);
                final String CONSENT_OPTION_NAME = personalized ? "IS_SWITCH_ON" : "IS_SWITCH_OFF";
                final int consentOption = MBridgeConstans.class.getField(CONSENT_OPTION_NAME).getInt(null);
                mBridgeClass.getMethod("setConsentStatus", Context.class, int.class).invoke(api, AdSystem.GetInstance().GetActivity(), consentOption);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Mintegral API via reflection. Probably API has changed.", ex);
            }
        }
        Class<?> unityAdsClass = null;
        try {
            unityAdsClass = UnityAds.class;
            // Reading INSTANCE is part of the Unity Ads probe. An Exception there clears
            // unityAdsClass, and the block below is skipped.
            UnityAds obj = UnityAds.INSTANCE;
        } catch (Exception ignored) {
            unityAdsClass = null;
        }
        if (unityAdsClass != null) {
            try {
                // Unity Ads: writes gdpr.consent into a MetaData object and commits it. The value
                // is cached in gdprConsentStatuses for the consent report.
                final Object metaData = MetaData.class.getConstructor(Context.class).newInstance(AdSystem.GetInstance().GetActivity());
                MetaData.class.getMethod("set", String.class, Object.class).invoke(metaData, "gdpr.consent", personalized);
                MetaData.class.getMethod("commit").invoke(metaData);
                gdprConsentStatuses.put(EMediatedProviders.UNITY_ADS, personalized);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Unity Ads API via reflection. Probably API has changed.", ex);
            }
        }
        Class<?> vungleClass = null;
        try {
            vungleClass = VunglePrivacySettings.class;
            VunglePrivacySettings obj = VunglePrivacySettings.INSTANCE;
        } catch (Exception ignored) {
            vungleClass = null;
        }
        if (vungleClass != null) {
            try {
                // Vungle: setGDPRStatus receives the consent flag and the fixed string argument
                // shown.
                vungleClass.getMethod("setGDPRStatus", boolean.class, String.class).invoke(null, personalized, "1.0.0");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Vungle API via reflection. Probably API has changed.", ex);
            }
        }
        Class<?> pangleClass = null;
        try {
            pangleClass = Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGConfig");
        } catch (Exception ignored) {}
        if (pangleClass != null) {
            try {
                // Pangle: the consent constant is read from the nested PAGGDPRConsentType and
                // passed to PAGConfig.setGDPRConsent, which is looked up with an int parameter.
                final String CONSENT_OPTION_NAME = personalized ? "PAG_GDPR_CONSENT_TYPE_CONSENT" : "PAG_GDPR_CONSENT_TYPE_NO_CONSENT";
                final Object consentOption = Class.forName("com.bytedance.sdk.openadsdk.api.PAGConstant$PAGGDPRConsentType").getField(CONSENT_OPTION_NAME).get(null);
                pangleClass.getMethod("setGDPRConsent", int.class).invoke(null, consentOption);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Pangle API via reflection. Probably API has changed.", ex);
            }
        }
    }

    /**
     * Builds a per-network consent report and stores its string form in json under GDPR consent
     * status. Networks absent from the app get no entry, except AdMob, Facebook Audience Network
     * and ironSource, which are written without any probe.
     */
    private void WriteGDPRConsentStatusToJson(@NonNull JSONObject json) {
        final JSONObject statuses = new JSONObject();
        Utils.JSONPut(statuses, "AdMob", AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration().GetName());
        try {
            // The AppLovin VERSION read only checks that the SDK is present. Whenever it resolves,
            // the entry is N_A.
            String version = AppLovinSdk.VERSION;
            Utils.JSONPut(statuses, "AppLovin", "N_A");
        } catch (Exception ignored) {}
        Class<?> chartboostClass = null;
        try {
            chartboostClass = Class.forName("com.chartboost.sdk.Chartboost");
        } catch (Exception ignored) {}
        if (chartboostClass != null) {
            String chartboostStatus = "UNKNOWN";
            try {
                final Object dataUseConsent = chartboostClass.getMethod("getDataUseConsent", Context.class, String.class).invoke(null, AdSystem.GetInstance().GetActivity(), "gdpr");
                final String consentValue = (String)Class.forName("com.chartboost.sdk.privacy.model.GDPR").getMethod("getConsent").invoke(dataUseConsent);
                // Chartboost keeps consent as a string: 1 maps to YES, 0 to NO, and anything else
                // to UNKNOWN.
                chartboostStatus = consentValue.equals("1") ? "YES" : (consentValue.equals("0") ? "NO" : "UNKNOWN");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Chartboost API via reflection. Probably API has changed.", ex);
            }
            Utils.JSONPut(statuses, "Chartboost", chartboostStatus);
        }
        Class<?> dtxClass = null;
        try {
            dtxClass = Class.forName("com.fyber.inneractive.sdk.external.InneractiveAdManager");
        } catch (Exception ignored) {}
        if (dtxClass != null) {
            // DT Exchange and Unity Ads are reported from gdprConsentStatuses. They read UNKNOWN
            // until PassGDPRConsentToMediationProviders has run at least once with that network
            // present.
            final Boolean consent = gdprConsentStatuses.get(EMediatedProviders.DT_EXCHANGE);
            final String consentStr = consent != null ? (consent ? "YES" : "NO") : "UNKNOWN";
            Utils.JSONPut(statuses, "DT Exchange", consentStr);
        }
        Utils.JSONPut(statuses, "Facebook Audience Network", "N_A");
        Class<?> inmobiClass = null;
        try {
            inmobiClass = Class.forName("com.inmobi.sdk.InMobiSdk");
        } catch (Exception ignored) {}
        if (inmobiClass != null) {
            String inmobiStatus;
            try {
                // InMobi: getConsentObj is looked up with getDeclaredMethod and made accessible
                // before it is invoked.
                Method method = Class.forName("com.google.ads.mediation.inmobi.InMobiConsent").getDeclaredMethod("getConsentObj");
                method.setAccessible(true);
                final JSONObject consentObject = (JSONObject)method.invoke(null);
                if (consentObject != null) {
                    final String GDPR_APPLIES = (String)inmobiClass.getField("IM_GDPR_CONSENT_GDPR_APPLIES").get(null);
                    final String AVAILABLE = (String)inmobiClass.getField("IM_GDPR_CONSENT_AVAILABLE").get(null);
                    if (consentObject.has(GDPR_APPLIES) && consentObject.has(AVAILABLE)) {
                        final String applies = consentObject.getString(GDPR_APPLIES);
                        final boolean available = consentObject.getBoolean(AVAILABLE);
                        // Mapping: applies 0 gives N_A; applies 1 gives YES when available is true
                        // and NO when it is false; any other value, a missing key or a null object
                        // gives UNKNOWN.
                        if (applies.equals("0"))
                            inmobiStatus = "N_A";
                        else if (applies.equals("1"))
                            inmobiStatus = available ? "YES" : "NO";
                        else
                            inmobiStatus = "UNKNOWN";
                    } else
                        inmobiStatus = "UNKNOWN";
                } else
                    inmobiStatus = "UNKNOWN";
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing InMobi API via reflection. Probably API has changed.", ex);
            }
            Utils.JSONPut(statuses, "InMobi", inmobiStatus);
        }
        Class<?> mBridgeClass = null;
        try {
            mBridgeClass = MBridgeSDK.class;
        } catch (Exception ignored) {}
        if (mBridgeClass != null) {
            String mbridgeStatus;
            try {
                final Object api = MBridgeSDKFactory.class.getMethod("getMBridgeSDK").invoke(null);
                // Mintegral's getConsentStatus boolean maps directly to YES or NO.
                mbridgeStatus = (boolean)mBridgeClass.getMethod("getConsentStatus", Context.class).invoke(api, AdSystem.GetInstance().GetActivity()) ? "YES" : "NO";
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Mintegral API via reflection. Probably API has changed.", ex);
            }
            Utils.JSONPut(statuses, "Mintegral", mbridgeStatus);
        }
        Class<?> vungleClass = null;
        try {
            vungleClass = VunglePrivacySettings.class;
            VunglePrivacySettings obj = VunglePrivacySettings.INSTANCE;
        } catch (Exception ignored) {
            vungleClass = null;
        }
        if (vungleClass != null) {
            String vungleStatus;
            try {
                // Vungle's own status string is reported as returned. As with Pangle below, a
                // reflection failure here falls back to UNKNOWN instead of throwing.
                vungleStatus = (String)vungleClass.getMethod("getGDPRStatus").invoke(null);
            } catch (Exception ex) {
                ex.printStackTrace();
                vungleStatus = "UNKNOWN";
            }
            Utils.JSONPut(statuses, "Vungle", vungleStatus);
        }
        Class<?> unityAdsClass = null;
        try {
            unityAdsClass = UnityAds.class;
            UnityAds obj = UnityAds.INSTANCE;
        } catch (Exception ignored) {
            unityAdsClass = null;
        }
        if (unityAdsClass != null) {
            final Boolean consent = gdprConsentStatuses.get(EMediatedProviders.UNITY_ADS);
            final String consentStr = consent != null ? (consent ? "YES" : "NO") : "UNKNOWN";
            Utils.JSONPut(statuses, "Unity Ads", consentStr);
        }
        Utils.JSONPut(statuses, "ironSource", "N_A");
        Class<?> pangleClass = null;
        try {
            pangleClass = Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGConfig");
        } catch (Exception ignored) {}
        if (pangleClass != null) {
            String pangleStatus = "UNKNOWN";
            try {
                // Pangle's consent int is translated through this map: 1 gives YES, 0 gives NO,
                // and -1 gives UNKNOWN. A value outside the map, or a reflection failure, leaves
                // UNKNOWN.
                final Map<Integer, String> nameMap = new HashMap<>(); {{
                    nameMap.put(1, "YES");
                    nameMap.put(0, "NO");
                    nameMap.put(-1, "UNKNOWN");
                }};
                final Object consentType = pangleClass.getMethod("getGDPRConsent").invoke(null);
                pangleStatus = nameMap.containsKey(consentType) ? nameMap.get(consentType) : "UNKNOWN";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Utils.JSONPut(statuses, "Pangle", pangleStatus);
        }
        // The statuses object is stored as its string form, not as a nested object.
        Utils.JSONPut(json, "GDPR consent status", statuses.toString());
    }

    /**
     * Reports the versions of mediated network SDKs under Mediated providers' versions. A network
     * is listed only when both its SDK class and its mediation adapter class load, so an SDK
     * bundled without its adapter is left out.
     */
    private void WriteMediatedProvidersVersionsToJson(@NonNull JSONObject json) {
        final JSONObject providers = new JSONObject();
        // Each entry names the class that holds the version, plus either a static field or a
        // static no-argument method. The field is tried first, and the method is used only when
        // the field name is empty.
        class ProviderInfo {
            public String providerName;
            public String adapterClassName;
            public String versionClassName;
            public String versionFieldName;
            public String versionMethodName;

            public ProviderInfo(String providerName, String adapterClassName, String versionClassName, String versionFieldName, String versionMethodName) {
                this.providerName = providerName;
                this.adapterClassName = adapterClassName;
                this.versionClassName = versionClassName;
                this.versionFieldName = versionFieldName;
                this.versionMethodName = versionMethodName;
            }
        }
        final List<ProviderInfo> connectedProviders = new ArrayList<ProviderInfo>();
        connectedProviders.add(new ProviderInfo("AppLovin", "com.google.ads.mediation.applovin.AppLovinMediationAdapter", "com.applovin.sdk.AppLovinSdk", "VERSION", ""));
        connectedProviders.add(new ProviderInfo("Chartboost", "com.google.ads.mediation.chartboost.ChartboostMediationAdapter", "com.chartboost.sdk.Chartboost", "", "getSDKVersion"));
        connectedProviders.add(new ProviderInfo("DT Exchange", "com.google.ads.mediation.fyber.FyberMediationAdapter", "com.fyber.inneractive.sdk.external.InneractiveAdManager", "", "getVersion"));
        connectedProviders.add(new ProviderInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.FacebookMediationAdapter", "com.facebook.ads.BuildConfig", "VERSION_NAME", ""));
        connectedProviders.add(new ProviderInfo("InMobi", "com.google.ads.mediation.inmobi.InMobiMediationAdapter", "com.inmobi.sdk.InMobiSdk", "", "getVersion"));
        connectedProviders.add(new ProviderInfo("ironSource", "com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "com.ironsource.mediationsdk.config.VersionInfo", "VERSION", ""));
        connectedProviders.add(new ProviderInfo("Mintegral", "com.google.ads.mediation.mintegral.MintegralMediationAdapter", "com.mbridge.msdk.out.MBConfiguration", "SDK_VERSION", ""));
        connectedProviders.add(new ProviderInfo("Pangle", "com.google.ads.mediation.pangle.PangleMediationAdapter", "com.bytedance.sdk.openadsdk.api.init.PAGSdk", "", "getSDKVersion"));
        connectedProviders.add(new ProviderInfo("Unity Ads", "com.google.ads.mediation.unity.UnityMediationAdapter", "com.unity3d.ads.BuildConfig", "VERSION_NAME", ""));
        connectedProviders.add(new ProviderInfo("Vungle", "com.google.ads.mediation.vungle.VungleMediationAdapter", "com.vungle.ads.BuildConfig", "VERSION_NAME", ""));
        for (ProviderInfo info : connectedProviders) {
            Class<?> versionClass = null;
            Class<?> adapterClass = null;
            try {
                versionClass = Class.forName(info.versionClassName);
                adapterClass = Class.forName(info.adapterClassName);
            } catch (Exception ignored) {}
            if (versionClass != null && adapterClass != null) {
                try {
                    String versionString = null;
                    // Example: AppLovin has the field VERSION, so AppLovinSdk.VERSION is read.
                    // Chartboost has an empty field name, so Chartboost.getSDKVersion() is called.
                    if (!info.versionFieldName.isEmpty())
                        versionString = (String) versionClass.getField(info.versionFieldName).get(null);
                    else if (!info.versionMethodName.isEmpty())
                        versionString = (String) versionClass.getMethod(info.versionMethodName).invoke(null);
                    // A null version or any reflection failure leaves the network out of the
                    // report. Failures are only printed.
                    if (versionString != null)
                        Utils.JSONPut(providers, info.providerName, versionString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Utils.JSONPut(json, "Mediated providers' versions", providers.toString());
    }

    /**
     * Reports mediation adapter versions from the ADAPTER_VERSION field of each adapter's
     * BuildConfig class. An adapter whose BuildConfig cannot be loaded is skipped, and a failed
     * field read is only printed.
     */
    private void WriteMediationAdaptersVersionsToJson(@NonNull JSONObject json) {
        final JSONObject versions = new JSONObject();
        class AdapterInfo {
            public String providerName;
            public String versionClassName;
            public String versionFieldName;

            public AdapterInfo(String providerName, String versionClassName, String versionFieldName) {
                this.providerName = providerName;
                this.versionClassName = versionClassName;
                this.versionFieldName = versionFieldName;
            }
        }
        final List<AdapterInfo> adapters = new ArrayList<AdapterInfo>();
        adapters.add(new AdapterInfo("AppLovin", "com.applovin.mediation.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Chartboost", "com.google.ads.mediation.chartboost.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("DT Exchange", "com.google.ads.mediation.fyber.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("InMobi", "com.google.ads.mediation.inmobi.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("ironSource", "com.google.ads.mediation.ironsource.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Mintegral", "com.google.ads.mediation.mintegral.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Pangle", "com.google.ads.mediation.pangle.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Unity Ads", "com.google.ads.mediation.unity.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Vungle", "com.vungle.mediation.BuildConfig", "ADAPTER_VERSION"));
        for (AdapterInfo adapter : adapters) {
            Class<?> versionClass = null;
            try {
                versionClass = Class.forName(adapter.versionClassName);
            } catch (Exception ignored) {}
            if (versionClass != null) {
                try {
                    final String versionString = (String)versionClass.getField(adapter.versionFieldName).get(null);
                    Utils.JSONPut(versions, adapter.providerName, versionString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Utils.JSONPut(json, "Mediation adapters' versions", versions.toString());
    }

    /**
     * Clears the SDK's test device list first, so that leaving test mode or turning off test ads
     * takes effect. Test ads are set only when the ad system is in test mode and
     * ADMOB_ENABLE_TEST_ADS is present and equal to 1; otherwise testDeviceId ends up null.
     */
    private void RefreshTestModeStatus() {
        PassTestDeviceIdToAdMob(null);
        if (AdSystem.GetInstance().IsTestMode()) {
            if ( parameters.containsKey(Parameters.EKey.ADMOB_ENABLE_TEST_ADS) && ((int) parameters.get(Parameters.EKey.ADMOB_ENABLE_TEST_ADS)) == 1) {
                CalcTestDeviceId();
                PassTestDeviceIdToAdMob(testDeviceId);
                return;
            }
        }
        testDeviceId = null;
    }

    /**
     * Derives this device's test ID: the MD5 digest of the Android ID string, hex-encoded by
     * Utils.AsHex and upper-cased. If the Android ID is null or hashing fails, the exception is
     * swallowed and testDeviceId becomes null.
     */
    private void CalcTestDeviceId() {
        String androidID = Settings.Secure.getString( GetAdSystem().GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID );
        String value = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            value = Utils.AsHex(digest.digest(androidID.getBytes())).toUpperCase();
        } catch (Exception ignored) {}
        testDeviceId = value;
    }

    private void PassTestDeviceIdToAdMob(String testDeviceId) {
        // Builds a fresh RequestConfiguration that carries only the test device list and sets it
        // globally on MobileAds. A null ID produces a null list.
        List<String> testDevices = testDeviceId != null ? Arrays.asList(testDeviceId) : null;
        MobileAds.setRequestConfiguration( new RequestConfiguration.Builder().setTestDeviceIds( testDevices ).build() );    
    }

    /**
     * Example: com.google.ads.mediation.unity.UnityMediationAdapter becomes UnityMediationAdapter,
     * then UnityMediation, then Unity, and finally UNITY. com.google.android.gms.ads.MobileAds
     * becomes ADMOB.
     */
    @Nullable
    private String ExtractProviderNameFromAdapter(@Nullable String adapter) {
        if (adapter == null)
            return null;
        final int dotIndex = adapter.lastIndexOf(".");
        // The length check keeps the full string when the dot is the last character, so a trailing
        // dot never yields an empty name. A string with no dot is kept whole.
        if (dotIndex >= 0 && adapter.length() >= dotIndex + 2) {
            adapter = adapter.substring(dotIndex + 1);
        }
        // The SDK's own entries map to AdMob rather than to a mediated network name.
        final String[] adMobAdapters = new String[] { "MobileAds", "AdMobAdapter" };
        for (String name : adMobAdapters) {
            if (adapter.equals(name)) {
                adapter = "AdMob";
                break;
            }
        }
        // Removing Adapter and Mediation removes every occurrence of each, not just a suffix.
        return adapter.replace("Adapter", "").replace("Mediation", "").toUpperCase();
    }

    // ---------------------------------------------------
    // -- FIELDS ---------------------------------------
    // ---------------------------------------------------

    @Nullable
    private AdView adMobView;
    @NonNull private final Set<WeakReference<Banners.IBanners>> iBannersListeners = new HashSet<>();
    /**
     * Written by the banner AdListener and read by BannersAvailable.
     */
    private boolean bannerAvailable = false;

    @NonNull private final Delegates<Video.IVideo> iVideoListeners;
    /**
     * Short upper-case network names, such as UNITY or ADMOB, taken from adapter statuses at
     * initialization and from loaded ads. Guarded by synchronizing on the set itself.
     */
    @NonNull private final Set<String> activeMediatedProviders;
    /**
     * Unit factory. The category is lower-cased and searched for substrings, interstitial first.
     * Example: a category of Interstitial_Level gives InterstitialAdUnit, AppOpenAd gives
     * AppOpenAdUnit, and anything else, including an empty category, falls back to
     * RewardedVideoUnit.
     */
    @NonNull private final AdUnitsService adUnitsService = new AdUnitsService() {
        @Override
        public AdUnit CreateAdUnit(@NonNull AdUnitId adUnitId) {
            if (adUnitId.GetCategory().toLowerCase().contains("interstitial"))
                return new InterstitialAdUnit(adUnitId);
            else if (adUnitId.GetCategory().toLowerCase().contains("appopenad"))
                return new AppOpenAdUnit(adUnitId);
            else
                return new RewardedVideoUnit(adUnitId);
        }

        @Override
        public void OnPlayerIdChanged(@Nullable String newPlayerId) {
            // Stores the ID in the outer playerId before the base service handles the change.
            // RewardedVideoUnit.DoLoad uses it for its gate and for server-side verification.
            playerId = newPlayerId;
            Log.d("AdSystem: Video", "AdMob: Updated player ID to \"" + playerId + "\".");
            super.OnPlayerIdChanged(newPlayerId);
        }
    };
    @Nullable private String playerId;
    @Nullable private String appId;
    /**
     * Non-null only while test ads are on for this device.
     */
    @Nullable private volatile String testDeviceId;
    private boolean initialized;
    /**
     * Guard that lets InitAdMob run its body at most once per provider instance.
     */
    private final AtomicBoolean isInitializeCalled;
    /**
     * When true, rewarded units refuse to load until a player ID is set. The constructor overrides
     * it from VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS.
     */
    private boolean usePlayerIdForRewards;
    /**
     * Consent values sent to networks that this code has no readable getter for, kept for the
     * consent report.
     */
    private Map<EMediatedProviders, Boolean> gdprConsentStatuses;

    { // Initialization
        // Instance initializer code runs before the constructor body. These fields, including
        // iVideoListeners and the atomic guard, therefore exist when the constructor calls
        // InitAdMob.
        activeMediatedProviders = new HashSet<>();
        playerId = null;
        appId = null;
        testDeviceId = null;
        initialized = false;
        isInitializeCalled = new AtomicBoolean(false);
        usePlayerIdForRewards = true;
        gdprConsentStatuses = new HashMap<EMediatedProviders, Boolean>();
        iVideoListeners = new Delegates<>();
    }

    /**
     * Base for one full-screen ad slot. It holds the loaded SDK ad and tracks loading, showing,
     * obsolescence and load time under its own monitor. It also receives full-screen and paid
     * callbacks from the SDK and merges impression and revenue data into one impression event.
     * Subclasses supply the format name, the response info and the actual load and show calls.
     */
    public abstract class AdUnit extends FullScreenContentCallback implements AdUnitsService.AdUnit, OnPaidEventListener {

        protected final AdUnitId id;
        /**
         * The loaded SDK ad object, whose concrete type each subclass fixes. Null means no ad is
         * ready.
         */
        protected Object ad;
        /**
         * Epoch milliseconds of the last successful load, which ResetIfObsolete compares against
         * expirationPeriodInHours.
         */
        protected long loadTime = 0;
        /**
         * Four hours, that is 14,400,000 ms, after which a loaded but unshown ad is dropped by
         * ResetIfObsolete.
         */
        protected int expirationPeriodInHours = 4;
        protected boolean isLoading = false;
        /**
         * Set when the player ID changes during a load, so that the result of that load is
         * discarded and the ad reloaded.
         */
        protected boolean isObsolete = false;
        protected boolean isShowing = false;
        /**
         * Impression data gathered from onAdImpression and onPaidEvent. Non-null means one of them
         * has arrived and an event is pending.
         */
        protected Map<String, String> adImpressionParams = null;

        public AdUnit(@NonNull AdUnitId id) {
            this.id = id;
        }

        public abstract String GetFormat();

        @Nullable public abstract ResponseInfo GetResponseInfo();

        public abstract void DoLoad();
        public abstract boolean DoShow();

        /**
         * Clears the current ad and marks the unit loading under the lock, then runs DoLoad on the
         * UI thread while holding the same lock. The SDK result arrives later through the
         * subclass's load callback, which takes the lock again.
         */
        @Override
        public void Load() {
            synchronized (AdUnit.this) {
                ad = null;
                isLoading = true;
                isObsolete = false;
            }
            final Activity activity = GetAdSystem().GetActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdUnit.this) {
                        DoLoad();
                    }
                }
            });
        }

        /**
         * Marks the unit showing and queues DoShow on the UI thread, then returns true
         * immediately. Whether a show really starts is reported later; when DoShow finds no ad,
         * isShowing is reset and listeners get OnVideoOpenFailed.
         */
        @Override
        public boolean Show() {
            synchronized (AdUnit.this) {
                isShowing = true;
            }
            final Activity activity = GetAdSystem().GetActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdUnit.this) {
                        if (!DoShow()) {
                            isShowing = false;
                            final Map<String, String> additionalParams = GetCommonAdditionalParams();
                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo listener) {
                                    listener.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                                }
                            });
                        }
                    }
                }
            });
            return true;
        }

        @Override
        public boolean IsLoading() {
            return isLoading;
        }

        @Override
        public boolean IsLoaded() {
            synchronized (AdUnit.this) {
                return ad != null;
            }
        }

        @Override
        public boolean IsShowing() {
            return isShowing;
        }

        @Override
        public AdUnitId GetId() {
            return id;
        }

        /**
         * Drops the ad when it is marked obsolete or its load is older than
         * expirationPeriodInHours, but never while it is showing. Example: with the 4-hour period,
         * an ad loaded exactly 14,400,000 ms ago counts as expired and is cleared unless it is on
         * screen.
         */
        @Override
        public void ResetIfObsolete() {
            synchronized (AdUnit.this) {
                // IsLoaded takes the same monitor again, which Java's reentrant locks allow.
                boolean expired = IsLoaded() && !WasLoadTimeLessThanNHoursAgo(expirationPeriodInHours);
                if ((isObsolete || expired) && !isShowing) {
                    ad = null;
                    isObsolete = false;
                }
            }
        }

        /**
         * Compares the current time with loadTime. With numHours 4 the limit is 3,600,000 × 4 =
         * 14,400,000 ms: a load 14,399,999 ms ago still counts as recent, and one exactly
         * 14,400,000 ms ago does not. A loadTime of 0 always counts as long ago.
         */
        public boolean WasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        /**
         * Base units ignore player ID changes; only RewardedVideoUnit reacts to them.
         */
        @Override
        public void SetPlayerId(@Nullable String playerId) {

        }

        @Nullable
        @Override
        public String GetRewardCurrency() {
            return null;
        }

        @Override
        public float GetRewardAmount() {
            return 0;
        }

        /**
         * Takes and clears the pending impression data under the lock, so each collected set is
         * sent once. It then adds the default precision when onPaidEvent never supplied one, and
         * notifies listeners outside the lock.
         */
        public void SendAdImpressionEvent() {
            final Map<String, String> params;
            synchronized (AdUnit.this) {
                if (adImpressionParams == null)
                    return;
                params = new HashMap<>(adImpressionParams);
                adImpressionParams = null;
            }
            if (!params.containsKey("precision"))
                params.put("precision", "9");
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoImpressionSuccess(Parameters.EProviders.ADMOB, GetId(), params);
                }
            });
        }

        /**
         * Sends any pending impression data when an ad closes or fails, so that an impression or
         * paid event whose partner never arrived still goes out.
         */
        public void FlushAdImpressionEvent() {
            if (adImpressionParams != null)
                SendAdImpressionEvent();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            // Show failed: the ad is discarded and the unit reset, pending impression data is
            // flushed, and listeners then get OnVideoOpenFailed.
            synchronized (AdUnit.this) {
                ad = null;
                isShowing = false;
                isObsolete = false;
            }
            Log.e("AdSystem: Video", "AdMob: Failed to show ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
            FlushAdImpressionEvent();
            final Map<String, String> additionalParams = GetCommonAdditionalParams();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                }
            });
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Reports the open only; the unit's state stays as Show set it until the ad is
            // dismissed or fails.
            final Map<String, String> additionalParams = GetCommonAdditionalParams();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoOpen(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                }
            });
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            synchronized (AdUnit.this) {
                // After dismissal the shown ad is cleared, so another Load is needed before the
                // next show.
                ad = null;
                isShowing = false;
                isObsolete = false;
            }
            FlushAdImpressionEvent();
            final Map<String, String> additionalParams = GetCommonAdditionalParams();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoClose(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                }
            });
        }

        /**
         * Adds the format, ad source, response ID, adapter class and the credentials of the first
         * adapter response without an error. If onPaidEvent has already filled the data, the event
         * is sent now; otherwise it waits for the paid event or a flush.
         */
        @Override
        public void onAdImpression() {
            boolean flush = false;
            synchronized (AdUnit.this) {
                // Callbacks that arrive after the ad was cleared add nothing.
                if (ad == null)
                    return;
                flush = adImpressionParams != null;
                if (adImpressionParams == null)
                    adImpressionParams = new HashMap<>();
                adImpressionParams.put("adFormat", GetFormat());
                ResponseInfo responseInfo = GetResponseInfo();
                if (responseInfo != null) {
                    AdapterResponseInfo bestAdapterInfo = responseInfo.getLoadedAdapterResponseInfo();
                    // When no loaded adapter info exists, adSourceId is written as an empty
                    // string, so the key is still present whenever response info exists.
                    String sourceId = bestAdapterInfo != null ? bestAdapterInfo.getAdSourceId(): "";
                    adImpressionParams.put("adSourceId", sourceId);
                    adImpressionParams.put("responseId", responseInfo.getResponseId() != null ? responseInfo.getResponseId() : "");
                    adImpressionParams.put("mediatedProvider", GetMediationAdapterClassName() != null ? GetMediationAdapterClassName() : "");
                    for(AdapterResponseInfo info : responseInfo.getAdapterResponses()) {
                        if (info.getAdError() == null) {
                            // Credentials are parsed as JSON and serialised again. A null result
                            // from Utils.JSONParse is replaced by an empty object.
                            JSONObject json = Utils.JSONParse(info.getCredentials());
                            json = Utils.JSONEmptyIfNull(json);
                            adImpressionParams.put("credentials", json.toString());
                            break;
                        }
                    }
                }
            }
            if (flush)
                SendAdImpressionEvent();
        }
        
        /**
         * Adds the value in micros, the currency code and the precision type. Example: a paid
         * event of 1500 micros in USD stores valueInMicros 1500. If the impression callback came
         * first, both sets go out in one event now.
         */
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            boolean flush = false;
            synchronized (AdUnit.this) {
                if (ad == null)
                    return;
                flush = adImpressionParams != null;
                if (adImpressionParams == null)
                    adImpressionParams = new HashMap<>();
                final long micros = adValue.getValueMicros();
                final String currencyCode = adValue.getCurrencyCode();
                final int precision = adValue.getPrecisionType();
                adImpressionParams.put("valueInMicros", String.valueOf(micros));
                adImpressionParams.put("currencyCode", currencyCode);
                adImpressionParams.put("precision", String.valueOf(precision));
            }
            if (flush)
                SendAdImpressionEvent();
        }

        /**
         * Extra parameters for load, open, close and failure events. mediation_provider and
         * response_id are included only when the current ad has response info, so both are absent
         * while ad is null.
         */
        @NonNull
        public Map<String, String> GetCommonAdditionalParams() {
            final Map<String, String> res = new HashMap<>();
            final String mediationAdapter = GetMediationAdapterClassName();
            if (mediationAdapter != null)
                res.put("mediation_provider", mediationAdapter);
            ResponseInfo responseInfo = GetResponseInfo();
            if (responseInfo != null) {
                final String responseId = responseInfo.getResponseId();
                if (responseId != null)
                    res.put("response_id", responseId);
            }
            return res;
        }

        @Nullable
        public String GetMediationProviderName() {
            // Reduces the adapter class name to a short network name, or returns null when there
            // is no response info.
            return ExtractProviderNameFromAdapter(GetMediationAdapterClassName());
        }

        @Nullable
        public String GetMediationAdapterClassName() {
            final ResponseInfo responseInfo = GetResponseInfo();
            return responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        }
    }

    /**
     * Rewarded unit. It requires the player ID before loading, passes that ID to the ad for
     * server-side verification, caches the reward type and amount, and reloads when the player ID
     * changes.
     */
    public class RewardedVideoUnit extends AdUnit {
        private float rewardAmount;
        private String rewardCurrency;

        public RewardedVideoUnit(@NonNull AdUnitId adUnitId) {
            super(adUnitId);
        }

        /**
         * The unchecked cast holds because this unit stores only RewardedAd objects in ad.
         */
        public RewardedAd GetRewardedAd() {
            synchronized (this) {
                return (RewardedAd)ad;
            }
        }

        @Override
        public String GetFormat() {
            return "Rewarded";
        }

        @Nullable
        @Override
        public ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null ? GetRewardedAd().getResponseInfo() : null;
            }
        }

        @Override
        public void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested rewarded video load for id " + GetId());
            // With the player-ID rule on and no ID set yet, the load is refused. isLoading is
            // cleared and listeners get OnVideoLoadFailed without any SDK request.
            if (usePlayerIdForRewards && playerId == null) {
                Log.w("AdSystem: Video", "AdMob: WARNING: Tried to load a rewarded video without setting player ID first! Ignoring. If you really want to do this, pass parameter VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS to AdSystem.");
                synchronized (this) {
                    isLoading = false;
                }
                final Map<String, String> additionalParams = GetCommonAdditionalParams();
                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                    @Override
                    public void perform(@NonNull Video.IVideo listener) {
                        listener.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                    }
                });
                return;
            }
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            RewardedAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), requestBuilder.build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull final RewardedAd newRewardedAd) {
                    synchronized (RewardedVideoUnit.this) {
                        isLoading = false;
                        // If SetPlayerId marked this load obsolete, the new ad is dropped and Load
                        // starts a fresh request that will carry the new ID.
                        if (isObsolete) {
                            Log.d("AdSystem: Video", "AdMob: Loaded obsolete video " + GetId() + ", reloading.");
                            isObsolete = false;
                            Load();
                            return;
                        }
                        ad = newRewardedAd;
                        loadTime = (new Date()).getTime();
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                        UpdateRewardInfo();
                    }
                    // The callbacks are attached outside the lock, routing full-screen and paid
                    // events from the new ad to this unit.
                    newRewardedAd.setFullScreenContentCallback(RewardedVideoUnit.this);
                    newRewardedAd.setOnPaidEventListener(RewardedVideoUnit.this);
                    Log.d("AdSystem: Video", "AdMob: Loaded video " + GetId() + " from mediated provider " + GetMediationProviderName());
                    if (playerId != null) {
                        // The player ID becomes the user ID in the ad's server-side verification
                        // options, which lets reward callbacks to a server identify the player.
                        ServerSideVerificationOptions ssvOptions = new ServerSideVerificationOptions.Builder().setUserId(playerId).build();
                        newRewardedAd.setServerSideVerificationOptions(ssvOptions);
                        Log.d("AdSystem: Video", "AdMob: Passed player ID \"" + playerId + "\" to ad unit " + GetId() + ".");
                    }
                    else {
                        Log.w("AdSystem: Video", "AdMob: WARNING: Player ID isn't set, so it's not possible to pass it to ad unit " + GetId() + ". Reward won't be sent to the game server!");
                    }
                    final Map<String, String> additionalParams = GetCommonAdditionalParams();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo listener) {
                            listener.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    synchronized(RewardedVideoUnit.this) {
                        isLoading = false;
                        // An obsolete request that failed is retried with the new ID instead of
                        // being reported as a failure.
                        if (isObsolete) {
                            Log.d("AdSystem: Video", "AdMob: Failed to load obsolete video " + GetId() + ", reloading.");
                            isObsolete = false;
                            Load();
                            return;
                        }
                    }
                    Log.e("AdSystem: Video", "AdMob: Failed to load video " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
                    final Map<String, String> additionalParams = GetCommonAdditionalParams();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo listener) {
                            listener.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                        }
                    });
                }
            });
        }

        /**
         * Runs on the UI thread under the unit lock, called from Show. The reward listener reports
         * the SDK's reward type and amount along with the adapter class and response ID, using
         * empty strings when either is missing.
         */
        @Override
        public boolean DoShow() {
            if (ad != null) {
                final RewardedAd currRewardedAd = GetRewardedAd();
                Log.d("AdSystem: Video", "AdMob: Opening video " + GetId() + " from " + GetMediationProviderName() + " provider.");
                final RewardItem rewardItem = currRewardedAd.getRewardItem();
                Log.d("AdSystem: Video", "AdMob: Expected reward: type = " + rewardItem.getType() + ", amount = " + rewardItem.getAmount());
                currRewardedAd.show(GetAdSystem().GetActivity(), new OnUserEarnedRewardListener() {
                    @Override    
                    public void onUserEarnedReward(@NonNull final RewardItem rewardItem) {
                        final String mediationProvider = GetMediationAdapterClassName();
                        final ResponseInfo responseInfo = GetResponseInfo();
                        String responseId = "";
                        if (responseInfo != null)
                            responseId = responseInfo.getResponseId();
                        final Map<String, String> additionalOnRewardParams = new HashMap<>();
                        additionalOnRewardParams.put("mediatedProvider", mediationProvider != null ? mediationProvider : "");
                        additionalOnRewardParams.put("responseId", responseId != null ? responseId : "");
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(@NonNull Video.IVideo listener) {
                                listener.OnVideoReward(Parameters.EProviders.ADMOB, rewardItem.getType(), rewardItem.getAmount(), GetId(), additionalOnRewardParams);
                            }
                        });
                    }
                });
                return true;    
            }
            return false;
        }

        /**
         * A change while loading marks the pending result obsolete. A change after loading
         * triggers Load, which discards the ready ad. An idle unit with no ad does nothing, since
         * its next DoLoad reads the new ID directly.
         */
        @Override
        public void SetPlayerId(String playerId) {
            synchronized (this) {
                final AdUnitId id = GetId();
                Log.d("AdSystem: Video", "AdMob: Ad unit " + id + " received new player ID \"" + playerId + "\".");
                if (IsLoading()) {
                    Log.d("AdSystem: Video", "AdMob: Ad unit " + id + " was in the process of loading. Marking load result as obsolete.");
                    isObsolete = true;
                } else if (IsLoaded()) {
                    Log.d("AdSystem: Video", "AdMob: Ad unit " + id + " was already loaded. Requesting reload.");
                    Load();
                }
            }
        }

        @Nullable
        @Override
        public String GetRewardCurrency() {
            return rewardCurrency;
        }

        @Override
        public float GetRewardAmount() {
            return rewardAmount;
        }

        /**
         * Reward details are read on the UI thread, and only if the ad is still present when the
         * posted task runs. Until then the getters return the previous or default values.
         */
        private void UpdateRewardInfo() {
            final Activity activity = GetAdSystem().GetActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (RewardedVideoUnit.this) {
                        if (ad != null) {
                            final RewardItem rewardItem = GetRewardedAd().getRewardItem();
                            rewardAmount = rewardItem.getAmount();
                            rewardCurrency = rewardItem.getType();
                        }
                    }
                }
            });  
        }
    }

    /**
     * Interstitial unit. Loading has no player-ID gate and no obsolescence check, and SetPlayerId
     * keeps the base no-op. A loaded ad is shown with the ad system's activity.
     */
    public class InterstitialAdUnit extends AdUnit {

        public InterstitialAdUnit(@NonNull AdUnitId adUnitId) {
            super(adUnitId);
        }

        public InterstitialAd GetInterstitialAd() {
            synchronized (this) {
                return (InterstitialAd) ad;
            }
        }

        @Override
        public String GetFormat() {
            return "Interstitial";
        }

        @Nullable
        @Override
        public ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null ? GetInterstitialAd().getResponseInfo() : null;
            }
        }

        @Override
        public void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested interstitial load for id " + GetId());
            final AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull final InterstitialAd newInterstitialAd) {
                    synchronized (InterstitialAdUnit.this) {
                        // ad, isLoading and loadTime are updated together under the lock, so
                        // IsLoaded and ResetIfObsolete see them in a consistent state.
                        ad = newInterstitialAd;
                        isLoading = false;
                        loadTime = (new Date()).getTime();
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                    }
                    newInterstitialAd.setFullScreenContentCallback(InterstitialAdUnit.this);
                    newInterstitialAd.setOnPaidEventListener(InterstitialAdUnit.this);
                    Log.d("AdSystem: Video", "AdMob: Loaded interstitial " + GetId() + " from mediated provider " + GetMediationProviderName());
                    final Map<String, String> additionalParams = GetCommonAdditionalParams();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo listener) {
                            listener.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    synchronized (InterstitialAdUnit.this) {
                        // A failed load only clears isLoading; ad stays null from Load, so
                        // IsLoaded reports false.
                        isLoading = false;
                    }
                    Log.e("AdSystem: Video", "AdMob: Failed to load interstitial " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
                    final Map<String, String> additionalParams = GetCommonAdditionalParams();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo listener) {
                            listener.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                        }
                    });
                }
            });
        }

        @Override
        public boolean DoShow() {
            // Returns false when no ad is loaded, which makes Show report OnVideoOpenFailed.
            if (ad != null) {
                Log.d("AdSystem: Video", "AdMob: Opening interstitial " + GetId() + " from " + GetMediationProviderName() + " provider.");
                GetInterstitialAd().show(GetAdSystem().GetActivity());
                return true;
            }
            return false;
        }
    }

    /**
     * App-open unit, built for categories containing appopenad. It follows the same load and show
     * flow as the interstitial unit.
     */
    public class AppOpenAdUnit extends AdUnit {

        public AppOpenAdUnit(@NonNull AdUnitId adUnitId) {
            super(adUnitId);
        }

        public AppOpenAd GetAppOpenAd() {
            synchronized (this) {
                return (AppOpenAd) ad;
            }
        }

        @Override
        public String GetFormat() {
            return "App open ad";
        }

        @Nullable
        @Override
        public ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null ? GetAppOpenAd().getResponseInfo() : null;
            }
        }

        @Override
        public void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested app open ad load for id " + GetId());
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), request, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull final AppOpenAd newAppOpenAd) {
                    synchronized (AppOpenAdUnit.this) {
                        // isObsolete is never set for this unit, so every successful load result
                        // is kept.
                        ad = newAppOpenAd;
                        isLoading = false;
                        loadTime = (new Date()).getTime();
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                    }
                    newAppOpenAd.setFullScreenContentCallback(AppOpenAdUnit.this);
                    newAppOpenAd.setOnPaidEventListener(AppOpenAdUnit.this);
                    Log.d("AdSystem: Video", "AdMob: Loaded app open ad " + GetId() + " from mediated provider " + GetMediationProviderName());
                    final Map<String, String> additionalParams = GetCommonAdditionalParams();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo listener) {
                            listener.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    synchronized (AppOpenAdUnit.this) {
                        isLoading = false;
                    }
                    Log.e("AdSystem: Video", "AdMob: Failed to load app open ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
                    final Map<String, String> additionalParams = GetCommonAdditionalParams();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo listener) {
                            listener.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
                        }
                    });
                }
            });
        }

        @Override
        public boolean DoShow() {
            // Returns false when no ad is loaded, which makes Show report OnVideoOpenFailed.
            if (ad != null) {
                Log.d("AdSystem: Video", "AdMob: Opening app open ad " + GetId() + " from " + GetMediationProviderName() + " provider.");
                GetAppOpenAd().show(GetAdSystem().GetActivity());    
                return true;
            }
            return false;
        }
    }
}
