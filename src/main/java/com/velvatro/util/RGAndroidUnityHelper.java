/*
 * A static bridge that the Unity game calls into. Its methods pass work to singleton helpers for
 * payments, the platform SDKs, push, play services, support chat and network tests, or they query
 * Android services through BaseActivity.current and UnityPlayer.currentActivity and return plain
 * strings or numbers. Results that arrive later go back to Unity through UnityMessage.send, as an
 * event name plus a JSON string. Static state is shared across calls: a cached country, one-shot
 * flags for entering the game and for the first login readiness, and pushType, which notification
 * clicks set and getDataFromNative returns or clears. Most methods need BaseActivity.current to be
 * set before they are called.
 */
package com.velvatro.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;

import com.velvatro.BaseActivity;
import com.velvatro.helper.AdHelper;
import com.velvatro.RGInerface.RGCallBackFunction;
import com.velvatro.util.net.NetEnvChecker;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RGAndroidUnityHelper {

    private static final String TAG = RGAndroidUnityHelper.class.getName();
    /**
     * Cache for getDeviceCountry. Null means not yet resolved. Once any value is stored, including
     * an empty string, it is returned as is and the lookup does not run again.
     */
    private static String _country;
    /**
     * Read and written only inside the runnable that callOnEnterGame posts to the UI thread, so
     * onEnterGame runs at most once per process.
     */
    private static boolean hasCalledEnterGame = false;

    /**
     * This field and the two below are only read in this class, by getDeepLinkData,
     * getDeepLinkValue and getOAID. They are public so that other code can fill them in, and ""
     * means no value has been set.
     */
    public static String _deepLink = "";
    public static String _deepLinkValue = "";
    public static String _oaid = "";
    /**
     * Set by the SetGoogleLoginClientId branch of getDataFromNative. If that JSON lacks clientId,
     * the previous value stays.
     */
    public static String gpClientId = "";
    /**
     * True until the first callOnReadyToLogin runnable runs. That call tells onReadyToLogin it is
     * the first one.
     */
    private static boolean isFirstCallReadyLogin = true;
    /**
     * Holds the push_id of the last notification tap. handleNotificationClick writes it,
     * GetNotificationPushId returns it and ResetNotificationPushId clears it back to "".
     */
    public static String pushType = "";

    public static void getAFConversionData(){
        PlatformHelper.getInstance().getAppsflyerUserConversionDataStr();
    }

    /**
     * Ad playback is started on the UI thread. Only a non-empty String in the first callback
     * argument reaches Unity, as WatchAdVideoComplete with {"result": value}. Cancel and error
     * send nothing.
     */
    public static void watchAdVideo(){
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdHelper.getInstance().doWatchAdMob(new RGCallBackFunction() {
                    @Override
                    public void onComplete(Object... args) {
                        if(args.length<=0)
                            return;
                        // args[0] is cast directly to String, so the callback must supply a String
                        // in that position.
                        String result = (String)args[0];
                        if(result ==null || result.isEmpty())
                            return;
                        JSONObject json = new JSONObject();
                        try {
                            json.putOpt("result", result);
                        }catch (Exception ee){
                            Log.d("WatchAdVideo","Exception");
                        }
                        UnityMessage.send("WatchAdVideoComplete",json.toString());
                    }

                    @Override
                    public void onCancel(Object... args) {

                    }

                    @Override
                    public void onError(Object... args) {

                    }
                });

            }
        });
    }

    /**
     * putOpt leaves out a null value, so a null state is sent to Unity as "{}" and not as
     * {"state":null}.
     */
    public static void SyncVideoState(String state){
        JSONObject json = new JSONObject();
        try {
            json.putOpt("state", state);
        }catch (Exception e){
            e.printStackTrace();
        }

        UnityMessage.send("UpdateVideoState",json.toString());

    }
    public static void OnUserRegister(){
        PlatformHelper.getInstance().OnUserRegister();
    }

    public static void payWithProductId(int productIndex,String productId,int eventIndex,String timeZoneGMT, String devGmt){
        PayHelper.getInstance().PayWithProductId(productIndex, productId, eventIndex, timeZoneGMT, devGmt);
    }

    public static void PayWithWebSign(float price, String payForm, String currency , String extra , String eventForm){
        PayHelper.getInstance().PayWithWebSign(price, payForm, currency, extra, eventForm);
    }

    public static void PayWithGooglePay(float price, String payForm, String currency , String extra , String eventForm,String orderId){
        PayHelper.getInstance().PayWithGooglePay(price, payForm, currency, extra, eventForm, orderId);
    }

    /**
     * The shared text is message, a space, then extra. From getDataFromNative that is "msg link".
     */
    public static void OpenSysShareChooser(String extra, String message) {
        // String concatenation turns a null argument into the text "null". For example, message
        // "Hi" with a null extra gives "Hi null".
        String shareText = message + " " + extra;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");
        // Always show the chooser (if there are multiple options available)
        Intent shareIntent = Intent.createChooser(intent, null);
        // Starts the chooser from whatever thread called this method. When the call comes from
        // getDataFromNative, that is the caller's thread.
        BaseActivity.current.startActivity(shareIntent);
    }

    public static String getPriceTextByGoodsId(String params) {
        return PayHelper.getInstance().getPriceTextByGoodsId(params);
    }



    public static String getFirebaseId()
    {
        return PlatformHelper.getInstance().CurrentFirebaseId;
    }

    public static String getPriceNumberByGoodsId(String productId) {
        return PayHelper.getInstance().getPriceNumberByGoodsId(productId);
    }

    public static String getStorePriceRate() {
        // Appending "" converts the helper's rate value to its string form for the Unity side.
        return PayHelper.getInstance().getPriceValRate()+"";
    }

    public static String getStoreCurrencySign()
    {
        return PayHelper.getInstance().getStoreCurrencySign();
    }

    public static void consumeGoods(String productId){
        PayHelper.getInstance().consumeGoods(productId);
    }

    public static void consumeOneGoods(String productId){
        PayHelper.getInstance().consumeOneGoods(productId);
    }

    public static void consumeOneGoodsBySku(String token) {
        PayHelper.getInstance().consumeOneGoodsBySku(token);
    }
    public static void checkCanConsumedOrders() {
        PayHelper.getInstance().checkCanConsumedOrders();
    }

    public static void acceptDMA(){
        PlatformHelper.getInstance().acceptDMA();
    }
    public static void CheckLostOrders() {
        PayHelper.getInstance().checkLostOrders();
    }

    public static int GetOrderListSize(){
        return PayHelper.getInstance().getOrderListSize();
    }


    public static void GetOrderListSizeAsync(){
        PayHelper.getInstance().getOrderListSizeAsync();
    }

    public static void setSMSTokenUrl(String url){
        RGGameContext.setSMSTokenUrl(url);
    }
    public static boolean CanPFLogin(String pfName){
        return PlatformHelper.getInstance().CanLogin(pfName);
    }

    public static void requestLoginCodeAsync(String pfName){
        PlatformHelper.getInstance().getLoginCode(pfName);
    }

    public static void LoginSNSPF(String sessionInfo){
        PlatformHelper.getInstance().LoginSNS(sessionInfo);
    }


    public static String requestUserUniqueIdentifier(){
        return PlatformHelper.getInstance().requestDeviceId();
    }

    public static String getAndroidId() {
        return PlatformHelper.getInstance().getAndroidId();
    }

    public static String getOAID(){
        return _oaid;
    }

    /**
     * Returns true for a release build, meaning the application flag FLAG_DEBUGGABLE is clear. If
     * reading the flags throws, for example because there is no current activity, debugging stays
     * false and the method reports a release build.
     */
    public static boolean getReleaseState() {
        boolean debugging = false;
        try {
            ApplicationInfo appinfo = UnityPlayer.currentActivity.getApplicationInfo();
            // Example: flags with the debuggable bit set give a non-zero AND, so debugging is true
            // and the method returns false.
            debugging = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }catch(Exception e){

        }
        Log.d("DebugState", debugging ? "True" : "False");
        return !debugging;
    }

    public static void showElva(String uid, String itemLabel, String channelType, String avatarUrl, String avatarUrlO, String elvaColor) {
        GarriMexManager.getInstance().showElva(uid, itemLabel, channelType, avatarUrl, avatarUrlO, elvaColor);
    }
    public static void showElvaWithAvatar(String uid, String itemLabel, String channelType, String avatarUrl, String avatarUrlO, String elvaColor, String avatarOutLineColor) {
        GarriMexManager.getInstance().showElva(uid, itemLabel, channelType, avatarUrl, avatarUrlO, elvaColor, avatarOutLineColor);
    }


    /**
     * The language update is posted to the UI thread, so it runs after this method has returned.
     */
    public static void setElvaLanguage(final String lang){
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GarriMexManager.getInstance().updateLanguage(lang);
            }
        });

    }

    /**
     * The try only covers posting the runnable. Anything thrown inside run happens later on the UI
     * thread and is not caught here.
     */
    public static void copyToPasteboard(final String copyStr) {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboardManager = (ClipboardManager) BaseActivity.current.getSystemService(Context.CLIPBOARD_SERVICE);
                    // "Copied Text" is the clip's description label; copyStr is the content that
                    // gets pasted.
                    ClipData textCd = ClipData.newPlainText("Copied Text", copyStr);
                    clipboardManager.setPrimaryClip(textCd);

                }
            };
            BaseActivity.current.runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAppPushToken(){
        return PushHelper.getInstance().getPushToken(BaseActivity.current);
    }

    public static void addTimeTriggerPushWithTitle(String title, String content, String pushID, int triggerTime){
        PushHelper.getInstance().addLocalPush(BaseActivity.current, title, content, pushID, triggerTime);
    }

    public static void cancelAllLocalPush(){
        Log.d("PushHelper", "CancelAllLocalPush");
        PushHelper.getInstance().cancelAll();
    }

    /**
     * Returns true only when notifications are disabled and the device is below API 26. There, no
     * settings screen is opened and the caller has to deal with it. On API 26 and above with
     * notifications disabled, it opens the app's notification settings and returns false. With
     * notifications enabled or on any exception, it also returns false.
     */
    public static boolean applyNotifyAuth(){
        Log.d("PushHelper", "ApplyNotifyAuth");
        boolean needReopen = false;
        try{
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(BaseActivity.current.getApplicationContext());
            boolean notificationIsEnabled = managerCompat.areNotificationsEnabled();
            if (!notificationIsEnabled){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    Intent intent = new Intent();

                    intent.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS);

                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, BaseActivity.current.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, BaseActivity.current.getApplicationInfo().uid);

                    //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                    BaseActivity.current.startActivity(intent);

                } else{
                    needReopen = true;
                }
            }
        }catch(Exception e){

        }

        return needReopen;
    }


    /**
     * A new checker is created for every call, so checks started by separate calls do not share
     * state in this class.
     */
    public static void startNetCheck(String urlString) {
        NetEnvChecker checker = new NetEnvChecker(BaseActivity.current);
        checker.startCheckNet(urlString);
    }


    /**
     * True only when the system reports notifications as disabled for this app. If the lookup
     * throws, the result is false, the same as notifications being on.
     */
    public static boolean checkNotifyOff(){
        Log.d("PushHelper", "CheckNotifyOff");
        boolean isNotifyOff = false;
        try{
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(BaseActivity.current.getApplicationContext());
            boolean notificationIsEnabled = managerCompat.areNotificationsEnabled();
            if (!notificationIsEnabled){
                isNotifyOff = true;
            }
        }catch(Exception e){

        }

        return isNotifyOff;
    }

    public static void reportException(String exCode,String exTip){
        PlatformHelper.getInstance().reportException(exCode, exTip);
    }

    /**
     * userId is passed to the game context, the cache and the platform helper.
     * When localCache is null, persisting is skipped but the rest still runs.
     */
    public static void syncGameData(final String userId,final String serverId, final String curLang){
        // The ids are set in the game context first, then persisted, then given to the platform
        // helper and to the unread-count poller. Everything after the cache write uses the same
        // userId.
        Log.d(TAG,"SyncGameUid:" + userId + "," + serverId + "," + curLang);
        RGGameContext.setUserId(userId);
        RGGameContext.setServerId(serverId);
        SharedPreferences spf = BaseActivity.current.localCache;
        if (spf != null) {
            SharedPreferences.Editor editor =  spf.edit();
            editor.putString("PLAYER_ROLE_ID", userId);
            // commit writes synchronously and blocks the calling thread until the value is stored.
            editor.commit();
        }

        PlatformHelper.getInstance().setUserID(userId);

        GarriMexManager.getInstance().startGetUnreadCnt(userId);
    }

    public static String getAppsFlyerId(){
        return PlatformHelper.getInstance().getAppsFlyerId();
    }

    public static void OpenStorePage(){
        // openStore is static, so the result of this getInstance call is not used.
        PlatformHelper.getInstance();
        PlatformHelper.openStore();
    }

    public static void OpenRateApp() {
             PlatformHelper.getInstance().openInAppReview();
    }

    /**
     * A launchable package returns true at once. Otherwise the package is looked up directly,
     * which finds packages without a launcher activity. An unknown package makes getPackageInfo
     * throw NameNotFoundException, which is caught here and gives false. Both lookups follow the
     * platform's package visibility rules.
     */
    public static boolean isAppInstalled(String packageName) {
        boolean isInstalled = false;
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        try {
            Intent launchIntentForPackage = pm.getLaunchIntentForPackage(packageName);
            if (launchIntentForPackage != null) {
                return true;
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info != null) {
                    isInstalled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInstalled;
    }

    public static String getDeepLinkData(){
        return _deepLink;
    }

    public static String getDeepLinkValue(){
        return _deepLinkValue;
    }

    /**
     * The country code is resolved once and cached in _country. Release builds try the SIM country
     * first; debug builds skip it. Then comes the first default locale's country, then the
     * resource configuration locale, and the result is upper-cased. Example: SIM "us" gives "US".
     * With no SIM country and a locale of en-GB, the result is "GB".
     */
    public static String getDeviceCountry()
    {
        if(_country == null)
        {
            // Debug builds never read the SIM country, so on a test device the locale decides the
            // result.
            boolean isRelease = getReleaseState();
            if(isRelease)
            {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        _country = telephonyManager.getSimCountryIso();
                    }
                } catch (Exception e) {
                }
            }
            // An empty SIM country ("" with no SIM) and a null from a failed lookup both fall
            // through to the locale.
            if (TextUtils.isEmpty(_country)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    _country = LocaleList.getDefault().get(0).getCountry();
                } else {
                    _country = Locale.getDefault().getCountry();
                }
            }
            // Last fallback, used when the default locale has no country part.
            if(TextUtils.isEmpty(_country)) {
                try {
                    _country = UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry();
                } catch (Exception e) {
                }
            }

            // If every source gave "", the upper-cased "" is cached and later calls return ""
            // without looking again.
            if(_country!=null){
                _country = _country.toUpperCase();
            }
        }
        return _country;
    }

    /**
     * Builds a language-country tag from the first preferred locale. en_US gives "en-US", and a
     * locale without a country, such as plain "en", gives "en-".
     */
    public static String getDeviceLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        return locale.getLanguage()+"-"+locale.getCountry();
    }

    public static String getStoreCurrencyCode() {
        return PayHelper.getInstance().getCurrencyCode();
    }


    /**
     * True means only that doUpgrade returned without throwing. Whatever it starts may still be
     * running or may fail later.
     */
    public static boolean DownloadNewApk(String newVer){

        try{
            PlatformHelper.getInstance().doUpgrade(newVer);
        }catch (Exception e){
            Log.d(TAG,"DownloadNewApk error");
            return false;
        }
        Log.d(TAG,"DownloadNewApk.....");
        return true;
    }

    /**
     * Returns 2 for a validated internet connection over cellular, 1 for a validated connection
     * over any other transport, 0 when capabilities are missing or lack internet or validation,
     * and -1 if the query throws.
     */
    public static int GetNetworkState(){
        ConnectivityManager manager =
                (ConnectivityManager) BaseActivity.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkCapabilities nc = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                // A network that reports both cellular and another transport is counted as
                // cellular (2), because that check comes first.
                if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    return  2;
                else
                    return 1;
            } else {
                return 0;
            }
        }catch (Exception e){
            return -1;
        }
    }

    /**
     * True when the device has a default light sensor. A failed service lookup leaves sensor null
     * and returns false.
     */
    public static boolean HasLightSensorManager(){
        Sensor sensor = null;
        try {
            SensorManager _sensorManager = (SensorManager) BaseActivity.current.getSystemService(Context.SENSOR_SERVICE);
            sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        catch (Exception ex)
        {

        }
        Log.d(TAG, "HasLightSensorManager:"+(sensor!=null));
        return sensor != null;
    }

    public static void callOnEnterGame(){
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked and set on the UI thread, so calls from several threads are
                // serialized and only the first one reaches onEnterGame.
                if (hasCalledEnterGame) {
                    return;
                }
                hasCalledEnterGame = true;
                BaseActivity.current.onEnterGame();
            }
        });
    }

    /**
     * onReadyToLogin runs on every call. Only the first runnable to execute passes true, and every
     * later one passes false.
     */
    public static void callOnReadyToLogin(){
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isFirstReady = isFirstCallReadyLogin;
                if (isFirstCallReadyLogin) {
                    isFirstCallReadyLogin = false;
                }
                BaseActivity.current.onReadyToLogin(isFirstReady);
            }
        });
    }

    /**
     * Returns the device's Build fields as one JSON object. time is the build time as a number of
     * milliseconds since the epoch.
     */
    public static String getBuildInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("board", Build.BOARD);
            json.put("bootLoader", Build.BOOTLOADER);
            json.put("brand", Build.BRAND);
            json.put("device", Build.DEVICE);
            json.put("display", Build.DISPLAY);
            json.put("fingerPrint", Build.FINGERPRINT);
            json.put("hardware", Build.HARDWARE);
            json.put("host", Build.HOST);
            json.put("id", Build.ID);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("product", Build.PRODUCT);
            json.put("tags", Build.TAGS);
            json.put("time", Build.TIME);
            json.put("type", Build.TYPE);
            json.put("user", Build.USER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns true when a build property matches one of the listed emulator patterns, when the
     * network operator name is "android", or when no activity can handle a dial intent. Any
     * exception returns false.
     */
    public static boolean HasIllegalDeviceFeature() {
        boolean isEmul = false;
        try {
            final Intent intent = new Intent();
            intent.setData(Uri.parse("tel:" + "112113"));
            intent.setAction(Intent.ACTION_DIAL);

            Context context = BaseActivity.current;
            // Worked out before the property checks but only used at the end, after those checks
            // and the operator name check have not already returned.
            boolean canDial = intent.resolveActivity(context.getPackageManager()) != null;
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Emulator build signatures
            isEmul =  Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.toLowerCase().contains("vbox")
                    || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    // From Android 8 apps read every device's serial as "unknown".
                    || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.SERIAL.equalsIgnoreCase("unknown"))
                    || Build.SERIAL.equalsIgnoreCase("android")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT)
                    ;

            if (isEmul) {
                return true;
            }

            // With tm null this condition is false, so the else branch decides: a device with no
            // dialer returns true.
            if (tm != null &&  tm.getNetworkOperatorName().toLowerCase().equals("android"))  {
                return true;
            } else {
                if (!canDial)
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Reaching this line means every check passed, so isEmul is false here.
        return isEmul;
    }


    /**
     * getRealSize includes the system bar areas and reports pixels in the current orientation, so
     * width and height swap on rotation.
     */
    public static int getScreenWidth(){
        WindowManager wm = (WindowManager) BaseActivity.current.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point.x;
    }

    public static int getScreenHeight(){
        WindowManager wm = (WindowManager) BaseActivity.current.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point.y;
    }

    /**
     * A one-element array because getProcessMemoryInfo takes an int[] of pids. 0 marks "not yet
     * filled", and both memory methods fill it with this process's pid on first use.
     */
    private static int[] _myMempid = new int[] {0};
    /**
     * Returns this process's total PSS in kilobytes, the unit Debug.MemoryInfo reports in. It
     * returns -1 if the service call throws or gives no entries.
     */
    public static long getCurrentMemory(){
        long curMemory = -1;
        try{
            ActivityManager activityManager = (ActivityManager)BaseActivity.current.getSystemService(Context.ACTIVITY_SERVICE);

            if (_myMempid[0] == 0)
            {
                _myMempid[0] = android.os.Process.myPid();
            }
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(_myMempid);
            if(memoryInfo!=null && memoryInfo.length>0){
                curMemory = memoryInfo[0].getTotalPss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return curMemory;
    }

    /**
     * Copies the helper's map into a JSON object, for example {"packA":"x"}. It returns null for a
     * null or empty map or on any error, never "{}".
     */
    public static String getPackageAssetPacks(){

        try{
            Map<String, String> packMap = PlatformHelper.getInstance().getPackageAssetPacks();
            if(packMap!=null && packMap.size()>0){
                JSONObject json = new JSONObject();
                for (Map.Entry<String, String> entry : packMap.entrySet()) {
                    json.put(entry.getKey(),entry.getValue());
                }
                return json.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Only the map values are kept, under "packs": a map {a=x, b=y} becomes {"packs":["x","y"]} in
     * the map's iteration order. As in getPackageAssetPacks, an empty map or an error gives null.
     */
    public static String getPackageAssetPackNameList() {
        try{
            Map<String, String> packMap = PlatformHelper.getInstance().getPackageAssetPacks();
            if(packMap!=null && packMap.size()>0){
                JSONObject json = new JSONObject();
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, String> entry : packMap.entrySet()) {
                    arr.put(entry.getValue());
                }
                json.put("packs", arr);
                return json.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports the PSS and dirty-page figures of the first memory entry, in kilobytes. On failure
     * or with no entries it returns "{}", unlike the -1 of getCurrentMemory.
     */
    public static String getFullMemoryInfo() {
        JSONObject info = new JSONObject();
        try{
            ActivityManager activityManager = (ActivityManager)BaseActivity.current.getSystemService(Context.ACTIVITY_SERVICE);
            if (_myMempid[0] == 0)
            {
                _myMempid[0] = android.os.Process.myPid();
            }
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(_myMempid);
            if(memoryInfo!=null && memoryInfo.length>0){
                Debug.MemoryInfo processInfo = memoryInfo[0];
                info.put("total_pss",processInfo.getTotalPss());
                info.put("dalvik_pss", processInfo.dalvikPss);
                info.put("native_pss", processInfo.nativePss);
                info.put("other_pss", processInfo.otherPss);
                info.put("dalvik_shared", processInfo.dalvikSharedDirty);
                info.put("native_shared", processInfo.nativeSharedDirty);
                info.put("dalvik_private", processInfo.dalvikPrivateDirty);
                info.put("native_private", processInfo.nativePrivateDirty);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return info.toString();
    }

    public static void postPurchaseEvent(String eventName,String currency,String amount,String productId, String productName,String desc){
        PlatformHelper.getInstance().postPurchaseEvent(eventName, currency, amount, productId, productName, desc);
    }

    public static void postFirebasePurchaseEvent(String eventName,String currency,String amount,String productId, String productName,String desc){
        PlatformHelper.getInstance().postFirebasePurchaseEvent(eventName, currency, amount, productId, productName, desc);
    }
    /**
     * Turns the JSON text into a flat map of top-level keys. '{"lv":3,"tag":"a"}' becomes {lv=3,
     * tag="a"}, while nested objects stay JSONObject or JSONArray values. A null string sends a
     * null map. Text that does not parse sends an empty map, because the map is created before
     * parsing.
     */
    public static void postNormalEvent(String eventName, String valueJsonStr) {
        Map<String, Object> valueMap = null;
        if(valueJsonStr!=null){
            valueMap=new HashMap<>();
            try{
                JSONObject json = new JSONObject(valueJsonStr);
                for (Iterator it = json.keys(); it.hasNext(); ) {
                    String name = (String) it.next();
                    Object val = json.get(name);
                    valueMap.put(name,val);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PlatformHelper.getInstance().postNormalEvent(eventName, valueMap);
    }


    public static boolean startUpdateService(String intentServiceClassName){
        return PlatformHelper.getInstance().startUpdateService(intentServiceClassName);
    }

    public static void showPhotoPicker(int maxWidth, int maxHeight, float limitRatio){
        RGCommonUtil.showSelectImageForHead(maxWidth,maxHeight,limitRatio);
    }


    public static void showPhotoPickerForChatPic(int maxWidth, int maxHeight, float limitRatio){
        RGCommonUtil.showSelectImageForChatPic(maxWidth,maxHeight,limitRatio);
    }

    /**
     * Package-private switch, true by default. It controls only whether the path is cached in
     * preferences; the Unity message is sent either way.
     */
    static boolean useHeadImgCache = true;
    /**
     * Caches only pathName, not the large path, under LOCAL_HEADIMG_CACHE in the WB_CACHE
     * preferences. It then always sends SaveImgTOLocalSuccess, even for a failure, with the
     * outcome carried in err and msg.
     */
    private static void doSaveLocalHeadPath(String pathName, String bigPathName, String status,int width, int height, String errorMessage){
        if(useHeadImgCache){
            SharedPreferences prefs = BaseActivity.current.getApplicationContext().getSharedPreferences("WB_CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LOCAL_HEADIMG_CACHE", pathName);
            editor.commit();
        }

        JSONObject json = new JSONObject();
        try {
            // Concatenating with "" turns a null path into the text "null". Width and
            // height are sent as strings.
            json.putOpt("p", "" + pathName);
            json.putOpt("b", "" + bigPathName);
            json.putOpt("w", Integer.toString(width));
            json.putOpt("h", Integer.toString(height));
            // putOpt leaves out a null status or message, so those keys are missing from the
            // payload and not set to null.
            json.putOpt("err", status);
            json.putOpt("msg", errorMessage);
        }catch (Exception e){
            e.printStackTrace();
        }
        UnityMessage.send("SaveImgTOLocalSuccess",json.toString());
    }

    /**
     * Overload for callers with no error text; msg is sent as "".
     */
    public static void savedLocalHeadPathCallBack(String pathName, String bigPathName, String status,int width, int height){
        doSaveLocalHeadPath(pathName,bigPathName,status,width,height,"");
    }

    public static void savedLocalHeadPathCallBack(String pathName, String bigPathName, String status,int width, int height, String errorMessage){
        doSaveLocalHeadPath(pathName,bigPathName,status,width,height,errorMessage);
    }

    public static void GetFastLineHost(String hostList){
        PingHelper.getInstance().startLineTest(hostList);
    }

    public static void GetFastCDNAsync(String httpKey,String urlList,String extFileName) {
        PingHelper.getInstance().cdnDownloadBenchmark(httpKey, urlList, extFileName);
    }

    /**
     * Dispatches on functionName, which must be non-null. Support queries and handled actions
     * return "ok", a few return data, and unknown names return "". JSON errors in extraStr are
     * printed and usually still return "ok". Actions are started here and finish later, so "ok"
     * does not mean they succeeded.
     */
    public static String getDataFromNative(String functionName,String  extraStr){
       if(functionName.equals("GetMarketChannel")){
           return "googleplay";
       }else if(functionName.equals("SupportCheckNet")){
           return "ok";
       } else if (functionName.equals("SupportGooglePay")) {
           return "ok";
       }

       // This branch and the CDN one below do not return. Control runs past every later check, and
       // the call returns "" even after the test has started.
       if(functionName.equals("GetBestServerHost")&&extraStr!=null){
           try {
               JSONObject json = new JSONObject(extraStr);
               GetFastLineHost(json.getString("hostList"));
           }catch (JSONException e) {
               e.printStackTrace();
           }
       }
       if(functionName.equals("GetBestCDNHost")&&extraStr!=null){
           try {
               JSONObject json = new JSONObject(extraStr);
               // getString throws if protocol, urlList or suffix is missing, and then no benchmark
               // starts.
               GetFastCDNAsync(json.getString("protocol"), json.getString("urlList"),json.getString("suffix"));
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }

        if(functionName.equals("OpenSysShareChooser")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    // link is passed as the extra and msg as the message, so the shared text reads
                    // message first.
                    OpenSysShareChooser(json.getString("link"),json.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("SetGoogleLoginClientId")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    gpClientId = json.getString("clientId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }
        if(functionName.equals("CheckAgeGate")){
                PlatformHelper.getInstance().CheckAgeGate();
            return "ok";
        }

        if(functionName.equals("ShareWithSnsType")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String link = json.getString("link");
                    String snsType = json.getString("snsType");
                    String title = json.getString("msg");
                    PlatformHelper.getInstance().ShareWithSNS(link, title, snsType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("startGetElvaUnreadCnt")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String uid = json.getString("uid");
                    GarriMexManager.getInstance().startGetUnreadCnt(uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("PayWithWebV2")){
            if(extraStr!=null) {
                try {
                    JSONObject jsonObject = new JSONObject(extraStr);
                    // getDouble, getString and getInt all throw on a missing key, so one absent
                    // field skips the payment. The call still returns "ok".
                    double price = jsonObject.getDouble("price");
                    String product = jsonObject.getString("name");
                    String currency = jsonObject.getString("currency");
                    String sign = jsonObject.getString("sign");
                    String lang = jsonObject.getString("lang");
                    int payMethod = jsonObject.getInt("payMethod");
                    int krFallback = jsonObject.getInt("kr_fallback");
                    PayHelper.getInstance().PayWithWebV2(price,product,currency,sign,lang,payMethod,krFallback);
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("SupportPayWithWebV2")){
            return "ok";
        }

        if(functionName.equals("SupportKIDWeb")){
            return "ok";
        }

        if(functionName.equals("OpenKIDWeb")){
            if(extraStr!=null) {
                try {
                    JSONObject jsonObject = new JSONObject(extraStr);
                    // optString returns "" when url is absent, so nothing is opened and "ok" is
                    // returned.
                    String extLink = jsonObject.optString("url", "");
                    if (!TextUtils.isEmpty(extLink)) {
                        BaseActivity.current.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.parse(extLink);
                                try {
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    CustomTabsIntent customTabsIntent = builder.build();
                                    customTabsIntent.launchUrl(BaseActivity.current, uri);
                                } catch (Exception e) {
                                    // Falls back to a plain view intent if launching the custom
                                    // tab throws.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    BaseActivity.current.startActivity(intent);
                                }
                            }
                        });

                    }
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("startGetElvaUnreadCnt")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String uid = json.getString("uid");
                    GarriMexManager.getInstance().startGetUnreadCnt(uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("SetAppIcon")) {
            if (extraStr != null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String iconStr = json.getString("icon");
                    // getString never returns null here; a missing key throws instead. An empty
                    // icon name therefore resets to the default icon.
                    if (iconStr != null && !iconStr.isEmpty() && !iconStr.equals("")) {
                        IconChanger.getInstance().changeIcon(iconStr);
                    } else {
                        IconChanger.getInstance().resetToDefaultIcon();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("SupportSubscribe")){
            return "ok";
        }

        if(functionName.equals("StartRecordAudio")){
            AudioRecorderUtils.getInstance().startRecording();
            return "ok";
        }

        if(functionName.equals("StopRecordAudio")){
            AudioRecorderUtils.getInstance().stopRecording();
            return "ok";
        }

        if(functionName.equals("GetNotificationPushId")){
            return pushType;
        }

        if(functionName.equals("ResetNotificationPushId")){
            pushType = "";
            return "ok";
        }

        if(functionName.equals("SupportChangeAppIcon")){
            return "ok";
        }

        if(functionName.equals("SupportRecordAudio")){
            return "ok";
        }

        if(functionName.equals("SupportChatPicNoCrop")){
            return "ok";
        }

        // "" means not supported, matching the empty default of this method.
        if(functionName.equals("SupportPGSInfo")){
            if(PGSHelper.getInstance().isSupportGetPGSInfo()){
                return "ok";
            }else{
                return "";
            }
        }

        if (functionName.equals("GetPgsInfo")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    boolean toSignin = json.getBoolean("canSignin");
                    PGSHelper.getInstance().getPgsInfo(toSignin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }
        if(functionName.equals("InitPGS")){
            PGSHelper.getInstance().DoPgsInit();
            return "ok";
        }
        if(functionName.equals("GetPgsId")){
            return PGSHelper.getInstance().getPgsID();
        }

        if(functionName.equals("SupportGamesApp")){
            if(PGSHelper.getInstance().isSupportGamesAppSocial()){
                return "ok";
            }else{
                return "";
            }
        }

        if(functionName.equals("HasGameCenterAuthed")){
            if(PGSHelper.getInstance().hasPlayGamesSignedIn()){
                return "ok";
            }else{
                return "";
            }
        }

        if(functionName.equals("StartGameCenterAuth")){
            PGSHelper.getInstance().startPlayGamesSignIn();
            return  "ok";
        }

        if(functionName.equals("ReportLeaderBoardScore")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String leaderBoardID = json.optString("id", "");
                    double score = json.optDouble("val", 0);
                    // optDouble returns 0 for a missing or non-numeric val, and the cast
                    // truncates, so 12.9 is reported as 12.
                    PGSHelper.getInstance().reportLeaderboardScore(leaderBoardID,(long)score);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }


        if(functionName.equals("ReportAchievementsProgress")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String achieveID = json.optString("id", "");
                    double percent = json.optDouble("val", 0);
                    // The percent is passed unchanged as a double, for example 37.5, and a missing
                    // val gives 0.
                    PGSHelper.getInstance().reportAchievementProgress(achieveID,percent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("ShowLeaderboard")){
            if(extraStr!=null) {
                try {
                    JSONObject json = new JSONObject(extraStr);
                    String leaderBoardID = json.optString("id", "");
                    PGSHelper.getInstance().showLeaderboard(leaderBoardID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "ok";
        }

        if(functionName.equals("ShowAchievement")) {
            PGSHelper.getInstance().showAchievements();
            return "ok";
        }
        if(functionName.equals("CheckEmulatorState")){
            // The emulator check runs on a new thread so the caller is not blocked. A message is
            // sent only when an emulator is detected, so a real device produces no reply.
            new Thread(){
                @Override
                public void run() {
                    if (EmulatorDetector.isEmulator(BaseActivity.current)) {
                        UnityMessage.send("OnSyncEmulatorState","");
                    }
                }
            }.start();
            return "ok";
        }

        // Unlike most branches, a JSON error returns "". A null extraStr skips this branch and the
        // method ends with "".
        if(functionName.equals("OpenWebPayInGame") && extraStr != null){
            try {
                JSONObject jsonData = new JSONObject(extraStr);
                String link = jsonData.getString("link");
                PayHelper.getInstance().OpenWebPayInView(link);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            return "ok";
        }


        return "";
    }


    public static void  sendDataToNative(String functionName, String  extraStr){

    }

    /**
     * The offset at the current instant, so daylight saving is included. UTC+8 gives 28800000, and
     * UTC-5 gives -18000000.
     */
    public static int getTimeZoneOffsetMs() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }


    /**
     * The first log reads the state before the change. The flag change itself is posted to the UI
     * thread, where the second log shows the state after it.
     */
    public static void SetHardwareAccelerated(final boolean enable){
        Log.d(TAG, "SetHardwareAccelerated: "+enable+ "curIsOpen:"+IsHardwareAccelerated());
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(enable){
                        BaseActivity.current.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }else{
                        BaseActivity.current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }

                    Log.d(TAG, "After SetHardwareAccelerated: "+enable+ "curIsOpen:"+IsHardwareAccelerated());

                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Reads the state from the window's decor view, which reflects the hardware acceleration
     * actually in effect.
     */
    public static boolean IsHardwareAccelerated(){
        boolean isOpenAccelerated = BaseActivity.current.getWindow().getDecorView().isHardwareAccelerated();
        if(isOpenAccelerated){
            Log.d(TAG, "Activity Hardware Accelerated");
            return true;
        }

        Log.d(TAG, "Activity Hardware Not Accelerated");
        return false;

    }

    /**
     * A null intent or a missing or empty push_id changes nothing. Otherwise the id is stored in
     * pushType for GetNotificationPushId, sent to Unity, and logged as a click event.
     */
    public static void handleNotificationClick(Intent intent) {
        if (intent != null) {
            String pushId = intent.getStringExtra("push_id"); // "push_id" 是自定义的键名
            if (pushId != null && !pushId.isEmpty()) {
                pushType = pushId;
                UnityMessage.send("NotificationSyncPushId", pushType);
                logNoticeEvent("notice_reward_click", pushType);
            }
        }
    }

    /**
     * The push id is read as fields separated by semicolons: the first field is the notice id and
     * the fourth is the strategy id, and each defaults to "0". "12;a;b;7" gives 12 and 7, and "12"
     * gives 12 and "0".
     */
    public static void logNoticeEvent(String actionName, String pushIdStr) {
        String noticeId = "0";
        String strategyId = "0";
            // 解析 pushId 字符串
            if (pushIdStr != null && !pushIdStr.isEmpty()) {
                // split drops trailing empty fields, so "12;;;" yields one part and strategyId
                // stays "0".
                String[] parts = pushIdStr.split(";");
                if (parts.length >= 1) {
                    noticeId = parts[0];
                }
                if (parts.length >= 4) {
                    strategyId = parts[3];
                }
            }

            try {
                JSONObject propsJson = new JSONObject();
                propsJson.put("event", actionName);
                propsJson.put("notice_setting_id", noticeId);
                propsJson.put("notice_gm_id", strategyId);

                UnityMessage.SendRemoteLogWithParas(propsJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
        }
    }

}
