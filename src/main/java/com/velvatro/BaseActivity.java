/*
 * Hosts the game's main Android activity. It passes each lifecycle callback on to
 * RGLifecycleManager and the platform helpers, and it enforces a screen-orientation policy.
 * resolveRequestedOrientation works out that policy each time from device traits and the system
 * rotation settings. The overridden setRequestedOrientation replaces any requested value with that
 * result. A ContentObserver is registered in onCreate and removed in onDestroy, and it reapplies
 * the policy whenever the rotation settings change. The static current field holds the most
 * recently created instance, and static entry points such as showSplash, syncOrientationPolicy and
 * enableRotationAfterEnterGame act on it, so onCreate must set it before showSplash runs.
 */
package com.velvatro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvatro.app.main.R;
import com.velvatro.fm_mono.FMMonoBaseActivity;
import com.velvatro.helper.RGLifecycleManager;
import com.velvatro.util.GarriMexManager;
import com.velvatro.helper.AdHelper;
import com.velvatro.util.AudioRecorderUtils;
import com.velvatro.util.FacebookAdInfoLoader;
import com.velvatro.util.PlatformHelper;
import com.velvatro.util.PushHelper;
import com.velvatro.util.RGAndroidUnityHelper;
import com.velvatro.util.RGNativeHelper;
import com.velvatro.util.UnityMessage;
import com.soundcloud.android.crop.Crop;

public class BaseActivity extends FMMonoBaseActivity {
    private static final String TAG = BaseActivity.class.getName();

    /**
     * Set in onCreate; the static orientation helpers do nothing while it is still null.
     */
    public static BaseActivity current;

    private static final String SHARE_CACHE_NAME = "RG_COMMON_CACHE";
    public SharedPreferences localCache;

    static {
        // Runs once when the class is first loaded, before any instance's onCreate.
        System.loadLibrary("native_helper");
    }
    /**
     * 启动页
     */
    private static ImageView sSplashBgImageView = null;
    /**
     * A smallest width of 600dp or more is enough on its own to count as a tablet; otherwise the
     * physical diagonal must reach 7 inches.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;
    private static final float TABLET_MIN_DIAGONAL_INCH = 7.0f;
    /**
     * Reported DPI outside the range 100 to 1200 makes the physical-size check answer "not a
     * tablet" rather than compute a size from it.
     */
    private static final float MIN_TRUSTED_DPI = 100f;
    private static final float MAX_TRUSTED_DPI = 1200f;
    private ContentObserver rotationSettingObserver;

    /**
     * Checks the configuration's smallest width first, and measures the physical screen only when
     * that test fails.
     */
    private static boolean isTablet(Context context) {
        Resources resources = context.getResources();
        if (resources.getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            return true;
        }
        return isTabletSizedScreen(resources.getDisplayMetrics());
    }

    /**
     * Example: 1600x2560 pixels at 320 dpi gives 5.0 by 8.0 inches, diagonal sqrt(25+64) ≈ 9.43,
     * so true; 1080x2340 at 400 dpi gives 2.7 by 5.85 inches, diagonal ≈ 6.44, so false.
     */
    private static boolean isTabletSizedScreen(DisplayMetrics displayMetrics) {
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;
        // This guard also keeps a zero DPI from reaching the divisions below.
        if (xdpi < MIN_TRUSTED_DPI || xdpi > MAX_TRUSTED_DPI
                || ydpi < MIN_TRUSTED_DPI || ydpi > MAX_TRUSTED_DPI) {
            return false;
        }
        float widthInches = displayMetrics.widthPixels / xdpi;
        float heightInches = displayMetrics.heightPixels / ydpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        return diagonalInches >= TABLET_MIN_DIAGONAL_INCH;
    }

