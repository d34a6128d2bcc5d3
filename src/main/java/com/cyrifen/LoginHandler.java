/*
 * Receives a login result, a failure, or the event countdowns that FacebookLoginCallback fetches.
 */
package com.cyrifen;

import com.cyrifen.objects.Countdown;
import com.cyrifen.services.response.User;

import java.util.List;

public interface LoginHandler {
    void userLoggedIn(User user);
    void loginFailed();
    void eventsRetrieved(List<Countdown> countdowns);
}
