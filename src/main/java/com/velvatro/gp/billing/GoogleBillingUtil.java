/*
 * Wraps the Play Billing client in a process-wide singleton. It loads product details, launches
 * purchase flows, and acknowledges, consumes and lists purchases. Callers register product ids
 * with setProducts, then call getInstance, which clears every listener, then set the listeners
 * they need and call build to create the client and connect. Connection is asynchronous:
 * startConnection reports true only when the client is already ready, and otherwise the setup
 * callback reruns the product and purchase queries. Product detail responses replace the two
 * static lists that the price, currency and purchase methods search, and a failed detail query is
 * retried five seconds later. Purchase, setup and consume outcomes reach callers through three
 * static listener fields.
 */
package com.velvatro.gp.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;
import com.velvatro.util.RGCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * All state is static, so the instance returned by getInstance and build only serves as a handle
 * and as the outer object for the inner listener classes.
 */
public class GoogleBillingUtil {

    private static final String TAG = "GoogleBillingUtil";
    /**
     * While this is false, log writes nothing.
     */
    private static final boolean IS_DEBUG = false;

    /**
     * Shared client. It is null until build creates it, and again after endConnection closes a
     * ready client. Every request method checks it directly or goes through startConnection.
     */
    private static BillingClient mBillingClient;
    /**
     * Kept so that build and cleanListener can set or clear the purchase-update listener on the
     * builder after the client exists.
     */
    private static BillingClient.Builder builder;
    /**
     * Configured ids. They start as empty arrays, so the query and lookup loops run zero times
     * before setProducts is called. Their order defines the positions that the position lookups
     * return.
     */
    private static String[] inAppProducts = {};
    /**
     * Same rules as the in-app array; these ids are queried and bought as subscriptions.
     */
    private static String[] subsProducts = {};
    /**
     * Filled by the product detail callback, which swaps in the whole returned list rather than
     * adding to it. Until the first successful query the list is empty, so price lookups fall back
     * to "" or 0.
     */
    public static List<ProductDetails> ProductDetailsList = new ArrayList<>();
    /**
     * Replaced in the same way by subscription query results; the purchase methods read the first
     * offer of each entry.
     */
    public static List<ProductDetails> SubsProductDetailsList = new ArrayList<>();

    /**
     * Callback slots shared by every caller. getInstance clears them, so they must be set after
     * each getInstance call.
     */
    private static OnPurchaseFinishedListener mOnPurchaseFinishedListener;
    private static OnStartSetupFinishedListener mOnStartSetupFinishedListener;
    private static OnConsumeResponseListener mOnConsumeResponseListener;


    /**
     * Eager singleton, also used as the lock in build.
     */
    private static final GoogleBillingUtil mGoogleBillingUtil = new GoogleBillingUtil();

