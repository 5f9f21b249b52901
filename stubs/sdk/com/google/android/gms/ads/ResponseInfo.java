package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;

/** Google Mobile Ads stand-in (stubs/sdk): the answer to an ad request. */
public class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo adapter = new AdapterResponseInfo();

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return adapter;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(adapter);
    }

    /**
     * Fixed here; in Google's SDK it names whichever adapter served the ad.
     */
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
