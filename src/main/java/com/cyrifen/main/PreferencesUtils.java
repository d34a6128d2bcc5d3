package com.cyrifen.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrifen.services.response.User;

/**
 * Keeps the signed-in user in the default shared preferences, so that a sign-in outlives a
 * restart.
 */
public class PreferencesUtils {

    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_URL = "user_url";

    public static void writeUser(User user, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(USER_ID, user.getId())
                .putString(USER_NAME, user.getName())
                .putString(USER_EMAIL, user.getEmail())
                .putString(USER_URL, user.getUrl())
                .apply();
    }

    /**
     * Returns null when no user with an id was stored.
     */
    static User readUser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getString(USER_ID, null) == null) {
            return null;
        }
        User user = new User();
        user.setId(prefs.getString(USER_ID, null));
        user.setName(prefs.getString(USER_NAME, null));
        user.setEmail(prefs.getString(USER_EMAIL, null));
        user.setUrl(prefs.getString(USER_URL, null));
        return user;
    }
}
