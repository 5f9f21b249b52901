package com.google.android.gms.ads;

import android.os.Bundle;

/** Google Mobile Ads stand-in (stubs/sdk): one mediation adapter's part in a response (the stand-in network serves its own ads). */
public class AdapterResponseInfo {
    public String getAdSourceId() {
        return "stand-in";
    }

    public AdError getAdError() {
        return null;
    }

    public Bundle getCredentials() {
        return new Bundle();
    }
}
