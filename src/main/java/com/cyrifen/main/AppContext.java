package com.cyrifen.main;

import android.app.Application;

import com.cyrifen.services.response.User;

/**
 * The application: holds the signed-in user, its id and whether the countdown server has
 * registered it. The user that PreferencesUtils stored is read back at start.
 */
public class AppContext extends Application {

    private User user;
    private String userId;
    private boolean userRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        user = PreferencesUtils.readUser(this);
        if (user != null) {
            userId = user.getId();
        }
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isUserLoggedIn() {
        return user != null;
    }

    // Not getUserId(): that name is taken by the platform's hidden Context.getUserId(), an int.
    public String getLoggedInUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isUserRegistered() {
        return userRegistered;
    }

    public void setUserRegistered(boolean userRegistered) {
        this.userRegistered = userRegistered;
    }
}
