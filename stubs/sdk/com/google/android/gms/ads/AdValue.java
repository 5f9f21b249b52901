package com.google.android.gms.ads;

/** Google Mobile Ads stand-in (stubs/sdk): what an impression paid. */
public class AdValue {
    public @interface PrecisionType {
        int UNKNOWN = 0;
        int ESTIMATED = 1;
        int PUBLISHER_PROVIDED = 2;
        int PRECISE = 3;
    }

    private final int precision;
    private final String currency;
    private final long micros;

    public AdValue(int precision, String currency, long micros) {
        this.precision = precision;
        this.currency = currency;
        this.micros = micros;
    }

    public long getValueMicros() {
        return micros;
    }

    public String getCurrencyCode() {
        return currency;
    }

    public int getPrecisionType() {
        return precision;
    }
}
