package com.google.android.gms.ads.initialization;

import java.util.Map;

/** Google Mobile Ads stand-in (stubs/sdk): the mediation adapters' states after initialization. */
public class InitializationStatus {
    private final Map<String, AdapterStatus> adapters;

    public InitializationStatus(Map<String, AdapterStatus> adapters) {
        this.adapters = adapters;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapters;
    }
}
