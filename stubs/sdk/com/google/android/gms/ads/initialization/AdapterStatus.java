package com.google.android.gms.ads.initialization;

/** Google Mobile Ads stand-in (stubs/sdk): one mediation adapter's state. */
public interface AdapterStatus {
    enum State { NOT_READY, READY }

    State getInitializationState();
}
