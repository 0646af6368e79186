/*
 * Robolectric tests call static entry points of RGAndroidUnityHelper against an activity from
 * UnityLog.start() and check what can be seen afterwards: the intents the activity started, the
 * strings returned, and the payload recorded for a callback. Each test starts its own activity.
 * Between calls it changes shadowed platform state, such as package manager resolve entries, asset
 * paths or the SIM country, so that a different branch is taken. The static country field of the
 * helper outlives a test, so it is reset by reflection before and after the test that reads it.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 29 store, 30 asset packs, 31 startUpdateService, 32 CheckAgeGate. */
@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {

    @Test
    public void storePageOpensWebPageWithoutStoreAppAndStoreWithIt() {
        AppActivity activity = UnityLog.start();
        String id = activity.getPackageName();

        // No activity is registered for the market intent yet, so the store page opens as a web
        // URL built from the package name.
        RGAndroidUnityHelper.OpenStorePage();
        assertEquals("https://play.google.com/store/apps/details?id=" + id,
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering a resolve entry for exactly this market intent makes it resolvable, so the
        // rate call takes the store-app branch and the started intent keeps the market scheme.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        RGAndroidUnityHelper.OpenRateApp();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + id, rate.getDataString());
    }

    @Test
    public void assetPacksAreTheTopLevelAssetFolders() throws Exception {
        AppActivity activity = UnityLog.start();
        // Before any pack is added, both getters answer null rather than empty JSON.
        assertNull(RGAndroidUnityHelper.getPackageAssetPacks());
        assertNull(RGAndroidUnityHelper.getPackageAssetPackNameList());

        // assets as an install-time pack adds them: one folder, one loose file
        File apk = new File(activity.getCacheDir(), "pack.apk");
        // Directory entries end in a slash. Only pack_maps is a folder under assets/, and the
        // loose top.txt must not show up as a pack.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : new String[]{"assets/", "assets/pack_maps/", "assets/pack_maps/a.bin", "assets/top.txt"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        // addAssetPath is not public API, so it is called by reflection. After the call, the zip's
        // assets are visible through activity.getAssets().
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // Each folder name maps to itself, and the name list wraps the same names in a packs
        // array.
        assertEquals("{\"pack_maps\":\"pack_maps\"}", RGAndroidUnityHelper.getPackageAssetPacks());
        assertEquals("{\"packs\":[\"pack_maps\"]}", RGAndroidUnityHelper.getPackageAssetPackNameList());
    }

    @Test
    public void startUpdateServiceStartsTheNamedServiceOnly() {
        AppActivity activity = UnityLog.start();
        ShadowApplication app = shadowOf(activity.getApplication());
        String service = "com.velvatro.fcm.MyFirebaseMessagingService";

        // A known class name yields true and starts a service whose component carries that exact
        // class name.
        assertTrue(RGAndroidUnityHelper.startUpdateService(service));
        assertEquals(service, app.getNextStartedService().getComponent().getClassName());

        // An unknown class name returns false and starts nothing, so the started-service queue
        // stays empty.
        assertFalse(RGAndroidUnityHelper.startUpdateService("com.velvatro.NoSuchService"));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void ageGateSendsTheSimCountryUpperCased() {
        AppActivity activity = UnityLog.start();
        // the country is kept once found: start over
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "_country", null);
        // The country is set in lowercase, so the uppercase payload shows that the helper converts
        // it: "de" becomes "DE".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        try {
            // The command answers "ok" at once. The country reaches Unity separately, through the
            // OnCheckAgeGate callback.
            assertEquals("ok", RGAndroidUnityHelper.getDataFromNative("CheckAgeGate", null));
            assertEquals("DE", UnityLog.last("OnCheckAgeGate"));
        } finally {
            // Reset again so that a later test in the same JVM does not read DE from the static
            // field.
            ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "_country", null);
        }
    }
}
