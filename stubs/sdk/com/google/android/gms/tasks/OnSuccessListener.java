package com.google.android.gms.tasks;

/** Play services tasks stand-in (stubs/sdk). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