    /**
     * Either of the two ARC feature flags is enough to count as ChromeOS.
     */
    private static boolean isChromeOS(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("org.chromium.arc")
                || packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * An exception from the feature query is logged and treated as "not on PC".
     */
    private static boolean isPlayGamesOnPC(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        } catch (Exception e) {
            Log.w(TAG, "read HPE_EXPERIENCE failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The emulator flag is read from the preferences file named after the package; a missing key
     * reads as 0, which means not an emulator. Any one of the four traits allows rotation.
     */
    private static boolean shouldAllowAutoRotation(Context context) {
        boolean isEmulator = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE)
                .getInt("IsAndroidEmulator", 0) == 1;
        return isTablet(context) || isChromeOS(context) || isEmulator || isPlayGamesOnPC(context);
    }

    /**
     * If the setting cannot be read, auto-rotate is assumed on, so devices that may rotate fall
     * back to full sensor.
     */
    private static boolean isSystemAutoRotateEnabled(Context context) {
        try {
            return Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    0) == 1;
        } catch (Exception e) {
            Log.w(TAG, "read ACCELEROMETER_ROTATION failed: " + e.getMessage());
            return true;
        }
    }

    /**
     * Maps the user's locked rotation to a fixed orientation. An unreadable setting or an unknown
     * value gives portrait.
     */
    private static int resolveLockedOrientation(Context context) {
        int userRotation;
        try {
            userRotation = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.USER_ROTATION,
                    Surface.ROTATION_0);
        } catch (Exception e) {
            Log.w(TAG, "read USER_ROTATION failed: " + e.getMessage());
            userRotation = Surface.ROTATION_0;
        }

        switch (userRotation) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_0:
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Order of decisions: Play Games on PC always gets full sensor; devices not allowed to rotate
     * are pinned to portrait; all others get full sensor when auto-rotate is on, or else the
     * user's locked rotation. Example: a tablet with auto-rotate off and USER_ROTATION at
     * ROTATION_90 gets SCREEN_ORIENTATION_LANDSCAPE.
     */
    private static int resolveRequestedOrientation(Context context) {
        if (isPlayGamesOnPC(context)) {
            return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }
        if (!shouldAllowAutoRotation(context)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return isSystemAutoRotateEnabled(context)
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : resolveLockedOrientation(context);
    }

    /**
     * Goes through the override below, which works out the same value again.
     */
    private void applyOrientationPolicy() {
        setRequestedOrientation(resolveRequestedOrientation(this));
    }

    /**
     * The early return keeps a second observer from being registered. One observer watches both
     * settings, and its handler uses the main looper so onChange runs on the UI thread.
     */
    private void registerRotationSettingObserver() {
        if (rotationSettingObserver != null) {
            return;
        }
        rotationSettingObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                applyOrientationPolicy();
            }
        };
        try {
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false,
                    rotationSettingObserver);
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.USER_ROTATION),
                    false,
                    rotationSettingObserver);
        } catch (Exception e) {
            // A failed registration is only logged; the field still holds the observer.
            Log.w(TAG, "registerRotationSettingObserver failed: " + e.getMessage());
        }
    }

    private void unregisterRotationSettingObserver() {
        if (rotationSettingObserver == null) {
            return;
        }
        try {
            getContentResolver().unregisterContentObserver(rotationSettingObserver);
        } catch (Exception e) {
            Log.w(TAG, "unregisterRotationSettingObserver failed: " + e.getMessage());
        }
        // Cleared even when unregistering throws, so a later register call can create a fresh
        // observer.
        rotationSettingObserver = null;
    }

    /**
     * The argument never takes effect: the computed policy is always applied, and a request that
     * differs from it is only logged. So a landscape request on a phone still ends up portrait.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        int expectedOrientation = resolveRequestedOrientation(this);
        if (expectedOrientation != requestedOrientation) {
            Log.d(TAG, "setRequestedOrientation override: request=" + requestedOrientation + " -> " + expectedOrientation);
        }
        super.setRequestedOrientation(expectedOrientation);
    }

    /**
     * Reapplies the policy on the latest instance; does nothing before the first onCreate.
     */
    public static void syncOrientationPolicy() {
        if (current != null) {
            current.applyOrientationPolicy();
        }
    }

    /**
     * Does the same as syncOrientationPolicy: it recomputes the policy rather than turning
     * rotation on unconditionally.
     */
    public static void enableRotationAfterEnterGame() {
        if (current != null) {
            current.applyOrientationPolicy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation, current and the asset manager are set before super.onCreate;
        // RGNativeHelper.SetAssetManager and showSplash both go through current, which is set
        // here.
        applyOrientationPolicy();
        current = this;
        localCache = getSharedPreferences(SHARE_CACHE_NAME, MODE_PRIVATE);
        RGNativeHelper.SetAssetManager(this, current.getAssets());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
        // The soft-input mode is changed only on API 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showSplash();
        PlatformHelper.getInstance().initPlatformApi();

        // On a first launch this writes LAUNCH_FLAG, so every later launch reports an old user.
        if (!IsOldUser()) {
            MarkAsOldUser();
        }

        RGLifecycleManager.rg_onCreate(savedInstanceState);
        registerRotationSettingObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so that changes made while paused are picked up even if the
        // observer missed them.
        applyOrientationPolicy();
        PlatformHelper.getInstance().onResumeEvent();
        RGLifecycleManager.rg_onResume();
        // Reads the launching intent again on every resume and overwrites the stored deep link.
        parseDeepLink();
    }

    /**
     * Lays a full-screen black view with the centred splash drawable over the content; it stays
     * until hideSplash removes it.
     */
    private static void showSplash() {
        sSplashBgImageView = new ImageView(current);
        sSplashBgImageView.setBackgroundColor(Color.BLACK);
        sSplashBgImageView.setImageResource(R.drawable.splash);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.CENTER);
        current.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    }

    /**
     * Once the view has been removed the field is null, so later calls do nothing. If the view has
     * no parent, it is only hidden and the field is kept.
     */
    public static void hideSplash() {
        if (null != sSplashBgImageView) {
            sSplashBgImageView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) sSplashBgImageView.getParent();
            if (null != parent) {
                parent.removeView(sSplashBgImageView);
                sSplashBgImageView = null;
            }
        }
    }

    /**
     * Hides the splash, then starts the services. When push setup completes, the registration id
     * is sent to Unity as NotificationInitComplete.
     */
    public void onEnterGame() {
        hideSplash();

        GarriMexManager.getInstance().init();
        PushHelper.getInstance().initPushService(this, new PushHelper.OnInitCompleteListener() {
            @Override
            public void onComplete(String regId) {
                UnityMessage.send("NotificationInitComplete", regId);
            }
        });
        // Exceptions here are logged so that handleEnterGame still runs.
        try {
            RGLifecycleManager.rg_onEnterGame();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        PlatformHelper.getInstance().handleEnterGame();
    }

    /**
     * Notifies AdHelper first, then calls OnReadyToLogin on the current instance, which may not be
     * this one.
     */
    public void onReadyToLogin(boolean isFirstInstallApp) {
        AdHelper.getInstance().onReadyToLogin(isFirstInstallApp);
        current.OnReadyToLogin(isFirstInstallApp);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PlatformHelper.getInstance().onPauseEvent();
        RGLifecycleManager.rg_onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        RGLifecycleManager.rg_onStart();
    }

    public void OnReadyToLogin(boolean isFirstInstallApp) {
        // Exceptions are logged and not passed on to the caller.
        try {
            RGLifecycleManager.rg_onReadyToLogin(isFirstInstallApp);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before the base class tears the activity down.
        unregisterRotationSettingObserver();
        super.onDestroy();

        RGLifecycleManager.rg_onDestroy();
        PlatformHelper.getInstance().onDestroy();
        FacebookAdInfoLoader.getInstance().shutdown();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        RGLifecycleManager.rg_onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RGLifecycleManager.rg_onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        RGLifecycleManager.rg_onNewIntent(intent);
    }

    /**
     * With no data URI the stored link is the empty string, not null.
     */
    void parseDeepLink() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        String promotionDeepLink = "";
        if (data != null) {
            promotionDeepLink = data.toString();
        }
        RGAndroidUnityHelper._deepLink = promotionDeepLink;
        Log.d("MainActivity", "promotionDeepLink======" + promotionDeepLink);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientationPolicy();
        RGLifecycleManager.rg_onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        RGLifecycleManager.rg_onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Runs before the base class saves its own state, then lets RGLifecycleManager add to the
        // bundle.
        Log.d(TAG, "App killed by system, need save user state");
        super.onSaveInstanceState(outState);
        RGLifecycleManager.rg_onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RGLifecycleManager sees the result before the base class, and the platform helper sees
        // it after.
        RGLifecycleManager.rg_onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        PlatformHelper.getInstance().onActivityResultPlatform(requestCode, resultCode, data);
        // Returning from these requests restores window focus to the player
        if (requestCode == Crop.REQUEST_CROP || requestCode == Crop.REQUEST_PICK || requestCode == 404) {
            mUnityPlayer.windowFocusChanged(true);
        }
    }

    /**
     * Returns true when LAUNCH_FLAG is 1; otherwise it returns true only when a PLAYER_ROLE_ID is
     * stored. Example: on a fresh install the flag is 0 and the role id is empty, so it returns
     * false.
     */
    public boolean IsOldUser() {
        SharedPreferences prefs = getSharedPreferences(SHARE_CACHE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            int launchFlag = prefs.getInt("LAUNCH_FLAG", 0);
            if (launchFlag == 1) {
                return true;
            }
            String roleId = prefs.getString("PLAYER_ROLE_ID", "");
            if (roleId.equals("") || roleId == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes asynchronously through apply() and always returns true.
     */
    public boolean MarkAsOldUser() {
        SharedPreferences prefs = getSharedPreferences(SHARE_CACHE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("LAUNCH_FLAG", 1);
            editor.apply();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach AudioRecorderUtils after the base class has handled them.
        AudioRecorderUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
