package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

/**
 * Test access to the billing stand-in's package-private hooks: only tests make a purchase paid.
 */
public final class TestBilling {
    private TestBilling() {
    }

    /** Holds a purchase in the store and has Play hand it to the app's purchase listener. */
    public static Purchase deliver(String productId, int state, String accountId) {
        Purchase purchase = LocalBillingStore.addPurchase(productId, state, accountId);
        LocalBillingStore.deliverPurchases(List.of(purchase));
        return purchase;
    }

    /** Holds a purchase in the store without delivering it (a lost order). */
    public static Purchase hold(String productId, int state, String accountId) {
        return LocalBillingStore.addPurchase(productId, state, accountId);
    }

    public static void clear() {
        LocalBillingStore.clear();
    }

    public static ProductDetails product(String id, String type, String price, long micros, String currency) throws Exception {
        return new ProductDetails(new JSONObject().put("productId", id).put("type", type).put("price", price)
                .put("priceAmountMicros", micros).put("priceCurrencyCode", currency));
    }
}
