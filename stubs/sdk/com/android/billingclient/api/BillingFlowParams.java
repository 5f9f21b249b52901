package com.android.billingclient.api;

import java.util.List;

/** Play Billing stand-in (stubs/sdk): what a purchase flow buys. */
public final class BillingFlowParams {
    private final List<ProductDetailsParams> list;

    private BillingFlowParams(List<ProductDetailsParams> list) {
        this.list = list;
    }

    public List<ProductDetailsParams> getProductDetailsParamsList() {
        return list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> list;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.list = list;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(list);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) {
            this.details = details;
        }

        public ProductDetails getProductDetails() {
            return details;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) {
                this.details = details;
                return this;
            }

            /**
             * The offer token is dropped, unlike Play Billing, which passes it to the purchase
             * flow and needs it for a subscription.
             */
            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(details);
            }
        }
    }
}
