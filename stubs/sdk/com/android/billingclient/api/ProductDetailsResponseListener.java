package com.android.billingclient.api;

import java.util.List;

/** Play Billing stand-in (stubs/sdk): a store callback. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> products);
}
