package com.android.billingclient.api;

import java.util.List;

/** Play Billing stand-in (stubs/sdk): a store callback. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
