/*
 * Lazy singleton that forwards Unity's support calls to GarriMexSupport, with BaseActivity.current
 * as the context. An unread count comes back later through a callback and is sent to Unity as
 * OnElvaUnreadCount, together with the uid it was asked for.
 */
package com.velvatro.util;

import android.util.Log;

import com.velvatro.BaseActivity;

import net.garrimex.sdk.GarriMexSupport;

import java.util.HashMap;

/**
 * Joins Unity's customer-support calls to the GarriMex support SDK.
 */
public class GarriMexManager {
    private static final String TAG = "GarriMexManager";
    private static GarriMexManager _instance;

    public static GarriMexManager getInstance() {
        if (_instance == null) {
            _instance = new GarriMexManager();
        }
        return _instance;
    }

    public void init() {
        GarriMexSupport.init(BaseActivity.current);
    }

    /**
     * Same as the seven-argument form with an empty outline colour.
     */
    public void showElva(String uid, String itemLabel, String channelType, String avatarUrl, String avatarUrlO, String elvaColor) {
        showElva(uid, itemLabel, channelType, avatarUrl, avatarUrlO, elvaColor, "");
    }

    public void showElva(String uid, String itemLabel, String channelType, String avatarUrl, String avatarUrlO,
                         String elvaColor, String avatarOutLineColor) {
        Log.d(TAG, "showElva:" + uid + "," + itemLabel + "," + channelType);
        // uid is passed as both user id and name, and the server id comes from RGGameContext, so
        // it is empty until setServerId has run.
        GarriMexSupport.setUser(uid, uid, RGGameContext.getServerId(), avatarUrl);
        GarriMexSupport.showConversation(BaseActivity.current, itemLabel);
    }

    public void updateLanguage(String lang) {
        GarriMexSupport.setLanguage(lang);
    }

    public void startGetUnreadCnt(String uid) {
        // The count is reported with the uid of this call, so Unity can match the replies when
        // several uids are queried.
        GarriMexSupport.getUnreadMessageCount(uid, count -> {
            HashMap<String, Object> para = new HashMap<>();
            para.put("uid", uid);
            para.put("count", count);
            UnityMessage.send("OnElvaUnreadCount", para);
        });
    }
}
