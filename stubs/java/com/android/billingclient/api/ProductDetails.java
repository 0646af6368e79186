package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import javax.annotation.Nullable;

/*
 * Stand-in for com.android.billingclient.api.ProductDetails (Google Play Billing Library): one
 * product of the catalogue. An in-app product has one-time offer details; a subscription has one
 * offer with one pricing phase, the catalogue price.
 */
public class ProductDetails {

    private final String productId;
    final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** From a catalogue entry: productId, type, price, priceAmountMicros, priceCurrencyCode. */
    ProductDetails(JSONObject json) throws JSONException {
        productId = json.getString("productId");
        // The type is held only in a package-private field, and the stub has no public
        // getProductType, which the real class offers.
        productType = json.getString("type");
        String price = json.getString("price");
        long micros = json.getLong("priceAmountMicros");
        String currency = json.getString("priceCurrencyCode");
        if (productType.equals(BillingClient.ProductType.SUBS)) {
            oneTimePurchaseOfferDetails = null;
            PricingPhases phases = new PricingPhases(List.of(new PricingPhase(price, micros, currency)));
            // Builds the offer token from the product id, where Play hands out an opaque token,
            // and its single pricing phase has no billing period or recurrence mode, which real
            // pricing phases carry.
            subscriptionOfferDetails = List.of(new SubscriptionOfferDetails("offer-" + productId, phases));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(price, micros, currency);
            subscriptionOfferDetails = null;
        }
    }

    /**
     * Only the id is exposed here; the real class also gives the product's title, name and
     * description.
     */
    public String getProductId() {
        return productId;
    }

    /** Null for a subscription. */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for an in-app product. */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** A price as the store gives it; the one-time offer and a pricing phase both carry one. */
    static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    public static class SubscriptionOfferDetails {

        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {

        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase extends Price {
        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }
}
