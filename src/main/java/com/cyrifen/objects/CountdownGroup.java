/*
 * Sorts countdowns into titled groups for display. categorize tests each countdown against fixed
 * buckets in a set order: highlight, today, tomorrow, this week, next week, later this month and
 * next month. Whatever matches none of them is grouped under the relative phrase that PrettyTime
 * gives for its date. categorizeHistory does only the phrase grouping. Groups are created on first
 * use through addEvent and addCountdown. Non-empty fixed buckets come first in the result,
 * followed by phrase groups in the order they first appear.
 */
package com.cyrifen.objects;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * A titled group of countdowns; the list stays null until the first countdown is added.
 */
public class CountdownGroup {

    private String title;
    private List<Countdown> countdowns;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Countdown> getCountdowns() {
        return countdowns;
    }

    public void setCountdowns(List<Countdown> countdowns) {
        this.countdowns = countdowns;
    }

    /**
     * Groups countdowns by PrettyTime's locale-dependent relative phrase, so two events that both
     * format as "2 days ago" share one group. Groups keep the order of first appearance, and
     * members keep input order.
     */
    public static List<CountdownGroup> categorizeHistory(Context context, List<Countdown> countdownList) {
        List<CountdownGroup> result = new ArrayList<>();
        Map<String, CountdownGroup> parsedCountdownGroups = new HashMap<>();
        PrettyTime prettyTime = new PrettyTime(context.getResources().getConfiguration().locale);

        for (Countdown countdown: countdownList) {

            String title = prettyTime.format(countdown.getEventDate());
            CountdownGroup countdownGroup = parsedCountdownGroups.get(title);

            if (countdownGroup == null) {
                countdownGroup = new CountdownGroup();
                countdownGroup.setTitle(title);
                countdownGroup.addCountdown(countdown);

                result.add(countdownGroup);
                parsedCountdownGroups.put(title, countdownGroup);
            } else {
                parsedCountdownGroups.get(title).addCountdown(countdown);
            }
        }

        return result;
    }

