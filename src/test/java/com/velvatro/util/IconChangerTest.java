/*
 * Checks that the SetAppIcon command, sent through getDataFromNative with a JSON icon name,
 * switches the launcher entry. A named alias is enabled and the main activity disabled, and an
 * empty name swaps them back.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** App icon. */
@RunWith(RobolectricTestRunner.class)
public class IconChangerTest {

    @Test
    public void setAppIconSwitchesToTheAliasAndEmptyNameResets() {
        // Clears the cached IconChanger singleton so this test builds a fresh one for the activity
        // started next.
        ReflectionHelpers.setStaticField(IconChanger.class, "_instance", null);
        AppActivity activity = UnityLog.start();
        PackageManager pm = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, AppActivity.class.getName());
        ComponentName wolf = new ComponentName(activity, activity.getPackageName() + ".icon_wolf");

        RGAndroidUnityHelper.getDataFromNative("SetAppIcon", "{\"icon\":\"icon_wolf\"}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(wolf));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));

        // An empty icon name means the default: the main activity is enabled again and the alias
        // is turned off.
        RGAndroidUnityHelper.getDataFromNative("SetAppIcon", "{\"icon\":\"\"}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(wolf));
    }
}
