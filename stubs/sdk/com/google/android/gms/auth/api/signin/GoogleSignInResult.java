package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: the outcome of the sign-in screen. */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
