package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's QueryPurchasesParams: the product type whose purchases
 * {@link BillingClient#queryPurchasesAsync} returns.
 */
public final class QueryPurchasesParams {

    private final String productType;

    QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}
