/*
 * Drives the countdown editor as opened from the app (fromWidget false), covering create, edit,
 * discarding changes, surviving recreation, and location suggestions from the geocoder. Tests fill
 * fields through the views, choose dates through the material DatePickerDialog and press the done
 * button. They then read the outcome back from CountdownDB, from the shadowed AlarmManager, and
 * from the activity's result code and finishing state.
 */
package com.cyrifen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Spinner;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CountdownWidgetConfigureTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Uses the same application context as the activity, so it sees the rows the activity writes.
   */
  private final CountdownDB db = new CountdownDB(context);

  @Before
  public void setUp() throws Exception {
    TestServers.start();
  }

  /**
   * Only a positive id is added as an extra. Passing 0 therefore opens the editor with no
   * countdown id, which creates a new one.
   */
  private static CountdownWidgetConfigure open(long countdownId) {
    Intent intent = new Intent().putExtra("fromWidget", false);
    if (countdownId > 0) {
      intent.putExtra(CountdownConstants.KEY_COUNTDOWN_ID, countdownId);
    }
    return Robolectric.buildActivity(CountdownWidgetConfigure.class, intent).setup().get();
  }

  private static void type(CountdownWidgetConfigure activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  private static boolean doneShown(CountdownWidgetConfigure activity) {
    return activity.findViewById(R.id.fab_done).getVisibility() == View.VISIBLE;
  }

  /**
   * The click posts the dialog to the main looper, so the looper is idled before reading the
   * latest dialog. It is idled again after the positive button so the date callback has run before
   * the caller continues.
   */
  private static void pickDate(CountdownWidgetConfigure activity, long millis) {
    activity.findViewById(R.id.datePicker).performClick();
    shadowOf(getMainLooper()).idle();
    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    dialog.date(millis);
    dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
  }

  /**
   * The date is the given number of days from today with CountdownUtil.clearTimePortion applied.
   * Tests pick this value and expect to read back exactly the same Date after saving.
   */
  private static Calendar inDays(int days) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_YEAR, days);
    CountdownUtil.clearTimePortion(day);
    return day;
  }

  @Test
  public void createsCountdownWithNotificationAndRecurrence() {
    CountdownWidgetConfigure activity = open(0);
    type(activity, R.id.title, "Holiday");
    type(activity, R.id.notes, "Pack early");
    pickDate(activity, inDays(10).getTimeInMillis());
    ((Spinner) activity.findViewById(R.id.repeat)).setSelection(2);
    activity.findViewById(R.id.fab_done).performClick();

    List<Countdown> all = db.getAllCountdowns();
    assertEquals(1, all.size());
    Countdown saved = all.get(0);
    assertEquals("Holiday", saved.getTitle());
    assertEquals("Pack early", saved.getNotes());
    assertEquals(inDays(10).getTime(), saved.getEventDate());
    assertEquals(2, saved.recurrence);
    // With a repeat chosen, two alarms are expected, both at the event time: one for
    // NotificationService and one for RecurrenceService.
    List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    assertEquals(2, alarms.size());
    Set<String> targets = new HashSet<>();
    for (ScheduledAlarm alarm : alarms) {
      assertEquals(saved.getEventDateTime(), alarm.getTriggerAtMs());
      targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
    assertEquals(new HashSet<>(Arrays.asList(NotificationService.class.getName(), RecurrenceService.class.getName())), targets);
    // A successful save sets EventDetailsActivity.RESULT_UPDATED and finishes the editor.
    assertEquals(EventDetailsActivity.RESULT_UPDATED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void editsCountdownBumpingItsVersion() {
    Countdown countdown = new Countdown();
    countdown.setTitle("Trip");
    countdown.setNotes("Passport");
    countdown.setEventDate(inDays(20).getTime());
    // Version 3 is stored so that saving the edit can be checked to raise it to exactly 4.
    countdown.setVersion(3);
    long id = db.insertCountdown(countdown);

    CountdownWidgetConfigure activity = open(id);
    assertEquals("Trip", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    assertEquals("Passport", ((TextView) activity.findViewById(R.id.notes)).getText().toString());
    type(activity, R.id.title, "Trip to Rome");
    activity.findViewById(R.id.fab_done).performClick();

    Countdown saved = db.findCountdownById(id);
    assertEquals("Trip to Rome", saved.getTitle());
    assertEquals(4, saved.getVersion());
    // The date was not touched in the editor, so it must be saved unchanged.
    assertEquals(inDays(20).getTime(), saved.getEventDate());
    assertEquals(EventDetailsActivity.RESULT_UPDATED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void doneShowsOnlyForATitledChangeAndBackAsksToDiscardIt() {
    // Notes and a date alone keep the done button hidden. It only appears once a title is typed.
    CountdownWidgetConfigure activity = open(0);
    type(activity, R.id.notes, "Cake");
    pickDate(activity, inDays(5).getTimeInMillis());
    assertFalse(doneShown(activity));
    type(activity, R.id.title, "Birthday");
    assertTrue(doneShown(activity));

    // With an unsaved change, back opens a dialog instead of finishing. The positive button keeps
    // editing, and the negative button discards and finishes without writing any row.
    activity.onBackPressed();
    Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(activity.isFinishing());
    dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    ((Dialog) ShadowDialog.getLatestDialog()).findViewById(Dialog.ACTION_NEGATIVE).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(0, db.getAllCountdowns().size());

    Countdown countdown = new Countdown();
    countdown.setTitle("Exam");
    countdown.setEventDate(inDays(3).getTime());
    CountdownWidgetConfigure edit = open(db.insertCountdown(countdown));
    // Retyping the stored title counts as no change. Done stays hidden, and back finishes without
    // a new dialog, which is why the latest dialog is still the same object.
    type(edit, R.id.title, "Exam");
    assertFalse(doneShown(edit));
    android.app.Dialog discard = ShadowDialog.getLatestDialog();
    edit.onBackPressed();
    assertSame(discard, ShadowDialog.getLatestDialog());
  }

  @Test
  public void recreatedEditKeepsItsPlaceAndAsksBeforeDiscarding() {
    Countdown countdown = new Countdown();
    countdown.setTitle("Trip");
    countdown.setEventDate(inDays(20).getTime());
    countdown.setLocation("Lisbon");
    countdown.latitude = "38.7";
    countdown.longitude = "-9.1";
    long id = db.insertCountdown(countdown);
    // The controller is kept so the activity can be recreated, as on a configuration change.
    ActivityController<CountdownWidgetConfigure> ctl = Robolectric.buildActivity(CountdownWidgetConfigure.class,
        new Intent().putExtra("fromWidget", false).putExtra(CountdownConstants.KEY_COUNTDOWN_ID, id)).setup();

    // Recreated, it still edits this countdown, and the restored location text is no change.
    ctl.recreate();
    CountdownWidgetConfigure activity = ctl.get();
    // Done stays hidden after recreation, so the restored location text is not treated as an edit.
    assertFalse(doneShown(activity));
    type(activity, R.id.title, "Trip to Lisbon");
    activity.onBackPressed();
    Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The positive button keeps editing, and done then saves. The location and coordinates stored
    // earlier must survive the recreate unchanged.
    dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
    activity.findViewById(R.id.fab_done).performClick();
    Countdown saved = db.findCountdownById(id);
    assertEquals("Trip to Lisbon Lisbon 38.7 -9.1",
        saved.getTitle() + " " + saved.getLocation() + " " + saved.latitude + " " + saved.longitude);
  }

  /** A geocoder that knows one place for any name, and notes the thread that asked. */
  @Implements(Geocoder.class)
  public static class OnePlaceGeocoder {
    /**
     * Static so the test can compare the asking thread with the main looper's thread after the
     * lookup.
     */
    static Thread asked;

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
      asked = Thread.currentThread();
      Address address = new Address(Locale.US);
      address.setAddressLine(0, name + ", Portugal");
      address.setLatitude(38.7);
      address.setLongitude(-9.1);
      return Arrays.asList(address);
    }
  }

  @Test
  @Config(shadows = OnePlaceGeocoder.class)
  public void locationSuggestionsComeFromTheGeocoderOffTheMainThread() throws Exception {
    CountdownWidgetConfigure activity = open(0);
    type(activity, R.id.title, "Fado");
    pickDate(activity, inDays(4).getTimeInMillis());
    AutoCompleteTextView location = activity.findViewById(R.id.locationInput);
    location.setText("Lisbon");
    // Advances the main looper's clock by 500 ms so any delayed lookup can start. The loop then
    // polls up to 100 times at 20 ms, about two seconds, idling so the results posted from the
    // background reach the adapter.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    for (int i = 0; i < 100 && location.getAdapter().getCount() == 0; i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals("Lisbon, Portugal", location.getAdapter().getItem(0));
    // The geocoder must have run on a thread other than the main looper's.
    assertNotSame(getMainLooper().getThread(), OnePlaceGeocoder.asked);

    // Sets the suggestion text and fires the item click for position 0. Saving must then take the
    // location text and the address coordinates from that choice.
    location.setText("Lisbon, Portugal");
    location.getOnItemClickListener().onItemClick(null, null, 0, 0);
    activity.findViewById(R.id.fab_done).performClick();
    Countdown saved = db.getAllCountdowns().get(0);
    assertEquals("Lisbon, Portugal 38.7 -9.1", saved.getLocation() + " " + saved.latitude + " " + saved.longitude);
  }
}
