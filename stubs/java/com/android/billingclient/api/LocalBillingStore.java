package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 * Part of the Google Play Billing stand-in (no counterpart in the real library): the local store
 * behind BillingClient. It reads the product catalogue from catalogue.json (a class path resource
 * in this package) and holds purchases in memory. Nothing public adds a purchase; only code in
 * this package (tests) can, through addPurchase and deliverPurchases.
 */
final class LocalBillingStore {

    private static List<ProductDetails> catalogue;
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int orders;
    // The client built last; deliverPurchases answers through its listener.
    static BillingClient client;

    private LocalBillingStore() {
    }

    static synchronized List<ProductDetails> catalogue() {
        if (catalogue == null) {
            try (InputStream in = LocalBillingStore.class.getResourceAsStream("catalogue.json")) {
                if (in == null) {
                    throw new IllegalStateException("com/android/billingclient/api/catalogue.json is not on the class path");
                }
                JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                List<ProductDetails> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new ProductDetails(array.getJSONObject(i)));
                }
                catalogue = list;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the billing catalogue", e);
            }
        }
        return catalogue;
    }

    /** The catalogue type of the product; a product not in the catalogue counts as in-app. */
    private static String typeOf(String productId) {
        for (ProductDetails details : catalogue()) {
            if (details.getProductId().equals(productId)) return details.productType;
        }
        return BillingClient.ProductType.INAPP;
    }

    static synchronized List<Purchase> purchasesOfType(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (typeOf(purchase.getProducts().get(0)).equals(productType)) list.add(purchase);
        }
        return list;
    }

    private static int indexOfPurchased(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return i;
            }
        }
        return -1;
    }

    static synchronized int consume(String purchaseToken) {
        int index = indexOfPurchased(purchaseToken);
        if (index < 0) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        purchases.remove(index);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int acknowledge(String purchaseToken) {
        int index = indexOfPurchased(purchaseToken);
        if (index < 0) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        try {
            JSONObject json = new JSONObject(purchases.get(index).getOriginalJson());
            json.put("acknowledged", true);
            purchases.set(index, new Purchase(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingClient.BillingResponseCode.OK;
    }

    /** True while a purchased purchase of the product is held (not consumed). */
    static synchronized boolean owns(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    // ---- for tests in this package ----

    /**
     * Holds a new purchase of one unit of productId and returns it. purchaseState is
     * Purchase.PurchaseState.PURCHASED or PENDING; obfuscatedAccountId may be null (the purchase
     * then has no AccountIdentifiers). The original JSON records the state as the Play order JSON
     * does: 0 purchased, 2 pending.
     */
    static synchronized Purchase addPurchase(String productId, int purchaseState, String obfuscatedAccountId) {
        orders++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.0000-0000-0000-%05d", orders));
            json.put("packageName", client != null ? client.packageName : "");
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", purchaseState == Purchase.PurchaseState.PENDING ? 2 : 0);
            json.put("purchaseToken", "local-token-" + orders);
            json.put("quantity", 1);
            json.put("acknowledged", false);
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            Purchase purchase = new Purchase(json);
            purchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the purchases to the last built client's PurchasesUpdatedListener with OK, on the main looper. */
    static void deliverPurchases(List<Purchase> list) {
        client.deliverPurchases(list);
    }

    /** Drops every held purchase. */
    static synchronized void clear() {
        purchases.clear();
    }
}
