package com.velvatro.util;

/**
 * The signed-in player's ids and the SMS token URL, as Unity last synced them.
 */
public class RGGameContext {
    private static String userId = "";
    private static String serverId = "";
    private static String smsTokenUrl = "";

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getServerId() {
        return serverId;
    }

    public static void setServerId(String id) {
        serverId = id;
    }

    public static void setSMSTokenUrl(String url) {
        smsTokenUrl = url;
    }
}
