/*
 * A single Robolectric test that reads, through RGAndroidUnityHelper's static methods, the device
 * facts Unity asks for. These are release state, country and language, build info, screen size,
 * memory, network state, light sensor, time zone offset, installed apps, device ids, hardware
 * acceleration and native library path. The Config qualifiers fix a Spanish (Mexico) locale and a
 * 360x640dp portrait xhdpi screen. Each fact is set up through Robolectric shadows or application
 * fields before it is read. The country is cached in the static _country field, so that field is
 * cleared before each country read.
 */
package com.velvatro.util;

import static android.net.NetworkCapabilities.*;
import static com.velvatro.util.RGAndroidUnityHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    /**
     * Gives the active network one transport and the listed capabilities, then returns the
     * helper's code. As the calls below show, unvalidated cellular gives 0, validated cellular
     * gives 2, and validated Wi-Fi gives 1.
     */
    private static int networkState(ConnectivityManager cm, int transport, int... capabilities) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        for (int c : capabilities) {
            shadowOf(nc).addCapability(c);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        return GetNetworkState();
    }

    @Test
    @Config(qualifiers = "es-rMX-w360dp-h640dp-port-xhdpi")
    public void unityReadsTheDeviceFacts() throws Exception {
        AppActivity activity = UnityLog.start();
        // _country caches the first answer, so clearing it makes the next call read the SIM
        // country set below.
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "_country", null);
        // In a release build the SIM country "de" comes back upper-cased as "DE".
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        assertTrue(getReleaseState());
        assertEquals("DE", getDeviceCountry());
        // A debuggable build skips the SIM for the locale's country.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "_country", null);
        assertFalse(getReleaseState());
        assertEquals("MX", getDeviceCountry());
        assertEquals("es-MX", getDeviceLanguage());
        // Cleared again so the cached "MX" does not stay behind after this part.
        ReflectionHelpers.setStaticField(RGAndroidUnityHelper.class, "_country", null);

        ShadowBuild.setModel("Pixel 8");
        assertEquals("Pixel 8", new JSONObject(getBuildInfo()).getString("model"));
        // xhdpi is twice the baseline density, so 360x640dp becomes 720x1280 pixels.
        assertEquals(720, getScreenWidth());
        assertEquals(1280, getScreenHeight());
        // Robolectric has no per-process memory figures: the answers for that case.
        assertEquals(-1, getCurrentMemory());
        assertEquals("{}", getFullMemoryInfo());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        assertEquals(0, networkState(cm, TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET));
        assertEquals(2, networkState(cm, TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED));
        assertEquals(1, networkState(cm, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED));

        assertFalse(HasLightSensorManager());
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertTrue(HasLightSensorManager());

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Kolkata is UTC+5:30: 5.5 h × 3,600,000 ms = 19,800,000 ms. The finally block
            // restores the default zone whether or not the assertion holds.
            assertEquals(19800000, getTimeZoneOffsetMs());
        } finally {
            TimeZone.setDefault(zone);
        }

        // isAppInstalled goes by the package manager, so it reports false until the package is
        // installed in the shadow.
        assertFalse(isAppInstalled("com.example.chat"));
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(activity.getPackageManager()).installPackage(chat);
        assertTrue(isAppInstalled("com.example.chat"));

        // A device answers System reads of android_id from Secure; Robolectric keeps the tables apart.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", getAndroidId());
        assertEquals("a1b2c3d4e5f60718", requestUserUniqueIdentifier());
        assertEquals("", getOAID());

        // SetHardwareAccelerated clears or sets FLAG_HARDWARE_ACCELERATED in the window
        // attributes; masking the flags checks only that bit.
        int accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        assertTrue(IsHardwareAccelerated());
        SetHardwareAccelerated(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & accelerated);
        SetHardwareAccelerated(true);
        assertEquals(accelerated, activity.getWindow().getAttributes().flags & accelerated);

        activity.getApplicationInfo().nativeLibraryDir = "/data/app/game/lib/arm64";
        // getNativeLibPath returns the application's nativeLibraryDir as set just above.
        assertEquals("/data/app/game/lib/arm64", RGNativeHelper.getNativeLibPath());
    }
}