    private GoogleBillingUtil() {
    }
    /**
     * A null argument leaves that array unchanged, so one product type can be updated alone. Call
     * this before build, because the queries read the arrays when they run.
     */
    public static void setProducts(@Nullable String[] inApp,@Nullable String[] subs){
        if (inApp != null) inAppProducts = inApp;
        if (subs != null) subsProducts = subs;
    }
    /**
     * Returns the first pricing phase of the first subscription offer. It returns null when the
     * offer list, or that offer's phase list, is null or empty, and the price and currency lookups
     * use null to choose their fallback.
     */
    private static ProductDetails.PricingPhase getFirstSubscriptionPricingPhase(ProductDetails productDetails) {
        if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
            return null;
        }
        var firstOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
        if (firstOfferDetails.getPricingPhases() == null || firstOfferDetails.getPricingPhases().getPricingPhaseList() == null || firstOfferDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
            return null;
        }
        return firstOfferDetails.getPricingPhases().getPricingPhaseList().get(0);
    }
    /**
     * Subscriptions are searched first. A subscription match returns at once, giving "" when it
     * has no pricing phase, without looking at in-app entries. An in-app match without a one-time
     * offer is skipped and the search goes on; no match anywhere gives "".
     */
    public String getProductPriceById(String productId) {
        for (ProductDetails productDetails : SubsProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                var pricePhase = getFirstSubscriptionPricingPhase(productDetails);
                return pricePhase != null ? pricePhase.getFormattedPrice() : "";
            }
        }
        for (ProductDetails productDetails : ProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            }
        }
        return "";
    }
    /**
     * Converts micros to units by dividing by one million as a float, so 4,990,000 micros gives
     * 4.99. It uses the same search order as getProductPriceById and returns 0 where that method
     * returns "".
     */
    public float getProductOriginPriceById(String productId) {
        for (ProductDetails productDetails : SubsProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                var pricePhase = getFirstSubscriptionPricingPhase(productDetails);
                return pricePhase != null ? pricePhase.getPriceAmountMicros() / 1_000_000f : 0;
            }
        }
        for (ProductDetails productDetails : ProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    return productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1_000_000f;
                }
            }
        }

        return 0;
    }
    /**
     * Takes the currency of the first loaded in-app product, whatever product the caller has in
     * mind. With no in-app details loaded it returns "USD".
     */
    public String getCurrencyCode() {
        if (ProductDetailsList.size() > 0) {
            return ProductDetailsList.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }
        return "USD";
    }
    /**
     * Looks up the currency for one id, subscriptions first. A subscription match without a
     * pricing phase returns "USD" at once. When nothing matches, it falls back to the first in-app
     * product's currency if that product has a one-time offer, and otherwise to "USD".
     */
    public String getCurrencyByProductId(String productId) {
        for (ProductDetails productDetails : SubsProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                var pricePhase = getFirstSubscriptionPricingPhase(productDetails);
                return pricePhase != null ? pricePhase.getPriceCurrencyCode() : "USD";
            }
        }
        for (ProductDetails productDetails : ProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    return productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                }
            }
        }
        if (ProductDetailsList.size() > 0 && ProductDetailsList.get(0).getOneTimePurchaseOfferDetails() != null) {
            return ProductDetailsList.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }

        return "USD";
    }
    /**
     * Same search and micros-to-units conversion as getProductOriginPriceById. For example,
     * 990,000 micros gives 0.99, and an unknown id gives 0.
     */
    public float getPriceVal(String productId) {
        for (ProductDetails productDetails : SubsProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                var pricePhase = getFirstSubscriptionPricingPhase(productDetails);
                return pricePhase != null ? pricePhase.getPriceAmountMicros() / 1_000_000f : 0;
            }
        }
        for (ProductDetails productDetails : ProductDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    return productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1_000_000f;
                }
            }
        }
        return 0;
    }
    /**
     * Every call clears the three callback slots, so listeners set before this call are dropped
     * and must be set again on the returned instance.
     */
    public static GoogleBillingUtil getInstance() {
        cleanListener();
        return mGoogleBillingUtil;
    }

    //谷歌服务是否可用
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Returns true for any context.
        return true;
    }
    /**
     * Creates the client once, using double-checked locking on the singleton, with pending
     * one-time purchases and automatic service reconnection enabled. Later calls only put a new
     * purchase-update listener on the stored builder. It then tries to connect: if the client is
     * already ready the product and purchase queries run here, otherwise they run in the setup
     * callback of startConnection.
     */
    public GoogleBillingUtil build(Context context) {
        if (mBillingClient == null) {
            synchronized (mGoogleBillingUtil) {
                if (mBillingClient == null) {
                    if (isGooglePlayServicesAvailable(context)) {
                        // 1.创建一个OneTime类型的商品支持
                        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build();
                        // 2.创建BillingClient并设置购买响应监听
                        builder = BillingClient.newBuilder(context)
                                .enablePendingPurchases(params)
                                .enableAutoServiceReconnection();
                        // The listener is an inner instance of the singleton, so each purchase
                        // update goes to whatever is in the static purchase slot when it arrives.
                        mBillingClient = builder.setListener(mGoogleBillingUtil.new MyPurchasesUpdatedListener()).build();
                    } else {
                        if (mOnStartSetupFinishedListener != null) {
                            mOnStartSetupFinishedListener.onSetupError();
                        }
                    }
                } else {
                    builder.setListener(mGoogleBillingUtil.new MyPurchasesUpdatedListener());
                }
            }
        } else {
            builder.setListener(mGoogleBillingUtil.new MyPurchasesUpdatedListener());
        }
        // On the first build the new client is not ready yet, so startConnection returns false
        // here and the queries come from its setup callback instead.
        synchronized (mGoogleBillingUtil) {
            if (mGoogleBillingUtil.startConnection()) {
                // queryPurchasesInApp with a null handler issues the query and ignores its result.
                mGoogleBillingUtil.queryInventoryInApp();
                mGoogleBillingUtil.queryInventorySubs();
                mGoogleBillingUtil.queryPurchasesInApp(null);
            }
            return mGoogleBillingUtil;
        }
    }
    /**
     * Starts a connection attempt when the client is not ready and discards the boolean result.
     */
    public void reStartConnection() {
        startConnection();
    }

    //支付失败，错误回调提示
    private boolean errShowFlag = false;

    /**
     * Maps a billing response code to a string resource and shows it as a toast, using the
     * resources of BaseActivity.current, which must be set when this runs. Codes not listed, such
     * as a user cancel, keep the default gp_error8 text.
     */
    public void showPayError(int code) {
        if (errShowFlag) return;
        int textId = R.string.gp_error8;
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT://request timed out
                textId = R.string.gp_error1;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED://requested feature is not supported
                textId = R.string.gp_error2;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED://billing service is not connected
                textId = R.string.gp_error3;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE://service is unavailable
                textId = R.string.gp_error4;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE://billing is unavailable
                textId = R.string.gp_error5;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE://requested product is not available for purchase
                textId = R.string.gp_error6;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR://invalid arguments provided to the API
                textId = R.string.gp_error7;
                break;
            case BillingClient.BillingResponseCode.ERROR://fatal error during the API action
                textId = R.string.gp_error8;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED://already owned
                textId = R.string.gp_error9;
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED://not owned
                textId = R.string.gp_error10;
                break;
        }
        //显示错误
        var msg = BaseActivity.current.getResources().getString(textId);
        RGCommonUtil.showToast(msg);
        // Set only after the toast call returns, so a failure while reading resources leaves later
        // calls free to try again.
        errShowFlag = true;
    }

    /**
     * Returns true only when the client is already ready. Otherwise it starts an asynchronous
     * connection and returns false at once, and the outcome arrives later in the listener below. A
     * null client also gives false and starts nothing.
     */
    public boolean startConnection() {
        if (mBillingClient == null) return false;

        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    // On success both product lists and the in-app purchase list are requested
                    // before the setup listener is told, so at onSetupSuccess those queries have
                    // been issued but not answered.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        log("Setup successful. Querying inventory in-app...");
                        queryInventoryInApp();
                        queryInventorySubs();

                        //查询已有的内购订单
                        queryPurchasesInApp(null);
                        if (mOnStartSetupFinishedListener != null) {
                            mOnStartSetupFinishedListener.onSetupSuccess();
                        }
                    } else {
                        //显示错误提示
                        showPayError(responseCode);
                        // The toast comes first and is subject to the one-toast flag; the setup
                        // listener receives the raw response code every time.
                        if (mOnStartSetupFinishedListener != null) {
                            mOnStartSetupFinishedListener.onSetupFail(responseCode);
                        }
                    }
                }

                /**
                 * Called to notify that connection to billing service was lost
                 */
                @Override
                public void onBillingServiceDisconnected() {
                    // Only the setup listener is told here; this listener starts no new connection
                    // itself.
                    log("onBillingServiceDisconnected");
                    if (mOnStartSetupFinishedListener != null) {
                        mOnStartSetupFinishedListener.onSetupError();
                    }
                }
            });
            //BillingClient setup is not finished, connection is being started.
            return false;
        }
        return true;
    }

    /**
     * 所有的购买都需要在Google Play上面进行确认
     *
     * @param purchase 支付成功的订单信息
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Acknowledges by purchase token and only logs the result, so callers get no success or
        // failure signal. The client must already exist.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        //回调
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Acknowledge purchase success");
                } else {
                    Log.i(TAG, "Acknowledge purchase failed,code=" + billingResult.getResponseCode() +
                            ",\nerrorMsg=" + billingResult.getDebugMessage());
                }
            }
        };
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }


    public void queryInventoryInApp() {
        if (inAppProducts == null) return;
        // Skips the query when no in-app ids are configured, so no request is built with an empty
        // product list.
        if (inAppProducts.length > 0) {
            queryInventory(BillingClient.ProductType.INAPP);
        }
    }

    public void queryInventorySubs() {
        if (subsProducts == null) return;
        if (subsProducts.length > 0) {
            queryInventory(BillingClient.ProductType.SUBS);
        }
    }

    /**
     * Builds one request that holds every configured id of the given type and passes it, with a
     * new response listener for that type, to executeServiceRequest. If the client is not ready,
     * the request is not queued: it is dropped while a connection starts, and the setup callback
     * issues the queries again.
     */
    private void queryInventory(String productType) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                if (productType.equals(BillingClient.ProductType.INAPP)) {
                    for (String productId : inAppProducts) {
                        products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build());
                    }
                } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                    for (String productId : subsProducts) {
                        products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build());
                    }
                }
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(products)
                                .build();

                // The response listener carries the product type so that its callback knows which
                // static list to replace.
                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams, new MyProductDetailsResponseListener(productType));
            }
        };
        executeServiceRequest(queryRequest);
    }

    public void purchaseInApp(Activity activity, final String productId, final String payload,
                              String obfuscatedAccountId, String obfuscatedProfileId) {
        // Goes through purchase, which checks loaded in-app details before subscription details.
        purchase(activity, productId, BillingClient.ProductType.INAPP, payload, obfuscatedAccountId, obfuscatedProfileId);
    }

    public void purchaseInAppWithDetail(Activity activity, final String productId, final String payload,
                                        String obfuscatedAccountId, String obfuscatedProfileId) {
        // Goes through purchaseMulti, which checks loaded subscription details before in-app
        // details.
        purchaseMulti(activity, productId, BillingClient.ProductType.INAPP, payload, obfuscatedAccountId, obfuscatedProfileId);
    }
    private void purchaseMulti(Activity activity, final String productId, String productType, final String payload,
                               String obfuscatedAccountId, String obfuscatedProfileId) {
        // A missing client is reported as onPurchaseError and nothing else happens.
        if (mBillingClient == null) {
            if (mOnPurchaseFinishedListener != null) {
                mOnPurchaseFinishedListener.onPurchaseError();
            }
            return;
        }


        // When the client is not ready, this call also starts a connection, so a later retry by
        // the caller can succeed.
        boolean ready = startConnection();
        if (ready) {

            // Launches a flow for the first subscription with this id. An id found in neither list
            // launches nothing and calls no listener.
            for (ProductDetails productDetails : SubsProductDetailsList) {
                if (!productDetails.getProductId().equals(productId)) continue;
                if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                    break;
                }
                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                // A subscription flow needs an offer token; the token of the first offer is always
                // used.
                var productDetailsParams = List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                .build());
                //额外参数

                if (!obfuscatedAccountId.equals("")) {
                    // A non-empty account id is sent along with the profile id. An empty one
                    // leaves the account id out and sends only the profile id.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams)
                            .setObfuscatedAccountId(obfuscatedAccountId)
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();

                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                } else {
                    // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams)
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();

                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                }

                break;
            }

            // In-app products need no offer token, so the details object alone identifies the
            // item.
            for (ProductDetails productDetails : ProductDetailsList) {
                if (!productDetails.getProductId().equals(productId)) continue;
                var productDetailsParams = List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());
                //额外参数

                if (!obfuscatedAccountId.equals("")) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams)
                            .setObfuscatedAccountId(obfuscatedAccountId)
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();

                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                } else {
                    // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams)
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();

                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                }
                    break;
            }
        } else {
            if (mOnPurchaseFinishedListener != null) {
                mOnPurchaseFinishedListener.onPurchaseError();
            }
        }
    }
    /**
     * 订阅商品发起购买
     *
     * @param activity                activity
     * @param productId               商品id
     * @param payload                 支付附加字符串
     * @param obfuscatedAccountId     该交易的用户帐号
     * @param obfuscatedProfileId     该交易的用户Profile
     */
    public void purchaseSubs(Activity activity, final String productId, final String payload,
                             String obfuscatedAccountId, String obfuscatedProfileId) {
        purchase(activity, productId, BillingClient.ProductType.SUBS, payload, obfuscatedAccountId, obfuscatedProfileId);
    }
    /**
     * 发起购买
     *
     * @param activity                activity
     * @param productId               商品id
     * @param productType             商品类型
     * @param payload                 支付附加字符串
     * @param obfuscatedAccountId     该交易的用户帐号
     * @param obfuscatedProfileId     该交易的用户Profile
     */
    private void purchase(Activity activity, final String productId, String productType, final String payload,
                          String obfuscatedAccountId, String obfuscatedProfileId) {
        // Same checks and parameter rules as purchaseMulti, except that in-app details are
        // searched before subscription details. Failure to find the id in either loaded list
        // launches nothing and calls no listener.
        if (mBillingClient == null) {
            if (mOnPurchaseFinishedListener != null) {
                mOnPurchaseFinishedListener.onPurchaseError();
            }
            return;
        }
        boolean ready = startConnection();
        if (ready) {

            // Only details loaded by a successful query can be bought, so a purchase made before
            // the first query returns finds nothing.
            for (ProductDetails productDetails : ProductDetailsList) {
                if (productDetails.getProductId().equals(productId)) {
                    var productDetailsParams = List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());
                    //额外参数
                    if (!obfuscatedAccountId.equals("")) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParams)
                                .setObfuscatedAccountId(obfuscatedAccountId)
                                .setObfuscatedProfileId(obfuscatedProfileId)
                                .build();

                        mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    } else {
                        // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParams)
                                .setObfuscatedProfileId(obfuscatedProfileId)
                                .build();

                        mBillingClient.launchBillingFlow(activity, billingFlowParams);
                    }

                    break;
                }
            }

            for (ProductDetails productDetails : SubsProductDetailsList) {
                if (productDetails.getProductId().equals(productId)) {
                    // A subscription without offers cannot supply an offer token, so the search
                    // ends without launching a flow or calling any listener.
                    if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                        break;
                    }
                    String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                    var productDetailsParams = List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build());
                    //额外参数

                    if (!obfuscatedAccountId.equals("")) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParams)
                                .setObfuscatedAccountId(obfuscatedAccountId)
                                .setObfuscatedProfileId(obfuscatedProfileId)
                                .build();

                        mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    } else {
                        // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParams)
                                .setObfuscatedProfileId(obfuscatedProfileId)
                                .build();

                        mBillingClient.launchBillingFlow(activity, billingFlowParams);
                    }

                    break;
                }
            }
        } else {
            if (mOnPurchaseFinishedListener != null) {
                mOnPurchaseFinishedListener.onPurchaseError();
            }
        }
    }
    /**
     * 消耗商品时调用
     *
     * @param consumeParams consumeParams
     */
    public void consumeAsync(ConsumeParams consumeParams) {
        // Wraps the consume listener held at call time, so a listener set afterwards does not
        // receive this result. With no client this does nothing.
        if (mBillingClient == null) return;
        mBillingClient.consumeAsync(consumeParams, new MyConsumeResponseListener(mOnConsumeResponseListener));
    }

    /**
     * Receives the purchase list from a purchase query exactly as the library passes it; the
     * billing result is not forwarded.
     */
    public interface HandleQueryPurchase {
        void execute(List<Purchase> list);
    }

    //查询内购订单
    public void queryPurchasesInApp(HandleQueryPurchase handleQueryPurchase) {
        queryPurchases(BillingClient.ProductType.INAPP, handleQueryPurchase);
    }
    //查询订阅订单
    public void queryPurchasesSubs(HandleQueryPurchase handleQueryPurchase) {
        queryPurchases(BillingClient.ProductType.SUBS, handleQueryPurchase);
    }
    /**
     * When the client is not ready, this only starts a connection and the handler is never called
     * for that request, so callers must query again later. A null handler lets the query run with
     * its result ignored.
     */
    private void queryPurchases(String productType, HandleQueryPurchase handleQueryPurchase) {
        if (mBillingClient == null) return;
        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            //查询队列
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(productType)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (handleQueryPurchase != null) {
                                handleQueryPurchase.execute(list);
                            }
                        }
                    }
            );
        }
    }
    //一次性消耗多次购买商品
    public void doConsumesPurchases() {
        // Consumes every in-app purchase the client lists, one consumeAsync call per purchase
        // token, with results going to the current consume listener. The query's response code is
        // not checked; only a null list stops it.
        if (mBillingClient == null) return;
        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            //查询队列
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list == null) return;
                            // Each consume runs separately, so some can succeed and others fail,
                            // and each outcome is reported on its own.
                            for (var purchase : list) {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                consumeAsync(consumeParams);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Consumes only the listed in-app purchases whose order id equals the argument; purchases
     * without an order id are skipped. As in the other consume helpers, a client that is not ready
     * only starts a connection.
     */
    public void doConsumeSinglePurchase(String orderId) {
        if (mBillingClient == null) return;
        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            //查询队列
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list == null) return;
                            for (var purchase : list) {
                                String purchaseOrderId = purchase.getOrderId();
                                if (purchaseOrderId == null) continue;
                                // Every matching purchase is consumed, not just the first one.
                                if (!orderId.equals(purchaseOrderId)) continue;
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                consumeAsync(consumeParams);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Consumes each listed in-app purchase whose product list contains the id, so a purchase that
     * covers several products is consumed if any one of them matches.
     */
    public void consumePurchaseByProductId(String productId) {
        if (mBillingClient == null) return;
        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            //查询队列
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list == null) return;
                            for (var purchase : list) {
                                List<String> productIds = purchase.getProducts();
                                // Set when any product of this purchase matches. The inner loop
                                // keeps scanning after a match, which does not change the result.
                                boolean isSameId = false;
                                if (productIds != null) {
                                    for (String purchasedProductId : productIds) {
                                        if (productId.equals(purchasedProductId)) {
                                            isSameId = true;
                                        }
                                    }
                                }

                                if (!isSameId) continue;

                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                consumeAsync(consumeParams);
                            }
                        }
                    }
            );
        }
    }


    /**
     * Index in the subscription id array, or -1 when the id is absent.
     */
    public int getSubsPositionByProductId(String productId) {
        return getPositionByProductId(productId, BillingClient.ProductType.SUBS);
    }

    public int getInAppPositionByProductId(String productId) {
        return getPositionByProductId(productId, BillingClient.ProductType.INAPP);
    }

    /**
     * Returns the index of the id in the configured array for the type, or -1. With in-app ids
     * {"a","b","c"}, "c" gives 2 and "d" gives -1. An unknown type also gives -1.
     */
    private int getPositionByProductId(String productId, String productType) {
        int position = 0;

        if (productType.equals(BillingClient.ProductType.INAPP)) {
            for (String configuredId : inAppProducts) {
                if (configuredId.equals(productId)) {
                    return position;
                }
                position += 1;
            }
        } else if (productType.equals(BillingClient.ProductType.SUBS)) {
            for (String configuredId : subsProducts) {
                if (configuredId.equals(productId)) {
                    return position;
                }
                position += 1;
            }
        }
        return -1;
    }
    /**
     * Forwards purchase-flow results to the current purchase listener and drops them when none is
     * set. Success needs both an OK code and a non-null list; an OK code with a null list is
     * reported through onPurchaseFail with the OK code.
     */
    private class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {
        @Override//当购买完成后会触发的回调，错误信息可以在billingResult中找到
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (mOnPurchaseFinishedListener == null) return;
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                mOnPurchaseFinishedListener.onPurchaseSuccess(purchases);
            } else {
                mOnPurchaseFinishedListener.onPurchaseFail(responseCode);
            }
        }
    }

    /**
     * One instance is created per query type. Retries reuse this same instance, so _queryTimer
     * tracks the single pending retry for that type.
     */
    private class MyProductDetailsResponseListener implements ProductDetailsResponseListener {

        /**
         * Holds at most one pending retry for this listener instance, because startQueryLoop
         * cancels the old timer before scheduling. Each queryInventory call creates a new
         * listener, so the limit holds per instance.
         */
        private Timer _queryTimer = null;

        private String productType;

        public MyProductDetailsResponseListener(String productType) {
            this.productType = productType;
        }

        /**
         * Rebuilds the request from the current id arrays, so ids changed by setProducts since the
         * first query are used. It passes this same listener, so a further failure reschedules on
         * the same timer. A client that is not ready drops the retry, as in queryInventory.
         */
        private void requeryItems() {
            Runnable queryRequest = new Runnable() {
                @Override
                public void run() {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    if (productType.equals(BillingClient.ProductType.INAPP)) {
                        for (String productId : inAppProducts) {
                            products.add(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(productType)
                                    .build());
                        }
                    } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                        for (String productId : subsProducts) {
                            products.add(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(productType)
                                    .build());
                        }
                    }
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(products)
                                    .build();

                    mBillingClient.queryProductDetailsAsync(
                            queryProductDetailsParams, MyProductDetailsResponseListener.this);

                }
            };
            executeServiceRequest(queryRequest);
        }

        /**
         * Schedules a single requery after 5 * 1000 = 5000 ms, not a repeating one; another retry
         * follows only if that requery also fails. The task runs on the timer's own thread, not
         * the caller's.
         */
        private void startQueryLoop() {
            try {
                stopQueryLoop();
                _queryTimer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        requeryItems();
                    }
                };
                _queryTimer.schedule(task, 5 * 1_000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called on success so that a retry scheduled by an earlier failure does not fire.
         */
        private void stopQueryLoop() {
            try {
                if (_queryTimer != null) {
                    _queryTimer.cancel();
                    _queryTimer = null;//置空
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A null result object or a null list counts as a failure. On success the whole static
         * list for this type is replaced, so products missing from the response disappear from the
         * lookups. On any failure a retry is scheduled five seconds later.
         */
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
            int responseCode = billingResult.getResponseCode();
            List<ProductDetails> productDetailsList = null;
            if (queryProductDetailsResult != null) {
                productDetailsList = queryProductDetailsResult.getProductDetailsList();
            }
            if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                if (productType.equals(BillingClient.ProductType.INAPP)) {
                    ProductDetailsList = productDetailsList;
                } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                    SubsProductDetailsList = productDetailsList;
                }
                stopQueryLoop();
            } else {
                //查询失败，5秒后重新查询
                startQueryLoop();
            }
        }
    }

    /**
     * Holds the consume listener captured when consumeAsync was called and reports each token's
     * result to it; a null listener means the result is dropped.
     */
    private class MyConsumeResponseListener implements ConsumeResponseListener {

        private OnConsumeResponseListener onConsumeResponseListener;

        public MyConsumeResponseListener(OnConsumeResponseListener onConsumeResponseListener) {
            this.onConsumeResponseListener = onConsumeResponseListener;
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (onConsumeResponseListener != null) {
                    onConsumeResponseListener.onConsumeSuccess(purchaseToken);
                }
            } else {
                if (onConsumeResponseListener != null) {
                    onConsumeResponseListener.onConsumeFail(responseCode, purchaseToken);
                }
            }
        }
    }

    /**
     * 有些操作只能在BillingClient状态ready的时候操作,
     * 比如查询商品和发起购买，所以对BillingClient需要处理多一些额外的状态
     *
     * @param runnable callback
     */
    private void executeServiceRequest(Runnable runnable) {
        // Runs the request on the calling thread only when the client is ready. Otherwise the
        // request is discarded while a connection starts.
        if (startConnection()) {
            runnable.run();
        }
    }

    /**
     * Inverse of getSubsPositionByProductId. Out-of-range positions, including -1, give null.
     */
    public String getSubsProductByPosition(int position) {
        if (position >= 0 && position < subsProducts.length) {
            return subsProducts[position];
        }

        return null;
    }

    /**
     * Inverse of getInAppPositionByProductId, with the same null rule.
     */
    public String getInAppProductByPosition(int position) {
        if (position >= 0 && position < inAppProducts.length) {
            return inAppProducts[position];
        }

        return null;
    }

    /**
     * Checks in-app ids before subscription ids, so an id listed in both counts as INAPP. Unknown
     * ids give null.
     */
    public String getProductType(String productId) {
        if (Arrays.asList(inAppProducts).contains(productId)) {
            return BillingClient.ProductType.INAPP;
        } else if (Arrays.asList(subsProducts).contains(productId)) {
            return BillingClient.ProductType.SUBS;
        } else {
            return null;
        }
    }


    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener onQueryFinishedListener) {
        return mGoogleBillingUtil;
    }

    /**
     * The setters return the singleton so that calls can be chained after getInstance.
     */
    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener onPurchaseFinishedListener) {
        mOnPurchaseFinishedListener = onPurchaseFinishedListener;
        return mGoogleBillingUtil;
    }

    public OnStartSetupFinishedListener getOnStartSetupFinishedListener() {
        return mOnStartSetupFinishedListener;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener onStartSetupFinishedListener) {
        mOnStartSetupFinishedListener = onStartSetupFinishedListener;
        return mGoogleBillingUtil;
    }

    public static OnConsumeResponseListener getmOnConsumeResponseListener() {
        return mOnConsumeResponseListener;
    }

    public GoogleBillingUtil setOnConsumeResponseListener(OnConsumeResponseListener onConsumeResponseListener) {
        mOnConsumeResponseListener = onConsumeResponseListener;
        return mGoogleBillingUtil;
    }

    /**
     * True only when a client exists and reports ready. Unlike startConnection, it never starts a
     * connection.
     */
    public boolean isReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * Clears the three callback slots and the builder's purchase-update listener. getInstance
     * calls this on every call.
     */
    public static void cleanListener() {
        mOnPurchaseFinishedListener = null;
        mOnStartSetupFinishedListener = null;
        mOnConsumeResponseListener = null;
        if (builder != null) {
            builder.setListener(null);
        }
    }

    /**
     * Closes and drops the client only when it is ready; a client that exists but is not ready is
     * neither closed nor cleared. Once it is cleared, build must be called again to create a new
     * client.
     */
    public static void endConnection() {
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null; //置空
            }
        }
    }

    private static void log(String message) {
        if (IS_DEBUG) {
            Log.d(TAG, message + "");
        }
    }

    public interface OnQueryFinishedListener {

        void onQuerySuccess(String productType, List<ProductDetails> productDetailsList);

        void onQueryFail(int responseCode);

        void onQueryError();
    }

    /**
     * onPurchaseError reports a missing or not-ready client, onPurchaseFail a flow result without
     * an OK code and a purchase list, and onPurchaseSuccess the purchases of an OK result.
     */
    public interface OnPurchaseFinishedListener {

        void onPurchaseSuccess(List<Purchase> purchases);

        void onPurchaseFail(int responseCode);

        void onPurchaseError();
    }

    /**
     * onSetupSuccess and onSetupFail come from the connection result, and onSetupError from a lost
     * connection.
     */
    public interface OnStartSetupFinishedListener {

        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    /**
     * Called once per purchase token after consumeAsync, with the failing response code on error.
     */
    public interface OnConsumeResponseListener {

        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int responseCode, String purchaseToken);
    }
}
