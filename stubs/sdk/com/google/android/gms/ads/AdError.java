package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): why an ad failed. */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Always null here; Google's AdError may chain a cause.
     */
    public AdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
