package com.cyrifen;

import static com.cyrifen.main.EventDetailsActivityTest.await;
import static org.junit.Assert.*;

import com.cyrifen.main.AppContext;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.response.User;
import com.facebook.AccessToken;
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
    TestServers.graphAnswer = "{\"events\":{\"data\":[{\"id\":\"55\",\"name\":\"Concert\","
        + "\"start_time\":\"2030-05-01T20:00:00+0200\",\"place\":{\"name\":\"Arena\"}}]}}";
    callback.getEvents(new AccessToken("tok"));
    await(() -> events.get() != null);
    assertTrue(TestServers.lastGraphQuery.startsWith("/me?access_token=tok"));
    assertTrue(TestServers.lastGraphQuery.contains("events{description,cover,name,start_time,place,owner}"));
    assertEquals(1, events.get().size());
    assertEquals("Concert", events.get().get(0).getTitle());
  }

  @Test
  public void getEventsWithoutEventsOnlyToasts() throws Exception {
    TestServers.graphAnswer = "{\"id\":\"1\"}";
    callback.getEvents(new AccessToken("tok"));
    await(() -> ShadowToast.getLatestToast() != null);
    assertEquals("Failed to get your facebook events, please try again later...", ShadowToast.getTextOfLatestToast());
    assertNull(events.get());
  }
}
