package com.google.android.gms.common.api;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: an OAuth scope. */
public final class Scope {
    final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
