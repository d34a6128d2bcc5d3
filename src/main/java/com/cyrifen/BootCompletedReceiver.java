/*
 * Runs the same four CountdownUtil scheduling calls, in the same order, as the update and reset
 * receivers. It reads neither the intent's action nor its extras.
 */
package com.cyrifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    //reschedule reminder
    CountdownUtil.scheduleAllReminders(context);
    CountdownUtil.scheduleAllRecurrences(context);
    CountdownUtil.startWidgetUpdateSchedule(context);
    CountdownUtil.scheduleAlarmResetter(context);
  }
}
