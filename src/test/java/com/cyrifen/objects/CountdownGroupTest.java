/*
 * Checks how CountdownGroup sorts countdowns into headed groups, with show printing each group as
 * its heading followed by its titles. categorizeHistory buckets past countdowns by how long ago
 * they were. categorize puts highlighted countdowns first, then Today, Tomorrow, Next week and a
 * month name, then relative headings for the rest. Inside each group the input list order is kept.
 */
package com.cyrifen.objects;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CountdownGroupTest {
  private static final long HOUR = 3600_000L;
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Builds an unsaved countdown from a title, a time in milliseconds and the highlight flag.
   */
  private static Countdown cd(String title, long time, boolean highlight) {
    Countdown c = new Countdown();
    c.setTitle(title);
    c.setEventDate(new Date(time));
    c.highlight = highlight;
    return c;
  }

  /** Each group as "heading: title, title". */
  private static List<String> show(List<CountdownGroup> groups) {
    List<String> out = new ArrayList<>();
    for (CountdownGroup g : groups) {
      StringBuilder s = new StringBuilder(g.getTitle()).append(":");
      for (Countdown c : g.getCountdowns()) {
        s.append(' ').append(c.getTitle());
      }
      out.add(s.toString());
    }
    return out;
  }

  /**
   * Noon keeps the time away from day boundaries, so the date stays on the intended day whatever
   * the current hour.
   */
  private static long noon(Calendar cal) {
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    return cal.getTimeInMillis();
  }

  @Test
  public void categorizeHistoryGroupsPastCountdownsByHowLongAgo() {
    long now = System.currentTimeMillis();
    List<Countdown> history = Arrays.asList(
        cd("a", now - 50 * HOUR, false),
        cd("b", now - 90 * 24 * HOUR, false),
        cd("c", now - 52 * HOUR, false));

    // 50 and 52 hours ago both read as "2 days ago"; 90 days reads as "3 months ago".
    assertEquals(Arrays.asList("2 days ago: a c", "3 months ago: b"),
        show(CountdownGroup.categorizeHistory(context, history)));
  }

  @Test
  public void categorizePutsFixedHeadingsFirstThenHowFar() {
    long now = System.currentTimeMillis();
    Calendar today = Calendar.getInstance();
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
    // Monday of the week after this one, as the code counts weeks; +3 days is inside next week.
    Calendar nextWeek = Calendar.getInstance();
    nextWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
    nextWeek.add(Calendar.DAY_OF_YEAR, 3);
    Calendar nextMonth = Calendar.getInstance();
    // The 20th of next month lies beyond next week, so it lands under the month's own name.
    nextMonth.set(Calendar.DAY_OF_MONTH, 20);
    nextMonth.add(Calendar.MONTH, 1);
    // The heading uses the month's full name in the default locale.
    String month = nextMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

    List<Countdown> list = Arrays.asList(
        cd("old", now - 50 * HOUR, false),
        cd("far", now + 3 * 365 * 24 * HOUR, false),
        cd("month", noon(nextMonth), false),
        cd("week", noon(nextWeek), false),
        cd("tomorrow", noon(tomorrow), false),
        cd("today", noon(today), false),
        cd("star", now - 50 * HOUR, true),
        cd("old2", now - 51 * HOUR, false));

    // star is 50 hours old like old, but its highlight puts it first; 3 × 365 days ahead reads as
    // "3 years from now" and comes last, after the past group.
    assertEquals(Arrays.asList("Highlight: star", "Today: today", "Tomorrow: tomorrow",
        "Next week: week", month + ": month", "2 days ago: old old2", "3 years from now: far"),
        show(CountdownGroup.categorize(context, list)));
  }
}
