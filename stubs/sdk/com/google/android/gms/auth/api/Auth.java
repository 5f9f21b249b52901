package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: reads the sign-in screen's result, which has no account. */
public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String message = data == null ? null : data.getStringExtra("errorMessage");
            return new GoogleSignInResult(null, new Status(message != null ? message : "No Google account on this device"));
        }
    }
}
