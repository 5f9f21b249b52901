package com.google.android.play.core.integrity;

import android.content.Context;

/** Play Integrity stand-in (stubs/sdk): hands out the manager that answers token requests. */
public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
