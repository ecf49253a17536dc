/*
 * Keeps the session state that every activity reaches through getApplication(). The token and user
 * JSON are loaded from preferences once, when the process starts. Screens then read and replace
 * them in memory, next to a toOrderList flag that starts false.
 */
package com.lansaren.business;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in business and its token for every screen. A login stored by LoginActivity in
 * the "loginuser" preferences is read back at start, so it survives a restart.
 */
public class DataApplication extends Application {
    private JSONObject user;
    private String token;
    private boolean toOrderList = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The image loader has to be set up here, before any activity asks
        // ImageLoader.getInstance() to display an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        SharedPreferences loginssp = getSharedPreferences("loginuser", Context.MODE_PRIVATE);
        // A missing token stays null, and a missing or unparsable user also leaves user null, so
        // screens treat the app as logged out.
        token = loginssp.getString("token", null);
        String stored = loginssp.getString("user", null);
        if (stored != null) {
            try {
                user = new JSONObject(stored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * The setters change only memory; nothing here writes the values back to the preferences.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public JSONObject getLoginUser() {
        return user;
    }

    public void setUser(JSONObject user) {
        this.user = user;
    }

    public boolean isToOrderList() {
        return toOrderList;
    }

    public void setToOrderList(boolean toOrderList) {
        this.toOrderList = toOrderList;
    }
}
