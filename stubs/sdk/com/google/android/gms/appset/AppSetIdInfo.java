package com.google.android.gms.appset;

/** App Set stand-in (stubs/sdk): an App Set id. */
public final class AppSetIdInfo {
    private final String id;

    AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
