/*
 * Checks that FacebookLoginCallback.getEvents reads the user's events from the local Graph test
 * server and hands them to the LoginHandler as countdowns, or shows a toast when the answer has no
 * events. The handler stores the events in an AtomicReference because the callback answers on
 * another thread. The tests poll with EventDetailsActivityTest.await until a result or a toast
 * appears.
 */
package com.cyrifen;

import static com.cyrifen.main.EventDetailsActivityTest.await;
import static org.junit.Assert.*;

import com.cyrifen.main.AppContext;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.response.User;
import com.facebook.AccessToken;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginCallbackTest {
  private final AtomicReference<List<Countdown>> events = new AtomicReference<>();
  private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
  private final FacebookLoginCallback callback = new FacebookLoginCallback(app, app, new LoginHandler() {
    public void userLoggedIn(User user) {}
    public void loginFailed() {}
    public void eventsRetrieved(List<Countdown> countdowns) { events.set(countdowns); }
  });

  @Before
  public void setUp() throws Exception {
    TestServers.start();
  }

  @Test
  public void getEventsGivesCountdowns() throws Exception {
    // One event with an id, a name, a start_time and a place, so parsing yields exactly one
    // countdown.
    TestServers.graph.addEvent(new JsonParser().parse("{\"id\":\"55\",\"name\":\"Concert\","
        + "\"start_time\":\"2030-05-01T20:00:00+0200\",\"place\":{\"name\":\"Arena\"}}").getAsJsonObject());
    callback.getEvents(new AccessToken("tok"));
    await(() -> events.get() != null);
    assertEquals(1, events.get().size());
    assertEquals("Concert", events.get().get(0).getTitle());
  }

  @Test
  public void getEventsWithoutEventsOnlyToasts() throws Exception {
    // The Graph server answers 200 with a body that has an id but no event data.
    TestServers.answerGraph(200, "{\"id\":\"1\"}");
    callback.getEvents(new AccessToken("tok"));
    await(() -> ShadowToast.getLatestToast() != null);
    assertEquals("Failed to get your facebook events, please try again later...", ShadowToast.getTextOfLatestToast());
    // eventsRetrieved must never have been called.
    assertNull(events.get());
  }
}