    /**
     * The first matching test wins, so a highlighted event happening today goes only to Highlight.
     * Every range test also requires a future date, so past events other than today or tomorrow
     * fall through to the phrase groups.
     */
    public static List<CountdownGroup> categorize(Context context, List<Countdown> countdownList) {
        List<CountdownGroup> result = new ArrayList<>();

        CountdownGroup highlighted = null;
        CountdownGroup today = null;
        CountdownGroup tomorrow = null;
        CountdownGroup thisWeek = null;
        CountdownGroup nextWeek = null;
        CountdownGroup laterThisMonth = null;
        CountdownGroup nextMonth = null;

        Calendar thisWeekCal = Calendar.getInstance();

        Log.d("time", "" + thisWeekCal.getFirstDayOfWeek());
        // Weeks start on Monday whatever the locale's first day, so on a Sunday this week ends
        // tomorrow.
        thisWeekCal.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, choosing MONDAY moves to the Monday of the current week.
        // Adding one week and zeroing the time then gives next Monday at 00:00, the exclusive end
        // of this week: a Wednesday resolves to the following Monday midnight.
        thisWeekCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        thisWeekCal.add(Calendar.WEEK_OF_YEAR, 1);
        thisWeekCal.set(Calendar.HOUR_OF_DAY, 0);
        thisWeekCal.set(Calendar.MINUTE, 0);
        thisWeekCal.set(Calendar.SECOND, 0);
        thisWeekCal.set(Calendar.MILLISECOND, 0);
        Log.d("time", thisWeekCal.getTime().toString());
        long thisWeekInMillis = thisWeekCal.getTimeInMillis();
        // One more week gives the exclusive end of next week.
        thisWeekCal.add(Calendar.WEEK_OF_YEAR, 1);
        Log.d("time", thisWeekCal.getTime().toString());
        long nextWeekInMillis = thisWeekCal.getTimeInMillis();

        Calendar thisMonthCal = Calendar.getInstance();
        thisMonthCal.setTime(new Date());
        // First of this month at midnight, then one month on, gives the exclusive end of later
        // this month: the 14th of a month resolves to the 1st of the next month.
        thisMonthCal.set(Calendar.DATE, 1);
        thisMonthCal.set(Calendar.HOUR_OF_DAY, 0);
        thisMonthCal.set(Calendar.MINUTE, 0);
        thisMonthCal.set(Calendar.SECOND, 0);
        thisMonthCal.set(Calendar.MILLISECOND, 0);
        thisMonthCal.add(Calendar.MONTH, 1);
        Log.d("time this month", thisMonthCal.getTime().toString());
        long thisMonthInMillis = thisMonthCal.getTimeInMillis();
        // The calendar now points at next month, so its long name in the device locale becomes
        // that bucket's title.
        String nextMonthTitle = thisMonthCal.getDisplayName(Calendar.MONTH, Calendar.LONG, context.getResources().getConfiguration().locale);
        thisMonthCal.set(Calendar.DATE, 1);
        // Advances to the first of the month after next, the exclusive end of the next-month
        // bucket.
        thisMonthCal.add(Calendar.MONTH, 1);
        Log.d("time next monh", thisMonthCal.getTime().toString());
        long nextMonthInMillis = thisMonthCal.getTimeInMillis();

        // Insertion order keeps phrase groups in first-seen order, unlike the HashMap-plus-list
        // approach in categorizeHistory.
        Map<String, CountdownGroup> parsedCountdownGroups = new LinkedHashMap<>();
        PrettyTime prettyTime = new PrettyTime(context.getResources().getConfiguration().locale);

        for (Countdown countdown: countdownList) {

            long countdownDate = countdown.getEventDate().getTime();
            // Checked against the clock for each item, so items are judged at slightly different
            // instants.
            boolean isFutureEvent = countdownDate > System.currentTimeMillis();

            if (countdown.highlight) {
                highlighted = addEvent(countdown, highlighted, "Highlight");
            } else if (countdown.isToday()) {
                today = addEvent(countdown, today, "Today");
            } else if (countdown.isTomorrow()) {
                tomorrow = addEvent(countdown, tomorrow, "Tomorrow");
            } else if (isFutureEvent && countdownDate < thisWeekInMillis) {
                thisWeek = addEvent(countdown, thisWeek, "This week");
            } else if (isFutureEvent && countdownDate < nextWeekInMillis) {
                nextWeek = addEvent(countdown, nextWeek, "Next week");
            } else if (isFutureEvent && countdownDate < thisMonthInMillis) {
                laterThisMonth = addEvent(countdown, laterThisMonth, "Later this month");
            } else if (isFutureEvent && countdownDate < nextMonthInMillis) {
                nextMonth = addEvent(countdown, nextMonth, nextMonthTitle);
            } else {
                // Past events and events beyond next month end up here.
                String title = prettyTime.format(countdown.getEventDate());
                CountdownGroup countdownGroup = parsedCountdownGroups.get(title);

                if (countdownGroup == null) {
                    countdownGroup = new CountdownGroup();
                    countdownGroup.setTitle(title);
                    countdownGroup.addCountdown(countdown);

                    parsedCountdownGroups.put(title, countdownGroup);
                } else {
                    countdownGroup.addCountdown(countdown);
                }
            }
        }

        // Argument order sets the display order; null buckets are skipped.
        result = addGroup(result, highlighted, today, tomorrow, thisWeek, nextWeek, laterThisMonth, nextMonth);
        result.addAll(parsedCountdownGroups.values());

        return result;
    }

    /**
     * Appends each non-null group in argument order and returns the same list it was given.
     */
    private static List<CountdownGroup> addGroup(List<CountdownGroup> destinationArray, CountdownGroup... resourceArray) {
        for (int i=0; i<resourceArray.length; i++) {
            CountdownGroup result = resourceArray[i];
            if (result != null) {
                destinationArray.add(result);
            }
        }

        return destinationArray;
    }
    /**
     * Creates the group with the given title when the passed one is null, so callers must store
     * the returned group back into their variable.
     */
    private static CountdownGroup addEvent(Countdown countdown, CountdownGroup countdownGroup, String title) {
        if (countdownGroup == null) {
            countdownGroup = new CountdownGroup();
            countdownGroup.setTitle(title);
        }

        countdownGroup.addCountdown(countdown);
        return countdownGroup;
    }

    private void addCountdown(Countdown countdown) {
        if (countdowns == null) {
            countdowns = new ArrayList<>();
        }
        countdowns.add(countdown);
    }
}
