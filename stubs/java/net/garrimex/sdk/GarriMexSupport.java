/*
 * Stand-in for the GarriMex customer-support chat SDK's facade, which is not available here.
 * It keeps the initialisation state, the current user and the language, opens the support
 * conversation as a plain screen (ConversationActivity), and answers the number of support
 * messages a user has not read yet. No support server exists here, so each user's count is kept
 * in memory, starts at 0 and goes back to 0 when the conversation screen opens.
 */
package net.garrimex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GarriMexSupport {
    static final String EXTRA_USER_ID = "net.garrimex.sdk.UserId";
    static final String EXTRA_USER_NAME = "net.garrimex.sdk.UserName";
    static final String EXTRA_SERVER_ID = "net.garrimex.sdk.ServerId";
    static final String EXTRA_AVATAR_URL = "net.garrimex.sdk.AvatarUrl";
    static final String EXTRA_TAGS = "net.garrimex.sdk.Tags";
    static final String EXTRA_LANGUAGE = "net.garrimex.sdk.Language";

    public interface UnreadCountListener {
        void onUnreadCount(int count);
    }

    private static Context appContext;
    private static String userId = "";
    private static String userName = "";
    private static String serverId = "";
    private static String avatarUrl = "";
    private static String language = "";
    private static final Map<String, Integer> unreadCounts = new HashMap<>();

    private GarriMexSupport() {
    }

    public static synchronized void init(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return appContext != null;
    }

    public static synchronized void setUser(String userId, String userName, String serverId, String avatarUrl) {
        GarriMexSupport.userId = userId == null ? "" : userId;
        GarriMexSupport.userName = userName == null ? "" : userName;
        GarriMexSupport.serverId = serverId == null ? "" : serverId;
        GarriMexSupport.avatarUrl = avatarUrl == null ? "" : avatarUrl;
    }

    public static synchronized void setLanguage(String lang) {
        language = lang == null ? "" : lang;
    }

    public static void showConversation(Activity activity, String tags) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        synchronized (GarriMexSupport.class) {
            intent.putExtra(EXTRA_USER_ID, userId);
            intent.putExtra(EXTRA_USER_NAME, userName);
            intent.putExtra(EXTRA_SERVER_ID, serverId);
            intent.putExtra(EXTRA_AVATAR_URL, avatarUrl);
            intent.putExtra(EXTRA_LANGUAGE, language);
        }
        intent.putExtra(EXTRA_TAGS, tags);
        activity.startActivity(intent);
    }

    public static void getUnreadMessageCount(String userId, UnreadCountListener l) {
        final int count = unreadCount(userId);
        new Handler(Looper.getMainLooper()).post(() -> l.onUnreadCount(count));
    }

    static synchronized int unreadCount(String userId) {
        Integer count = unreadCounts.get(userId);
        return count == null ? 0 : count;
    }

    /**
     * A support message for the user arrived (there is no server here to send one).
     */
    static synchronized void messageReceived(String userId) {
        unreadCounts.put(userId, unreadCount(userId) + 1);
    }

    /**
     * The user opened the conversation, so all messages count as read.
     */
    static synchronized void markAllRead(String userId) {
        unreadCounts.put(userId, 0);
    }
}
