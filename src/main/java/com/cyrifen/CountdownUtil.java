package com.cyrifen;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarms (countdown notifications, recurrences, reminders, widget refresh, the daily resetter),
 * the notifications they post, and the parsing of Facebook events into countdowns.
 */
public class CountdownUtil {

    /**
     * Preference keys of the daily, weekly and monthly reminders, in the order of
     * R.array.notifications_label; index i is NotificationService type i + 3.
     */
    public static final String[] REMINDER_KEYS = {"reminder_daily", "reminder_weekly", "reminder_monthly"};

    /**
     * Calendar field a countdown repeats by, indexed by its recurrence (0 does not repeat).
     */
    private static final int[] RECURRENCE_FIELDS = {0, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    /**
     * Calendar field each reminder repeats by, indexed like REMINDER_KEYS.
     */
    private static final int[] REMINDER_FIELDS = {Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH};

    /**
     * Reminders go off at this hour of the day: daily, on Mondays, and on the 1st of the month.
     */
    private static final int REMINDER_HOUR = 8;

    private static final String CHANNEL_ID = "countdowns";

    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public static void clearTimePortion(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Steps the event date by whole repeat units until it lies after now. Each step is added to the
     * original date, so a monthly countdown on the 31st stays on the last day of shorter months.
     */
    public static Date getNextDate(Countdown countdown) {
        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        for (int steps = 0; ; steps++) {
            calendar.setTime(countdown.getEventDate());
            calendar.add(RECURRENCE_FIELDS[countdown.recurrence], steps);
            if (calendar.getTimeInMillis() > now) {
                return calendar.getTime();
            }
        }
    }

    /**
     * The request code of a countdown's alarms and notification, as the widget card uses it.
     */
    private static int requestCode(Countdown countdown) {
        return (int) (countdown.id % Integer.MAX_VALUE);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Type 0 makes NotificationService treat the alarm as this countdown's own notification. A
     * passed event gets none: its alarm would go off at once.
     */
    public static void scheduleNotification(Context context, Countdown countdown) {
        if (countdown.getEventDateTime() <= System.currentTimeMillis()) {
            return;
        }
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(NotificationService.COUNTDOWN_ID, countdown.id.longValue());
        intent.putExtra(NotificationService.TYPE, 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode(countdown), intent, FLAGS);
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, countdown.getEventDateTime(), pendingIntent);
    }

    /**
     * Posts the countdown's notification; tapping it opens the countdown's details.
     */
    public static void notifyCountdown(Context context, Countdown countdown, int type) {
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra("countdown_id", countdown.id.longValue());
        intent.putExtra("darkMutedColor", countdown.darkMutedColor);
        intent.putExtra("mutedColor", countdown.mutedColor);
        intent.putExtra("local", countdown.local);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode(countdown), intent, FLAGS);
        postNotification(context, null, requestCode(countdown), countdown.getTitle(),
                context.getString(R.string.countdown_due), pendingIntent);
    }

    private static void postNotification(Context context, String tag, int id, String title, String text, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        manager.notify(tag, id, builder.build());
    }

    public static void scheduleRecurrence(Context context, Countdown countdown) {
        Intent intent = new Intent(context, RecurrenceService.class);
        intent.putExtra(RecurrenceService.COUNTDOWN_ID, countdown.id.longValue());
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode(countdown), intent, FLAGS);
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, countdown.getEventDateTime(), pendingIntent);
    }

    public static void scheduleAllRecurrences(Context context) {
        for (Countdown countdown : new CountdownDB(context).getAllRecurringCountdowns()) {
            scheduleRecurrence(context, countdown);
        }
    }

    public static void updateReminderSetting(SharedPreferences preferences, String key, boolean on) {
        preferences.edit().putBoolean(key, on).apply();
    }

    /**
     * Arms reminder index, if it is on (all are on by default except the monthly one), for its
     * next time after now; one that is off is cancelled.
     */
    public static void scheduleReminder(Context context, int index) {
        // The action keeps each reminder's pending intent apart from the others and from the
        // countdowns' own ones.
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(REMINDER_KEYS[index]);
        intent.putExtra(NotificationService.TYPE, index + 3);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, FLAGS);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean(REMINDER_KEYS[index], index != 2)) {
            alarmManager(context).cancel(pendingIntent);
            return;
        }
        Calendar calendar = Calendar.getInstance();
        clearTimePortion(calendar);
        calendar.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        if (index == 1) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (index == 2) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        while (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(REMINDER_FIELDS[index], 1);
        }

        alarmManager(context).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void scheduleAllReminders(Context context) {
        for (int i = 0; i < REMINDER_KEYS.length; i++) {
            scheduleReminder(context, i);
        }
    }

    public static void displayDailyNotification(Context context) {
        displaySummary(context, 0, new CountdownDB(context).getNext24HoursCountdowns());
    }

    public static void displayWeeklyNotification(Context context) {
        displaySummary(context, 1, new CountdownDB(context).getThisWeekCountdowns());
    }

    public static void displayMonthlyNotification(Context context) {
        displaySummary(context, 2, new CountdownDB(context).getThisMonthCountdowns());
    }

    /**
     * Reminder index's notification, titled with its label and listing the countdowns' titles;
     * nothing is posted for an empty list.
     */
    private static void displaySummary(Context context, int index, List<Countdown> countdowns) {
        if (countdowns.isEmpty()) {
            return;
        }
        List<String> titles = new ArrayList<>();
        for (Countdown countdown : countdowns) {
            titles.add(countdown.getTitle());
        }
        String title = context.getResources().getStringArray(R.array.notifications_label)[index];
        postNotification(context, REMINDER_KEYS[index], 0, title, TextUtils.join(", ", titles), null);
    }

    private static PendingIntent widgetUpdateIntent(Context context) {
        Intent intent = new Intent(context, CountdownWidgetProvider.class);
        intent.setAction(CountdownWidgetProvider.ACTION_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, FLAGS);
    }

    /**
     * Refreshes the widgets at the start of the next minute, as the cards count minutes.
     */
    public static void scheduleWidgetUpdate(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        alarmManager(context).set(AlarmManager.RTC, calendar.getTimeInMillis(), widgetUpdateIntent(context));
    }

    public static void startWidgetUpdateSchedule(Context context) {
        scheduleWidgetUpdate(context);
    }

    public static void clearWidgetUpdate(Context context) {
        alarmManager(context).cancel(widgetUpdateIntent(context));
    }

    /**
     * AlarmResetter arms this again each time it runs, so it goes off once a day.
     */
    public static void scheduleAlarmResetter(Context context) {
        Intent intent = new Intent(context, AlarmResetter.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, FLAGS);
        alarmManager(context).set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * One countdown per Graph event. name and start_time are required; the other fields are set
     * only when present.
     */
    public static List<Countdown> parseEvents(JSONArray events) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        List<Countdown> countdowns = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            Countdown countdown = new Countdown();
            countdown.setTitle(event.getString("name"));
            countdown.setEventDate(format.parse(event.getString("start_time")));
            countdown.setNotes(event.optString("description", null));
            JSONObject place = event.optJSONObject("place");
            if (place != null) {
                countdown.setLocation(place.optString("name", null));
                JSONObject location = place.optJSONObject("location");
                if (location != null) {
                    countdown.latitude = location.optString("latitude", null);
                    countdown.longitude = location.optString("longitude", null);
                }
            }
            JSONObject cover = event.optJSONObject("cover");
            if (cover != null) {
                countdown.setPhotoUrl(cover.optString("source", null));
            }
            if (event.has("id")) {
                countdown.facebookEventId = Long.parseLong(event.getString("id"));
            }
            countdown.isFacebookEvent = true;
            countdown.local = false;
            countdowns.add(countdown);
        }
        return countdowns;
    }

    /**
     * The file behind the photo path, a content URI the media store resolves or else a plain path,
     * as the "photo" part of a countdown upload.
     */
    public static MultipartBody.Part getPhotoTypedFile(Countdown countdown, Context context) {
        Uri uri = Uri.parse(countdown.getPhotoPath());
        String path = uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            cursor.close();
        }
        File file = new File(path);
        return MultipartBody.Part.createFormData("photo", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
    }

    /**
     * A Google static map image centred on the countdown's coordinates, with a marker there.
     */
    public static String getMapUrl(Countdown countdown) {
        String center = countdown.latitude + "," + countdown.longitude;
        return "https://maps.googleapis.com/maps/api/staticmap?zoom=15&size=640x320&center=" + center
                + "&markers=" + center;
    }
}
