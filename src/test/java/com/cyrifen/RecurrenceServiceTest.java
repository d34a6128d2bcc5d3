/*
 * Checks that a repeating countdown whose date has just passed moves forward when its recurrence
 * alarm fires. The alarm intent armed by CountdownUtil.scheduleRecurrence is handed to
 * RecurrenceService. The test then checks the stored date, the alarms armed again and the update
 * broadcast. A second run after the countdown is deleted must still send one broadcast.
 */
package com.cyrifen;

import static com.cyrifen.CountdownUtilTest.alarms;
import static com.cyrifen.CountdownUtilTest.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import com.cyrifen.objects.Countdown;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceServiceTest {
  private final Application ctx = RuntimeEnvironment.getApplication();

  @Test
  public void weeklyCountdownMovesOnAWeekWhenItsAlarmFires() {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.MINUTE, -1);
    // The date is one minute ago, so the countdown is due; recurrence 2 is expected to mean
    // weekly, as the one-week step below shows.
    Countdown c = save(ctx, "Gym", date.getTimeInMillis(), 2);
    CountdownUtil.scheduleRecurrence(ctx, c);
    ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
    Intent fired = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
    // Runs the service synchronously on the fired intent instead of waiting for the alarm.
    Robolectric.buildIntentService(RecurrenceService.class, fired).create().handleIntent();

    date.add(Calendar.WEEK_OF_YEAR, 1);
    assertEquals(date.getTime(), new CountdownDB(ctx).findCountdownById(c.id).getEventDate());
    // Both the notification alarm and the recurrence alarm are armed again, each at the new date
    // and carrying the countdown's id.
    assertEquals(Arrays.asList("NotificationService:null", "RecurrenceService:null"), alarms(ctx));
    for (ScheduledAlarm a : am.getScheduledAlarms()) {
      assertEquals(date.getTimeInMillis(), a.triggerAtTime);
      assertEquals((long) c.id, shadowOf(a.operation).getSavedIntent().getLongExtra("countdown_id", 0));
    }
    List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
    // The last broadcast names the countdown whose date changed.
    assertEquals(RecurrenceService.UPDATE_ACTION, sent.get(sent.size() - 1).getAction());
    assertEquals((long) c.id, sent.get(sent.size() - 1).getLongExtra(RecurrenceService.COUNTDOWN_ID, 0));

    // The alarm of a countdown deleted since is only passed on.
    new CountdownDB(ctx).deleteCountdown(c.id, null);
    int broadcasts = sent.size();
    Robolectric.buildIntentService(RecurrenceService.class, fired).create().handleIntent();
    // The deleted row yields exactly one further broadcast.
    assertEquals(broadcasts + 1, sent.size());
  }
}
