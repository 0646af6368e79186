package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/*
 * Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library): a purchase
 * read from its original JSON (orderId, packageName, productId or productIds, purchaseTime,
 * purchaseState, purchaseToken, quantity, acknowledged, obfuscatedAccountId/ProfileId). The JSON
 * purchaseState is that of a Play order: 0 purchased, 2 pending. The local store signs nothing,
 * so the signature is empty.
 */
public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;

    Purchase(JSONObject json) {
        this.originalJson = json.toString();
        this.json = json;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    @Nullable
    public String getOrderId() {
        return json.isNull("orderId") ? null : json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (!json.isNull("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public int getPurchaseState() {
        if (json.isNull("purchaseState")) return PurchaseState.UNSPECIFIED_STATE;
        switch (json.optInt("purchaseState")) {
            case 0:
                return PurchaseState.PURCHASED;
            case 2:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    /** Null when the purchase was made with neither an obfuscated account id nor a profile id. */
    @Nullable
    public AccountIdentifiers getAccountIdentifiers() {
        if (json.isNull("obfuscatedAccountId") && json.isNull("obfuscatedProfileId")) return null;
        return new AccountIdentifiers(json.isNull("obfuscatedAccountId") ? null : json.optString("obfuscatedAccountId"));
    }
}
