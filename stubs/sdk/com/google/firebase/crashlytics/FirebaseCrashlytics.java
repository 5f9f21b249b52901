package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Firebase Crashlytics stand-in (stubs/sdk): keeps the custom keys and recorded exceptions, and prints them. */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    public final Map<String, String> customKeys = new LinkedHashMap<>();
    public final List<Throwable> exceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        System.out.println("crashlytics key " + key + " = " + value);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        System.out.println("crashlytics exception " + throwable + " at " + throwable.getStackTrace()[0]);
    }
}
