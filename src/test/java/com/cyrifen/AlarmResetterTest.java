/*
 * Checks that the boot receiver, the package-replaced receiver and AlarmResetter itself each arm
 * the same set of alarms for two saved countdowns. For each receiver the pending alarms are
 * drained and its intent is delivered. The alarms it armed are then listed through
 * CountdownUtilTest.alarms, sorted and compared with one expected list.
 */
package com.cyrifen;

import static com.cyrifen.CountdownUtilTest.alarms;
import static com.cyrifen.CountdownUtilTest.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmResetterTest {
  @Test
  public void bootUpdateAndResetterReArmAllAlarms() {
    Context ctx = RuntimeEnvironment.getApplication();
    ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
    // Both countdowns fall a day ahead and differ only in the last argument, 2 against 0; the
    // expected list holds a single RecurrenceService alarm.
    save(ctx, "Weekly", System.currentTimeMillis() + 86400000, 2);
    save(ctx, "Once", System.currentTimeMillis() + 86400000, 0);
    BroadcastReceiver[] receivers = {new BootCompletedReceiver(), new AppUpdateReceiver(), new AlarmResetter()};
    Intent[] intents = {new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED),
        new Intent(ctx, AlarmResetter.class)};
    // sorted: the reminders, the recurring countdown's recurrence, widget refresh, the resetter itself
    List<String> expected = Arrays.asList("AlarmResetter:null", "CountdownWidgetProvider:" + CountdownWidgetProvider.ACTION_UPDATE,
        "NotificationService:reminder_daily", "NotificationService:reminder_weekly", "RecurrenceService:null");
    for (int i = 0; i < receivers.length; i++) {
      // Robolectric's getNextScheduledAlarm removes the alarm it returns, so this loop empties the
      // schedule, including anything armed by save or by the previous receiver.
      while (am.getNextScheduledAlarm() != null) { } // clear
      receivers[i].onReceive(ctx, intents[i]);
      List<String> armed = alarms(ctx);
      // Sorting makes the check ignore the order in which alarms were armed.
      Collections.sort(armed);
      assertEquals(receivers[i].getClass().getName(), expected, armed);
    }
  }
}
