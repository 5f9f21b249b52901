package com.google.android.gms.games;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: a Play Games player. */
public interface Player {
    String getPlayerId();
}
