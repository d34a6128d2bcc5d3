/*
 * Advances a recurring countdown when its recurrence alarm fires: the next date is computed and
 * saved, and the countdown's notification and next recurrence are scheduled. It then broadcasts
 * UPDATE_ACTION with the countdown id.
 */
package com.cyrifen;

import android.app.IntentService;
import android.content.Intent;

import com.cyrifen.objects.Countdown;

public class RecurrenceService extends IntentService {
    public static String COUNTDOWN_ID = "countdown_id";
    public static final String UPDATE_ACTION = "com.cyrifen.broadcast.update";

    public RecurrenceService() {
        super("Recurrence Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CountdownDB countdownDB = new CountdownDB(this);
        long countdownId = intent.getLongExtra(COUNTDOWN_ID, 0);
        Countdown countdown = countdownDB.findCountdownById(countdownId);

        // findCountdownById returns null for an unknown or missing id (default 0), such as a
        // countdown deleted before its alarm fired.
        if (countdown != null && countdown.recurrence > 0) {
            // The date is set on the object before scheduling, so both schedulers work from the
            // next occurrence.
            countdown.setEventDate(CountdownUtil.getNextDate(countdown));
            countdownDB.updateEventDate(countdown);
            CountdownUtil.scheduleNotification(this, countdown);
            CountdownUtil.scheduleRecurrence(this, countdown);
        }

        // Sent even when nothing was updated, carrying the requested id.
        Intent broadcastIntent = new Intent();

        broadcastIntent.putExtra(RecurrenceService.COUNTDOWN_ID, countdownId);
        broadcastIntent.setAction(RecurrenceService.UPDATE_ACTION);

        sendBroadcast(broadcastIntent);
    }
}
