/*
 * STAND-IN for Firebase's instance id, whose push tokens come from Google's servers (not to be had
 * here). The token is a random id made once per install and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String PREF_TOKEN = "token";

    private final Application application;

    private FirebaseInstanceId(Application application) {
        this.application = application;
    }

    /** Like the real library, finds the application by itself. */
    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }

    public String getToken(String authorizedEntity, String scope) {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = application.getSharedPreferences(PREFS, 0);
            String token = prefs.getString(PREF_TOKEN, null);
            if (token == null) {
                token = (UUID.randomUUID() + ":" + UUID.randomUUID()).replace("-", "");
                prefs.edit().putString(PREF_TOKEN, token).commit();
            }
            return token;
        }
    }
}
