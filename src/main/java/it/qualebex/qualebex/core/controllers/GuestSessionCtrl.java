/*
 * Keeps one session's state in memory: the API token and, once signed in, the user, where being
 * signed in means only that the user is non-null. The static device id is separate: it lives in
 * the private "guest_session" preferences, so it survives restarts while token and user do not.
 */
package it.qualebex.qualebex.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import it.qualebex.qualebex.dataModels.UserModel;

import java.util.UUID;

public class GuestSessionCtrl {

    private String  token;
    private UserModel   user;

    // Made on first use and kept in the app's preferences.
    public static String getDeviceId(Context context) {
        final   SharedPreferences   preferences = context.getSharedPreferences("guest_session", Context.MODE_PRIVATE);
        String  deviceId = preferences.getString("device_id", null);

        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but later getString calls see the new value
            // at once.
            preferences.edit().putString("device_id", deviceId).apply();
        }

        return deviceId;
    }



    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}
