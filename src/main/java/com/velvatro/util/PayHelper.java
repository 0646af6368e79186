/*
 * Connects the game's payment calls to Google Play Billing through the shared GoogleBillingUtil
 * instance and reports results as JSON strings through UnityMessage. setUpSkus must run first: it
 * creates the order cache, registers the in-app and subscription product lists, attaches three
 * listeners and builds _gpPay, which most other methods call. PayWithProductId stores a PayInfo in
 * payInfoQueue and caches the game order id under the product id, then starts the purchase. The
 * purchase listener matches the returned Purchase against that queue and cache to recover the game
 * order id before sending PayOnComplete. Setup and consume failures are retried on Timer delays,
 * and three queries report owned purchases as order lists or counts.
 */
package com.velvatro.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.velvatro.BaseActivity;
import com.velvatro.DistributionHelper;
import com.velvatro.gp.billing.GameOrderCache;
import com.velvatro.gp.billing.GoogleBillingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance created on the first getInstance call; the inner listener classes reach
 * back into it through PayHelper.this or getInstance.
 */
public class PayHelper {
    /**
     * Sent as pay_method in every success and lost-order JSON object.
     */
    private static final String CHANNEL_GOOGLE = "googleplay";
    /**
     * Maps a product id to the latest game order id; stays null until setUpSkus, so each use
     * either checks for null or catches the resulting exception.
     */
    GameOrderCache cacheManager = null;
    private static PayHelper _instance = null;

    public static PayHelper getInstance() {
        if (_instance == null) {
            _instance = new PayHelper();
        }
        return _instance;
    }

    /**
     * Static billing wrapper shared by all methods and listeners; it is null until setUpSkus runs,
     * so calling a pay or price method earlier throws a NullPointerException.
     */
    private static GoogleBillingUtil _gpPay = null;
    private List<String> needconsumeOrders;
    private List<String> consumedOrders;

