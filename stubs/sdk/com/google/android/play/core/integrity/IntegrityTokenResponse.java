package com.google.android.play.core.integrity;

/** Play Integrity stand-in (stubs/sdk): the token that answers a request. */
public final class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
