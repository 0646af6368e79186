package com.android.billingclient.api;

/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams (Google Play Billing
 * Library): the purchase token to acknowledge.
 */
public class AcknowledgePurchaseParams {

    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("A purchase token is required");
            }
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
