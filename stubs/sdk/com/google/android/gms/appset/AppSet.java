package com.google.android.gms.appset;

import android.content.Context;

/** App Set stand-in (stubs/sdk): hands out the client for the app's App Set id. */
public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
