/*
 * Whatever broadcast arrives, its action is not checked, and the same four CountdownUtil
 * scheduling calls run in a fixed order.
 */
package com.cyrifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmResetter extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    CountdownUtil.scheduleAllReminders(context);
    CountdownUtil.scheduleAllRecurrences(context);
    CountdownUtil.startWidgetUpdateSchedule(context);
    CountdownUtil.scheduleAlarmResetter(context);
  }
}
