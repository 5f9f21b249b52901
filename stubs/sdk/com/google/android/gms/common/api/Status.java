package com.google.android.gms.common.api;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: why a call failed. */
public final class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public String getStatusMessage() {
        return message;
    }
}
