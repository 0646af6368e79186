/*
 * Decides whether the app runs on an emulator by running nine independent heuristic checks once,
 * counting how many fire, and caching that count in static fields. The checks read Build
 * constants, fixed file paths, the Android ID, local ports, system properties via reflection, CPU
 * ABIs, telephony state and intent resolution. Several checks use BaseActivity.current rather than
 * the passed context, so that field must hold a live context before the first call. The device
 * counts as an emulator when at least two checks fire.
 */
package com.velvatro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velvatro.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Locale;

/***************************************************************************
 * 功能描述：模拟器检测<p/>
 **************************************************************************/
public class EmulatorDetector {
    private static final String Tag = "BeHonest";
    /**
     * Threshold for suspectCount; with 2, a single matching check such as an x86 ABI alone is not
     * enough.
     */
    private static final int minCheckPoints = 2; // 至少检测到的点数才被认为是模拟器
    /**
     * Only the first isEmulator call adds to this, and it is never reset, so the verdict is fixed
     * for the life of the process.
     */
    private static int suspectCount = 0;// 可疑的检测点

    /**
     * Once set, later calls skip every check, including the blocking socket probes.
     */
    private static boolean EmuChecked = false;

    /**
     * On the first call every check runs, even after the threshold is reached, and each adds at
     * most one. Example: Build features and CPU ABI match and the rest fail, so the count is 2 and
     * the result is true.
     */
    public static boolean isEmulator(Context ctx) {

        // Cached path: reuses the first run's count and ignores the passed context.
        if (EmuChecked) {
            return suspectCount >= minCheckPoints;
        } else {
            // 硬件特征检测，这些都有可能被篡改修改属性
            if (checkBuildFeatures()) {// 设备特征
                suspectCount++;
            }
            if (checkEmulatorFiles()) { // 模拟器 相关文件
                suspectCount++;
            }
            if (checkSettingsSecure(ctx)) {// ANDROID_ID 设置
                suspectCount++;
            }
            if (checkNetworkFeatures()) { // 本地端口异常
                suspectCount++;
            }
            if (checkSystemProperties()) {//系统属性
                suspectCount++;
            }
            if (checkCpuFeatures()) {//Cpu特征
                suspectCount++;
            }

            // 官方API检测 ** //
            if (checkTelephony()) {// 电话系统特征
                suspectCount++;
            }
            if (checkFingerPrint()) {//  Build Fingerprint
                suspectCount++;
            }
            if (checkResolveIntent()) {// Resolve Intent
                suspectCount++;
            }
            EmuChecked = true;
        }
        return suspectCount >= minCheckPoints;
    }

