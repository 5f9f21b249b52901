package com.google.android.gms.tasks;

/** Play services tasks stand-in (stubs/sdk). */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
