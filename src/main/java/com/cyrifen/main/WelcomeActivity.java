/*
 * Shows a Facebook login button and a text view. The button's result comes back through
 * onActivityResult into the CallbackManager, which runs the FacebookLoginCallback registered in
 * onCreate; that callback reports to this activity as the LoginHandler. On userLoggedIn the
 * current Facebook access token goes to the WelcomePresenter, and as the WelcomeView this activity
 * writes any token string it receives into the welcome text.
 */
package com.cyrifen.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.cyrifen.FacebookLoginCallback;
import com.cyrifen.LoginHandler;
import com.cyrifen.R;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.ServicesHandler;
import com.cyrifen.services.response.User;
import com.cyrifen.views.WelcomeView;
import com.cyrifen.views.presentation.WelcomePresenter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;

import java.util.List;

/**
 * The welcome screen: signs in with Facebook and shows the sign-in state its WelcomePresenter
 * gives it.
 */
public class WelcomeActivity extends AppCompatActivity implements WelcomeView, LoginHandler {

    private TextView welcomeText;
    private WelcomePresenter presenter;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        welcomeText = (TextView) findViewById(R.id.welcome_text);

        AppContext appContext = (AppContext) getApplication();
        // The presenter gets this activity as its view, plus the application context and the
        // account service built from both.
        presenter = new WelcomePresenter(this, appContext, ServicesHandler.getAccountService(this, appContext));

        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");
        // callbackManager must be created before this call and kept, since onActivityResult hands
        // it the login result.
        loginButton.registerCallback(callbackManager, new FacebookLoginCallback(this, appContext, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result is never delivered and the registered
        // callback never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateAccessToken(String accessToken) {
        welcomeText.setText(accessToken);
    }

    @Override
    public void userLoggedIn(User user) {
        presenter.updateAccessToken(AccessToken.getCurrentAccessToken().getToken());
    }

    @Override
    public void loginFailed() {
    }

    @Override
    public void eventsRetrieved(List<Countdown> countdowns) {
    }
}
