/*
 * Forwards the ad system's lifecycle, player, push-token, test-mode, privacy and event
 * notifications to the Adjust SDK as a registered provider. The constructor reads the app token,
 * sandbox flag and optional Facebook app ID from the parameter map, registers this instance as a
 * communicator and privacy listener, replays state the ad system already holds (player ID, test
 * mode, push token, consent) and starts the SDK. Named events are turned into Adjust event tokens
 * through a map that UpdateEventKeys replaces under tokensLock, and names without a token are
 * logged and dropped. Purchase events get revenue, order ID and SKU derived from their string
 * parameters before tracking.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.sig.Signer;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider implementation to register Adjust statistics
 */
@Keep
class Adjust extends Provider implements AdSystem.IAdSystemNotification,
        Communicator.ICommunicator, IEventsService, Privacy.IPrivacy
{
    @NonNull
    private static final String TAG = "AdSystem: Adjust";

    /**
     * Adjust environment chosen in the constructor, either sandbox or production, and reported by
     * GetParameters.
     */
    private String environment = null;
    /**
     * Last player ID passed to OnPlayerIdSet, or null until one arrives; GetParameters reports "-"
     * for null.
     */
    private String playerId = null;
    /**
     * Maps the event names callers use to Adjust event tokens; it starts empty, so every named
     * SendEvent is dropped until UpdateEventKeys supplies a map.
     */
    private Map<String, String> eventTokens = new HashMap<>();
    /**
     * Keeps the reference swap in UpdateEventKeys from interleaving with the reads in
     * getEventTokenFromName and GetParameters.
     */
    private final Object tokensLock = new Object();

    /**
     * Constructor.
     * @param parameters A map to read initialization parameters from.<br>
     * Possible fields are:<br>
     * * ADJUST_APP_TOKEN: Identifier of the Adjust application<br>
     * * ADJUST_USE_SANDBOX_ENVIRONMENT: If 1, the sandbox environment is used<br>
     * * ADJUST_FACEBOOK_APP_ID: Facebook application ID
     * @noinspection SameParameterValue
     */
    private Adjust(@NonNull Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.ADJUST.GetName());
        this.parameters = parameters;
        // Registering as a listener routes later player-ID, push-token, test-mode and consent
        // notifications here; the state that is already known is replayed further down.
        GetAdSystem().GetCommunicator().AddListener(this, false);
        GetAdSystem().GetPrivacy().AddListener(this, false);

        this.environment = null;

        // Sandbox is used only when the key exists and holds Integer 1; for example 1 gives
        // ENVIRONMENT_SANDBOX, while 0 or an absent key gives ENVIRONMENT_PRODUCTION.
        boolean isSandbox = parameters.containsKey(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) &&
                            (Integer)parameters.get(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) == 1;
        // Read without a null check because Factory.Build refuses to construct this provider when
        // the app token is null.
        String appToken = (String)parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);
        environment = isSandbox
                      ? AdjustConfig.ENVIRONMENT_SANDBOX
                      : AdjustConfig.ENVIRONMENT_PRODUCTION;

        String facebookAppId = null;
        if (parameters.containsKey(Parameters.EKey.ADJUST_FACEBOOK_APP_ID)) {
            facebookAppId = (String)parameters.get(Parameters.EKey.ADJUST_FACEBOOK_APP_ID);
        }

        AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        config.setPreinstallTrackingEnabled(true);

        // An empty Facebook app ID is treated like an absent one and is not set on the config.
        if (facebookAppId != null && !facebookAppId.isEmpty()) {
            config.setFbAppId(facebookAppId);
        }

        // register Player ID if it was already defined
        String playerId = GetAdSystem().GetPlayerId();
        // Replayed before Adjust.onCreate, so the pid session parameter is registered before the
        // SDK starts.
        if (playerId != null) {
            OnPlayerIdSet(playerId);
        }

        // register test mode state
        OnTestModeChanged(GetAdSystem().IsTestMode());

        // start the SDK
        com.adjust.sdk.Adjust.onCreate(config);

        // resume the SDK session on the UI thread
        GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resumes the session straight after start instead of waiting for the next
                // OnResume lifecycle callback.
                OnResume();
            }
        });

        // register Push token if it was already received
        String pushToken = GetAdSystem().GetRemotePushNotificationsToken();
        // A push token is replayed only if the ad system already has one; tokens received later
        // arrive through OnRemotePushNotificationsTokenSet.
        if (pushToken != null) {
            OnRemotePushNotificationsTokenSet(pushToken);
        }

        // send Google DMA params if we already have a consent state
        SendGoogleDMAParams();
    }

    @Override
    public void OnResume()
    {
        com.adjust.sdk.Adjust.onResume();
    }

    @Override
    public void OnPause()
    {
        com.adjust.sdk.Adjust.onPause();
    }

    @Override
    public void OnPlayerIdSet(String playerId)
    {
        Log.d(TAG, "OnPlayerIdSet: Updated player ID to \"" + playerId + "\".");
        // Kept for GetParameters and also sent as the session callback parameter "pid".
        this.playerId = playerId;
        com.adjust.sdk.Adjust.addSessionCallbackParameter("pid", playerId);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        /* Do nothing */
    }

    @Override
    public void OnAdvertisingIdReceived()
    {
        /* Do nothing */
    }

    @Override
    public void OnDeviceIdGenerated(@NonNull String deviceId)
    {
        /* Do nothing */
    }

    @Override
    public void OnCreate()
    {
        /* Do nothing */
    }

    @Override
    public void OnStart()
    {
        /* Do nothing */
    }

    @Override
    public void OnStop()
    {
        /* Do nothing */
    }

    @Override
    public void OnDestroy()
    {
        /* Do nothing */
    }

    @Override
    public void OnRemotePushNotificationsTokenSet(String pushNotificationToken)
    {
        com.adjust.sdk.Adjust.setPushToken(pushNotificationToken, GetAdSystem().GetActivity());
    }

    @Override
    public void OnTestModeChanged(boolean enabled)
    {
        // Entering test mode adds adsystem_test=1; leaving it removes the key instead of setting
        // it to 0.
        if (enabled) {
            com.adjust.sdk.Adjust.addSessionCallbackParameter("adsystem_test", "1");
        } else {
            com.adjust.sdk.Adjust.removeSessionCallbackParameter("adsystem_test");
        }
    }

    /**
     * Numeric events have no token mapping in this provider and are ignored.
     */
    @Override
    public void SendEvent(int eventIdentifier, int eventValue)
    {
        /* Do nothing */
    }

    @Override
    public void SendEvent(@NonNull String eventName)
    {
        // An unknown name yields null and the event is dropped; getEventTokenFromName has already
        // logged it.
        String eventToken = getEventTokenFromName(eventName);
        if (eventToken == null)
        {
            return;
        }
        Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\"", eventName, eventToken));
        com.adjust.sdk.Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    @Override
    public void SendEvent(@NonNull String eventName, @NonNull Map<String, String> eventParams, Map<String, Object> advertisingInfo)
    {
        String eventToken = getEventTokenFromName(eventName);
        if (eventToken == null)
        {
            return;
        }
        AdjustEvent event = new AdjustEvent(eventToken);

        // Purchase events are rebuilt from their parameters, while every other event copies each
        // parameter into both callback and partner parameters.
        if (eventName.equals("Purchase")) {
            // A purchase without a transaction parameter is never tracked, even when price data is
            // present.
            if (!eventParams.containsKey("transaction")) {
                Log.e(TAG, "Received purchase event without transaction parameter. Not registering event.");
                return;
            }

            JSONObject purchaseProduct = null;
            String purchaseProductString = eventParams.get("product");
            if (purchaseProductString != null) {
                // The product parameter is JSON text; if it is absent or JSONParse yields null, a
                // product is built from price_amount_in_micros and currency_code instead.
                purchaseProduct = Utils.JSONParse(purchaseProductString);
            }

            if (purchaseProduct == null) {
                String priceString = eventParams.get("price_amount_in_micros");
                if (priceString == null) {
                    Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + purchaseProductString + "\" and missing PURCHASE_PRICE_AMOUNT_IN_MICROS parameter. Please provide either of them. Not registering event.");
                    return;
                }
                String currencyCode = eventParams.get("currency_code");
                if (currencyCode == null) {
                    Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + purchaseProductString + "\" and missing PURCHASE_CURRENCY_CODE parameter. Please provide either of them. Not registering event.");
                    return;
                }
                long priceAmount;
                try {
                    // Micros must parse as a whole long: "4990000" is accepted, but "4.99" throws
                    // and drops the event.
                    priceAmount = Long.parseLong(priceString);
                } catch (Exception e) {
                    Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + purchaseProductString + "\" and invalid PURCHASE_PRICE_AMOUNT_IN_MICROS parameter: \"" + priceString + "\". Please fix either of them. Not registering event.");
                    return;
                }
                // The built object uses the same keys as a parsed product, so the lookup below
                // handles both paths.
                purchaseProduct = new JSONObject();
                try {
                    purchaseProduct.put("price_amount_micros", priceAmount);
                    purchaseProduct.put("price_currency_code", currencyCode);
                } catch (JSONException e) {
                    Log.e(TAG, "Unexpected JSON error when preparing purchase event. Event won't be sent.");
                    return;
                }
            }

            String priceCurrencyCode = null;
            Double priceValue = null;

            // try to parse Google purchase
            try {
                // Micros are divided by one million, so 4990000 becomes 4.99; if
                // price_amount_micros is missing, priceValue stays null and the price-string path
                // below is taken.
                priceValue = purchaseProduct.getDouble("price_amount_micros") / 1E06;
                priceCurrencyCode = purchaseProduct.getString("price_currency_code");
            } catch (JSONException ignored) {}

            if (priceValue == null) {
                // parse Amazon price
                String priceString = purchaseProduct.optString("price", "");
                // The price-string path needs store_country_code to interpret the text; without it
                // the event is dropped.
                if (!eventParams.containsKey("store_country_code")) {
                    Log.e(TAG, "Received Amazon purchase event without store country code parameter. Not registering event.");
                    return;
                }
                String storeCountryCode = eventParams.get("store_country_code");
                try {
                    // Parse returns both the revenue amount and its currency from the price text
                    // and the store country.
                    Utils.PriceParser.Price price = Utils.PriceParser.Parse(priceString, storeCountryCode);
                    priceValue = price.GetValue();
                    priceCurrencyCode = price.GetCurrency();
                } catch (InvalidParameterException e) {
                    // unparsable price: register zero revenue and pass the raw price as "revenue_string"
                    priceValue = 0.0;
                    event.addCallbackParameter("revenue_string", priceString);
                }
            }

            // Revenue is set before the transaction details are read, so it is recorded even when
            // the transaction JSON can't be parsed.
            event.setRevenue(priceValue, priceCurrencyCode);

            // If JSONParse yields null for the transaction, the event is still tracked, only
            // without an order ID or SKU.
            JSONObject txDetails = Utils.JSONParse(eventParams.get("transaction"));
            String transactionId = null,
                   skuString = null;
            if (txDetails != null) {
                // optString returns an empty string for missing keys, which triggers the
                // fallbacks: a transaction holding only receiptId "R1" and sku "S1" gives order ID
                // R1 and SKU S1.
                transactionId = txDetails.optString("orderId");
                skuString = txDetails.optString("productId");
                if (transactionId.isEmpty()) {
                    transactionId = txDetails.optString("receiptId");
                }
                if (skuString.isEmpty()) {
                    skuString = txDetails.optString("sku");
                }
                event.setOrderId(transactionId);
                // The transaction ID serves as both order ID and callback parameter, and the SKU
                // goes to both callback and partner parameters.
                event.addCallbackParameter("transaction_id", transactionId);
                event.addCallbackParameter("sku", skuString);
                event.addPartnerParameter("sku", skuString);
            }

            Log.d(TAG, String.format("Registering purchase event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"", eventToken, priceValue, priceCurrencyCode, skuString, transactionId));
        } else {
            for (Map.Entry<String, String> eventParam : eventParams.entrySet()) {
                event.addCallbackParameter(eventParam.getKey(), eventParam.getValue());
                event.addPartnerParameter(eventParam.getKey(), eventParam.getValue());
            }

            Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\", parameters: %s", eventName, eventToken, new JSONObject(eventParams).toString()));
        }
        // Both branches meet here; every early return above leaves the event untracked.
        com.adjust.sdk.Adjust.trackEvent(event);
    }

    @Override
    public void SetSessionParameter(@NonNull String key, @NonNull String value) {
        Log.d(TAG, String.format("Registering session parameter \"%s\" with value \"%s\"", key, value));
        // Shares the session-parameter keys with pid and adsystem_test, which are set elsewhere in
        // this class.
        com.adjust.sdk.Adjust.addSessionCallbackParameter(key, value);
    }

    @Override
    public void UpdateEventKeys(@NonNull Map<String, String> eventKeys) {
        synchronized (tokensLock) {
            // Stores the caller's map itself, not a copy, so later changes the caller makes to
            // that map are seen by token lookups.
            eventTokens = eventKeys;
        }
    }

    @Override
    public void OnGDPRConsentPopupClosed() {
        // Both consent callbacks resend the DMA flags, since either can change the status that
        // SendGoogleDMAParams reads.
        SendGoogleDMAParams();
    }

    @Override
    public void OnGDPRConsentInfoLoaded() {
        SendGoogleDMAParams();
    }

    /**
     * Returns JSONObject with expanded Adjust module's parameters
     * @param configuration The "root" JSONObject under which module will write its data
     * @return Same JSONObject with added Adjust fields
     */
    @Override
    @NonNull
    public JSONObject GetParameters(@NonNull JSONObject configuration)
    {
        JSONObject properties = Utils.JSONEmptyIfNull(configuration);

        Object appToken = parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);
        Utils.JSONPut(properties, "App token", appToken);

        synchronized (tokensLock) {
            Utils.JSONPut(properties, "Event tokens", eventTokens);
        }

        Utils.JSONPut(properties, "Environment", environment);

        String adjustID = com.adjust.sdk.Adjust.getAdid();
        if (adjustID == null) {
            adjustID = "-";
        }
        Log.d(TAG, String.format("Adjust device ID: %s", adjustID));
        Utils.JSONPut(properties, "Adjust device ID", adjustID);

        String tmpPlayerId = playerId != null ? playerId : "-";
        Utils.JSONPut(properties, "Player ID", tmpPlayerId);

        String version = com.adjust.sdk.Adjust.getSdkVersion();
        Utils.JSONPut(properties, "Version", version);

        String state = com.adjust.sdk.Adjust.isEnabled() ? "enabled" : "disabled";
        Utils.JSONPut(properties, "Status", state);

        String signatureSdkVersion = "-";
        {
            // The signature SDK version is read through a static getVersion method called by
            // reflection; any failure, such as the method being absent, leaves "-".
            Class<?> signerClass = null;
            try {
                signerClass = Signer.class;
            } catch (Exception ignored) { /* class is not available */ }
            if (signerClass != null) {
                try {
                    Method versionMethod = signerClass.getMethod("getVersion");
                    Object versionString = versionMethod.invoke(null);
                    if (versionString != null) {
                        signatureSdkVersion = (String)versionString;
                    }
                } catch (Exception ignored) {}
            }
        }
        Utils.JSONPut(properties, "Signature SDK version", signatureSdkVersion);

        WriteConnectedModulesToJson(properties);
        return properties;
    }

    // HELPERS

    private String getEventTokenFromName(String eventName) {
        String eventToken;
        synchronized (tokensLock) {
            eventToken = eventTokens.get(eventName);
        }
        // Missing names are logged here, so callers need only the null check.
        if (eventToken == null) {
            Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", eventName));
        }
        return eventToken;
    }

    private void SendGoogleDMAParams() {
        // Outside China builds nothing is sent while consent is UNKNOWN or REQUIRED; the
        // constructor and both consent callbacks call this again once the status changes.
        Privacy.EGDPRConsentStatus consentStatus = AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus();
        boolean isChina = AdSystem.GetInstance().GetPrivacy().IsChinaBuild();
        if (!isChina && (consentStatus == Privacy.EGDPRConsentStatus.UNKNOWN || consentStatus == Privacy.EGDPRConsentStatus.REQUIRED)) {
            return;
        }

        Privacy.EGoogleAdsConfiguration configuration = AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration();

        // Because UNKNOWN and REQUIRED returned above, outside China any remaining status other
        // than NOT_REQUIRED counts as EEA; non-EEA users get both other flags as 1 without checks,
        // so a China build sends eea=0, ad_personalization=1 and ad_user_data=1.
        boolean isEEAUser = !isChina && consentStatus != Privacy.EGDPRConsentStatus.NOT_REQUIRED;
        boolean isPersonalized = !isEEAUser || configuration == Privacy.EGoogleAdsConfiguration.PERSONALIZED;
        // EEA users get ad_user_data only with consent for purpose 7 for the Google vendor.
        boolean isUserDataConsent = !isEEAUser || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(7, Privacy.EGDPRVendor.GOOGLE);

        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", isEEAUser ? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", isPersonalized ? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", isUserDataConsent ? "1" : "0");
        com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    /**
     * Factory for the Provider.
     */
    @Keep
    public static class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int providerIdBase)
        {
            /* App token is required. Return if it is absent */
            if(parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) == null) {
                return null;
            }

            return new Adjust(parameters);
        }
    }
}
