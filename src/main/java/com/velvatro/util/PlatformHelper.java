/*
 * Singleton bridge that Unity calls for attribution, analytics, sign-in, sharing, store links and
 * upgrades. initPlatformApi sets up billing SKUs, AppsFlyer and Firebase, and their asynchronous
 * callbacks fill conversionData and CurrentFirebaseId, which hold empty values until those
 * callbacks arrive. Sign-in results and some queries go back to Unity as named UnityMessage events
 * rather than as return values. Most SDK calls take BaseActivity.current as their context, so that
 * activity must be set before those methods run.
 */
package com.velvatro.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvatro.BaseActivity;
import com.velvatro.googlelogin.GoogleSignInManager;
import com.velvatro.gp.billing.GoogleBillingUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.Unit;

/**
 * Joins Unity's platform calls to the project's classes and the platform SDKs (AppsFlyer,
 * Firebase analytics, Google sign-in, Play Games).
 */
public class PlatformHelper {
    private static final String TAG = "PlatformHelper";
    /**
     * The AppsFlyer dev key of this build; empty until one is set for a release.
     */
    private static final String AF_DEV_KEY = "";
    private static PlatformHelper _instance;

    /**
     * Set by the Firebase app-instance-id success callback, and empty until that callback fires.
     */
    public String CurrentFirebaseId = "";
    /**
     * Each AppsFlyer conversion callback replaces the whole map; it stays empty until the first
     * callback.
     */
    private Map<String, Object> conversionData = new HashMap<>();

    public static PlatformHelper getInstance() {
        if (_instance == null) {
            _instance = new PlatformHelper();
        }
        return _instance;
    }

    public void initPlatformApi() {
        PayHelper.getInstance().setUpSkus();

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                conversionData = data;
            }

