package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library).
 * A local store: products come from the catalogue file beside this package's classes
 * (catalogue.json), purchases are held in memory by LocalBillingStore. Every answer is delivered
 * later on the main looper, as the real client does. A purchase flow never takes payment: it
 * answers USER_CANCELED.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    final String packageName;
    private volatile boolean ready;
    // Raised by endConnection, so a setup answer posted before it is dropped.
    private volatile int connection;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Only the listener set when build() runs is used by that client. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are always possible in the local store. */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** The local service never drops a connection, so there is nothing to reconnect. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            BillingClient client = new BillingClient(context.getPackageName(), listener);
            LocalBillingStore.client = client;
            return client;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** The client becomes ready and answers OK on the main looper. */
    public void startConnection(BillingClientStateListener stateListener) {
        int started = connection;
        handler.post(() -> {
            if (started != connection) return;
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        connection++;
        ready = false;
    }

    /** Answers the catalogue products whose id and type were both asked for. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingResponseCode.OK;
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (ProductDetails details : LocalBillingStore.catalogue()) {
                    if (details.getProductId().equals(product.productId)
                            && details.productType.equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        BillingResult billingResult = result(code);
        QueryProductDetailsResult queryResult = new QueryProductDetailsResult(found);
        handler.post(() -> responseListener.onProductDetailsResponse(billingResult, queryResult));
    }

    /** Answers the held purchases, purchased or pending, of the asked type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingResponseCode.OK;
            found = LocalBillingStore.purchasesOfType(params.productType);
        }
        BillingResult billingResult = result(code);
        List<Purchase> answer = found;
        handler.post(() -> responseListener.onQueryPurchasesResponse(billingResult, answer));
    }

    /** Removes the purchased purchase with the token, else ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = ready ? LocalBillingStore.consume(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        BillingResult billingResult = result(code);
        handler.post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    /** Marks the purchased purchase with the token acknowledged, else ITEM_NOT_OWNED. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = ready ? LocalBillingStore.acknowledge(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        BillingResult billingResult = result(code);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    /**
     * No payment can be made here: the flow answers USER_CANCELED (ITEM_ALREADY_OWNED when a
     * purchased, unconsumed purchase of the product is held), both as the returned result and,
     * with no purchases, to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (LocalBillingStore.owns(params.productDetailsParamsList.get(0).productDetails.getProductId())) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else {
            code = BillingResponseCode.USER_CANCELED;
        }
        BillingResult billingResult = result(code);
        handler.post(() -> listener.onPurchasesUpdated(billingResult, null));
        return billingResult;
    }

    /** Hands purchases to this client's PurchasesUpdatedListener with OK (see LocalBillingStore). */
    void deliverPurchases(List<Purchase> purchases) {
        BillingResult billingResult = result(BillingResponseCode.OK);
        handler.post(() -> listener.onPurchasesUpdated(billingResult, purchases));
    }

    private static BillingResult result(int code) {
        switch (code) {
            case BillingResponseCode.OK:
                return new BillingResult(code, "");
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return new BillingResult(code, "The billing client is not connected");
            case BillingResponseCode.USER_CANCELED:
                return new BillingResult(code, "No payment was made");
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return new BillingResult(code, "The item is already owned");
            case BillingResponseCode.ITEM_NOT_OWNED:
                return new BillingResult(code, "No purchased item with this purchase token");
            default:
                return new BillingResult(code, "");
        }
    }
}
