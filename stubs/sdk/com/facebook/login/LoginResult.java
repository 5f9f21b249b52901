package com.facebook.login;

import com.facebook.AccessToken;

/** Facebook login stand-in (stubs/sdk), for a device with no Facebook account: login ends cancelled or in error: a successful login (never made here). */
public final class LoginResult {
    private final AccessToken token;

    private LoginResult(AccessToken token) {
        this.token = token;
    }

    public AccessToken getAccessToken() {
        return token;
    }
}