            @Override
            public void onConversionDataFail(String error) {
                Log.e(TAG, "onConversionDataFail: " + error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.e(TAG, "onAttributionFailure: " + error);
            }
        }, BaseActivity.current);
        // init registers the listener and start begins the session; conversion data arrives later
        // through the listener.
        AppsFlyerLib.getInstance().start(BaseActivity.current);

        FirebaseAnalytics.getInstance(BaseActivity.current).getAppInstanceId()
                .addOnSuccessListener(id -> CurrentFirebaseId = id);
    }

    public void onResumeEvent() {
    }

    public void onPauseEvent() {
    }

    public void handleEnterGame() {
    }

    public void onDestroy() {
        GoogleBillingUtil.endConnection();
    }

    /**
     * Handles the return from the install-permission screen opened with
     * RGUpgradeHelper.ApkPermCode. Below Android 8.0 no per-app permission exists, so the install
     * goes ahead without a check.
     */
    public void onActivityResultPlatform(int requestCode, int resultCode, Intent data) {
        // install only once the user allowed it, or declining would open the settings again
        if (requestCode == RGUpgradeHelper.ApkPermCode && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BaseActivity.current.getPackageManager().canRequestPackageInstalls())) {
            RGUpgradeHelper.installApk();
        }
    }

    public void getAppsflyerUserConversionDataStr() {
        // Serialises whatever conversionData holds at this moment, so a call made before the
        // AppsFlyer callback sends "{}".
        UnityMessage.send("OnAFConversionData", new JSONObject(conversionData).toString());
    }

    public void OnUserRegister() {
        postNormalEvent("af_complete_registration", new HashMap<>());
    }

    public void acceptDMA() {
        // Marks the user as a GDPR subject who consents both to data usage and to ad
        // personalisation.
        AppsFlyerLib.getInstance().setConsentData(AppsFlyerConsent.forGDPRUser(true, true));
    }

    public void setUserID(String id) {
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }

    public String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(BaseActivity.current);
    }

    public void postNormalEvent(String eventName, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(BaseActivity.current, eventName, values);
    }

    /**
     * amount stays a string in af_revenue; for example, ("USD", "4.99", "gem_pack", ...) logs
     * af_revenue "4.99" with af_currency "USD".
     */
    public void postPurchaseEvent(String eventName, String currency, String amount, String productId, String productName, String desc) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_revenue", amount);
        values.put("af_currency", currency);
        values.put("af_content_id", productId);
        values.put("af_content", productName);
        values.put("af_description", desc);
        postNormalEvent(eventName, values);
    }

    /**
     * Carries the same fields as postPurchaseEvent but goes to Firebase: VALUE is also stored as a
     * string, and the description goes under a custom key.
     */
    public void postFirebasePurchaseEvent(String eventName, String currency, String amount, String productId, String productName, String desc) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.VALUE, amount);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, productId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, productName);
        params.putString("description", desc);
        FirebaseAnalytics.getInstance(BaseActivity.current).logEvent(eventName, params);
    }

    public void reportException(String exCode, String exTip) {
        Bundle params = new Bundle();
        params.putString("code", exCode);
        params.putString("tip", exTip);
        FirebaseAnalytics.getInstance(BaseActivity.current).logEvent("app_exception", params);
    }

    /**
     * google needs a non-empty client id, and googleplay asks PGSHelper whether Play Games info
     * can be fetched. Any other value, null included, gives false.
     */
    public boolean CanLogin(String pf) {
        if ("google".equals(pf)) {
            return !RGAndroidUnityHelper.gpClientId.isEmpty();
        }
        if ("googleplay".equals(pf)) {
            return PGSHelper.getInstance().isSupportGetPGSInfo();
        }
        return false;
    }

    /**
     * Google sign-in is asynchronous. The answer goes to Unity as OnLoginGoogleSuccess with
     * idToken, id and name, or as OnLoginGoogleFailed with err -1 and the message. Each call
     * builds a new manager and disposes of it in the callback after either outcome. googleplay
     * hands off to PGSHelper.SignIn.
     */
    public void getLoginCode(String pf) {
        if ("google".equals(pf)) {
            GoogleSignInManager manager = new GoogleSignInManager(BaseActivity.current);
            manager.setupGoogleSignIn(RGAndroidUnityHelper.gpClientId);
            manager.signIn((credential, err) -> {
                HashMap<String, Object> para = new HashMap<>();
                if (credential != null) {
                    para.put("idToken", credential.getIdToken());
                    para.put("id", credential.getId());
                    para.put("name", credential.getDisplayName());
                    UnityMessage.send("OnLoginGoogleSuccess", para);
                } else {
                    para.put("err", -1);
                    para.put("msg", err);
                    UnityMessage.send("OnLoginGoogleFailed", para);
                }
                manager.dispose();
                // The callback is a Kotlin function type, so it has to return Unit.
                return Unit.INSTANCE;
            });
        } else if ("googleplay".equals(pf)) {
            PGSHelper.getInstance().SignIn();
        }
    }

    public void LoginSNS(String sessionInfo) {
        try {
            // sessionInfo is JSON with a "pf" field, such as {"pf":"google"}; malformed JSON or a
            // missing pf is only logged, and no sign-in starts.
            getLoginCode(new JSONObject(sessionInfo).getString("pf"));
        } catch (Exception e) {
            Log.e(TAG, "LoginSNS: " + e);
        }
    }

    /**
     * snsType is a package name. When that app is installed, the text goes straight to it;
     * otherwise the system chooser opens. The text is title, a space, then link.
     */
    public void ShareWithSNS(String link, String title, String snsType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + link);
        intent.setType("text/plain");
        if (RGAndroidUnityHelper.isAppInstalled(snsType)) {
            intent.setPackage(snsType);
            BaseActivity.current.startActivity(intent);
        } else {
            BaseActivity.current.startActivity(Intent.createChooser(intent, null));
        }
    }

    public void CheckAgeGate() {
        UnityMessage.send("OnCheckAgeGate", RGAndroidUnityHelper.getDeviceCountry());
    }

    public String requestDeviceId() {
        return RGDeviceHelper.getAndroidId();
    }

    public String getAndroidId() {
        return RGDeviceHelper.getAndroidId();
    }

    /**
     * Tries the store app's market: link first, and falls back to the web page for the same
     * package when no activity resolves it.
     */
    public static void openStore() {
        Context context = BaseActivity.current;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

    public void openInAppReview() {
        openStore();
    }

    public void doUpgrade(String url) {
        RGUpgradeHelper.doUpgrade(url);
    }

    /**
     * Returns each top-level asset folder that has at least one entry, with its name as both key
     * and value; files at the root list no children and are dropped. An error stops the scan, and
     * the folders found so far are returned. For example, assets/packA/x.bin plus
     * assets/readme.txt gives {packA=packA}.
     */
    public Map<String, String> getPackageAssetPacks() {
        Map<String, String> packs = new HashMap<>();
        try {
            // list("") also names the framework's own asset folders (images, webkit, ...)
            List<String> system = Arrays.asList(Resources.getSystem().getAssets().list(""));
            for (String name : BaseActivity.current.getAssets().list("")) {
                if (system.contains(name)) {
                    continue;
                }
                String[] children = BaseActivity.current.getAssets().list(name);
                if (children != null && children.length > 0) {
                    packs.put(name, name);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPackageAssetPacks: " + e);
        }
        return packs;
    }

    /**
     * className must name a Service class of this app. The result is true only when startService
     * returned a component, and an unknown class or a start that throws gives false.
     */
    public boolean startUpdateService(String className) {
        try {
            Intent intent = new Intent(BaseActivity.current, Class.forName(className));
            ComponentName started = BaseActivity.current.startService(intent);
            return started != null;
        } catch (Exception e) {
            Log.e(TAG, "startUpdateService: " + e);
            return false;
        }
    }
}
