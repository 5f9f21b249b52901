package com.obvovel.adsystem;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Map;

/**
 * Registered with AdSystem here and, through OnCommunicatorCreated, with each created
 * Communicator, whose responses retry a consent update that has not completed.
 */
public class Privacy implements AdSystem.IAdSystemNotification, Communicator.ICommunicator {
    public Privacy(){
        AdSystem.GetInstance().AddListener(this);
        UpdateGDPRConsentInfo();
    }

    @NonNull
    private static final String TAG = "AdSystem: Privacy";

    //region INTERNAL EVENT LISTENER BASES
    private final Delegates<IPrivacy> delegateHandler = new Delegates<>();

    /**
     * Interface there is a need to implement to receive GDPR consent
     * information and popup updates.
     *
     * To use, add a new interface instance with AddListener.
     *
     * @see Privacy#AddListener(IPrivacy, boolean)
     */
    @Keep
    public interface IPrivacy{
        /** Called when the GDPR consent information has loaded successfully.
         */
        void OnGDPRConsentInfoLoaded();

        /**
         * Called when the GDPR consent information failed to load.
         * @param consentError The error
         */
        default void OnGDPRConsentInfoLoadError(FormError consentError){
        }

        /**
         * Called when the GDPR consent popup was closed.
         */
        void OnGDPRConsentPopupClosed();
    }
    //endregion

    //region UMP ATTRIBUTES AND HELPERS
    private ConsentInformation gdprConsentInformation;

    private boolean isGDPRConsentInfoUpdateRequested = false;
    private boolean isGDPRConsentInfoUpdated = false;
    private boolean isGDPRConsentPopupRequested = false;

