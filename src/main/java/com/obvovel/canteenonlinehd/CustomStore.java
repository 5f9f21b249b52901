/*
 * Bridges Google Play Billing to native game code. The constructor loads fallback prices from the
 * Prices.json asset, builds the billing client and starts connecting with a growing retry delay.
 * Once setup succeeds, owned in-app purchases are merged into mValidatingTransactions and any
 * product request made while disconnected is sent again as real queries. Product queries are split
 * into in-app and subscription requests whose replies are merged before ids and prices reach
 * native code. purchase launches the billing flow, onPurchasesUpdated collects purchased
 * transactions, validatePurchases reports them to native code, and native code then calls consume
 * to consume or acknowledge each one. Most native callbacks are posted through
 * GameLoop.RunOnNextTick rather than made from inside billing callbacks.
 */
package com.obvovel.canteenonlinehd;

import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.seldera.gear.GameLoop;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CustomStore implements Store, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {


    /**
     * Cap on connection attempts counted by retryConnection. Nothing resets the counter, so at
     * most 499 delayed reconnects are scheduled over this object's lifetime.
     */
    private final static int MAX_RETRIES = 500;


    private final BillingClient mBillingClient;
    private final GooglePlay mGooglePlay;


    /**
     * Starts as OK, so the login listener does nothing until a setup attempt has reported a
     * failure code. purchase also checks it for BILLING_UNAVAILABLE.
     */
    private int mBillingSetupResponse = BillingClient.BillingResponseCode.OK;
    private boolean mBillingReady;
    /**
     * Ids from the last requestProducts call made while billing was not ready;
     * onBillingSetupFinished requests them again.
     */
    private String[] mLastProducts;
    /**
     * Delay before the next reconnect: 0 for the first attempt, then one more second per attempt
     * up to five seconds. A successful setup resets it to 0.
     */
    private long mRetryDelayMs;
    private int mRetries = 0;


    private List<ProductDetails> mProductList = new ArrayList<>();
    /**
     * Purchased transactions not yet consumed or acknowledged. updateTransactions fills the set
     * and the consume callbacks drain it; duplicates merge according to Purchase equality.
     */
    private final Set<Purchase> mValidatingTransactions = new HashSet<>();
    /**
     * Set after the first successful product details reply. Until then validatePurchases defers
     * its report.
     */
    private boolean mProductsResponded;
    /**
     * Marks a validation deferred because products had not loaded yet; the next successful
     * onProductDetailsResponse runs it.
     */
    private boolean mValidationPending;


    /**
     * Product details gathered from replies that are still being merged.
     */
    private List<ProductDetails> mResponses = new ArrayList<>();
    /**
     * Parsed Prices.json keyed by product id; an entry may carry is_subscription, price and USD.
     * Stays null if the asset cannot be read or parsed.
     */
    private JSONObject mDefaultPrices;
    /**
     * Number of product queries issued by addRequest that have not been answered yet.
     */
    private int mAwaitingResponses;


    private final MainActivity mActivity;

    public CustomStore(MainActivity activity) {

        this.mActivity = activity;
        this.mGooglePlay = new GooglePlay(activity);

        // Reconnects billing after a sign-in change only when billing is not ready and the last
        // setup returned a non-OK code, for example after purchase opened the sign-in screen
        // because of BILLING_UNAVAILABLE.
        this.mGooglePlay.addListener(new GooglePlay.LoginListener() {
            @Override
            public void onLoginStatusChanged(String playerId, String error) {
                if (mBillingReady || mBillingSetupResponse == BillingClient.BillingResponseCode.OK) {
                    return;
                }
                mBillingClient.startConnection(CustomStore.this);
            }
        });

        // Joins the lines without separators, which JSON parsing tolerates. Any failure is
        // swallowed and leaves mDefaultPrices null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("Prices.json")))) {
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            mDefaultPrices = new JSONObject(out.toString());
        } catch (Exception ignore) {
        }

        mBillingClient
                = BillingClient
                .newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The first attempt runs with zero delay, and the delay is then raised for any later
        // retry.
        retryConnection();
        nativeSetupJNI();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // validate stays true on any error code or null list, so validatePurchases still reports
        // to native code, either the first held transaction or a null failure. On success it runs
        // only if something is held.
        boolean validate = true;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            this.updateTransactions(purchases);
            validate = !mValidatingTransactions.isEmpty();
        }

        if (validate) {
            this.validatePurchases();
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Stored so the login listener and purchase can react to the specific failure code.
        mBillingSetupResponse = billingResult.getResponseCode();
        if (mBillingSetupResponse == BillingClient.BillingResponseCode.OK) {
            mBillingReady = true;
            mRetryDelayMs = 0;
            // Loads already owned in-app purchases, so unfinished ones can be reported and
            // consumed again. Only the INAPP type is queried, and the merge is deferred to the
            // next game tick.
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (result, purchases) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        }
                        GameLoop.RunOnNextTick(() -> updateTransactions(purchases));
                    });
            // Replays a product request made while disconnected, this time as store queries.
            if (mLastProducts != null) {
                requestProducts(mLastProducts);
            }
            nativeOnStoreRegionChanged();
        } else if (mBillingSetupResponse == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            retryConnection();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        retryConnection();
    }

    private void retryConnection() {
        // Cleared first so requestProducts and purchase use their fallbacks while reconnecting.
        mBillingReady = false;
        if (++mRetries >= MAX_RETRIES) {
            return;
        }

        // new Handler() binds to the calling thread's looper, so this must run on a looper thread.
        // The delays are 0, 1000, 2000, 3000 and 4000 ms, then 5000 ms for every later attempt.
        new Handler().postDelayed(() -> mBillingClient.startConnection(CustomStore.this), mRetryDelayMs);
        mRetryDelayMs = Math.min(mRetryDelayMs + 1000, 5000);
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        // Counts down the queries issued by addRequest and is clamped at 0 for extra replies.
        // Example: in-app and subscription queries set the count to 2, the first reply only
        // accumulates, and the second publishes both lists together.
        mAwaitingResponses = Math.max(0, mAwaitingResponses - 1);
        mResponses.addAll(list);
        if (mAwaitingResponses > 0) {
            return;
        }

        // Only the last reply's result code is checked. An empty merge also reports null to native
        // code and clears the buffer.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || mResponses.isEmpty()) {
            GameLoop.RunOnNextTick(() -> nativeOnProductsUpdated(null, null));
            mResponses = new ArrayList<>();
            return;
        }

        mProductsResponded = true;
        // The merged list replaces the catalog read by findProduct, getRevenue and getCurrency.
        mProductList = mResponses;

        String[] responseIds = new String[mProductList.size()];
        String[] formattedPrices = new String[mProductList.size()];
        for (int i = 0; i < mProductList.size(); ++i) {
            ProductDetails product = mProductList.get(i);
            String productId = responseIds[i] = product.getProductId();
            // A missing offer or pricing phase throws here and leaves an empty price for that id
            // instead of dropping the id.
            try {
                if (isSubscription(productId)) {
                    ProductDetails.PricingPhase pricingPhase = getSubscriptionPricing(product);
                    formattedPrices[i] = pricingPhase.getFormattedPrice();
                } else {
                    ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
                    formattedPrices[i] = offer.getFormattedPrice();
                }
            } catch (Exception e) {
                formattedPrices[i] = "";
            }
        }
        GameLoop.RunOnNextTick(() -> nativeOnProductsUpdated(responseIds, formattedPrices));

        // Resumes a validation that arrived before any product details were known.
        if (mValidationPending) {
            mValidationPending = false;
            validatePurchases();
        }
        // A new list, so later replies do not append to the published mProductList.
        mResponses = new ArrayList<>();
    }

    private void addRequest(ArrayList<QueryProductDetailsParams.Product> products) {
        // Empty lists issue no query, so the awaited count matches the replies that will arrive.
        if (products.isEmpty()) {
            return;
        }

        QueryProductDetailsParams request = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        ++mAwaitingResponses;
        mBillingClient.queryProductDetailsAsync(request, this);
    }

    private boolean isSubscription(String productId) {
        // Products missing from Prices.json, or without is_subscription, count as in-app.
        JSONObject data = mDefaultPrices.optJSONObject(productId);
        if (data != null) {
            return data.optBoolean("is_subscription", false);
        }

        return false;
    }

    /**
     * Takes the first pricing phase of the first subscription offer, and returns null when the
     * product has no subscription offers.
     */
    private ProductDetails.PricingPhase getSubscriptionPricing(ProductDetails product) {
        ProductDetails.PricingPhase pricing = null;
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            ProductDetails.SubscriptionOfferDetails subOffer = offers.get(0);
            pricing = subOffer.getPricingPhases().getPricingPhaseList().get(0);
        }
        return pricing;
    }

    @Override
    public void requestProducts(String[] productIds) {
        // While billing is down, prices come from Prices.json. An id is included only if its entry
        // has a non-empty price and a non-empty USD string, and the USD value is passed to native
        // code as the formatted price.
        if (!mBillingReady) {
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> prices = new ArrayList<>();
            for (String productId : productIds) {
                if (mDefaultPrices == null) {
                    break;
                }
                JSONObject product = mDefaultPrices.optJSONObject(productId);
                if (product == null || product.optString("price").isEmpty()) {
                    continue;
                }
                String price = product.optString("USD");
                if (price.isEmpty()) {
                    continue;
                }
                ids.add(productId);
                prices.add(price);
            }

            // If no usable fallback entry was found, native code receives null.
            if (ids.isEmpty() || prices.isEmpty() || ids.size() != prices.size()) {
                GameLoop.RunOnNextTick(() -> nativeOnProductsUpdated(null, null));
            } else {
                GameLoop.RunOnNextTick(() -> nativeOnProductsUpdated(ids.toArray(new String[0]), prices.toArray(new String[0])));
            }
            // Kept so onBillingSetupFinished can request these ids again.
            mLastProducts = productIds;
            return;
        }

        ArrayList<QueryProductDetailsParams.Product> inapps = new ArrayList<>();
        ArrayList<QueryProductDetailsParams.Product> subs = new ArrayList<>();
        // Null or empty ids are skipped, and the rest are split by type into one query per product
        // type.
        for (String id : productIds) {
            if (id == null || id.isEmpty()) {
                continue;
            }

            if (isSubscription(id)) {
                QueryProductDetailsParams.Product sub
                        = QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                subs.add(sub);
            } else {
                QueryProductDetailsParams.Product inapp
                        = QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                inapps.add(inapp);
            }
        }

        // Each non-empty list becomes its own query, so up to two replies are merged in
        // onProductDetailsResponse.
        addRequest(inapps);
        addRequest(subs);
    }

    /**
     * Linear search of the last published catalog. Returns null when the store did not return the
     * id.
     */
    private ProductDetails findProduct(String id) {
        for (ProductDetails product : mProductList) {
            if (product.getProductId().equals(id)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public void purchase(@NonNull String productId) {
        ProductDetails product = findProduct(productId);
        // A purchase needs both a connected client and loaded details. Otherwise native code gets
        // a null failure, and a BILLING_UNAVAILABLE setup also opens the Google Play sign-in
        // screen.
        if (product == null || !mBillingReady) {
            if (mBillingSetupResponse == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                mGooglePlay.forceLogin();
            }

            GameLoop.RunOnNextTick(() -> nativeOnPurchaseUpdated(null, null, null, false));
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product);

        // Subscriptions need an offer token. The first offer is used, the same one
        // getSubscriptionPricing prices.
        if (isSubscription(productId)) {
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                return;
            }
            ProductDetails.SubscriptionOfferDetails subOffer = offers.get(0);
            productDetailsParams.setOfferToken(subOffer.getOfferToken());
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams.build());

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Only a failed launch is reported here; the outcome of a launched flow arrives in
        // onPurchasesUpdated.
        BillingResult launchResult = mBillingClient.launchBillingFlow(this.mActivity, billingFlowParams);
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GameLoop.RunOnNextTick(() -> nativeOnPurchaseUpdated(null, null, null, false));
        }
    }

    private void validatePurchases() {
        // Null arguments tell native code there is nothing to grant.
        if (mValidatingTransactions.isEmpty() || !mBillingReady) {
            GameLoop.RunOnNextTick(() -> nativeOnPurchaseUpdated(null, null, null, false));
            return;
        }

        if (mProductsResponded) {
            // Each call reports one held transaction, picked by HashSet iteration order, and it
            // stays held until consume removes it. Every product in that transaction gets its own
            // callback.
            Purchase transaction = mValidatingTransactions.iterator().next();

            for (String id : transaction.getProducts()) {
                GameLoop.RunOnNextTick(() -> nativeOnPurchaseUpdated(id, transaction.getOrderId(), transaction.getPurchaseToken(), isSubscription(id)));
            }
        } else {
            mValidationPending = true;
        }
    }

    @Override
    public void consume(String yourGoogleReceipt, boolean sendAdjustEvent) {
        if (!mBillingReady) {
            return;
        }

        Purchase transaction = null;
        for (Purchase tr : mValidatingTransactions) {

            if (tr.getOrderId().equals(yourGoogleReceipt)) {
                transaction = tr;
                break;
            }
        }
        if (transaction == null) {
            return;
        }

        Purchase removeTransaction = transaction;
        // Consuming lets a one-time product be bought again; auto-renewing purchases are only
        // acknowledged.
        if (!transaction.isAutoRenewing()) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(transaction.getPurchaseToken())
                            .build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                int responseCode = billingResult.getResponseCode();
                // Removal happens in the callback, so the transaction stays held until the store
                // answers. The two unavailable codes keep it held for a later consume call.
                if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                        responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    // keep the transaction
                } else {
                    mValidatingTransactions.remove(removeTransaction);
                }
            });
        } else {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(transaction.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                        responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    // keep the transaction
                } else {
                    mValidatingTransactions.remove(removeTransaction);
                }
            });
        }

        // The event is sent right away and does not wait for the consume or acknowledge result.
        if (!sendAdjustEvent) {
            return;
        }

        for (String productId : transaction.getProducts()) {
            ProductDetails product = findProduct(productId);
            if (product == null) {
                continue;
            }

            String costStr, currency;
            if (isSubscription(productId)) {
                ProductDetails.PricingPhase pricing = getSubscriptionPricing(product);
                if (pricing == null) {
                    continue;
                }
                // The price is passed in micros as text, for example 990000 for 0.99.
                costStr = Long.toString(pricing.getPriceAmountMicros());
                currency = pricing.getPriceCurrencyCode();
            } else {
                ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
                if (offer == null) {
                    continue;
                }
                costStr = Long.toString(offer.getPriceAmountMicros());
                currency = offer.getPriceCurrencyCode();
            }
            // Failures from the native event call are swallowed, so they cannot affect the
            // consumption already started.
            try {
                nativeSendAdjustEvent(
                        transaction.getOriginalJson(),
                        costStr,
                        currency
                );
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the price of a known product in major currency units, micros divided by one million,
     * so 1990000 becomes 1.99. Returns 0 when the product or its offer is unknown.
     */
    public double getRevenue(@NonNull String id) {
        ProductDetails product = findProduct(id);
        if (product == null) {
            return 0;
        }

        long revenue;
        if (isSubscription(id)) {
            ProductDetails.PricingPhase pricing = getSubscriptionPricing(product);
            if (pricing == null) {
                return 0;
            }
            revenue = pricing.getPriceAmountMicros();
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            if (offer == null) {
                return 0;
            }
            revenue = offer.getPriceAmountMicros();
        }
        return revenue / 1000000.0;
    }

    /**
     * Returns the currency code of the same price getRevenue reads, or an empty string when that
     * price is unknown.
     */
    public String getCurrency(@NonNull String id) {
        ProductDetails product = findProduct(id);
        if (product == null) {
            return "";
        }

        String currencyCode;
        if (isSubscription(id)) {
            ProductDetails.PricingPhase pricing = getSubscriptionPricing(product);
            if (pricing == null) {
                return "";
            }
            currencyCode = pricing.getPriceCurrencyCode();
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            if (offer == null) {
                return "";
            }
            currencyCode = offer.getPriceCurrencyCode();
        }
        return currencyCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results so the sign-in screen opened by GooglePlay.forceLogin is
        // handled.
        mGooglePlay.onActivityResult(requestCode, resultCode, data);
    }

    private void updateTransactions(List<Purchase> transactions) {
        // Filters the given list in place, walking backwards so a removal does not shift entries
        // not yet visited. Purchases in any state other than PURCHASED are dropped.
        for (int i = transactions.size() - 1; i >= 0; --i) {
            if (transactions.get(i).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                transactions.remove(i);
            }
        }
        mValidatingTransactions.addAll(transactions);
    }

    private boolean isReady() {
        return mBillingReady;
    }

    public static int getStore() {
        return 0;
    }


    /**
     * Implemented in native code. nativeOnProductsUpdated and nativeOnPurchaseUpdated are called
     * through GameLoop.RunOnNextTick; the other three are called directly.
     */
    public native void nativeSetupJNI();
    public native void nativeOnProductsUpdated(String[] responseIds, String[] formattedPrices);
    public native void nativeOnPurchaseUpdated(String productId, String orderId, String purchaseToken, boolean isSubscription);
    public native void nativeSendAdjustEvent(String originalJson, String priceMicros, String currencyCode);
    public native void nativeOnStoreRegionChanged();
}
