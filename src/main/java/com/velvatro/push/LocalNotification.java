/*
 * Plain holder for one scheduled notification, with a JSON round trip. toJson writes every field,
 * and fromJson rebuilds an instance from that text. Absent values come back as null, 0 or false,
 * so fields that were never set survive the trip unchanged.
 */
package com.velvatro.push;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One local notification as PushHelper.sendNotify fills it. It is kept and carried as JSON.
 */
public class LocalNotification {

    public String activityClassName;
    public String code;
    public int notifyId;
    public Date fireDate;
    public int repeatInterval;
    public String title;
    public String body;
    public String pushType;
    public int numberAnnotation;
    public int iconResourceId;
    public String soundKey;
    public boolean vibrate;
    public int messageType;
    public byte[] actionData;

    public LocalNotification(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so unset string fields are
            // simply missing from the JSON.
            json.put("activityClassName", activityClassName);
            json.put("code", code);
            json.put("notifyId", notifyId);
            if (fireDate != null) {
                // The date is stored as milliseconds since the epoch and is written only when set.
                json.put("fireDate", fireDate.getTime());
            }
            json.put("repeatInterval", repeatInterval);
            json.put("title", title);
            json.put("body", body);
            json.put("pushType", pushType);
            json.put("numberAnnotation", numberAnnotation);
            json.put("iconResourceId", iconResourceId);
            json.put("soundKey", soundKey);
            json.put("vibrate", vibrate);
            json.put("messageType", messageType);
            if (actionData != null) {
                // NO_WRAP keeps the encoded text on one line, and the same flag is used when
                // decoding in fromJson.
                json.put("actionData", Base64.encodeToString(actionData, Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one, so callers of toJson need no try
            // block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static LocalNotification fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // Passing null as the fallback keeps missing string fields null instead of turning them
        // into empty text.
        LocalNotification n = new LocalNotification(json.optString("activityClassName", null));
        n.code = json.optString("code", null);
        // A missing int field becomes 0, and a missing vibrate field becomes false.
        n.notifyId = json.optInt("notifyId");
        if (json.has("fireDate")) {
            // getLong throws JSONException when the stored value cannot be read as a number. The
            // same happens with getString for actionData below.
            n.fireDate = new Date(json.getLong("fireDate"));
        }
        n.repeatInterval = json.optInt("repeatInterval");
        n.title = json.optString("title", null);
        n.body = json.optString("body", null);
        n.pushType = json.optString("pushType", null);
        n.numberAnnotation = json.optInt("numberAnnotation");
        n.iconResourceId = json.optInt("iconResourceId");
        n.soundKey = json.optString("soundKey", null);
        n.vibrate = json.optBoolean("vibrate");
        n.messageType = json.optInt("messageType");
        if (json.has("actionData")) {
            n.actionData = Base64.decode(json.getString("actionData"), Base64.NO_WRAP);
        }
        return n;
    }
}