    public void setUpSkus() {
        try {
            if (cacheManager == null)
                cacheManager = new GameOrderCache(BaseActivity.current);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Product lists are registered on GoogleBillingUtil before the listeners are attached and
        // build runs with the current activity.
        GoogleBillingUtil.setProducts(DistributionHelper.GP_STORE_IAP_LIST, DistributionHelper.GP_STORE_SUBS_LIST);

        _gpPay = GoogleBillingUtil.getInstance()
                .setOnPurchaseFinishedListener(new RGPurchaseFinishedListener())
                .setOnStartSetupFinishedListener(new RGStartSetUpListener())
                .setOnConsumeResponseListener(new RGPurchaseConsumeListener())
                .build(BaseActivity.current);
    }

    public void PayWithWebSign(float price, String orderId, String gameInfo, String cpExtData, String currency) {

    }

    /**
     * Retries the billing connection after a failed setup by scheduling reStartConnection on a 5
     * second timer, keeping at most one pending retry at a time.
     */
    public class RGStartSetUpListener implements GoogleBillingUtil.OnStartSetupFinishedListener {
        @Override
        public void onSetupSuccess() {
            stopSetupLoop();
        }

        /**
         * Example: SERVICE_TIMEOUT schedules a retry, while a code outside the four listed ones
         * cancels any pending retry and gives up.
         */
        @Override
        public void onSetupFail(int responseCode) {
            // retry only on transient connection problems
            if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                    || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                    || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                    || responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                this.startSetupLoop(responseCode);
            } else {
                this.stopSetupLoop();
            }
        }

        @Override
        public void onSetupError() {
            // Treated as a generic ERROR code, which is retried without limit because the retry
            // cap in startSetupLoop applies only to BILLING_UNAVAILABLE.
            this.startSetupLoop(BillingClient.BillingResponseCode.ERROR);
        }


        private int maxRetryTimes = 20;
        /**
         * Counts every retry scheduled over this listener's life and is never reset, not even by a
         * successful setup.
         */
        private int retryTimes = 0;
        private Timer _setupTimer = null;

        /**
         * The cap uses a strict greater-than: with a maximum of 20, retries are still scheduled
         * while the count is 0 through 20, so a BILLING_UNAVAILABLE failure stops only once 21
         * retries have been scheduled.
         */
        private void startSetupLoop(final int responseCode) {
            try {
                if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                        && this.retryTimes > this.maxRetryTimes) {
                    this.stopSetupLoop();
                    return;
                }
                // Cancels the previous timer first so repeated failures do not stack several
                // pending reconnects.
                this.stopSetupLoop();

                // delay for set up.
                this._setupTimer = new Timer();
                // The task runs on the Timer's own background thread, not the UI thread.
                this._setupTimer.schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        _gpPay.reStartConnection();
                    }
                }, 5000);

                // Incremented only after scheduling succeeds; if scheduling throws, the attempt is
                // not counted.
                this.retryTimes++;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Cancelling the Timer discards its unrun task; calling this with no timer does nothing.
         */
        private void stopSetupLoop() {
            try {
                if (this._setupTimer != null) {
                    this._setupTimer.cancel();
                    this._setupTimer = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Price and currency are read from the store before the purchase so the PayInfo records what
     * was shown; the uid argument is not used on this path, the user id comes from RGGameContext.
     */
    public void PayWithProductId(int exchangeID, String gameOrderId, int rmbPrice, String productId, String uid) {
        String priceVal = String.valueOf(_gpPay.getPriceVal(productId));
        String currencyCode = _gpPay.getCurrencyCode();

        try {
            if (cacheManager != null) {
                // Remove then put so the cache always holds the newest game order id for this
                // product, which the listener falls back to when the purchase carries no account
                // id.
                cacheManager.remove(productId);
                cacheManager.put(productId, gameOrderId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PayInfo info = new PayInfo(priceVal, exchangeID, currencyCode, "1", gameOrderId, rmbPrice, productId);
        // Queued before the purchase launches so the success listener can find it by product id.
        this.payInfoQueue.add(info);

        // The product counts as a subscription only if it appears in GP_STORE_SUBS_LIST; the
        // exchange id is passed as text, e.g. 12 becomes "12".
        if (this.isSubsIAP(productId)) {
            _gpPay.purchaseSubs(BaseActivity.current, productId, "" + exchangeID, gameOrderId, RGGameContext.getUserId());
        } else {
            _gpPay.purchaseInApp(BaseActivity.current, productId, "" + exchangeID, gameOrderId, RGGameContext.getUserId());
        }
    }

    private boolean isSubsIAP(String productId) {
        return Arrays.asList(DistributionHelper.GP_STORE_SUBS_LIST).contains(productId);
    }

    public void PayWithGooglePay(float price, String orderId, String cpExtData, String currency, String productId, String uid) {
        _gpPay.purchaseInApp(BaseActivity.current, productId, cpExtData, orderId, uid);
    }

    /**
     * The PURCHASED count found by the last GetOrderListSizeAsync query.
     */
    private int orderListSize = 0;

    /**
     * Value stored by the last onGetOrderListSizeAsync; 0 until a query has finished.
     */
    public int getOrderListSize() {
        return orderListSize;
    }

    public void OpenWebPayInView(String url) {
        // Launched on the UI thread; a Custom Tab is tried first and a plain ACTION_VIEW intent is
        // used if launchUrl throws.
        BaseActivity.current.runOnUiThread(() -> {
            Uri uri = Uri.parse(url);
            try {
                new CustomTabsIntent.Builder().build().launchUrl(BaseActivity.current, uri);
            } catch (Exception e) {
                BaseActivity.current.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    public void consumeOneGoodsBySign(String sign, String orderId) {

    }

    public String getCurrencyCode() {
        return _gpPay.getCurrencyCode();
    }

    public String getPriceById(String productId) {
        // Prepends the fixed store product prefix, so an id of 30 is looked up as the same store
        // product getPriceValRate and getPriceCodePos use.
        productId = "gp.topheroes.product_" + productId;
        return _gpPay.getProductPriceById(productId);
    }

    public String getPriceValById(String productId) {
        productId = "gp.topheroes.product_" + productId;
        return "" + _gpPay.getPriceVal(productId);
    }

    /**
     * Unlike getPriceById, these two take the full store product id unchanged.
     */
    public String getPriceTextByGoodsId(String productId) {
        return _gpPay.getProductPriceById(productId);
    }

    public String getPriceNumberByGoodsId(String productId) {
        return "" + _gpPay.getPriceVal(productId);
    }

    /**
     * Divides the store's original price of the fixed 30 product by 30; for example an original
     * price of 4.5 gives 0.15.
     */
    public float getPriceValRate() {
        String productId = "gp.topheroes.product_30";
        int priceVal = 30;
        float originPrice = _gpPay.getProductOriginPriceById(productId);
        return originPrice / priceVal;
    }

    public String getPriceCodePos() {
        String productId = "gp.topheroes.product_30";
        String priceText = _gpPay.getProductPriceById(productId);
        // Matched against one character, so the pattern succeeds only for a digit: "29,00 €" gives
        // right and "$4.99" gives left.
        Pattern pattern = Pattern.compile("[0-9]*");
        String curChar = "" + priceText.charAt(0);
        if (pattern.matcher(curChar).matches())
            return "right";

        return "left";
    }

    /**
     * Currency.getInstance throws for a null or unknown code, and the catch then returns the raw
     * code; the symbol follows the default locale, so USD may give $ in one locale and US$ in
     * another.
     */
    public String getStoreCurrencySign() {
        String curCode = this.getCurrencyCode();
        try {
            // 判断设备支持币种，避免app崩溃
            Currency currency = Currency.getInstance(curCode);
            if (currency == null) {
                return curCode;
            }
            // 获取货币单位符号
            return currency.getSymbol();
        }catch (Exception ex){
            ex.printStackTrace();
            return curCode;
        }
    }


    /**
     * First-in, first-out record of purchases started by PayWithProductId; entries leave through
     * dequeueFirstMatchPayInfo on a success or lost-order match, or through
     * removeFirstPendingPayInfo on failure.
     */
    private List<PayInfo> payInfoQueue = new ArrayList<>();

    /**
     * Snapshot of one purchase request; the shown code reads only its exchange id, order id and
     * product id back.
     */
    public class PayInfo {
        String payPrice;
        int payExchangeId;
        String payCurrency;
        String quantity;
        String orderId;
        int rmbPrice;
        String platformPriceId;

        PayInfo(String payPrice, int payExchangeId, String payCurrency, String quantity, String orderId, int rmbPrice, String platformPriceId) {
            this.payPrice = payPrice;
            this.payExchangeId = payExchangeId;
            this.payCurrency = payCurrency;
            this.quantity = quantity;
            this.orderId = orderId;
            this.rmbPrice = rmbPrice;
            this.platformPriceId = platformPriceId;
        }

        public String getPlatformPriceId() {
            return this.platformPriceId;
        }

        public String getPayPrice() {
            return payPrice;
        }

        public int getPayExchangeId() {
            return payExchangeId;
        }

        public String getPayCurrency() {
            return payCurrency;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getOrderId() {
            return orderId;
        }

        public int getRMBPrice() {
            return this.rmbPrice;
        }
    }


    public class RGPurchaseFinishedListener implements GoogleBillingUtil.OnPurchaseFinishedListener {
        @Override
        public void onPurchaseSuccess(List<Purchase> purchases) {
            Log.e("RGPurchaseFinished", "onPurchaseSuccess!!!!!!!!");

            String payResult = "";

            try {
                Purchase purchase = purchases.get(0);
                JSONObject json = new JSONObject();

                List<String> _productIds = purchase.getProducts();
                String productId = _productIds.isEmpty() ? "" : _productIds.get(0);

                json.put("result", 1);
                json.put("pay_method", CHANNEL_GOOGLE);
                json.put("signData", purchase.getOriginalJson());
                json.put("signature", purchase.getSignature());
                String tmpOrderId = purchase.getOrderId();
                json.put("channelOrderId", tmpOrderId != null ? tmpOrderId : "");
                json.put("errMsg", "");

                String paySID = "";
                AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                // The queue entry is removed here whatever the purchase state, so a PENDING
                // purchase also uses up its match.
                PayInfo payInfo = dequeueFirstMatchPayInfo(productId);

                if (identifiers != null)
                    paySID = identifiers.getObfuscatedAccountId();

                if ((paySID == null || paySID.isEmpty()) && payInfo != null) {
                    paySID = payInfo.getOrderId();
                }

                if (paySID == null || paySID.isEmpty()) {
                    try {
                        // If cacheManager is null the exception is caught and paySID stays empty;
                        // if the cache returns null, JSONObject.put with a null value leaves
                        // gameOrderId out.
                        paySID = cacheManager.get(productId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                json.put("gameOrderId", paySID);

                json.put("platformPriceId", productId);


                // Only a PURCHASED result gets an exchangeId, and only when a queue entry matched;
                // purchases that are not acknowledged yet are acknowledged here.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (payInfo != null) {
                        json.put("exchangeId", payInfo.getPayExchangeId());
                    }
                    if (!purchase.isAcknowledged()) {
                        _gpPay.acknowledgePurchase(purchase);
                    }

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // payment not completed yet; tell the user it is pending
                    Log.i("pay", "Purchase pending,need to check");
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("title", "ui_tips_title");
                    params.put("msg", "app_pay_pending");
                    UnityMessage.send("PayShowPrompt", params);
                    // Returns before PayOnComplete, so a pending purchase produces only the
                    // prompt; any state other than PURCHASED or PENDING falls through and is
                    // reported without acknowledgement.
                    return;// not finish
                }

                payResult = json.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If building the JSON threw, an empty string is sent as the result.
            UnityMessage.send("PayOnComplete", payResult);
        }

        @Override
        public void onPurchaseFail(int responseCode) {

            Log.e("RGPurchaseFinished", "onPurchaseFail!!!!!!!!" + responseCode);
            // An already-owned item triggers a lost-order query, so the owned purchase is resent
            // through PayResendGoodsList.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                PayHelper.getInstance().checkLostOrders();
            }
            // The failure carries no product id, so the oldest queued entry is dropped.
            removeFirstPendingPayInfo();
            String payResult = "";
            try {
                JSONObject json = new JSONObject();

                json.put("result", 0);
                // For example response code 1 (USER_CANCELED) produces the message
                // GP_ERROR_CODE_1.
                json.put("errMsg", "GP_ERROR_CODE_" + responseCode);
                payResult = json.toString();
            } catch (Exception ex) {
            }//Json exception.

            UnityMessage.send("PayOnComplete", payResult);
        }

        @Override
        public void onPurchaseError() {
            String payResult = "";
            try {
                JSONObject json = new JSONObject();

                json.put("result", 0);
                json.put("errMsg", "GP_ERROR_SERVICE_NOT_SETUP");
                payResult = json.toString();
            } catch (Exception ex) {
            }//Json exception.

            UnityMessage.send("PayOnComplete", payResult);
            Log.e("RGPurchaseFinished", "onPurchaseError!!!!!!!!");
        }

    }

    /**
     * Retries a failed consume of a purchase token on a 2 second timer, counting attempts
     * separately for each token.
     */
    public class RGPurchaseConsumeListener implements GoogleBillingUtil.OnConsumeResponseListener {
        @Override
        public void onConsumeSuccess(String token) {
            this.stopConsumeLoop(token);
        }

        @Override
        public void onConsumeFail(int responseCode, String token) {
            // retry only on transient errors
            if (responseCode == BillingClient.BillingResponseCode.ERROR
                    || responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                    || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                this.startConsumeLoop(token);
            } else {
                this.stopConsumeLoop(token);
            }
        }


        private int retryMaxTimes = 5;
        /**
         * Per-token attempt counts; they are never removed, not even after a successful consume.
         */
        Map<String, Integer> retryTimes = new HashMap<>();
        Map<String, Timer> _consumeTimers = new HashMap<String, Timer>();

        private void startConsumeLoop(final String token) {
            Integer count = this.retryTimes.get(token);
            int times = count == null ? 0 : count.intValue();
            // With a maximum of 5 and a strict greater-than, retries are scheduled while the count
            // is 0 through 5, so the seventh failure for one token stops the loop.
            if (times > this.retryMaxTimes) {
                this.stopConsumeLoop(token);
                return;
            }

            try {
                // Cancels any earlier timer for this token so only one consume retry per token is
                // pending.
                this.stopConsumeLoop(token);

                Timer consumeTimer = new Timer();
                consumeTimer.schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();
                        // Runs on the Timer's background thread and rebuilds the ConsumeParams
                        // from the token alone.
                        _gpPay.consumeAsync(consumeParams);
                    }
                }, 2000);

                // add into timer manager
                _consumeTimers.put(token, consumeTimer);


                times++;
                this.retryTimes.put(token, times);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Removes the token's timer but keeps its retry count.
         */
        private void stopConsumeLoop(String token) {
            try {
                Timer timer = this._consumeTimers.get(token);
                if (timer != null) {
                    timer.cancel();
                    this._consumeTimers.remove(token);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void consumeGoods(String goodsSign) {
        _gpPay.doConsumesPurchases();
    }

    public void consumeOneGoods(final String appVerifySign) {
        _gpPay.doConsumeSinglePurchase(appVerifySign);
    }

    public void consumeOneGoodsBySku(final String sku) {
        // The cache entry is cleared even for subscriptions, which are then returned from without
        // being consumed.
        try {
            if (cacheManager != null)
                cacheManager.remove(sku);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // not consume
        if (this.isSubsIAP(sku)) {
            return;
        }

        _gpPay.consumePurchaseByProductId(sku);
    }

    public void checkCanConsumedOrders() {
        // Lists the order ids of owned in-app purchases that may be consumed, whatever their
        // purchase state, and sends them only when the list is not empty.
        _gpPay.queryPurchasesInApp(new GoogleBillingUtil.HandleQueryPurchase() {
            @Override
            public void execute(List<Purchase> list) {
                if (list != null) {
                    JSONArray array = new JSONArray();

                    List<String> purchaseSigns = new ArrayList<String>();
                    for (Purchase purchase : list) {
                        List<String> ids = purchase.getProducts();
                        String id = ids.isEmpty() ? null : ids.get(0);

                        // Skips ids containing both the fixed play-point prefix and the text rew,
                        // and any subscription id; purchases with no order id are also left out.
                        if (id != null
                                && id.contains("gp.topheroes.playpoint.") &&
                                id.contains("rew")) {
                            // not consume
                            continue;
                        } else if (PayHelper.this.isSubsIAP(id)) {
                            // not consume
                            continue;
                        }

                        String orderId = purchase.getOrderId();
                        if (orderId != null)
                            purchaseSigns.add(orderId);
                    }

                    if (!purchaseSigns.isEmpty()) {
                        try {
                            UnityMessage.send("PaycheckConsumedOrders", new JSONArray(purchaseSigns).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    public void checkLostOrders() {
        _gpPay.queryPurchasesInApp(new GoogleBillingUtil.HandleQueryPurchase() {
            @Override
            public void execute(List<Purchase> list) {
                // The raw query result is handed to checkLostOrders_OnResponse, which builds
                // PayResendGoodsList.
                PayHelper.this.checkLostOrders_OnResponse(list);
            }
        });
    }

    //Response: PayResendGoodsList


    void checkLostOrders_OnResponse(List<Purchase> list) {
        // A null list returns without sending anything; an empty list sends "[]".
        String payResult = "";

        do {
            if (list == null) {
                Log.d("PAY", "Lost Order payResult===null");
                return;
            }

            JSONArray orderList = new JSONArray();
            for (Purchase purchase : list) {

                // Only PURCHASED entries are resent; an entry whose JSON fails is skipped and the
                // rest are still sent.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    try {
                        JSONObject json = new JSONObject();

                        json.put("result", 1);
                        json.put("pay_method", CHANNEL_GOOGLE);
                        json.put("signData", purchase.getOriginalJson());
                        json.put("signature", purchase.getSignature());
                        String tmpOrderId = purchase.getOrderId();
                        json.put("channelOrderId", tmpOrderId != null ? tmpOrderId : "");
                        json.put("errMsg", "");

                        List<String> _productIds = purchase.getProducts();
                        String productId = _productIds.isEmpty() ? "" : _productIds.get(0);
                        String paySID = "";
                        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                        // Recovers the game order id the same way as onPurchaseSuccess and removes
                        // the matching queue entry as a side effect.
                        PayInfo payInfo = dequeueFirstMatchPayInfo(productId);

                        if (identifiers != null)
                            paySID = identifiers.getObfuscatedAccountId();

                        if ((paySID == null || paySID.isEmpty()) && payInfo != null) {
                            paySID = payInfo.getOrderId();
                        }

                        if (paySID == null || paySID.isEmpty()) {
                            try {
                                paySID = cacheManager.get(productId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        json.put("gameOrderId", paySID);

                        // Always an empty string here, unlike onPurchaseSuccess, which uses the
                        // queued exchange id.
                        json.put("exchangeId", "");

                        json.put("platformPriceId", productId);

                        orderList.put(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            payResult = orderList.toString();

        } while (false);
        UnityMessage.send("PayResendGoodsList", payResult);
    }


    public void getOrderListSizeAsync() {
        _gpPay.queryPurchasesInApp(new GoogleBillingUtil.HandleQueryPurchase() {
            @Override
            public void execute(List<Purchase> list) {
                PayHelper.this.onGetOrderListSizeAsync(list);
            }
        });
    }


    /**
     * Counts PURCHASED entries that have an order id or, failing that, a product id; for example
     * one PENDING, one PURCHASED with an order id and one PURCHASED with only a product id give 2.
     */
    void onGetOrderListSizeAsync(List<Purchase> list) {
        int size = 0;
        String payResult = "";

        do {
            // A null list leaves the size at 0, which is still stored and sent as {"size":0}.
            if (list == null) {
                break;
            }

            JSONArray orderList = new JSONArray();

            List<String> purchaseSigns = new ArrayList<String>();
            for (Purchase purchase : list) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String orderId = purchase.getOrderId();
                    if (orderId != null) {
                        purchaseSigns.add(orderId);
                        continue;
                    }
                    List<String> ids = purchase.getProducts();
                    String id = ids.isEmpty() ? null : ids.get(0);

                    if (id != null) {
                        purchaseSigns.add(id);
                    }
                }
            }
            size = purchaseSigns.size();
        } while (false);
        orderListSize = size;

        payResult = "";
        try {
            JSONObject json = new JSONObject();

            json.put("size", size);

            payResult = json.toString();
        } catch (Exception ex) {
        }

        UnityMessage.send("OnGetOrderListSizeAsync", payResult);
    }

    /**
     * Returns the oldest queued entry whose product id equals the given one, so two purchases of
     * the same product are matched in the order they were started; returns null when none matches.
     */
    public PayInfo dequeueFirstMatchPayInfo(String productId) {
        PayInfo payInfo = null;
        int size = this.payInfoQueue.size();
        for (int i = 0; i < size; i++) {
            payInfo = this.payInfoQueue.get(i);

            if (payInfo.getPlatformPriceId().equals(productId)) {
                this.payInfoQueue.remove(i);
                return payInfo;
            }
        }

        return null;
    }

    /**
     * Removes and returns the head of the queue, or null when it is empty.
     */
    public PayInfo removeFirstPendingPayInfo() {
        if (!this.payInfoQueue.isEmpty()) {
            PayInfo res = this.payInfoQueue.get(0);
            this.payInfoQueue.remove(0);
            return res;
        }
        return null;
    }

    public void PayWithWebV2(double moneyAmount, String subject, String productId, String token, String salt, int packageCode, int urlcode) {

    }
}
