/*
 * Signs in from the welcome screen against the local servers and follows the user through
 * registration. The button click must log the app in, show the access token on screen, and store
 * the Graph profile's name and email in the default preferences. Afterwards the countdown server
 * registers the user under an id of its own, kept in user_id. A newly opened welcome screen then
 * shows the registered text.
 */
package com.cyrifen.main;

import static com.cyrifen.main.EventDetailsActivityTest.await;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.cyrifen.R;
import com.cyrifen.TestServers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
  private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  private static String welcomeText(WelcomeActivity activity) {
    return ((TextView) activity.findViewById(R.id.welcome_text)).getText().toString();
  }

  @Test
  public void facebookSignInStoresAndRegistersTheUser() throws Exception {
    // Must run before the screen is built, so the app reads the local server addresses.
    TestServers.start();
    WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    assertEquals(app.getString(R.string.welcome_sign_in), welcomeText(activity));
    activity.findViewById(R.id.login_button).performClick();
    await(() -> app.isUserLoggedIn());
    // LoginHandler.userLoggedIn: the presenter passes the access token to the screen.
    assertEquals("local-test-token", welcomeText(activity));
    assertEquals("Ann", prefs.getString("user_name", null));
    assertEquals("ann@example.com", prefs.getString("user_email", null));

    // The countdown server registers the user, under an id of its own.
    await(app::isUserRegistered);
    String id = prefs.getString("user_id", null);
    assertNotNull(id);
    assertEquals(id, app.getLoggedInUserId());
    // user_id must hold the countdown server's id, not this value.
    assertNotEquals("10000000001", id);
    assertEquals("Ann", prefs.getString("user_name", null));
    WelcomeActivity reopened = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    // A fresh screen reads the stored registration and shows the registered text instead of the
    // sign-in prompt.
    assertEquals("user registered", welcomeText(reopened));
  }
}
