package com.facebook;

/** Facebook login stand-in (stubs/sdk), for a device with no Facebook account: login ends cancelled or in error: the signed-in user's token (none here). */
public final class AccessToken {
    private final String userId;

    private AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return true;
    }
}
