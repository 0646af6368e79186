/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): FirebaseMessaging.
 * getToken() answers a registration token made once on this device and kept in the
 * SharedPreferences of the application (android.app.AppGlobals.getInitialApplication()).
 */
package com.google.firebase.messaging;

import android.app.AppGlobals;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Unlike the library, which obtains tokens from Firebase servers, this stub's getToken contacts no
 * server: the token is 48 random bytes in URL-safe Base64.
 */
public class FirebaseMessaging {

    private static final String PREFS = "local_firebase_messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        Application app = AppGlobals.getInitialApplication();
        if (app == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        synchronized (this) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
