package com.android.billingclient.api;

/*
 * Stand-in for com.android.billingclient.api.ConsumeParams (Google Play Billing Library): the
 * purchase token to consume.
 */
public class ConsumeParams {

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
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

        public ConsumeParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("A purchase token is required");
            }
            return new ConsumeParams(purchaseToken);
        }
    }
}
