package com.android.billingclient.api;

/** Play Billing stand-in (stubs/sdk): a store callback. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