    // Build 信息,硬件制造信息 是否符合模拟器表现特征
    private static boolean checkBuildFeatures() {
        // Each field is lowercased with Locale.ROOT, so matching against lowercase keywords does
        // not depend on the device locale.
        String brand = Build.BRAND.toLowerCase(Locale.ROOT);
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String model = Build.MODEL.toLowerCase(Locale.ROOT);
        String product = Build.PRODUCT.toLowerCase(Locale.ROOT);
        String hardware = Build.HARDWARE.toLowerCase(Locale.ROOT);
        String device = Build.DEVICE.toLowerCase(Locale.ROOT);
        String[] emulatorKeywords = {
                "sdk", "emulator", "simulator", "genymotion", "genymobile", "Genymotion",
                "Genymobile", "andy", "nox", "memu", "ldplayer", "qemu", "google_sdk", "Emulator",
                "Android SDK built for x86", "vbox"
        };

        // Substring match over all six fields, and the first hit decides. For example, a model of
        // "android sdk built for x86" contains "sdk".
        for (String keyword : emulatorKeywords) {
            if (brand.contains(keyword) || manufacturer.contains(keyword) ||
                    model.contains(keyword) || product.contains(keyword) ||
                    hardware.contains(keyword) || device.contains(keyword)) {
                return true;
            }
        }

        // Fires when model, product, hardware and device are all the same string.
        if (model.equals(product) && product.equals(hardware) &&
                hardware.equals(device) && device.equals(model)) {
            return true;
        }

        // Brand and model pairings, checked only when no single keyword matched.
        if ((manufacturer.contains("google") && model.contains("sdk")) ||
                (manufacturer.contains("xiaomi") && model.contains("miui emulator")) ||
                (brand.startsWith("generic") && device.startsWith("generic"))) {
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as any one of the fixed paths exists.
     */
    private static boolean checkEmulatorFiles() {
        String[] knownFiles = {
                "/dev/socket/qemud",
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/dev/qemu_pipe",
                "/system/bin/qemu-props",
                "/sys/devices/system/qemu/qemu_master_info"
        };
        for (String filePath : knownFiles) {
            File file = new File(filePath);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the lowercased network operator name with "android". Any exception, including a
     * null context or a null name, is logged and yields false.
     */
    private static boolean checkTelephony() {
        boolean result = false;// 进行官方API判断
        try {
            Context ctx = BaseActivity.current;
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String operatorName = manager.getNetworkOperatorName().toLowerCase();
                if (operatorName.equals("android")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fires when a SIM reports ready yet no activity handles the dial intent. Exceptions are
     * swallowed and give false.
     */
    private static boolean checkResolveIntent() {
        boolean result = false;
        try {//进行官方API判断
            Context ctx = BaseActivity.current;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112113"));
            boolean intentResolved = intent.resolveActivity(ctx.getPackageManager()) != null;
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            boolean isSimReady = (manager != null) && (manager.getSimState() == TelephonyManager.SIM_STATE_READY);
            result = !intentResolved && isSimReady;
        } catch (Exception e) {
            //ignore
        }
        return result;
    }

    /**
     * Matches the fingerprint prefix "generic" case-sensitively, and the substrings "vbox" and
     * "test-keys" after lowercasing.
     */
    private static boolean checkFingerPrint() {
        boolean result = false;
        try {//进行官方API判断
            if (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.toLowerCase().contains("vbox")
                    || Build.FINGERPRINT.toLowerCase().contains("test-keys")) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Two fixed ID values, null, empty, or any exception count as suspicious.
     */
    private static boolean checkSettingsSecure(Context ctx) {
        try {
            String androidId = Settings.System.getString(
                    BaseActivity.current.getContentResolver(), Settings.Secure.ANDROID_ID);
            // 检查常见模拟器的ANDROID_ID特征
            return "9774d56d682e549c".equals(androidId)
                    || "0123456789abcdef".equals(androidId)
                    || androidId == null
                    || androidId.length() == 0
                    ;
        } catch (Exception e) {
            // 异常也视为可疑
            return true;
        }
    }

    /**
     * Tries a plain TCP connect to each of four fixed local ports in turn, and the first success
     * returns true. Each connect blocks the calling thread.
     */
    private static boolean checkNetworkFeatures() {
        // 检查常见模拟器端口
        int[] emulatorPorts = {5554, 5555, 62001, 21503};
        for (int port : emulatorPorts) {
            try {
                // Connects and closes without sending anything. A refused connection throws
                // IOException and the loop moves to the next port.
                new Socket("127.0.0.1", port).close();
                return true; // 端口开放，高度可疑
            } catch (IOException e) {
                // 连接失败是正常情况
            }
        }
        return false;
    }

    /**
     * Reads four properties by reflection on the hidden SystemProperties class.
     */
    private static boolean checkSystemProperties() {
        boolean result = false;
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method getMethod = spClass.getMethod("get", String.class);
            String model = ((String) getMethod.invoke(null, "ro.product.model")).toLowerCase(Locale.ROOT);
            String hardware = ((String) getMethod.invoke(null, "ro.hardware")).toLowerCase(Locale.ROOT);
            String buildProduct = ((String) getMethod.invoke(null, "ro.build.product")).toLowerCase(Locale.ROOT);
            String manufacturer = ((String) getMethod.invoke(null, "ro.product.manufacturer")).toLowerCase(Locale.ROOT);
            if (model.contains("sdk") || hardware.contains("qemu") || buildProduct.contains("emulator")
                    || (manufacturer.contains("google") && model.contains("sdk"))
            )
                result = true;
        } catch (Exception ignored) {
            // Any failure, such as a missing class or method or a null property value, falls back
            // to checking Build.HARDWARE and Build.PRODUCT directly.
            if (Build.HARDWARE.toLowerCase(Locale.ROOT).contains("qemu") || Build.PRODUCT.toLowerCase(Locale.ROOT).contains("sdk")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True if any supported ABI is from the x86 family; for example, "x86_64" contains "x86".
     */
    private static boolean checkCpuFeatures() {
        for (String abi : Build.SUPPORTED_ABIS) {
            String lower = abi.toLowerCase(Locale.ROOT);
            if (lower.contains("x86") || lower.contains("i686") || lower.contains("amd64"))
                return true;
        }
        return false;
    }
}
