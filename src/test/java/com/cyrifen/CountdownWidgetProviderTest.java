/*
 * Tests the home screen widget providers through Robolectric's ShadowAppWidgetManager: drawing a
 * countdown card, the refresh alarms tied to enabling and disabling, which countdown a widget
 * shows, and binding a new widget from the configure screen. Widgets are created in the shadow
 * manager, and countdowns are saved with CountdownUtilTest.save and bound with updateWidgetId. The
 * provider's onReceive, onUpdate or updateAppWidget then renders into the views the shadow holds.
 */
package com.cyrifen;

import static com.cyrifen.CountdownUtilTest.alarms;
import static com.cyrifen.CountdownUtilTest.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import android.support.v4.app.Fragment;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CountdownWidgetProviderTest {
  private final Application ctx = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
  private final CountdownDB db = new CountdownDB(ctx);

  @Before
  public void servers() throws Exception {
    TestServers.start();
  }

  private String text(int widgetId, int viewId) {
    // Reads from the views the shadow currently holds for that widget, so it reflects the latest
    // update.
    return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  @Test
  public void updateDrawsTheCardAndATapOpensTheDetails() {
    int id = widgets.createWidget(CountdownWidgetProvider.class, R.layout.widget_no_countdown);
    // The event is 2 days, 3 hours and 30 minutes ahead, plus 30 seconds. The extra seconds keep
    // the minute count at 30 while the test runs, so c1 to c3 read 2, 3 and 30.
    long at = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 30) * 60000L + 30000;
    Countdown c = save(ctx, "Party", at, 0);
    db.updateWidgetId(c.id, id);
    new CountdownWidgetProvider().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));

    assertEquals("Party", text(id, R.id.countdown_title));
    assertTrue(text(id, R.id.countdown_date).startsWith(DateFormat.format("EEE, ", at).toString()));
    assertEquals(Arrays.asList("2", "3", "30"), Arrays.asList(text(id, R.id.c1), text(id, R.id.c2), text(id, R.id.c3)));
    // The history view stays hidden for a countdown still in the future.
    assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.history).getVisibility());
    assertTrue(alarms(ctx).contains("CountdownWidgetProvider:" + CountdownWidgetProvider.ACTION_UPDATE));

    // The click fires the card's pending intent, and idling lets the activity start be recorded.
    widgets.getViewFor(id).findViewById(R.id.card_view).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent opened = shadowOf(ctx).getNextStartedActivity();
    assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals((long) c.id, opened.getLongExtra("countdown_id", 0));
  }

  @Test
  public void enableDisableAndActionUpdateRedrawBothProviders() {
    String refresh = "CountdownWidgetProvider:" + CountdownWidgetProvider.ACTION_UPDATE;
    new CountdownWidgetProvider().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    // Enabling schedules the provider's ACTION_UPDATE refresh and an AlarmResetter alarm without
    // an action. Disabling cancels only the refresh.
    assertEquals(Arrays.asList(refresh, "AlarmResetter:null"), alarms(ctx));
    new CountdownWidgetProvider().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertEquals(Arrays.asList("AlarmResetter:null"), alarms(ctx));

    int photo = widgets.createWidget(CountdownWidgetPhotoProvider.class, R.layout.widget_no_countdown);
    new CountdownWidgetProvider().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    // the last card widget gone while a photo widget remains: their shared refresh stays
    new CountdownWidgetProvider().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertTrue(alarms(ctx).contains(refresh));
    int card = widgets.createWidget(CountdownWidgetProvider.class, R.layout.widget_no_countdown);
    db.updateWidgetId(save(ctx, "One", System.currentTimeMillis() + 3600000, 0).id, card);
    // Two is an hour in the past, which is why the photo widget shows its history view below.
    db.updateWidgetId(save(ctx, "Two", System.currentTimeMillis() - 3600000, 0).id, photo);
    // A single ACTION_UPDATE redraws widgets of both providers.
    new CountdownWidgetProvider().onReceive(ctx, new Intent(CountdownWidgetProvider.ACTION_UPDATE));
    assertEquals("One", text(card, R.id.countdown_title));
    assertEquals("Two", text(photo, R.id.countdown_title));
    assertEquals(View.VISIBLE, widgets.getViewFor(photo).findViewById(R.id.history).getVisibility());
    assertTrue(alarms(ctx).contains(refresh));
  }

  @Test
  public void lookupPrefersTheStoredCountdownIdAndShowsNoCountdownLayout() {
    int id = widgets.createWidget(CountdownWidgetProvider.class, R.layout.countdown_widget_card);
    // createWidget runs the provider's update. With nothing bound, the view it draws has a first
    // child showing the no_countdown string.
    ViewGroup none = (ViewGroup) widgets.getViewFor(id);
    assertEquals(ctx.getString(R.string.no_countdown), ((TextView) none.getChildAt(0)).getText().toString());

    db.updateWidgetId(save(ctx, "Bound", System.currentTimeMillis() + 3600000, 0).id, id);
    Countdown chosen = save(ctx, "Chosen", System.currentTimeMillis() + 3600000, 0);
    // A countdown id stored under "APPWIDGET_" plus the widget id takes precedence over the
    // countdown bound in the database. Storing 0 makes the widget fall back to the bound one.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("APPWIDGET_" + id, chosen.id).commit();
    new CountdownWidgetProvider().onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[] {id});
    assertEquals("Chosen", text(id, R.id.countdown_title));
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("APPWIDGET_" + id, 0).commit();
    new CountdownWidgetProvider().onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[] {id});
    assertEquals("Bound", text(id, R.id.countdown_title));
  }

  @Test
  public void configuringANewWidgetBindsTheCountdownAndDrawsIt() {
    int id = widgets.createWidget(CountdownWidgetProvider.class, R.layout.widget_no_countdown);
    // Launches the editor as a widget configure request carrying the new widget's id.
    Intent launch = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, CountdownWidgetConfigure.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    CountdownWidgetConfigure activity = Robolectric.buildActivity(CountdownWidgetConfigure.class, launch).setup().get();
    ((EditText) activity.findViewById(R.id.title)).setText("Trip");
    activity.findViewById(R.id.datePicker).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
    // The date picker is shown as a DialogFragment, taken here as the last fragment added.
    DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
    // 864000000 ms is ten days ahead.
    picker.date(System.currentTimeMillis() + 864000000L);
    picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
    activity.findViewById(R.id.fab_done).performClick();
    // Idling lets work posted by the done button run before the widget is checked.
    shadowOf(Looper.getMainLooper()).idle();

    Countdown made = db.findCountdownByWidgetId(id);
    assertEquals("Trip", made.getTitle());
    assertEquals(DateFormat.getDateFormat(ctx).format(made.getEventDate()), text(id, R.id.dateString));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The editor returns RESULT_OK with the same widget id in the result intent and then finishes.
    assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    assertTrue(activity.isFinishing());

    // Another widget drawn the same way opens its own countdown.
    int other = widgets.createWidget(CountdownWidgetProvider.class, R.layout.widget_no_countdown);
    db.updateWidgetId(save(ctx, "Exam", System.currentTimeMillis() + 3600000, 0).id, other);
    CountdownWidgetProvider.updateAppWidget(ctx, AppWidgetManager.getInstance(ctx), other, null);
    // Each widget's click must open details with its own countdown id, so the two widgets' click
    // intents must not collapse into one.
    for (int widget : new int[] {id, other}) {
      widgets.getViewFor(widget).findViewById(R.id.countdownWidget).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals((long) db.findCountdownByWidgetId(widget).id,
          shadowOf(ctx).getNextStartedActivity().getLongExtra(CountdownConstants.KEY_COUNTDOWN_ID, 0));
    }
  }
}
