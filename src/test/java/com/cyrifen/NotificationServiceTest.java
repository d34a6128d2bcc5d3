/*
 * Checks alarm-driven notifications end to end under Robolectric. CountdownUtil arms alarms on the
 * shadow AlarmManager. Each test reads the saved intent of a scheduled alarm, hands it straight to
 * NotificationService.onReceive, then inspects what the shadow NotificationManager holds. One test
 * covers a single countdown's due alarm and the other covers the daily, weekly and monthly
 * reminders, including that a delivered reminder arms itself again. Countdowns come from
 * CountdownUtilTest.save, and CountdownUtilTest.alarms lists the armed alarms as receiver:action
 * labels.
 */
package com.cyrifen;

import static com.cyrifen.CountdownUtilTest.alarms;
import static com.cyrifen.CountdownUtilTest.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarmManager = shadowOf(ctx.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));

  /** Delivers the alarm's broadcast as the alarm manager does. */
  private void fire(ScheduledAlarm alarm) {
    // Reads back the intent the pending operation was built with and calls the receiver directly,
    // so no real time has to pass.
    new NotificationService().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
  }

  @Test
  public void dueCountdownAlarmPostsItsNotification() {
    Countdown c = save(ctx, "Launch", System.currentTimeMillis() + 3600000, 0);
    CountdownUtil.scheduleNotification(ctx, c);
    ScheduledAlarm alarm = alarmManager.getNextScheduledAlarm();
    // The alarm is set for the event time itself, not ahead of it.
    assertEquals(c.getEventDateTime(), alarm.triggerAtTime);
    fire(alarm);

    // The notification is posted under the countdown's row id, so a later post for the same
    // countdown replaces it.
    Notification n = notifications.getNotification(c.id.intValue());
    assertEquals("Launch", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(ctx.getString(R.string.countdown_due), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(EventDetailsActivity.class.getName(), tap.getComponent().getClassName());
    // A tap opens the details screen with the countdown's id under "countdown_id".
    assertEquals((long) c.id, tap.getLongExtra("countdown_id", 0));
    // an unknown countdown posts nothing
    new NotificationService().onReceive(ctx, new Intent().putExtra(NotificationService.COUNTDOWN_ID, 999L));
    // Id 999 matches no saved row, so the count staying at 1 shows the receiver returned without
    // posting.
    assertEquals(1, notifications.size());
    // a passed countdown gets no alarm
    int armed = alarmManager.getScheduledAlarms().size();
    CountdownUtil.scheduleNotification(ctx, save(ctx, "Past", System.currentTimeMillis() - 60000, 0));
    assertEquals(armed, alarmManager.getScheduledAlarms().size());
  }

  @Test
  public void remindersPostSummariesAndAreRearmed() {
    save(ctx, "Soon", System.currentTimeMillis() + 3600000, 0);
    Calendar first = Calendar.getInstance();
    first.set(Calendar.DAY_OF_MONTH, 1);
    CountdownUtil.clearTimePortion(first);
    save(ctx, "First", first.getTimeInMillis(), 0); // only in this month's range

    // by default the monthly reminder (index 2) is off
    CountdownUtil.scheduleAllReminders(ctx);
    // Only the daily and weekly reminders are armed, in that order.
    assertEquals(Arrays.asList("NotificationService:reminder_daily", "NotificationService:reminder_weekly"), alarms(ctx));

    // With the monthly key on, the next scheduleAllReminders arms it as well; the earlier two are
    // replaced rather than doubled, as the count of 3 shows.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("reminder_monthly", true).commit();
    CountdownUtil.scheduleAllReminders(ctx);
    List<ScheduledAlarm> armed = alarmManager.getScheduledAlarms();
    assertEquals(3, armed.size());
    String[] labels = ctx.getResources().getStringArray(R.array.notifications_label);
    String[] texts = {"Soon", "Soon", "First"};
    for (ScheduledAlarm alarm : armed) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      // A reminder's action is its key, so its position in REMINDER_KEYS gives 0 for daily, 1 for
      // weekly and 2 for monthly.
      int index = Arrays.asList(CountdownUtil.REMINDER_KEYS).indexOf(intent.getAction());
      // The TYPE extra is that position plus 3; for example, the monthly reminder carries 5.
      assertEquals(index + 3, intent.getIntExtra(NotificationService.TYPE, 0));
      Calendar at = Calendar.getInstance();
      at.setTimeInMillis(alarm.triggerAtTime);
      assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
      // Every reminder fires at hour 8 and in the future; the weekly one also on a Monday and the
      // monthly one on the 1st.
      assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
      assertTrue(index != 1 || at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY);
      assertTrue(index != 2 || at.get(Calendar.DAY_OF_MONTH) == 1);

      // Cancels first, so that the count of 3 after firing proves the receiver armed the reminder
      // again.
      ctx.getSystemService(AlarmManager.class).cancel(alarm.operation);
      fire(alarm);
      assertEquals(3, alarmManager.getScheduledAlarms().size()); // re-armed
      // Reminder notifications are posted with the key as tag and 0 as id, which keeps each kind
      // apart.
      Notification n = notifications.getNotification(CountdownUtil.REMINDER_KEYS[index], 0);
      assertEquals(labels[index], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
      assertTrue(text, text.contains(texts[index]));
      // texts maps each index to a title its summary must contain; only the monthly summary may
      // mention First.
      assertTrue(text, index == 2 || !text.contains("First"));
    }
    // Exactly one notification per reminder kind, with the due countdown's notification never
    // posted here.
    assertEquals(3, notifications.size());
  }
}
