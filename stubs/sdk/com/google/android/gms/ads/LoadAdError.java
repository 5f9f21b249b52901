package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): why an ad failed to load. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
