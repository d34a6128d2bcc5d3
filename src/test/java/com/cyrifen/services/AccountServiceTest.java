/*
 * Checks, under Robolectric, that registering a Facebook user through AccountService after
 * TestServers.start() marks the app as registered. It also checks that the user's id, name and
 * email land in the default shared preferences.
 */
package com.cyrifen.services;

import static com.cyrifen.main.EventDetailsActivityTest.await;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.cyrifen.TestServers;
import com.cyrifen.main.AppContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

  @Test
  public void registerFBUserMarksRegisteredAndStores() throws Exception {
    TestServers.start();
    AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    AccountService service = new AccountService(app, app);
    JSONObject fbUser = new JSONObject().put("id", "fb-1").put("name", "Dee").put("email", "dee@example.com");
    service.registerFBUser(fbUser, "tok");
    // registerFBUser's outcome is checked only after await sees isUserRegistered turn true, so the
    // preference reads below run after registration has finished.
    await(app::isUserRegistered);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // The server's id for the user replaces the Facebook one.
    String id = prefs.getString("user_id", null);
    assertNotNull(id);
    assertNotEquals("fb-1", id);
    // The stored id must also be the one AppContext reports as logged in, so preferences and the
    // app agree on who is signed in.
    assertEquals(id, app.getLoggedInUserId());
    assertEquals("Dee", prefs.getString("user_name", null));
    assertEquals("dee@example.com", prefs.getString("user_email", null));
  }
}