    /**
     * Only one consent info request runs at a time; a call while a request is in flight returns at
     * once. Both callbacks clear the in-flight flag, so a later call can retry after an error.
     */
    private void UpdateGDPRConsentInfo() {
        synchronized(this){
            if(isGDPRConsentInfoUpdateRequested)
                return;

            isGDPRConsentInfoUpdateRequested = true;
        }

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Assigned before the request completes, so CanRequestAds, GetGDPRConsentStatus and
        // ResetGDPRConsent see a non-null object from here on and reflect whatever state it
        // already holds.
        gdprConsentInformation = UserMessagingPlatform.getConsentInformation(AdSystem.GetInstance().GetActivity());
        gdprConsentInformation.requestConsentInfoUpdate(
                AdSystem.GetInstance().GetActivity(),
                params,
                () -> {
                    synchronized(Privacy.this) {
                        isGDPRConsentInfoUpdateRequested = false;
                    }

                    // Listeners run before isGDPRConsentInfoUpdated is set, so a
                    // RequestGDPRConsentPopup call made from OnGDPRConsentInfoLoaded is recorded
                    // as pending and then shown by the check below.
                    delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                        @Override
                        public void perform(@NonNull IPrivacy t) {
                            t.OnGDPRConsentInfoLoaded();
                        }
                    });

                    synchronized(Privacy.this) {
                        isGDPRConsentInfoUpdated = true;

                        // A popup requested before the info loaded is shown here. The flag is
                        // cleared under the lock, so that request is honoured only once.
                        if(!isGDPRConsentPopupRequested)
                            return;

                        isGDPRConsentPopupRequested = false;
                    }

                    // Called outside the lock. With isGDPRConsentInfoUpdated now true it goes
                    // straight to showing the form.
                    RequestGDPRConsentPopup();
                },
                requestConsentError -> {
                    // isGDPRConsentInfoUpdated stays false on failure, so a pending popup request
                    // stays pending and the next communicator response triggers another attempt.
                    synchronized(Privacy.this) {
                        isGDPRConsentInfoUpdateRequested = false;
                    }

                    delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                        @Override
                        public void perform(@NonNull IPrivacy t) {
                            t.OnGDPRConsentInfoLoadError(requestConsentError);
                        }
                    });

                    Log.w(TAG, String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                }
        );
    }
    //endregion

    //region GOOGLE ADS CONFIGURATION
    /**
     *  Enum of google ad vendors for GDPR, used to get consent for vendors.
     */
     public enum EGDPRVendor{
         /**
          * The code is used as a 1-based position in the IABTCF vendor strings read by
          * HasConsentAttribute.
          */
         GOOGLE(755);

         private final int code;
         EGDPRVendor(int code) { this.code = code; }
         public int GetCode(){ return code; }
     }

    /**
     * Enum of possible google ad serving configurations.
     */
    public enum EGoogleAdsConfiguration{
        /**
         * Personalized ads.
         */
        PERSONALIZED(0),

        /**
         * Non-personalized ads.
         */
        NONPERSONALIZED(1),

        /**
         * Limited Ads.
         */
        LIMITED(2),

        /**
         * The user has not given consent for ads.
         */
        NONE(3)
        ;

        private int code;
        EGoogleAdsConfiguration(int code) { this.code = code; }
        /**
         * Used by the interface, use only if you know what you are doing.
         * @return Required to avoid ProGuard messing things up.
         */
        @Keep
        public int GetCode(){ return code; }

        /**
         * Returns the google ads configuration name as a string.
         * @return Google ads configuration name.
         */
        public String GetName(){
            switch(this){
                case PERSONALIZED: return "PERSONALIZED ADS";
                case NONPERSONALIZED: return "NON-PERSONALIZED ADS";
                case LIMITED: return "LIMITED ADS";
                case NONE: return "NO ADS";
                default: return "UNEXPECTED";
            }
        }

        /**
         * Gets the equivalent enum for the supplied EGoogleAdsConfiguration
         * code, used for the interface.
         *
         * @param code Code to match.
         * @return The resulting enum.
         */
        @Keep
        public static EGoogleAdsConfiguration FromCode(int code) {
            // Codes mirror the constructor values. Any other code yields null, so callers must
            // handle null.
            switch (code){
                case 0: return PERSONALIZED;
                case 1: return NONPERSONALIZED;
                case 2: return LIMITED;
                case 3: return NONE;
                default: return null;
            }
        }
    }
    //endregion

    //region GDPR
    /**
     * Interface used to update listeners interested in the privacy status
     * of the application.
     *
     * @param listener IPrivacy listener to add.
     * @param threadsafe Boolean indicating if threadsafe subscription is required.
     */
    @Keep
    public void AddListener(IPrivacy listener, boolean threadsafe){
        if(threadsafe) delegateHandler.AddThreadSafe(listener);
        else delegateHandler.Add(listener);
    }

    /**
     * Remove a previously registered IPrivacy instance.
     * @param listener Listener to remove.
     */
    @Keep
    public void RemoveListener(IPrivacy listener){
        delegateHandler.Remove(listener);
    }

    /**
     * Shows the GDPR consent popup to the user if required. If the consent
     * information is not loaded yet, the popup is shown once it is.
     */
    @Keep
    public void RequestGDPRConsentPopup(){
        // China builds never show a consent form, and listeners get no OnGDPRConsentPopupClosed.
        if(IsChinaBuild())
            return;

        synchronized(Privacy.this) {
            // Before the info has loaded, only the request is recorded; UpdateGDPRConsentInfo
            // shows the popup once the info loads.
            if(!isGDPRConsentInfoUpdated){
                isGDPRConsentPopupRequested = true;
                return;
            }
        }

        // UMP forms are shown from the UI thread, so the call is posted there.
        AdSystem.GetInstance().GetActivity().runOnUiThread(() -> {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    AdSystem.GetInstance().GetActivity(),
                    new ConsentForm.OnConsentFormDismissedListener(){
                        @Override
                        public void onConsentFormDismissed(@Nullable FormError formError) {
                            // Listeners get OnGDPRConsentPopupClosed whether the form was shown,
                            // skipped or failed; formError is not passed on.
                            delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                                @Override
                                public void perform(@NonNull IPrivacy t) {
                                    t.OnGDPRConsentPopupClosed();
                                }
                            });
                        }
                    }
            );
        });
    }

    /**
     * Shows the GDPR privacy options popup to the user
     */
    @Keep
    public void ShowGDPROptionsPopup(){
        if(IsChinaBuild())
            return;

        AdSystem.GetInstance().GetActivity().runOnUiThread(() -> {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    AdSystem.GetInstance().GetActivity(),
                    new ConsentForm.OnConsentFormDismissedListener(){
                        @Override
                        public void onConsentFormDismissed(@Nullable FormError formError) {
                            delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                                @Override
                                public void perform(@NonNull IPrivacy t) {
                                    t.OnGDPRConsentPopupClosed();
                                }
                            });
                        }
                    }
            );
        });
    }

    /**
     * Checks whether requesting ads is permitted.
     *
     * @return True if this is a China build or the consent information
     * allows requesting ads.
     */
    @Keep
    public boolean CanRequestAds(){
        // Before any consent info exists this returns false, except on China builds.
        return (IsChinaBuild() || (gdprConsentInformation != null && gdprConsentInformation.canRequestAds()));
    }

    /**
     * Enum representing the different consent statuses.
     * @see Privacy#GetGDPRConsentStatus()
     */
    public enum EGDPRConsentStatus {
        UNKNOWN(0),
        REQUIRED(1),
        NOT_REQUIRED(2),
        OBTAINED(3)
        ;

        private int code;
        EGDPRConsentStatus(int code) { this.code = code; }
        /**
         * Used by the interface, use only if you know what you are doing.
         * @return Required to avoid ProGuard messing things up.
         */
        @Keep
        public int GetCode(){ return code; }

        /**
         * Returns the consent status name as a string.
         * @return Consent status name.
         */
        public String GetName(){
            switch(this){
                case UNKNOWN: return "UNKNOWN";
                case REQUIRED: return "REQUIRED";
                case NOT_REQUIRED: return "NOT REQUIRED";
                case OBTAINED: return "OBTAINED";
                default: return "UNEXPECTED";
            }
        }

        /**
         * Gets the equivalent enum for the supplied consent status
         * code, used for the interface.
         *
         * @param code Code to match.
         * @return The resulting enum.
         */
        @Keep
        public static EGDPRConsentStatus FromCode(int code) {
            switch (code){
                case 0: return UNKNOWN;
                case 1: return REQUIRED;
                case 2: return NOT_REQUIRED;
                case 3: return OBTAINED;
                default: return null;
            }
        }
    }

    /**
     * Returns the current consent status.
     */
    @Keep
    public EGDPRConsentStatus GetGDPRConsentStatus(){
        if(IsChinaBuild()){
            return EGDPRConsentStatus.NOT_REQUIRED;
        }

        if(gdprConsentInformation != null) {
            // UMP status constants are mapped by name, since their int values need not match the
            // EGDPRConsentStatus codes.
            switch (gdprConsentInformation.getConsentStatus()) {
                case ConsentInformation.ConsentStatus.REQUIRED:
                    return EGDPRConsentStatus.REQUIRED;
                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    return EGDPRConsentStatus.NOT_REQUIRED;
                case ConsentInformation.ConsentStatus.OBTAINED:
                    return EGDPRConsentStatus.OBTAINED;
                case ConsentInformation.ConsentStatus.UNKNOWN:
                    return EGDPRConsentStatus.UNKNOWN;
                default:
                    break;
            }
        }

        // Consent info is not loaded yet or the status is unexpected.
        return EGDPRConsentStatus.UNKNOWN;
    }

    /**
     * Gets the google ad serving configuration based on the user's consents for
     * GDPR.
     *
     * @return Google ad serving configuration enum value.
     */
    @Keep
    public EGoogleAdsConfiguration GetGoogleAdsConfiguration(){
        // No consent needed, which includes China builds, means full personalization without
        // reading the TCF data.
        if(GetGDPRConsentStatus() == EGDPRConsentStatus.NOT_REQUIRED)
            return EGoogleAdsConfiguration.PERSONALIZED;

        // The IAB TCF values live in the default shared preferences; each is a string of '0' and
        // '1' characters indexed from 1.
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());
        String PurposeConsents = shPref.getString("IABTCF_PurposeConsents",null);
        String PurposeLegitimateInterests = shPref.getString("IABTCF_PurposeLegitimateInterests",null);
        String VendorConsents = shPref.getString("IABTCF_VendorConsents",null);
        String VendorLegitimateInterests = shPref.getString("IABTCF_VendorLegitimateInterests",null);

        // With consent obtained but no TCF purpose string stored, personalized ads are assumed.
        if(PurposeConsents == null && GetGDPRConsentStatus() == EGDPRConsentStatus.OBTAINED)
            return EGoogleAdsConfiguration.PERSONALIZED;

        boolean VendorConsent = HasConsentAttribute(VendorConsents, EGDPRVendor.GOOGLE.GetCode());
        boolean VendorLegitimateInterest = HasConsentAttribute(VendorLegitimateInterests, EGDPRVendor.GOOGLE.GetCode());

        // Tiers from strongest: PERSONALIZED needs consent for purposes 1, 3 and 4 plus Google
        // vendor consent; NONPERSONALIZED needs purpose 1 plus vendor consent; otherwise LIMITED.
        EGoogleAdsConfiguration configuration;

        //region Personalized Ads
        boolean hasPersonalizedAdsConsent =
                HasConsentFor(
                    new int[] { 1, 3, 4 },
                    PurposeConsents,
                    VendorConsent);

        if(hasPersonalizedAdsConsent)
            configuration = EGoogleAdsConfiguration.PERSONALIZED;
        //endregion

        //region Non Personalized Ads
        else if(HasConsentFor(
                        new int[] { 1 },
                        PurposeConsents,
                        VendorConsent))
            configuration = EGoogleAdsConfiguration.NONPERSONALIZED;
        //endregion

        else
            configuration = EGoogleAdsConfiguration.LIMITED;

        //region Limited Ads
        // Without these purposes no ads are served at all.
        boolean hasLimitedAdsConsent =
                HasConsentOrLegitimateInterestFor(
                        new int[] { 2, 7, 9, 10 },
                        PurposeConsents,
                        PurposeLegitimateInterests,
                        VendorConsent, VendorLegitimateInterest);

        // This overrides the tier chosen above. Without consent or legitimate interest for each of
        // purposes 2, 7, 9 and 10 the result is NONE. A null PurposeConsents makes every consent
        // lookup false, leaving only legitimate interests.
        if(!hasLimitedAdsConsent)
            return EGoogleAdsConfiguration.NONE;
        //endregion

        return configuration;
    }

    /**
     * Checks whether there is an iabtcf consent string,
     * and checks if the user has given consent to the
     * supplied purpose and supplied vendor.
     *
     * @param purpose IAB purpose code to check for consent.
     * @param vendor Vendor to check for consent.
     *
     * @return True if there is consent one the IAB purpose
     * for the vendor.
     *
     * @see com.obvovel.adsystem.Privacy#GetGoogleAdsConfiguration()
     */
    public boolean HasGDPRConsentForPurpose(int purpose, EGDPRVendor vendor){
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());
        String PurposeConsents = shPref.getString("IABTCF_PurposeConsents",null);
        String VendorConsents = shPref.getString("IABTCF_VendorConsents",null);
        boolean VendorConsent = HasConsentAttribute(VendorConsents, vendor.GetCode());

        return
                HasConsentFor(
                        new int[] { purpose },
                        PurposeConsents,
                        VendorConsent);
    }

    /**
     * Purpose is a 1-based index and must be at least 1. For "0101", purpose 2 reads index 1 and
     * gives true, purpose 3 gives false, and purpose 5 is past the end and gives false. A null
     * string gives false.
     */
    private boolean HasConsentAttribute(String consent, int purpose) {
        if(consent == null)
            return false;

        if(consent.length() >= purpose)
            return consent.charAt(purpose - 1) == '1';
        else
            return false;
    }

    /**
     * Every listed purpose must be set and the vendor must consent. With an empty array only
     * VendorConsent decides.
     */
    private boolean HasConsentFor(int[] purposes, String PurposeConsents, boolean VendorConsent) {
        for(int n : purposes) {
            if (!HasConsentAttribute(PurposeConsents, n))
                return false;
        }

        return VendorConsent;
    }

    /**
     * Each purpose passes through either the legitimate-interest pair or the consent pair. A mix,
     * such as purpose consent with only vendor legitimate interest, does not count. An empty array
     * gives true.
     */
    private boolean HasConsentOrLegitimateInterestFor(int[] purposes, String PurposeConsents, String PurposeLegitimateInterests, boolean VendorConsent, boolean VendorLegitimateInterest) {
        for(int n : purposes) {
            boolean hasAttribute = HasConsentAttribute(PurposeLegitimateInterests, n) && VendorLegitimateInterest;
            hasAttribute |= HasConsentAttribute(PurposeConsents, n) && VendorConsent;
            if (!hasAttribute)
                return false;
        }

        return true;
    }
    //endregion

    @Keep
    public void ResetGDPRConsent(){
        // Does nothing before the consent info object exists. The local flags are left as they
        // are, so isGDPRConsentInfoUpdated stays true after a reset.
        if(gdprConsentInformation != null)
            gdprConsentInformation.reset();
    }

    //region ADSYSTEM PARAMETERS
    private Map<Integer, Object> params = null;

    public boolean IsChinaBuild(){
        // PRIVACY_IS_CHINA_BUILD set to 1 marks a China build.
        if(params != null && params.containsKey(Parameters.EKey.PRIVACY_IS_CHINA_BUILD)) {
            // A key mapped to null or to a value that is not an Integer throws here.
            int config = (Integer) params.get(Parameters.EKey.PRIVACY_IS_CHINA_BUILD);
            return (config == 1);
        }

        return false;
    }

    public void SetAdSystemParameters(@NonNull Map<Integer, Object> parameters){
        // Keeps the caller's map itself, so later changes to that map change IsChinaBuild.
        params = parameters;
    }

    //endregion
    //region CONSENT HANDLING
    /**
     * Registers this instance as a listener of the created communicator.
     * Do not call or override.
     */
    @Override
    public void OnCommunicatorCreated(Communicator service){
        // This instance then receives OnCommunicatorResponseReceived from that communicator.
        service.AddListener(this, false);
    }

    /**
     * Requests a GDPR consent information update if it has not completed
     * yet. Do not call or override.
     */
    @Override
    public void OnCommunicatorResponseReceived(){
        synchronized(this){
            // Once consent info has loaded, further server responses do nothing.
            if(isGDPRConsentInfoUpdated)
                return;
        }

        // If we get a server response and the consent
        // update response has not been handled, then
        // we do that now.
        UpdateGDPRConsentInfo();
    }
    //endregion
}
