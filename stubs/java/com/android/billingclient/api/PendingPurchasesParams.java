package com.android.billingclient.api;

/*
 * Stand-in for com.android.billingclient.api.PendingPurchasesParams (Google Play Billing
 * Library): which products may be bought
 * as pending purchases.
 */
public class PendingPurchasesParams {

    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean oneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        /**
         * Builds even when enableOneTimeProducts was never called, where the real builder throws
         * IllegalArgumentException.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
