package com.cyrifen.main;

import static com.cyrifen.main.EventDetailsActivityTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.cyrifen.R;
import com.cyrifen.TestServers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
  private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void setUp() throws Exception {
    TestServers.start();
    TestServers.lastGraphQuery = null;
  }

  private WelcomeActivity signIn(String graphAnswer) throws Exception {
    TestServers.graphAnswer = graphAnswer;
    WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    activity.findViewById(R.id.login_button).performClick();
    await(() -> TestServers.lastGraphQuery != null);
    return activity;
  }

  private static String welcomeText(WelcomeActivity activity) {
    return ((TextView) activity.findViewById(R.id.welcome_text)).getText().toString();
  }

  @Test
  public void facebookSignInStoresUser() throws Exception {
    WelcomeActivity activity = signIn("{\"id\":\"7\",\"name\":\"Bo\",\"email\":\"bo@example.com\","
        + "\"picture\":{\"data\":{\"url\":\"http://pic/bo.png\"}}}");
    await(() -> app.isUserLoggedIn());
    assertTrue(TestServers.lastGraphQuery, TestServers.lastGraphQuery.startsWith("/me?access_token=local-test-token"));
    assertEquals("7", app.getUserId_2());
    assertFalse(app.isUserRegistered());
    assertEquals("7", prefs.getString("user_id", null));
    assertEquals("Bo", prefs.getString("user_name", null));
    assertEquals("bo@example.com", prefs.getString("user_email", null));
    assertEquals("http://pic/bo.png", prefs.getString("user_url", null));
    // LoginHandler.userLoggedIn: the presenter passes the access token to the screen.
    assertEquals("local-test-token", welcomeText(activity));
  }

  @Test
  public void graphUserWithoutEmailIsNotStored() throws Exception {
    WelcomeActivity activity = signIn("{\"id\":\"8\",\"name\":\"Cy\"}");
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertFalse(app.isUserLoggedIn());
    assertNull(prefs.getString("user_id", null));
    assertEquals(app.getString(R.string.welcome_sign_in), welcomeText(activity));
  }

  @Test
  public void welcomeShowsRegisteredState() {
    WelcomeActivity fresh = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    assertEquals(app.getString(R.string.welcome_sign_in), welcomeText(fresh));
    app.setUserRegistered(true);
    WelcomeActivity registered = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    assertEquals("user registered", welcomeText(registered));
  }
}
