/*
 * Handles the outcome of a Facebook login. On success the token goes to registerUser, which
 * fetches the profile through FacebookService. createFBUser then turns that profile into a User,
 * puts it in AppContext and preferences, starts server registration through AccountService and
 * tells the LoginHandler. An SDK error, a failed profile request or a profile missing a required
 * field reports loginFailed to the handler instead, while a cancel does nothing. getEvents is a
 * separate call that asks the Graph API for the user's events and passes the parsed countdowns to
 * the handler.
 */
package com.cyrifen;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyrifen.main.AppContext;
import com.cyrifen.main.PreferencesUtils;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.AccountService;
import com.cyrifen.services.FacebookService;
import com.cyrifen.services.response.User;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    private Context context;
    private AppContext appContext;
    /**
     * May be null; loginFailed, createFBUser and onError check it before use.
     */
    private LoginHandler loginHandler;

    public FacebookLoginCallback(Context context, AppContext appContext, LoginHandler loginHandler) {
        this.context = context;
        this.appContext = appContext;
        this.loginHandler = loginHandler;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.d("facebookLogin", loginResult.toString());
        // Logging in stores nothing by itself; all user setup follows from the profile request in
        // registerUser.
        registerUser(loginResult.getAccessToken());
    }

    /**
     * Asks for the 'me' node with only its events edge and returns at once. The callback later
     * reads events.data, turns it into countdowns with CountdownUtil and hands them to the
     * handler. A JSON or date parse failure shows a toast, and the handler hears nothing.
     */
    public void getEvents(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                accessToken,
                "me",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {

                            JSONArray array = response.getJSONObject().getJSONObject("events").getJSONArray("data");
                            List<Countdown> countdowns = CountdownUtil.parseEvents(array);

                            loginHandler.eventsRetrieved(countdowns);
                        } catch (JSONException e) {
                            Log.e("FB Events", e.getMessage());
                            Toast.makeText(context, "Failed to get your facebook events, please try again later...", Toast.LENGTH_LONG).show();
                        } catch (ParseException e) {
                            Log.e("FB Events", e.getMessage());
                            Toast.makeText(context, "Failed to get your facebook events, please try again later...", Toast.LENGTH_LONG).show();
                        }

                        // Logged on both the success and the failure path.
                        Log.d("FB login", "onCompleted: " + response.toString());
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the reply to the events edge with these subfields, which is why the callback
        // finds the list under events.data.
        parameters.putString("fields", "events{description,cover,name,start_time,place,owner}");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * A failure, of the Graph request or of the user it gives, tells the handler loginFailed().
     */
    public void registerUser(final AccessToken accessToken) {
        FacebookService.makeMeRequest(new FacebookService.UserCallback() {
            @Override
            public void userRetrieved(JSONObject jsonObject, GraphResponse graphResponse) {
                // The token is captured as final so the callback can still pass it on to server
                // registration.
                createFBUser(jsonObject, accessToken);
            }

            @Override
            public void userRetrievalFailed(FacebookRequestError error) {
                loginFailed();
            }
        }, accessToken);

    }

    private void loginFailed() {
        if (loginHandler != null) {
            loginHandler.loginFailed();
        }
    }

    /**
     * id, email and name are required: a missing one throws JSONException and nothing is stored.
     * Picture is optional and leaves the url unset. The user stored is then registered on the
     * countdown server.
     */
    private void createFBUser(JSONObject jsonObject, AccessToken accessToken) {
        try {
            User user = new User();
            user.setId(jsonObject.getString("id"));
            user.setEmail(jsonObject.getString("email"));
            user.setName(jsonObject.getString("name"));
            if (jsonObject.has("picture")) {
                user.setUrl(jsonObject.getJSONObject("picture").getJSONObject("data").getString("url"));
            }
            // The user is reset to unregistered before the server registration below starts.
            appContext.setUserRegistered(false);
            appContext.setUserId(user.getId());
            appContext.setUser(user);

            PreferencesUtils.writeUser(user, context);
            new AccountService(context, appContext).registerFBUser(jsonObject, accessToken.getToken());

            if (loginHandler != null) {
                loginHandler.userLoggedIn(user);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed profile ends the login as a failure.
            loginFailed();
        }
    }

    /**
     * A cancelled login leaves the handler without any callback.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException e) {
        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

        if (loginHandler != null) {
            loginHandler.loginFailed();
        }

        Log.d("facebookLogin", e.toString());
    }
}
