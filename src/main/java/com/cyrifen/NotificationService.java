/*
 * Receives a reminder alarm, shows the matching notification, then reschedules all reminders.
 * Types 3, 4 and 5 pick the daily, weekly or monthly reminder. Any other type is passed to
 * notifyCountdown along with the countdown loaded by id.
 */
package com.cyrifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrifen.objects.Countdown;

public class NotificationService extends BroadcastReceiver {
    public static final String COUNTDOWN_ID = "countdown_id";
    public static final String TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        CountdownDB countdownDB = new CountdownDB(context);
        // A missing id reads as 0 and a missing type as -1, which falls to the countdown branch.
        long countdownId = intent.getLongExtra(COUNTDOWN_ID, 0);
        int type = intent.getIntExtra(TYPE, -1);

        Log.d("notif", "display notification type: " + type);
        Log.d("notif", "display notification id: " + countdownId);

        switch (type) {
            case 3:
                CountdownUtil.displayDailyNotification(context);
                break;
            case 4:
                CountdownUtil.displayWeeklyNotification(context);
                break;
            case 5:
                CountdownUtil.displayMonthlyNotification(context);
                break;
            default:
                Countdown countdown = countdownDB.findCountdownById(countdownId);

                if (countdown != null) {
                    Log.d("notif", "display notification: " + countdown.getTitle());
                    CountdownUtil.notifyCountdown(context, countdown, type);
                }
        }
        // Runs for every type, even when no countdown was found.
        CountdownUtil.scheduleAllReminders(context);
    }
}
