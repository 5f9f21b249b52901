package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in: with no Games service there is no current player. */
public final class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return Task.failed();
    }
}
