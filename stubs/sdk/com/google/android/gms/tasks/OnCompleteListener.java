package com.google.android.gms.tasks;

/** Google sign-in and Games stand-in (stubs/sdk), for a device with no Google account signed in. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
