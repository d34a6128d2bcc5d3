/*
 * Tests how CountdownUtil steps a repeating countdown's date forward and how it parses a JSON
 * array of events into Countdown objects. The static save and alarms helpers are also imported by
 * CountdownWidgetProviderTest, which uses them to store countdowns and to read the alarms
 * scheduled through the shadowed AlarmManager.
 */
package com.cyrifen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import com.cyrifen.objects.Countdown;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CountdownUtilTest {

  /** Stores a countdown and returns it with its id. */
  static Countdown save(Context ctx, String title, long time, int recurrence) {
    // The time is epoch milliseconds. The id from insertCountdown is written back onto the object,
    // so callers can bind it to widgets or compare it with intent extras.
    Countdown c = new Countdown();
    c.setTitle(title);
    c.setEventDate(new Date(time));
    c.recurrence = recurrence;
    c.id = new CountdownDB(ctx).insertCountdown(c);
    return c;
  }

  /** Scheduled alarms as "Receiver:action" strings. */
  static List<String> alarms(Context ctx) {
    // The saved intent of each alarm's PendingIntent is read. getShortClassName returns the name
    // with a leading dot, which substring(1) drops. An intent with no action prints as "null", as
    // in "AlarmResetter:null".
    List<String> out = new ArrayList<>();
    for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      Intent i = shadowOf(a.operation).getSavedIntent();
      out.add(i.getComponent().getShortClassName().substring(1) + ":" + i.getAction());
    }
    return out;
  }

  @Test
  public void nextDateStepsByEachRepeatUnitFromTheOriginalDate() {
    // The start is 31 January of last year at 10:00. The 31st exercises clamping in shorter
    // months, and being a year back forces every unit to step forward at least once.
    Calendar start = Calendar.getInstance();
    start.add(Calendar.YEAR, -1);
    start.set(Calendar.MONTH, Calendar.JANUARY);
    start.set(Calendar.DAY_OF_MONTH, 31);
    start.set(Calendar.HOUR_OF_DAY, 10);
    // Indexed by unit minus one: unit 1 maps to a day, 2 to a week, 3 to a month and 4 to a year.
    int[] fields = {Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
    for (int unit = 1; unit <= 4; unit++) {
      Countdown c = new Countdown();
      c.setEventDate(start.getTime());
      c.recurrence = unit;
      // now is read before getNextDate runs, so a correct result must lie strictly after it.
      long now = System.currentTimeMillis();
      Calendar next = Calendar.getInstance();
      next.setTime(CountdownUtil.getNextDate(c));
      assertTrue("unit " + unit, next.getTimeInMillis() > now);
      assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
      if (unit == 2) {
        // A weekly repeat must keep the weekday of the original date.
        assertEquals(start.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK));
      } else if (unit > 2) {
        // the 31st, or the last day of a shorter month
        assertEquals(Math.min(31, next.getActualMaximum(Calendar.DAY_OF_MONTH)), next.get(Calendar.DAY_OF_MONTH));
      }
      // Stepping back one unit must land at or before now. This proves the result is the first
      // occurrence after now, not a later one.
      next.add(fields[unit - 1], -1);
      assertTrue("unit " + unit + " steps once too far", next.getTimeInMillis() <= now);
    }
  }

  @Test
  public void parseEventsSetsFieldsAndRejectsBadEvents() throws Exception {
    // The first event fills every optional field. The second has only name and start_time, which
    // the bad cases below show are required.
    List<Countdown> list = CountdownUtil.parseEvents(new JSONArray("[{id:'42',name:'Gig',"
        + "start_time:'2030-05-01T20:00:00+0200',description:'Loud',place:{name:'Hall',"
        + "location:{latitude:52.5,longitude:13.4}},cover:{source:'http://x/c.jpg'}},"
        + "{name:'Bare',start_time:'2030-05-02T08:00:00+0000'}]"));
    Countdown gig = list.get(0);
    assertEquals("Gig", gig.getTitle());
    // The offset +0200 makes 20:00 local equal to 18:00 UTC, and the expected value is that
    // instant in epoch milliseconds.
    assertEquals(1903888800000L, gig.getEventDateTime());
    assertEquals("Loud", gig.getNotes());
    assertEquals("Hall", gig.getLocation());
    assertEquals("52.5", gig.latitude);
    assertEquals("13.4", gig.longitude);
    assertEquals("http://x/c.jpg", gig.getPhoto());
    // The string id '42' becomes a long. The bare event, which has no id, gets 0.
    assertEquals(42L, gig.facebookEventId);
    assertTrue(gig.isFacebookEvent);
    assertFalse(gig.local);
    Countdown bare = list.get(1);
    assertEquals("Bare", bare.getTitle());
    assertNull(bare.getNotes());
    assertNull(bare.getLocation());
    assertNull(bare.getPhoto());
    assertEquals(0L, bare.facebookEventId);

    String[] bad = {"{start_time:'2030-05-01T20:00:00+0200'}", "{name:'x'}", "{name:'x',start_time:'tomorrow'}"};
    for (String event : bad) {
      try {
        CountdownUtil.parseEvents(new JSONArray("[" + event + "]"));
        fail(event);
      } catch (JSONException | ParseException expected) {
        assertEquals(event, event.contains("tomorrow"), expected instanceof ParseException);
      }
    }
  }
}
