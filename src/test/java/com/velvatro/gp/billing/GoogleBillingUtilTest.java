/*
 * Swaps GoogleBillingUtil's static product-detail lists for fixed products built by TestBilling.
 * It checks the price and currency lookups, both those exposed to Unity and those on the util
 * itself. It also checks that back-to-back pay errors show a single toast. The lists are static
 * and shared across the JVM, so the originals are captured when the test object is built and put
 * back after each test.
 */
package com.velvatro.gp.billing;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.TestBilling;
import com.velvatro.UnityLog;
import com.velvatro.app.main.R;
import com.velvatro.gp.AppActivity;
import com.velvatro.util.RGAndroidUnityHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The store's price and currency lookups, and the setup error toast. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingUtilTest {
    /**
     * JUnit builds a new instance for each test, so these fields hold the lists as they were
     * before that test replaced them.
     */
    private final List<ProductDetails> inApp = GoogleBillingUtil.ProductDetailsList;
    private final List<ProductDetails> subs = GoogleBillingUtil.SubsProductDetailsList;

    @After
    public void restoreDetails() {
        GoogleBillingUtil.ProductDetailsList = inApp;
        GoogleBillingUtil.SubsProductDetailsList = subs;
    }

    @Test
    public void priceAndCurrencyLookups() throws Exception {
        UnityLog.start();
        // Amounts are in millionths: 120_000_000 becomes "120.0" and 3_490_000 becomes 3.49f in
        // the checks below.
        GoogleBillingUtil.ProductDetailsList = List.of(
                TestBilling.product("eu", ProductType.INAPP, "12,99 €", 12_990_000, "EUR"),
                TestBilling.product("jp", ProductType.INAPP, "¥120", 120_000_000, "JPY"));
        GoogleBillingUtil.SubsProductDetailsList = List.of(
                TestBilling.product("pass", ProductType.SUBS, "£3.49", 3_490_000, "GBP"));
        GoogleBillingUtil util = GoogleBillingUtil.getInstance();

        // The price text comes back exactly as given, with the comma and the symbol after the
        // number.
        assertEquals("12,99 €", RGAndroidUnityHelper.getPriceTextByGoodsId("eu"));
        assertEquals("120.0", RGAndroidUnityHelper.getPriceNumberByGoodsId("jp"));
        // Subscription ids are found through the SUBS list as well.
        assertEquals("£3.49", util.getProductPriceById("pass"));
        assertEquals(3.49f, util.getPriceVal("pass"), 0f);
        // An unknown id gives an empty price text and a value of 0.
        assertEquals("", util.getProductPriceById("none"));
        assertEquals(0f, util.getPriceVal("none"), 0f);
        assertEquals("GBP", util.getCurrencyByProductId("pass"));
        assertEquals("JPY", util.getCurrencyByProductId("jp"));
        // For an unknown id, the currency falls back to the store currency, which
        // getStoreCurrencyCode also reports as EUR with these lists.
        assertEquals("EUR", util.getCurrencyByProductId("none"));
        assertEquals("EUR", RGAndroidUnityHelper.getStoreCurrencyCode());
        assertEquals("€", RGAndroidUnityHelper.getStoreCurrencySign());

        // With both lists empty, every currency lookup gives USD, even for an id that was found
        // before.
        GoogleBillingUtil.ProductDetailsList = new ArrayList<>();
        GoogleBillingUtil.SubsProductDetailsList = new ArrayList<>();
        assertEquals("USD", util.getCurrencyCode());
        assertEquals("USD", util.getCurrencyByProductId("pass"));
    }

    @Test
    public void showPayErrorShowsOneToastOnly() throws Exception {
        AppActivity activity = UnityLog.start();
        GoogleBillingUtil util = GoogleBillingUtil.getInstance();
        // errShowFlag is reset through reflection, so earlier tests do not decide whether this
        // test's first error shows a toast.
        Field shown = GoogleBillingUtil.class.getDeclaredField("errShowFlag");
        shown.setAccessible(true);
        shown.set(util, false);

        // Two errors in a row give one toast, carrying the text for the first code.
        util.showPayError(BillingResponseCode.SERVICE_TIMEOUT);
        util.showPayError(BillingResponseCode.ITEM_UNAVAILABLE);
        UnityLog.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.gp_error1), ShadowToast.getTextOfLatestToast());

        // Only after the flag is cleared again does the next error show its own message,
        // gp_error8.
        shown.set(util, false);
        util.showPayError(BillingResponseCode.USER_CANCELED);
        UnityLog.idle();
        assertEquals(activity.getString(R.string.gp_error8), ShadowToast.getTextOfLatestToast());
    }
}
