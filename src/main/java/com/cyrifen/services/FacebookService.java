/*
 * Fetches the signed-in user's Facebook profile in the background and reports it through a
 * UserCallback: for each request, userRetrievalFailed runs when the Graph response carries an
 * error, and userRetrieved runs otherwise with the JSON object and the raw response.
 */
package com.cyrifen.services;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * Asks the Graph "me" node for the fields FacebookLoginCallback stores as the user.
 */
public class FacebookService {

    public interface UserCallback {
        void userRetrieved(JSONObject jsonObject, GraphResponse graphResponse);
        void userRetrievalFailed(FacebookRequestError error);
    }

    public static void makeMeRequest(final UserCallback callback, AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() != null) {
                    callback.userRetrievalFailed(response.getError());
                } else {
                    callback.userRetrieved(object, response);
                }
            }
        });
        Bundle parameters = new Bundle();
        // Without an explicit fields list the Graph API returns only a default subset, so email
        // and picture must be asked for here.
        parameters.putString("fields", "id,name,email,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
