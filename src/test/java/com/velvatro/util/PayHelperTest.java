/*
 * Exercises PayHelper through the static RGAndroidUnityHelper calls that Unity makes, with
 * TestBilling supplying what the Play store returns. Purchases are queued with deliver or hold,
 * and each outcome is read back from the messages UnityLog recorded for Unity. Every test starts
 * from a cleared PayHelper singleton and cleared billing state, and calls are followed by
 * UnityLog.idle before their messages are read.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.TestBilling;
import com.velvatro.UnityLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Play purchase, order queries, consumes and the retry rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class PayHelperTest {
    /**
     * Product ids used by the tests. REWARD is the one that checkCanConsumedOrders leaves out of
     * its list below.
     */
    private static final String P1 = "gp.topheroes.product_1";
    private static final String P2 = "gp.topheroes.product_2";
    private static final String REWARD = "gp.topheroes.playpoint.reward_1";

    /**
     * Runs before each test so that no purchase, cached order or retry timer carries over from
     * another test.
     */
    @Before
    public void freshPayHelper() throws Exception {
        Field instance = PayHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestBilling.clear();
        UnityLog.start();
    }

    @Test
    public void payWithProductIdAnswersCancelPaidOwnedAndPending() throws Exception {
        // With nothing delivered, the flow ends as canceled: PayOnComplete carries result 0 and
        // the error text built from USER_CANCELED.
        RGAndroidUnityHelper.payWithProductId(11, "ord-A", 99, P1, "tz");
        UnityLog.idle();
        JSONObject cancel = new JSONObject(UnityLog.last("PayOnComplete"));
        assertEquals(0, cancel.getInt("result"));
        assertEquals("GP_ERROR_CODE_" + BillingResponseCode.USER_CANCELED, cancel.getString("errMsg"));

        // Play hands over the paid purchase of the order Unity asked for.
        Purchase paid = TestBilling.deliver(P2, PurchaseState.PURCHASED, null);
        RGAndroidUnityHelper.payWithProductId(12, "ord-B", 499, P2, "tz");
        UnityLog.idle();
        List<String> done = UnityLog.contents("PayOnComplete");
        // Index 0 is the cancel from above and index 1 is this order's success. Its channelOrderId
        // is Play's order id and its gameOrderId is Unity's.
        JSONObject ok = new JSONObject(done.get(1));
        assertEquals(1, ok.getInt("result"));
        assertEquals("ord-B", ok.getString("gameOrderId"));
        assertEquals(12, ok.getInt("exchangeId"));
        assertEquals(P2, ok.getString("platformPriceId"));
        assertEquals(paid.getOrderId(), ok.getString("channelOrderId"));
        // The flow for an item still owned fails and resends it, its order id from the cache.
        assertEquals("GP_ERROR_CODE_" + BillingResponseCode.ITEM_ALREADY_OWNED,
                new JSONObject(done.get(2)).getString("errMsg"));
        JSONObject resent = new JSONArray(UnityLog.last("PayResendGoodsList")).getJSONObject(0);
        assertEquals("ord-B", resent.getString("gameOrderId"));
        // signData holds purchase JSON whose acknowledged flag is already true by the time it is
        // resent.
        assertTrue(new JSONObject(resent.getString("signData")).getBoolean("acknowledged"));

        // A pending purchase adds no PayOnComplete message, so the count stays at three. Instead
        // it asks Unity to show the app_pay_pending prompt.
        TestBilling.deliver("gp.topheroes.product_3", PurchaseState.PENDING, "ord-C");
        UnityLog.idle();
        assertEquals(3, UnityLog.contents("PayOnComplete").size());
        JSONObject prompt = new JSONObject(UnityLog.last("PayShowPrompt"));
        assertEquals("app_pay_pending", prompt.getString("msg"));
    }

    @Test
    public void queuedOrdersOfOneProductMatchOldestFirst() throws Exception {
        TestBilling.deliver(P1, PurchaseState.PURCHASED, null);
        RGAndroidUnityHelper.payWithProductId(1, "first", 99, P1, "tz");
        RGAndroidUnityHelper.payWithProductId(2, "second", 99, P1, "tz");
        UnityLog.idle();
        // Two orders for the same product wait on one paid purchase, and the purchase goes to the
        // one placed first, exchange 1.
        JSONObject ok = new JSONObject(UnityLog.contents("PayOnComplete").get(0));
        assertEquals(1, ok.getInt("exchangeId"));
        assertEquals("first", ok.getString("gameOrderId"));
    }

    @Test
    public void pricesComeFromTheStore() {
        UnityLog.idle();
        assertEquals("$0.99", RGAndroidUnityHelper.getPriceTextByGoodsId(P1));
        assertEquals("4.99", RGAndroidUnityHelper.getPriceNumberByGoodsId(P2));
        assertEquals("$4.99", RGAndroidUnityHelper.getPriceTextByGoodsId("gp.topheroes.subs_monthly"));
        // The rate string must equal String.valueOf(29.99f / 30) exactly, float rounding included.
        assertEquals(String.valueOf(29.99f / 30), RGAndroidUnityHelper.getStorePriceRate());
        assertEquals("USD", RGAndroidUnityHelper.getStoreCurrencyCode());
        assertEquals("$", RGAndroidUnityHelper.getStoreCurrencySign());
    }

    @Test
    public void orderQueriesAndConsumes() throws Exception {
        Purchase p1 = TestBilling.hold(P1, PurchaseState.PURCHASED, "ord-1");
        TestBilling.hold(REWARD, PurchaseState.PURCHASED, null);
        // Only P1's held purchase is listed as consumable, by its Play order id. The REWARD
        // purchase is left out.
        RGAndroidUnityHelper.checkCanConsumedOrders();
        UnityLog.idle();
        JSONArray consumable = new JSONArray(UnityLog.last("PaycheckConsumedOrders"));
        assertEquals(1, consumable.length());
        assertEquals(p1.getOrderId(), consumable.getString(0));

        TestBilling.hold("gp.topheroes.product_3", PurchaseState.PENDING, null);
        // CheckLostOrders resends the two purchased items but not the pending product_3. P1 comes
        // first, with its cached game order id and an empty exchangeId, then REWARD. The size of 2
        // also leaves out the pending one.
        RGAndroidUnityHelper.CheckLostOrders();
        RGAndroidUnityHelper.GetOrderListSizeAsync();
        UnityLog.idle();
        JSONArray lost = new JSONArray(UnityLog.last("PayResendGoodsList"));
        assertEquals(2, lost.length());
        assertEquals("ord-1", lost.getJSONObject(0).getString("gameOrderId"));
        assertEquals("", lost.getJSONObject(0).getString("exchangeId"));
        assertEquals(REWARD, lost.getJSONObject(1).getString("platformPriceId"));
        assertEquals(2, new JSONObject(UnityLog.last("OnGetOrderListSizeAsync")).getInt("size"));
        assertEquals(2, RGAndroidUnityHelper.GetOrderListSize());

        // Both consumes run before the size is refreshed, so the 0 below covers the purchase found
        // by order id and the one found by product id.
        RGAndroidUnityHelper.consumeOneGoods(p1.getOrderId());
        RGAndroidUnityHelper.consumeOneGoodsBySku(REWARD);
        UnityLog.idle();
        RGAndroidUnityHelper.GetOrderListSizeAsync();
        UnityLog.idle();
        assertEquals(0, RGAndroidUnityHelper.GetOrderListSize());

        TestBilling.hold(P2, PurchaseState.PURCHASED, null);
        TestBilling.hold(P2, PurchaseState.PURCHASED, null);
        // An empty argument to consumeGoods consumes both held P2 purchases, leaving the size at
        // 0.
        RGAndroidUnityHelper.consumeGoods("");
        UnityLog.idle();
        RGAndroidUnityHelper.GetOrderListSizeAsync();
        UnityLog.idle();
        assertEquals("{\"size\":0}", UnityLog.last("OnGetOrderListSizeAsync"));
    }

    @Test
    public void payWithGooglePayBuysTheProductId() throws Exception {
        TestBilling.hold(P1, PurchaseState.PURCHASED, null);
        // ITEM_ALREADY_OWNED shows that the purchase is made for the product id P1, the one
        // already held.
        RGAndroidUnityHelper.PayWithGooglePay(0.99f, "ord", "ext", "USD", P1, "uid");
        UnityLog.idle();
        assertEquals("GP_ERROR_CODE_" + BillingResponseCode.ITEM_ALREADY_OWNED,
                new JSONObject(UnityLog.last("PayOnComplete")).getString("errMsg"));
    }

    @Test
    public void setupAndConsumeRetriesStopAtTheirLimits() throws Exception {
        PayHelper helper = PayHelper.getInstance();
        PayHelper.RGStartSetUpListener setup = helper.new RGStartSetUpListener();
        Field timer = PayHelper.RGStartSetUpListener.class.getDeclaredField("_setupTimer");
        timer.setAccessible(true);
        // The setup listener keeps a retry timer for BILLING_UNAVAILABLE through 21 failures (i
        // from 0 to 20) and drops it on the 22nd. SERVICE_DISCONNECTED still schedules a retry
        // after that, while DEVELOPER_ERROR clears the timer.
        for (int i = 0; i <= 20; i++) {
            setup.onSetupFail(BillingResponseCode.BILLING_UNAVAILABLE);
            assertNotNull("retry " + i, timer.get(setup));
        }
        setup.onSetupFail(BillingResponseCode.BILLING_UNAVAILABLE);
        assertNull(timer.get(setup));
        setup.onSetupFail(BillingResponseCode.SERVICE_DISCONNECTED);
        assertNotNull(timer.get(setup));
        setup.onSetupFail(BillingResponseCode.DEVELOPER_ERROR);
        assertNull(timer.get(setup));

        PayHelper.RGPurchaseConsumeListener consume = helper.new RGPurchaseConsumeListener();
        // Consume retries are kept per key in _consumeTimers. ERROR keeps a timer for "t" through
        // six failures, and the seventh, here SERVICE_TIMEOUT, leaves none. SERVICE_DISCONNECTED
        // schedules one for "u", success on "u" removes it, and ITEM_NOT_OWNED on "v" schedules
        // nothing.
        for (int i = 0; i <= 5; i++) {
            consume.onConsumeFail(BillingResponseCode.ERROR, "t");
            assertTrue("retry " + i, consume._consumeTimers.containsKey("t"));
        }
        consume.onConsumeFail(BillingResponseCode.SERVICE_TIMEOUT, "t");
        assertFalse(consume._consumeTimers.containsKey("t"));
        consume.onConsumeFail(BillingResponseCode.SERVICE_DISCONNECTED, "u");
        assertTrue(consume._consumeTimers.containsKey("u"));
        consume.onConsumeSuccess("u");
        consume.onConsumeFail(BillingResponseCode.ITEM_NOT_OWNED, "v");
        assertTrue(consume._consumeTimers.isEmpty());
    }
}
