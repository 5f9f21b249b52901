package com.google.android.gms.tasks;

/** Play services tasks stand-in (stubs/sdk). */
public interface OnCanceledListener {
    void onCanceled();
}
