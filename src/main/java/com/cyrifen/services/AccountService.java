/*
 * Registers a user with the countdown backend and records the outcome. registerFBUser reads the
 * name and email from the given JSON and sends them with the access token as an asynchronous call.
 * On a response, the callback marks the user registered in AppContext, stores the returned id and
 * saves the user through PreferencesUtils.
 */
package com.cyrifen.services;

import android.content.Context;

import com.cyrifen.main.AppContext;
import com.cyrifen.main.PreferencesUtils;
import com.cyrifen.services.response.User;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountService {

    private AppContext appContext;
    private Context context;
    /**
     * One shared callback instance serves every registration call.
     */
    private Callback<User> registerUserCallback = new RegisterUserCallback();

    public AccountService(Context context, AppContext appContext) {
        this.appContext = appContext;
        this.context = context;
    }

    /**
     * Nothing is sent when no service can be built, or when the JSON lacks name or email; in that
     * case the JSONException is only printed.
     */
    public void registerFBUser(JSONObject user, String accessToken) {
        if (ServicesHandler.getCountdownService() != null) {
            try {
                ServicesHandler.getCountdownService().registerUser(
                        user.getString("name"),
                        user.getString("email"),
                        accessToken
                ).enqueue(registerUserCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class RegisterUserCallback implements Callback<User> {

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            User newAccountResponse = response.body();
            appContext.setUserRegistered(true);
            appContext.setUserId(newAccountResponse.getId());

            PreferencesUtils.writeUser(newAccountResponse, context);
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {

        }
    }
}
