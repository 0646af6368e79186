/*
 * Wraps a message as the JSON text {"name": name, "content": ...} and passes it to the Unity
 * handler OnNativePluginMessage on the object UIContainer through UnityPlayer.UnitySendMessage.
 * The map overload turns the map into a JSON object and stores that object's text as the string
 * value of content. The remote-log helpers reuse the string overload under the names PostLog and
 * PostLogWithPara.
 */
package com.velvatro.util;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class UnityMessage {
    private static final String UNITY_TARGET_NAME = "UIContainer";
    private static final String UNITY_TARGET_HANDLER = "OnNativePluginMessage";

    public static void send(String name, HashMap<String,Object> para) {
        String json_content = "";
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            String tmp_content = "";
            // A null map, or any failure while copying entries, leaves content as an empty string;
            // the message is still sent.
            if (para!=null){
                JSONObject content = new JSONObject();
                try {
                    Set<String> keys = para.keySet();
                    for (String k:keys){
                        content.put(k,para.get(k));
                    }
                    tmp_content = content.toString();
                }catch (Exception e1){
                    // leave the content empty
                }
            }
            data.put("content", tmp_content);
            json_content = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent even when building the JSON failed; in that case Unity receives an empty string.
        UnityPlayer.UnitySendMessage(UNITY_TARGET_NAME, UNITY_TARGET_HANDLER, json_content);
    }

    public static void send(String name, String content) {
        String json_content = "";
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("content", content);
            json_content = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(UNITY_TARGET_NAME, UNITY_TARGET_HANDLER, json_content);
    }
    public static void SendRemoteLog(String info){
        String json = "";
        try {
            JSONObject finalInfo = new JSONObject();
            finalInfo.put("event", info);
            json = finalInfo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For info "x", Unity receives {"name":"PostLog","content":"{\"event\":\"x\"}"}, with the
        // inner object escaped as text.
        send("PostLog", json);
    }
    public static void SendRemoteLogWithParas(String info){
        send("PostLogWithPara", info);
    }
}
