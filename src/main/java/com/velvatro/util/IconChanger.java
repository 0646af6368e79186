/*
 * Switches the launcher icon by enabling and disabling activity components in the app's own
 * package through PackageManager, without killing the process. changeIcon disables the default
 * entry activity and enables one alias. resetToDefaultIcon re-enables the default entry and then
 * disables each listed alias.
 */
package com.velvatro.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.velvatro.BaseActivity;

public class IconChanger {
    /**
     * Built from BaseActivity.current on the first getInstance call, which must then be a non-null
     * activity.
     */
    private static IconChanger _instance;


    private final PackageManager packageManager;
    private final String packageName;

    public IconChanger(Activity activity) {
        this.packageManager = activity.getPackageManager();
        this.packageName = activity.getPackageName();
    }

    public static IconChanger getInstance() {
        if (_instance == null) {
            _instance = new IconChanger(BaseActivity.current);
        }
        return _instance;
    }

    // 定义支持的图标别名
    private String[] getIconAliases() {
        // resetToDefaultIcon disables only the aliases listed here.
        return new String[]{
                packageName + ".icon_wolf",
        };
    }

    /**
     * 修改应用图标
     */
    public void changeIcon(String index) {
        // index is used as the alias suffix, so "icon_wolf" enables packageName + ".icon_wolf".
        if (packageManager == null || packageName == null) {
            TToast.show(BaseActivity.current, "Feature is not available!");
            return;
        }
        // 1. 首先禁用默认入口
        disableComponent(new ComponentName(BaseActivity.current, "com.velvatro.gp.AppActivity"));
        // 2. 启用目标别名
        enableComponent(new ComponentName(BaseActivity.current, packageName + "." + index));
    }

    /**
     * 重置为默认图标
     */
    public void resetToDefaultIcon() {
        // The default entry is enabled before any alias is disabled, so at least one entry stays
        // enabled throughout the switch.
        enableComponent(new ComponentName(BaseActivity.current, "com.velvatro.gp.AppActivity"));

        for (String alias : getIconAliases()) {
            disableComponent(new ComponentName(BaseActivity.current, alias));
        }
    }

    /**
     * 启用组件
     */
    private void enableComponent(ComponentName componentName) {
        if (packageManager == null) {
            TToast.show(BaseActivity.current, "Feature is not available!");
            return;
        }
        // DONT_KILL_APP keeps the running process alive after the component state changes.
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * 禁用组件
     */
    private void disableComponent(ComponentName componentName) {
        if (packageManager == null) {
            TToast.show(BaseActivity.current, "Feature is not available!");
            return;
        }
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }
}
