/*
 * Robolectric tests that call the static bridge methods of RGAndroidUnityHelper and check what
 * they pass on. Results are read back from two places: messages sent to Unity, taken from
 * UnityLog, and lines logged under the "AppsFlyer" and "FirebaseAnalytics" tags, taken from
 * ShadowLog. Each test first calls UnityLog.start, which returns the running AppActivity the
 * helper works against.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** AppsFlyer and Firebase analytics through RGAndroidUnityHelper. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Keeps only the message text of each item, so assertions can match whole lines with
     * List.contains; the failure message prints the whole list.
     */
    private static List<String> logs(String tag) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            result.add(item.msg);
        }
        return result;
    }

    @Test
    public void appsFlyerEventsAndConversionData() throws Exception {
        UnityLog.start();

        // Conversion data reaches Unity as a JSON string under "OnAFConversionData", and here it
        // describes an organic first launch.
        RGAndroidUnityHelper.getAFConversionData();
        JSONObject conversion = new JSONObject(UnityLog.last("OnAFConversionData"));
        assertEquals("Organic", conversion.getString("af_status"));
        assertTrue(conversion.getBoolean("is_first_launch"));

        RGAndroidUnityHelper.postNormalEvent("level_up", "{\"lv\":5}");
        // "{lv" is not valid JSON, yet the expected line "logEvent bad_json {}" shows the event is
        // still logged, with an empty value map.
        RGAndroidUnityHelper.postNormalEvent("bad_json", "{lv");
        RGAndroidUnityHelper.OnUserRegister();
        RGAndroidUnityHelper.postPurchaseEvent("af_purchase", "USD", "1.99", "p1", "Gems", "d");
        RGAndroidUnityHelper.acceptDMA();
        List<String> af = logs("AppsFlyer");
        assertTrue(af.toString(), af.contains("logEvent level_up {lv=5}"));
        assertTrue(af.toString(), af.contains("logEvent bad_json {}"));
        assertTrue(af.toString(), af.contains("logEvent af_complete_registration {}"));
        // findFirst().get() throws if no purchase line was logged, which fails the test. Only the
        // presence of each key=value pair is checked, not their order.
        String purchase = af.stream().filter(s -> s.startsWith("logEvent af_purchase ")).findFirst().get();
        for (String kv : new String[]{"af_revenue=1.99", "af_currency=USD", "af_content_id=p1", "af_content=Gems"}) {
            assertTrue(purchase, purchase.contains(kv));
        }
        assertTrue(af.toString(), af.stream().anyMatch(s -> s.startsWith("setConsentData")
                && s.contains("hasConsentForDataUsage=true") && s.contains("hasConsentForAdsPersonalization=true")));

        // Reading the id twice and comparing checks that it stays the same across calls.
        String afId = RGAndroidUnityHelper.getAppsFlyerId();
        assertFalse(afId.isEmpty());
        assertEquals(afId, RGAndroidUnityHelper.getAppsFlyerId());
    }

    @Test
    public void firebaseIdAndEvents() {
        AppActivity activity = UnityLog.start();

        // The helper must hand out the same id that FirebaseAnalytics gives as the app instance id
        // for this activity.
        assertEquals(FirebaseAnalytics.getInstance(activity).getAppInstanceId().getResult(),
                RGAndroidUnityHelper.getFirebaseId());
        RGAndroidUnityHelper.postFirebasePurchaseEvent("purchase", "USD", "1.99", "p1", "Gems", "d");
        RGAndroidUnityHelper.reportException("E1", "boom");
        List<String> fb = logs("FirebaseAnalytics");
        // The exact line fixes the Firebase parameter names that the purchase arguments map to:
        // currency, description, item_id, item_name and value.
        assertTrue(fb.toString(), fb.contains("purchase {currency=USD, description=d, item_id=p1, item_name=Gems, value=1.99}"));
        assertTrue(fb.toString(), fb.contains("app_exception {code=E1, tip=boom}"));
    }
}
