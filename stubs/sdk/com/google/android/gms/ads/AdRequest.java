package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): a request for an ad. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
