package com.android.billingclient.api;

/** Play Billing stand-in (stubs/sdk): a store callback. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
