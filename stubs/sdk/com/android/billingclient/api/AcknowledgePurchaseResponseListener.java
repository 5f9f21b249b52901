package com.android.billingclient.api;

/** Play Billing stand-in (stubs/sdk): a store callback. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
