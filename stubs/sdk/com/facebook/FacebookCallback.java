package com.facebook;

/** Facebook login stand-in (stubs/sdk), for a device with no Facebook account: login ends cancelled or in error. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
