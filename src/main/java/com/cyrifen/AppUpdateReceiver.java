/*
 * Logs, then runs the same four CountdownUtil scheduling calls as the boot and reset receivers.
 * The intent is never read, so any broadcast it gets causes a full reschedule.
 */
package com.cyrifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppUpdateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("app update", "rescheduling reminder");
    CountdownUtil.scheduleAllReminders(context);
    CountdownUtil.scheduleAllRecurrences(context);
    CountdownUtil.startWidgetUpdateSchedule(context);
    CountdownUtil.scheduleAlarmResetter(context);
  }
}
