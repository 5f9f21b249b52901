/*
 * Subclasses BillingClient so that each overridden call answers at once, on the calling thread,
 * with response code OK. This lets CustomStore's paid paths run without a store. Purchase queries
 * return an empty list. Product queries return one euro-priced ProductDetails per requested id.
 * Launching a flow hands the listener given to the constructor a single purchase for the first
 * product. Consume and acknowledge both append their token to consumed, in call order.
 */
package com.obvovel.canteenonlinehd;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test only: a store account that pays, so that CustomStore's online branches can be reached. */
class PaidBilling extends BillingClient {
    /**
     * launchBillingFlow delivers its purchase to this listener; the tests pass the CustomStore
     * under test.
     */
    final PurchasesUpdatedListener listener;
    /**
     * Tokens from both consumeAsync and acknowledgePurchase land in this one list. A test can
     * check the order of the tokens but not which of the two calls produced each one.
     */
    final List<String> consumed = new ArrayList<>();

    PaidBilling(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    @Override public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(ok());
    }

    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>());
    }

    /**
     * Every product gets the same price JSON. For coins_small this gives 1990000 micros, that is
     * 1990000 / 1000000 = 1.99 EUR, shown as the text 1,99 €.
     */
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        try {
            for (QueryProductDetailsParams.Product product : params.getProductList())
                details.add(new ProductDetails("{productId:'" + product.getProductId() + "', oneTimePurchaseOfferDetails:"
                    + "{formattedPrice:'1,99 €', priceAmountMicros:1990000, priceCurrencyCode:'EUR'}}"));
        } catch (Exception e) {
            // A JSON parse error becomes an AssertionError, so the test fails instead of
            // CustomStore receiving a short list.
            throw new AssertionError(e);
        }
        responseListener.onProductDetailsResponse(ok(), details);
    }

    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product in the flow params is bought; with an empty product list, get(0)
        // throws.
        String id = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        try {
            // Every launch yields order GPA.1 and token token-1, so two purchases can't be told
            // apart. The empty second argument is the signature.
            Purchase purchase = new Purchase("{productIds:['" + id + "'], orderId:'GPA.1', purchaseToken:'token-1', purchaseState:0}", "");
            // The listener runs before launchBillingFlow returns, so CustomStore sees the purchase
            // while still inside its own launch call.
            listener.onPurchasesUpdated(ok(), new ArrayList<>(Collections.singletonList(purchase)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ok();
    }

    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // The token is recorded before the listener runs, so any code in the listener already
        // finds it in consumed.
        consumed.add(params.getPurchaseToken());
        responseListener.onConsumeResponse(ok(), params.getPurchaseToken());
    }

    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        consumed.add(params.getPurchaseToken());
        responseListener.onAcknowledgePurchaseResponse(ok());
    }
}
