/*
 * Robolectric tests of CountdownDB: a round trip of one countdown's fields and lookups, the
 * time-window queries at their edges, and how friends are replaced on each kind of save. They also
 * cover the pending-delete, pending-join and contact tables, and the upgrade from every older
 * schema version. Most checks compare ordered title lists built by the helpers, and schema turns a
 * database into one comparable string.
 */
package com.cyrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.objects.Countdown;
import com.cyrifen.objects.InviteDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class CountdownDBTest {
  private static final long MIN = 60_000L;
  private final Context context = RuntimeEnvironment.getApplication();
  private final CountdownDB db = new CountdownDB(context);

  private Countdown cd(String title, Date date) {
    Countdown c = new Countdown();
    c.setTitle(title);
    c.setEventDate(date);
    return c;
  }

  private long add(String title, long time) {
    return db.insertCountdown(cd(title, new Date(time)));
  }

  private static List<String> titles(List<Countdown> list) {
    List<String> out = new ArrayList<>();
    for (Countdown c : list) {
      out.add(c.getTitle());
    }
    return out;
  }

  private static CountdownUser user(String id) {
    CountdownUser u = new CountdownUser();
    u.setId(id);
    u.setName("N" + id);
    return u;
  }

  /** Tables and their columns, sorted, so column order does not matter. */
  private static String schema(SQLiteDatabase sql) {
    TreeSet<String> out = new TreeSet<>();
    // Only the app's own tables are compared; SQLite's internal tables and android_metadata are
    // left out.
    Cursor t = sql.rawQuery("select name from sqlite_master where type='table' and name not like 'sqlite%' and name != 'android_metadata'", null);
    while (t.moveToNext()) {
      Cursor c = sql.rawQuery("pragma table_info(" + t.getString(0) + ")", null);
      while (c.moveToNext()) {
        out.add(t.getString(0) + "." + c.getString(1) + " " + c.getString(2));
      }
      c.close();
    }
    t.close();
    return out.toString();
  }

  @Test
  public void storesFindsUpdatesAndDeletesACountdown() {
    Countdown c = cd("Trip", new Date(1_900_000_000_000L));
    c.setLocation("Oslo");
    c.setNotes("pack");
    c.setWidgetId(7);
    c.eventId = "ev1";
    c.setPublicId("pub1");
    c.recurrence = 2;
    c.recurrenceDate = new Date(1_900_000_600_000L);
    c.highlight = true;
    c.setVersion(3);
    c.calendarEventId = 44;
    c.facebookEventId = 1234567890123L; // a long, past an int
    c.setPhotoUrl("http://x/p.jpg");
    c.setUrl("http://x/c/1");
    c.setFriends(Arrays.asList(user("u1")));
    long id = db.insertCountdown(c);

    Countdown r = db.findCountdownById(id);
    assertEquals("Trip", r.getTitle());
    assertEquals(c.getEventDate(), r.getEventDate());
    // Joining the fields into one string lets a single assertion show every mismatched value at
    // once.
    assertEquals("Oslo pack 7 pub1 2 true 44 1234567890123 http://x/p.jpg http://x/c/1",
        r.getLocation() + " " + r.getNotes() + " " + r.getWidgetId() + " " + r.getPublicId() + " "
            + r.recurrence + " " + r.highlight + " " + r.calendarEventId + " " + r.facebookEventId
            + " " + r.getPhotoUrl() + " " + r.getUrl());
    assertEquals(c.recurrenceDate, r.recurrenceDate);
    assertEquals("Nu1", r.getFriends().get(0).getName());
    // getId returns a Long, cast so that assertEquals(long, long) is chosen rather than an
    // ambiguous call.
    assertEquals(id, (long) db.findCountdownByWidgetId(7).getId());
    assertEquals(id, (long) db.findCountdownByEventId("ev1").getId());
    assertEquals(id, db.findIdByCalendarEventId(44));
    assertTrue(db.countdownWithEventIdExists("ev1"));
    // Only this countdown exists and its recurrence is 2, so it is the one recurring countdown
    // returned.
    assertEquals(Arrays.asList("Trip"), titles(db.getAllRecurringCountdowns()));

    assertEquals("ev1", db.getCountdownVersion("ev1").first);
    assertEquals(3, (int) db.getCountdownVersion("ev1").second);
    r.incrementVersion();
    r.setTitle("Trip 2");
    db.updateCountdown(r);
    // The version incremented to 4 is stored by updateCountdown and read back by event id.
    assertEquals(4, (int) db.getCountdownVersion("ev1").second);
    assertEquals("Trip 2", db.findCountdownById(id).getTitle());
    assertNull(db.getCountdownVersion("nope"));

    db.deleteCountdown(id, "pub1");
    assertNull(db.findCountdownById(id));
    assertFalse(db.countdownWithEventIdExists("ev1"));
    // 0 is what findIdByCalendarEventId returns once no row has that calendar id.
    assertEquals(0, db.findIdByCalendarEventId(44));
  }

  @Test
  public void nearNowRangesAndTheirBounds() {
    long now = System.currentTimeMillis();
    add("past2d", now - 2 * 24 * 60 * MIN);
    add("past", now - MIN);
    add("soon", now + MIN);
    add("in24h", now + 24 * 60 * MIN - MIN);
    add("after24h", now + 24 * 60 * MIN + MIN);
    // A countdown with no date must appear in none of the three lists below.
    db.insertCountdown(cd("noDate", null));

    // Only the two events inside the next 24 hours come back, soonest first: one minute after now
    // and one minute short of 24 hours; one minute past 24 hours is left out.
    assertEquals(Arrays.asList("soon", "in24h"), titles(db.getNext24HoursCountdowns()));
    // Future countdowns have no upper bound, and the one a minute past is excluded.
    assertEquals(Arrays.asList("soon", "in24h", "after24h"), titles(db.getFutureCountdowns()));
    // History runs newest first, so one minute ago comes before two days ago.
    assertEquals(Arrays.asList("past", "past2d"), titles(db.getHistory()));
  }

  @Test
  public void calendarRangesAndTheirBounds() {
    Calendar midnight = Calendar.getInstance();
    CountdownUtil.clearTimePortion(midnight);
    long today = midnight.getTimeInMillis();
    // The week window's end tested here is midnight 15 days on, checked one minute either side.
    midnight.add(Calendar.DAY_OF_YEAR, 15);
    long weekEnd = midnight.getTimeInMillis();
    Calendar month = Calendar.getInstance();
    // monthStart is midnight on the first of this month, and monthEnd the same on the first of
    // next month.
    month.set(Calendar.DAY_OF_MONTH, 1);
    CountdownUtil.clearTimePortion(month);
    long monthStart = month.getTimeInMillis();
    month.add(Calendar.MONTH, 1);
    long monthEnd = month.getTimeInMillis();
    long now = System.currentTimeMillis();

    add("past", now - MIN);
    add("beforeToday", today - MIN);
    add("earlierToday", today + MIN);
    add("lastInWeek", weekEnd - MIN);
    add("afterWeek", weekEnd + MIN);
    add("beforeMonth", monthStart - MIN);
    add("monthFirst", monthStart + MIN);
    add("monthLast", monthEnd - MIN);
    add("afterMonth", monthEnd + MIN);
    Countdown star = cd("star", new Date(now - 400 * 24 * 60 * MIN));
    star.highlight = true;
    db.insertCountdown(star);

    List<String> week = titles(db.getThisWeekCountdowns());
    assertTrue(week.contains("lastInWeek"));
    // An event one minute ago is not in the week list, so that window does not reach back that
    // far.
    assertFalse(week.contains("afterWeek") || week.contains("past"));
    List<String> monthList = titles(db.getThisMonthCountdowns());
    assertTrue(monthList.containsAll(Arrays.asList("monthFirst", "monthLast")));
    assertFalse(monthList.contains("beforeMonth") || monthList.contains("afterMonth"));
    List<String> all = titles(db.getAllCountdowns());
    // The highlighted countdown comes first even though its date lies 400 days back.
    assertEquals("star", all.get(0));
    assertTrue(all.containsAll(Arrays.asList("earlierToday", "lastInWeek", "afterMonth")));
    // earlierToday is kept while beforeToday is dropped, so this list's lower bound lies within a
    // minute of today's midnight rather than at now.
    assertFalse(all.contains("beforeToday"));
  }

  @Test
  public void friendsAreReplacedOnEverySave() {
    Countdown c = cd("Party", new Date());
    c.setPublicId("p1");
    c.eventId = "e1";
    c.setFriends(Arrays.asList(user("a"), user("b")));
    long id = db.insertCountdown(c);
    assertEquals(2, db.findCountdownById(id).getFriends().size());

    c.setFriends(Arrays.asList(user("c")));
    db.updateCountdownByPublicId(c);
    // Only the new friend is left, not three, so updateCountdownByPublicId replaces the old friend
    // rows rather than adding to them.
    assertEquals("Nc", db.findCountdownById(id).getFriends().get(0).getName());
    assertEquals(1, db.findCountdownById(id).getFriends().size());

    c.setFriends(null);
    db.updateSyncedCountdown(c);
    // Saving null friends through updateSyncedCountdown clears them and reads back as an empty
    // list, while a countdown inserted with no friends reads back null.
    assertTrue(db.findCountdownById(id).getFriends().isEmpty());
    assertNull(db.findCountdownById(db.insertCountdown(cd("Solo", new Date()))).getFriends());
  }

  @Test
  public void pendingDeletesAndJoinsAndContacts() {
    db.insertDeletedCountdown("e1");
    db.insertDeletedCountdown("e2");
    db.insertDeletedCountdown("e1");
    // Pending deletes keep duplicates and insertion order.
    assertEquals(Arrays.asList("e1", "e2", "e1"), db.getPendingDeleteIds());
    db.clearDeletedId("e1");
    assertEquals(Arrays.asList("e2"), db.getPendingDeleteIds());

    db.insertPendingJoinedCountdown("p1", "u1", "i1");
    db.insertPendingJoinedCountdown("p1", "u2", "i2");
    db.insertPendingJoinedCountdown("p2", "u1", "i3");
    db.insertPendingJoinedCountdown("p3", "u1", null); // a join with no invite
    // The second p1 row, for u2, is not in the expected list; entries come in insertion order, and
    // a null invite id is kept.
    assertEquals(Arrays.asList(InviteDetails.create("p1", "u1", "i1"), InviteDetails.create("p2", "u1", "i3"),
        InviteDetails.create("p3", "u1", null)), db.getPendingJoinedCountdowns());
    db.deleteJoinedEvent("p1");
    db.deleteJoinedEvent("p3");
    // deleteJoinedEvent removes by public id, so p1 and p3 go and only p2 is left.
    assertEquals(Arrays.asList(InviteDetails.create("p2", "u1", "i3")), db.getPendingJoinedCountdowns());

    db.saveContact("c1", "k1");
    db.saveContact("c1", "k2");
    assertTrue(db.contactExists("c1", "k2"));
    assertFalse(db.contactExists("c1", "k3"));
    // Contacts are keyed by chord id and come back in the order saved; an unknown chord id gives
    // an empty list.
    assertEquals(Arrays.asList("k1", "k2"), db.loadContacts("c1"));
    assertTrue(db.loadContacts("c2").isEmpty());
  }

  /** Columns and tables each step of onUpgrade adds, from version 1 on (index = old version). */
  private static final String[] STEPS = {
      "",
      "create table COUNTDOWN_CONTACTS (chordId text, contactId text);alter table COUNTDOWN add column chordId text",
      "alter table COUNTDOWN add column eventId text;alter table COUNTDOWN add column url text",
      "alter table COUNTDOWN add column publicId text",
      "create table COUNTDOWN_USERS (publicId text, userId text, url text, name text)",
      "create table PROFILE (userId text, name text, photo text, email text)",
      "alter table COUNTDOWN add column highlight integer",
      "alter table COUNTDOWN add column calendarEventId integer",
      "alter table COUNTDOWN add column recur integer;alter table COUNTDOWN add column recur_date text",
      "alter table COUNTDOWN add column local integer",
      "alter table COUNTDOWN add column muteColor integer;alter table COUNTDOWN add column darkMuteColor integer",
      "alter table COUNTDOWN add column version integer",
      "alter table COUNTDOWN add column photoUrl text",
      "create table COUNTDOWN_DELETE (eventId text)",
      "create table COUNTDOWN_JOIN (eventPId text, userId text, invitePId text)",
      "alter table COUNTDOWN add column facebookEventId integer"};

  @Test
  public void everyOldVersionUpgradesToTheFreshSchemaKeepingRows() {
    // The schema a fresh helper creates is the target every upgrade must reach.
    String fresh = schema(db.getReadableDatabase());
    db.close();
    // For old version v the database gets the base table plus STEPS[1] to STEPS[v-1], so onUpgrade
    // must add STEPS[v] onward; STEPS[15] is never applied here and must always come from the
    // upgrade. Version 3, for example, starts with the contacts table, chordId, eventId and url.
    for (int version = 1; version < 16; version++) {
      context.deleteDatabase("Countdowns");
      // Opened directly rather than through CountdownDB, so no onCreate or onUpgrade runs while
      // the old schema is built.
      SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Countdowns"), null);
      old.execSQL("create table COUNTDOWN (id integer primary key autoincrement, title text, eventDate text,"
          + " photoPath text, widgetId integer, location text, notes text, daysCycle integer,"
          + " latitude text, longitude text)");
      for (int step = 1; step < version; step++) {
        for (String sql : STEPS[step].split(";")) {
          old.execSQL(sql);
        }
      }
      // One row in the old text date format: 2030-01-02 03:04:05 UTC is 1_893_553_445_000 ms, as
      // checked below.
      old.execSQL("insert into COUNTDOWN (title, eventDate) values ('kept', '2030-01-02 03:04:05.000+0000')");
      // The stored version makes the next CountdownDB open run onUpgrade from it.
      old.setVersion(version);
      old.close();

      CountdownDB upgraded = new CountdownDB(context);
      assertEquals("from version " + version, fresh, schema(upgraded.getReadableDatabase()));
      upgraded.close();
      Countdown kept = upgraded.findCountdownById(1L);
      assertEquals("kept", kept.getTitle());
      // Columns added by the upgrade hold nothing for the old row, and highlight must read back as
      // false.
      assertFalse(kept.highlight);
      assertEquals(1_893_553_445_000L, kept.getEventDate().getTime());
    }
  }
}
