package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): a banner's size. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
