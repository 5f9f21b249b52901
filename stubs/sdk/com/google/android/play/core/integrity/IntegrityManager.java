package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Play Integrity stand-in (stubs/sdk), not the Play service: answers each request with a token
 * computed from the request's nonce and the app's package name, the URL-safe Base64 of
 * "packageName.nonce.SHA-256 hex of both".
 */
public final class IntegrityManager {
    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        try {
            String payload = packageName + "." + request.nonce();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            String token = Base64.encodeToString((payload + "." + hex).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
            return Task.succeeded(new IntegrityTokenResponse(token));
        } catch (NoSuchAlgorithmException e) {
            return Task.failed();
        }
    }
}
