package com.google.android.gms.tasks;

/** Play services tasks stand-in (stubs/sdk). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
