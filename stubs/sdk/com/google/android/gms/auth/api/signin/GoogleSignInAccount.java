package com.google.android.gms.auth.api.signin;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: a signed-in account (never made here). */
public final class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }
}
