/*
 * Exercises the countdown details screen against the local countdown, Graph and image servers. It
 * covers showing a countdown's fields and counters, pushing an edit to the server, the full
 * friends list, inviting (signing in, syncing, then sharing a URL) and joining a shared countdown.
 * Tests store rows straight into CountdownDB and open the screen through open, which first pauses
 * any controller still running. Network work finishes off the main thread, so checks wait through
 * await. setUp resets server state and clears the Facebook token, so each test decides for itself
 * whether a token exists.
 */
package com.cyrifen.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyrifen.CountdownDB;
import com.cyrifen.CountdownUser;
import com.cyrifen.R;
import com.cyrifen.TestServers;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.response.User;
import com.facebook.AccessToken;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {
  private static final long HOUR = 3600_000L;
  private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
  private final CountdownDB db = new CountdownDB(app);
  /**
   * Controller of the screen currently open, kept so that tearDown and the next open can pause it.
   */
  private ActivityController<EventDetailsActivity> ctl;

  @Before
  public void setUp() throws Exception {
    TestServers.start();
    AccessToken.setCurrentAccessToken(null);
  }

  @After
  public void tearDown() {
    if (ctl != null) ctl.pause(); // stops the once-a-second ticker
  }

  /**
   * Polls up to 100 times, idling the main looper and then sleeping 50 ms, so about 5 seconds in
   * all, and fails if the condition is still false; WelcomeActivityTest uses it too.
   */
  public static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Stores a countdown fromNow milliseconds from the current time (negative for the past) and
   * returns its row id.
   */
  private long store(String title, long fromNow, boolean local) {
    Countdown c = new Countdown();
    c.setTitle(title);
    c.setEventDate(new Date(System.currentTimeMillis() + fromNow));
    c.local = local;
    return db.insertCountdown(c);
  }

  /**
   * Pauses any screen still open, then opens the details for the given row and returns its content
   * view.
   */
  private View open(long id, boolean local) {
    Intent intent = new Intent(app, EventDetailsActivity.class)
        .putExtra("countdown_id", id).putExtra("local", local);
    tearDown();
    ctl = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup();
    return ctl.get().findViewById(android.R.id.content);
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void showsCountdown() {
    Countdown c = new Countdown();
    c.setTitle("Trip");
    // 77.5 hours ahead: 77.5 h = 3 × 24 h + 5.5 h, which is why c1 is expected to read "3" and c2
    // "5", with the half hour dropped.
    Date date = new Date(System.currentTimeMillis() + 77 * HOUR + HOUR / 2);
    c.setEventDate(date);
    c.setLocation("Lisbon");
    c.setNotes("Pack light");
    c.recurrence = 2;
    View root = open(db.insertCountdown(c), true);
    assertEquals("Trip", text(root, R.id.countdown_title));
    String dateText = text(root, R.id.countdown_title_date);
    assertTrue(dateText, dateText.contains(android.text.format.DateFormat.format("yyyy", date)));
    assertFalse(dateText.contains("(passed)"));
    assertEquals("3", text(root, R.id.c1));
    assertEquals("5", text(root, R.id.c2));
    assertEquals("Lisbon", text(root, R.id.locationTextView));
    assertEquals("Pack light", text(root, R.id.notes));
    assertEquals("Repeats every week", text(root, R.id.repeat));
    // A future countdown hides the history view, while the past one below shows it.
    assertEquals(View.GONE, root.findViewById(R.id.history).getVisibility());

    // 50 hours ago is 2 × 24 h + 2 h, hence the "2" expected in c1.
    View past = open(store("Exam", -50 * HOUR, true), true);
    assertTrue(text(past, R.id.countdown_title_date).endsWith(" (passed)"));
    assertEquals(View.VISIBLE, past.findViewById(R.id.history).getVisibility());
    assertEquals("2", text(past, R.id.c1));
    // store sets no recurrence, so the repeat line is hidden.
    assertEquals(View.GONE, past.findViewById(R.id.repeat).getVisibility());
  }

  @Test
  public void editOfASyncedCountdownWithKnownColoursReachesTheServer() throws Exception {
    app.setUser(new User());
    Countdown c = new Countdown();
    c.setTitle("Beach");
    c.setEventDate(new Date(System.currentTimeMillis() + 24 * HOUR));
    File file = new File(app.getCacheDir(), "sea.png");
    try (InputStream in = new URL(System.getProperty("pixabay.api.url") + "/images/sea_640.png").openStream()) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    c.setPhotoPath("file://" + file.getAbsolutePath());
    c.eventId = "ev-1";
    long id = db.insertCountdown(c);
    tearDown();
    ctl = Robolectric.buildActivity(EventDetailsActivity.class, new Intent(app, EventDetailsActivity.class)
        .putExtra("countdown_id", id).putExtra("darkMutedColor", 0xFF336699).putExtra("mutedColor", 0xFF6699CC)).setup();
    ImageView photo = ctl.get().findViewById(R.id.session_photo);
    // Waits for the photo to load before the edit is reported.
    await(() -> photo.getDrawable() != null);
    // Clears the request log, so only requests caused by the update below are seen.
    TestServers.countdownRequests.clear();
    // Reports an edit as RESULT_UPDATED; the resulting sync must reach the server's /countdown/new
    // path.
    ctl.get().onActivityResult(0, EventDetailsActivity.RESULT_UPDATED, null);
    await(() -> TestServers.countdownRequests.contains("/countdown/new"));
  }

  @Test
  public void fullFriendsListShowsAFriendWithoutPhoto() {
    Countdown c = new Countdown();
    c.setTitle("Party");
    c.setEventDate(new Date(System.currentTimeMillis() + 24 * HOUR));
    c.setPublicId("pub-f");
    List<CountdownUser> friends = new ArrayList<>();
    // Nine friends, where the first has no photo URL and must still be listed.
    for (int i = 0; i < 9; i++) {
      CountdownUser friend = new CountdownUser();
      friend.setId("f" + i);
      friend.setName("Friend " + i);
      friend.setUrl(i == 0 ? null : System.getProperty("pixabay.api.url") + "/images/sea_640.png");
      friends.add(friend);
    }
    c.setFriends(friends);
    View root = open(db.insertCountdown(c), true);
    ViewGroup shown = root.findViewById(R.id.friends_ll);
    // Clicks the last view in the row of shown friends, which opens the full list.
    shown.getChildAt(shown.getChildCount() - 1).performClick();
    RecyclerView list = root.findViewById(R.id.friends_list_recycler_view);
    // Measures and lays out the RecyclerView by hand at 480×800, so it creates item views that can
    // be read.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    assertEquals("Friend 0", ((TextView) list.getChildAt(0).findViewById(R.id.friend_name)).getText().toString());
  }

  @Test
  public void inviteSyncsThenSharesUrl() throws Exception {
    // A current token lets the invite sign in without showing the login button.
    AccessToken.setCurrentAccessToken(new AccessToken("tok"));
    long id = store("Party", 24 * HOUR, true);
    View root = open(id, true);
    root.findViewById(R.id.invite_button).performClick();
    // Waits for the share chooser; by then the row must hold an event id, a public id and a URL
    // ending in both.
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Countdown synced = db.findCountdownById(id);
    assertNotNull(synced.eventId);
    assertNotNull(synced.getPublicId());
    assertTrue(synced.getUrl().endsWith("/countdown/" + synced.eventId + "/" + synced.getPublicId()));
    // Both the sign-in's dialog and the sync's are closed.
    for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
      assertFalse(dialog.isShowing());
    }
    // The chooser wraps the actual ACTION_SEND intent, whose text is the fixed phrase, the title
    // and the URL.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Countdown with me : Party " + synced.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

    // Synced now: a second invite shares at once, without waiting for the server.
    root.findViewById(R.id.invite_button).performClick();
    assertNotNull(shadowOf(app).getNextStartedActivity());

    // The sign-in registered the user: another countdown's invite syncs with no sign-in.
    await(app::isUserRegistered);
    // From here every Graph request fails, so the invite below can succeed only if it skips
    // signing in.
    TestServers.answerGraph(500, "{\"error\":{\"message\":\"no sign-in expected\"}}");
    open(store("Picnic", 48 * HOUR, true), true).findViewById(R.id.invite_button).performClick();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
  }

  @Test
  public void failedSignInFromInviteClosesTheDialog() throws Exception {
    AccessToken.setCurrentAccessToken(new AccessToken("tok"));
    View root = open(store("Party", 24 * HOUR, true), true);
    // A profile without the email the app needs, then a Graph error.
    TestServers.answerGraph(200, "{\"id\":\"8\",\"name\":\"Cy\"}");
    // Two passes: first a profile without an email, then a Graph error. Each failure must show
    // exactly one more toast and close the dialog.
    for (int failures = 1; failures <= 2; failures++) {
      root.findViewById(R.id.invite_button).performClick();
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      // Copied into an effectively final local so the lambda can read it.
      int toasts = failures;
      await(() -> ShadowToast.shownToastCount() == toasts);
      assertEquals(app.getString(R.string.register_user_failed), ShadowToast.getTextOfLatestToast());
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      TestServers.answerGraph(400, "{\"error\":{\"message\":\"Invalid token\"}}");
    }
    // Neither failure logged the user in or started a share.
    assertFalse(app.isUserLoggedIn());
    assertNull(shadowOf(app).getNextStartedActivity());

    // A registered user's sync that the server answers with an error.
    app.setUserRegistered(true);
    // Every countdown-server request now answers 500 until the next start().
    TestServers.failCountdownServer(500);
    root.findViewById(R.id.invite_button).performClick();
    // The third toast is the sync error; the dialog is closed and nothing is shared.
    await(() -> ShadowToast.shownToastCount() == 3);
    assertEquals("Server sync error", ShadowToast.getTextOfLatestToast());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void inviteWithoutTokenShowsSignIn() {
    long id = store("Party", 24 * HOUR, true);
    View root = open(id, true);
    // Without a token the invite shows the sign-in layout instead of syncing, and no URL is
    // stored.
    assertEquals(View.GONE, root.findViewById(R.id.signin_layout).getVisibility());
    root.findViewById(R.id.invite_button).performClick();
    assertEquals(View.VISIBLE, root.findViewById(R.id.signin_layout).getVisibility());
    assertEquals(app.getString(com.facebook.R.string.login_button_text), text(root, R.id.loginButton));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertNull(db.findCountdownById(id).getUrl());
  }

  /**
   * Stores a countdown received from elsewhere: not local, with the given public id and an invite
   * id, one day ahead.
   */
  private long shared(String publicId) {
    Countdown shared = new Countdown();
    shared.setTitle("Gig");
    shared.setEventDate(new Date(System.currentTimeMillis() + 24 * HOUR));
    shared.local = false;
    shared.setPublicId(publicId);
    shared.inviteId = "inv-1";
    return db.insertCountdown(shared);
  }

  @Test
  public void joinSignsInThenJoins() throws Exception {
    long id = shared("pub-1");
    View root = open(id, false);
    View fab = root.findViewById(R.id.fab);
    // The join button is visible on a screen opened with local false.
    assertEquals(View.VISIBLE, fab.getVisibility());
    fab.performClick();
    // The button hides once the join is done; the Graph profile's name must be stored and the
    // "added" toast shown.
    await(() -> fab.getVisibility() == View.GONE);
    assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(app).getString("user_name", null));
    assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast());
    assertNotNull(db.findCountdownById(id));
    // The server knows no countdown pub-1 and answers 404: the join is queued.
    await(() -> db.getPendingJoinedCountdowns().size() == 1);
    // The countdown keeps its id: an invite from here stores the server's URL on its row.
    root.findViewById(R.id.invite_button).performClick();
    await(() -> db.findCountdownById(id).getUrl() != null);

    // Joining a countdown the server knows queues nothing.
    View known = open(shared(db.findCountdownById(id).getPublicId()), false).findViewById(R.id.fab);
    TestServers.countdownRequests.clear();
    known.performClick();
    await(() -> TestServers.countdownRequests.contains("/join"));
    // After /join is seen, waits and idles once more, so that a late queueing would show; the
    // pending count must stay at 1, from the earlier join.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, db.getPendingJoinedCountdowns().size());
  }
}
