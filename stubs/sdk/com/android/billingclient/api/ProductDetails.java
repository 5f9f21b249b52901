package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play Billing stand-in (stubs/sdk): a product as the store describes it, read from its JSON:
 * {"productId", "oneTimePurchaseOfferDetails": {price}, "subscriptionOfferDetails": [{"offerToken",
 * "pricingPhases": [{price}]}]}, where a price is {"formattedPrice", "priceAmountMicros",
 * "priceCurrencyCode"}.
 */
public final class ProductDetails {
    /**
     * Only the id and the offers are read from the JSON; the Play Billing class also gives the
     * product type, title, name and description.
     */
    private final JSONObject json;

    public ProductDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null)
            return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++)
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        return list;
    }

    public static class OneTimePurchaseOfferDetails {
        final JSONObject price;

        OneTimePurchaseOfferDetails(JSONObject price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return price.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return price.optString("priceCurrencyCode");
        }
    }

    /**
     * A phase in this stub has only the price getters; the Play Billing phase also gives the
     * billing period, cycle count and recurrence mode.
     */
    public static final class PricingPhase extends OneTimePurchaseOfferDetails {
        PricingPhase(JSONObject price) {
            super(price);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        PricingPhases(JSONArray phases) {
            for (int i = 0; phases != null && i < phases.length(); i++)
                list.add(new PricingPhase(phases.optJSONObject(i)));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject offer;

        SubscriptionOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        public String getOfferToken() {
            return offer.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(offer.optJSONArray("pricingPhases"));
        }
    }
}
