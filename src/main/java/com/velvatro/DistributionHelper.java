package com.velvatro;

/**
 * Store product lists and file names of this distribution (Google Play).
 */
public class DistributionHelper {
    public static final String[] GP_STORE_IAP_LIST = {
            "gp.topheroes.product_1",
            "gp.topheroes.product_2",
            "gp.topheroes.product_3",
            "gp.topheroes.product_30",
            "gp.topheroes.playpoint.reward_1",
    };

    public static final String[] GP_STORE_SUBS_LIST = {
            "gp.topheroes.subs_monthly",
    };

    public static final String APK_NAME = "update.apk";
}
