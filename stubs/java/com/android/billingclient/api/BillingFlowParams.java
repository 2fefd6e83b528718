// Stand-in for the Play Billing Library 2.x BillingFlowParams: what a purchase flow would sell.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
