/*
 * Stores countdown events and their related records in a local SQLite database through
 * SQLiteOpenHelper, with tables for countdowns, contacts keyed by chordId, friend users keyed by
 * publicId, a profile, pending deletions and pending joins. Each public method opens a database
 * from the helper, runs its query or write, and closes the cursor and database before returning.
 * Dates are written as text by dateString and read back by getDate, which share one lazily built
 * UTC formatter, so the range queries can compare dates as plain strings. populateCountdown turns
 * rows of SELECT_QUERY into Countdown objects. populateUpdateContent builds the column values used
 * by insertCountdown and the full update methods, and saveEventUsers rewrites the friend rows that
 * belong to a countdown's publicId.
 */
package com.cyrifen;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.cyrifen.objects.Countdown;
import com.cyrifen.objects.InviteDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class CountdownDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Countdowns";
	private static final String COUNTDOWN_TABLE_NAME = "COUNTDOWN";
	private static final String CONTACT_TABLE_NAME = "COUNTDOWN_CONTACTS";
	private static final String USERS_TABLE_NAME = "COUNTDOWN_USERS";
	private static final String PROFILE_TABLE_NAME = "PROFILE";
	
	/**
	 * Passed to the helper's constructor; SQLiteOpenHelper compares it with the version stored in
	 * the database file to choose between onCreate and onUpgrade.
	 */
	private static int version = 16;
	
	/**
	 * Fresh-install schema; it has to end up with the same columns as every onUpgrade step applied
	 * in sequence.
	 */
	private static final String CREATE_COUNTDOWN_SQL = 	"create table " + COUNTDOWN_TABLE_NAME + "(" +
																"id integer primary key autoincrement, " + 
																"title text, " + 
																"eventDate text, " + 
																"photoPath text, " + 
																"widgetId integer, " + 
																"location text, " + 
																"notes text, " + 
																"daysCycle integer, " + 
																"latitude text, " + 
																"longitude text, " + 
																"chordId text, " + 
																"eventId text, " + 
																"url text, " + 
																"publicId text, " +
																"highlight integer, " +
																"calendarEventId integer, " +
																"facebookEventId integer, " +
																"recur integer, " +
																"recur_date text, " +
																"local integer, " +
																"muteColor integer, " +
																"darkMuteColor integer, " +
																"version integer, " +
																"photoUrl text)";
	/**
	 * Links a chordId to the contact ids attached to it; rows are read by loadContacts and
	 * contactExists and written by saveContact.
	 */
	private static final String CREATE_CONTACTS_SQL = "create table " + CONTACT_TABLE_NAME + " (chordId text, contactId text)";
	/**
	 * Friend rows for a countdown, joined to it by publicId rather than by row id, so they outlive
	 * a row id change as long as publicId stays the same.
	 */
	private static final String CREATE_USERS_SQL = "create table " + USERS_TABLE_NAME + " (publicId text, userId text, url text, name text)";
	private static final String CREATE_PROFILE_SQL = "create table " + PROFILE_TABLE_NAME + " (userId text, name text, photo text, email text)";

	/**
	 * Column order matters: populateCountdown reads values by position, so index 2 is eventDate
	 * and index 22 is facebookEventId. Appending one of the WHERE_ fragments below narrows it to a
	 * single key.
	 */
	private static final String SELECT_QUERY = 	"SELECT id, title, eventDate, photoPath, widgetId, location, notes, daysCycle, " +
												"latitude, longitude, chordId, eventId, url, publicId, highlight, calendarEventId, " +
												"recur, recur_date, muteColor, darkMuteColor, version, photoUrl, facebookEventId from " + COUNTDOWN_TABLE_NAME;

	/**
	 * A half-open range, start included and end excluded. Comparing text works because every
	 * stored date uses the same fixed-width UTC pattern, so string order is the same as time
	 * order.
	 */
	private static final String SELECT_QUERY_DATE_RANGE = 	SELECT_QUERY + " where eventDate >= ? and eventDate < ? " +
															" order by eventDate";

	/**
	 * Highlighted countdowns are returned whatever their date, so a past event stays listed while
	 * its highlight is 1.
	 */
	private static final String SELECT_QUERY_FROM_NOW_AND_HIGHLIGHT = 	SELECT_QUERY + " where eventDate > ?" +
			" or highlight = 1" +
			" order by eventDate";
	
	private static final String SELECT_QUERY_FUTURE = 	SELECT_QUERY + " where eventDate > ?" +
														" order by eventDate";
	/**
	 * Takes no parameter, which is why getAllRecurringCountdowns passes null arguments.
	 */
	private static final String SELECT_QUERY_RECURRENCES = 	SELECT_QUERY + " where recur >= 1" +
	" order by eventDate";


	/**
	 * Repeats SELECT_QUERY's column list; it must keep the same order or populateCountdown will
	 * read the wrong columns. The result runs newest first, the reverse of the other lists.
	 */
	private static final String SELECT_HISTORY = "SELECT id, title, eventDate, photoPath, widgetId, location, notes, daysCycle, " +
												"latitude, longitude, chordId, eventId, url, publicId, highlight, calendarEventId, " +
												"recur, recur_date, muteColor, darkMuteColor, version, photoUrl, facebookEventId from " + COUNTDOWN_TABLE_NAME +
												"  WHERE  eventDate < ? order by eventDate desc";
	
	private static final String SELECT_COUNTDOWN_USERS = "select userId, url, name from " + USERS_TABLE_NAME +
															" where publicId = ?";
	
	private static final String WHERE_BY_ID = " WHERE id = ?";
	private static final String WHERE_BY_WIDGET = " WHERE widgetId = ?";
	private static final String SELECT_ID_BY_EVENT_ID = "select id from " + COUNTDOWN_TABLE_NAME + " where eventId = ?";
	private static final String SELECT_ID_BY_CAL_EVENT_ID = "select id from " + COUNTDOWN_TABLE_NAME + " where calendarEventId = ?";
	private static final String WHERE_BY_CHORD_ID = " WHERE chordId = ?";
	private static final String WHERE_BY_EVENT_ID = " WHERE eventId = ?";
	private static final String SELECT_CONTACT_BY_CHORD_ID_SQL = "SELECT contactId from " + CONTACT_TABLE_NAME + " where chordId=?";
	/**
	 * Used only to count matches, so the selected columns do not matter.
	 */
	private static final String SELECT_CONTACT_SQL = "SELECT * from " + CONTACT_TABLE_NAME + " where chordId=? and contactId=? ";

	private static final String DELETE_TABLE_NAME = "COUNTDOWN_DELETE";
	/**
	 * Queue of eventIds filled by insertDeletedCountdown, read by getPendingDeleteIds and emptied
	 * by clearDeletedId.
	 */
	private static final String CREATE_COUNTDOWN_DELETE_SQL = "create table " + DELETE_TABLE_NAME + " (eventId text)";

	private static final String JOIN_TABLE_NAME = "COUNTDOWN_JOIN";
	/**
	 * Holds one pending join per eventPId; insertPendingJoinedCountdown checks for an existing row
	 * before adding.
	 */
	private static final String CREATE_JOINED_SQL = "create table " + JOIN_TABLE_NAME + " (eventPId text, userId text, invitePId text)";

	/**
	 * Built on first use by dateString or getDate, or when initFormatter is called, and then
	 * reused for every format and parse.
	 */
	private SimpleDateFormat sdf;
	
	/**
	 * No database is opened here; the file is created or upgraded on the first getReadableDatabase
	 * or getWritableDatabase call.
	 */
	public CountdownDB(Context context) {
		super(context, DATABASE_NAME, null, version);
	}

	/**
	 * Runs only when no database file exists yet, and creates all six tables directly at the
	 * current schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_COUNTDOWN_SQL);
		db.execSQL(CREATE_CONTACTS_SQL);
		db.execSQL(CREATE_USERS_SQL);
		db.execSQL(CREATE_PROFILE_SQL);
		db.execSQL(CREATE_COUNTDOWN_DELETE_SQL);
		db.execSQL(CREATE_JOINED_SQL);
	}

	/**
	 * Each step upgrades the schema from version fromVersion to fromVersion + 1, so a database at
	 * version 3 opened at 16 runs cases 3 through 15 in order. A new column needs three changes
	 * together: bump version, add a case for the old version here, and add the column to
	 * CREATE_COUNTDOWN_SQL so fresh installs match upgraded ones.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// apply every schema step from the old version up to the new one
		for (int fromVersion = oldVersion; fromVersion < newVersion; fromVersion++) {
		// A fromVersion with no case, such as 0, passes through without changes.
		switch (fromVersion) {
		case 1: {
			db.execSQL(CREATE_CONTACTS_SQL);
			db.execSQL("ALTER TABLE COUNTDOWN add column chordId text");
			break;
		}
		case 2: {
			db.execSQL("ALTER TABLE COUNTDOWN add column eventId text");
			db.execSQL("ALTER TABLE COUNTDOWN add column url text");
			break;
		}
		case 3: {
			db.execSQL("ALTER TABLE COUNTDOWN add column publicId text");
			break;
		}
		case 4: {
			db.execSQL(CREATE_USERS_SQL);
			break;
		}
		case 5: {
			db.execSQL(CREATE_PROFILE_SQL);
			break;
		}
		case 6: {
			db.execSQL("ALTER TABLE COUNTDOWN add column highlight integer");
			break;
		}
		case 7: {
			db.execSQL("ALTER TABLE COUNTDOWN add column calendarEventId integer");
			break;
		}
		case 8: {
			db.execSQL("ALTER TABLE COUNTDOWN add column recur integer");
			db.execSQL("ALTER TABLE COUNTDOWN add column recur_date text");
			break;
		}
		case 9: {
			db.execSQL("ALTER TABLE COUNTDOWN add column local integer");
			break;
		}
		case 10: {
			db.execSQL("ALTER TABLE COUNTDOWN add column muteColor integer");
			db.execSQL("ALTER TABLE COUNTDOWN add column darkMuteColor integer");
			break;
		}
			case 11: {
				db.execSQL("ALTER TABLE COUNTDOWN add column version integer");
				break;
			}
			case 12: {
				db.execSQL("ALTER TABLE COUNTDOWN add column photoUrl text");
				break;
			}
			case 13: {
				db.execSQL(CREATE_COUNTDOWN_DELETE_SQL);
				break;
			}
			case 14: {
				db.execSQL(CREATE_JOINED_SQL);
				break;
			}
			case 15: {
				db.execSQL("ALTER TABLE COUNTDOWN add column facebookEventId integer");
				break;
			}
			}
		}
	}
	
	/**
	 * Returns the contact ids for one chordId, or an empty list when there are none. On an empty
	 * cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
	 */
	public List<String> loadContacts(String id) {
		SQLiteDatabase db = getReadableDatabase();
		List<String> retList = new ArrayList<String>();
		Cursor cur = db.rawQuery(SELECT_CONTACT_BY_CHORD_ID_SQL , new String[] { id });
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			retList.add(cur.getString(0)); 
			cur.moveToNext();
		}
		cur.close();
		db.close();
		return retList;
	}
	
	/**
	 * Keeps the caller's id only when it is positive; otherwise SQLite assigns the next
	 * autoincrement id. Returns the row id from insert, which is -1 if the insert fails. Friend
	 * rows are then written with the same open database.
	 */
	public long insertCountdown(Countdown cd) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		if (cd.getId() != null && cd.getId() > 0) {
			values.put("id", cd.getId());
		}
		populateUpdateContent(cd, values);
		long id = db.insert(COUNTDOWN_TABLE_NAME, null, values);
		saveEventUsers(cd, db);

		db.close();
		return id;	
	}

	
	/**
	 * A null date gives null, so the column is stored as NULL. Otherwise a time of 09:05:03.250
	 * UTC formats as "yyyy-MM-dd 09:05:03.250+0000" with the date filled in.
	 */
	private String dateString(Date date) {
		if (date == null) {
			return null;
		}
		if (sdf == null) {
			initFormatter();
		}
		return sdf.format(date);
	}
	
	/**
	 * UTC makes the Z field always "+0000", so two stored values compare in the same order as the
	 * instants they represent, whatever the device time zone is.
	 */
	public void initFormatter() {
		sdf = new SimpleDateFormat();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSSZ");
	}

	/**
	 * The while loop with a break acts as an if: it returns the first matching row, or null when
	 * none matches.
	 */
	public Countdown findCountdownByWidgetId(int appWidgetId) {
		Countdown cd = null;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_QUERY + WHERE_BY_WIDGET, new String[] { String.valueOf(appWidgetId) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cd = populateCountdown(cursor);
			break;
		}
		cursor.close();
		db.close();
		return cd;
	}
	
	/**
	 * Unlike the other finders, this one also loads the friend list, but only when the row has a
	 * publicId. The first cursor is closed before the variable is reused for the users query, and
	 * the final close covers whichever cursor is still open.
	 */
	public Countdown findCountdownById(Long id) {
		Countdown cd = null;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_QUERY + WHERE_BY_ID, new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cd = populateCountdown(cursor);
			break;
		}
		List<CountdownUser> users = new ArrayList<CountdownUser>();
		if (cd != null && cd.getPublicId() != null) {
			cursor.close();
			cursor = db.rawQuery(SELECT_COUNTDOWN_USERS, new String[] {cd.getPublicId()});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CountdownUser user = new CountdownUser();
				user.setId(cursor.getString(0));
				user.setUrl(cursor.getString(1));
				user.setName(cursor.getString(2));
				users.add(user);
				cursor.moveToNext();
			}
			cd.setFriends(users);
		}
		
		cursor.close();
		db.close();
		
		return cd;
	}

	/**
	 * Ids are positive, either assigned by autoincrement or accepted by insertCountdown only when
	 * above 0, so a matching row always gives a nonzero id and an unmatched query leaves it 0.
	 */
	public boolean countdownWithEventIdExists(String eventId) {
		long id = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_ID_BY_EVENT_ID, new String[] { String.valueOf(eventId) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			id = cursor.getLong(0);
			break;
		}
		cursor.close();
		db.close();

		return id != 0;
	}

	/**
	 * Returns 0 when no countdown is linked to that calendar event, so 0 means "not found".
	 */
	public long findIdByCalendarEventId(long calendarEventId) {
		long id = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_ID_BY_CAL_EVENT_ID, new String[] { String.valueOf(calendarEventId) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			id = cursor.getLong(0);
			break;
		}
		cursor.close();
		db.close();

		return id;
	}

	public Countdown findCountdownByChordId(String id) {
		Countdown cd = null;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_QUERY + WHERE_BY_CHORD_ID, new String[] { id });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cd = populateCountdown(cursor);
			break;
		}
		cursor.close();
		db.close();
		
		return cd;
	} 
	
	/**
	 * Past events only: rows whose eventDate is strictly before the current moment.
	 */
	public List<Countdown> getHistory() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_HISTORY, new String[] {dateString(new Date())});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		Log.d("cal", "history : " + retList.size() );
		return retList;
	}
	
	/**
	 * Starts at the current moment rather than at midnight, so events from earlier today are left
	 * out. With the end bound excluded, this covers the rest of today plus the next fourteen full
	 * days.
	 */
	public List<Countdown> getThisWeekCountdowns() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		String startDate = dateString(new Date());
		
		Calendar endCal = Calendar.getInstance();
		endCal.add(Calendar.DAY_OF_YEAR, 15); // range ends at midnight fifteen days from today
		CountdownUtil.clearTimePortion(endCal);
		
		String endDate = dateString(endCal.getTime());
		
		Cursor cursor = db.rawQuery(SELECT_QUERY_DATE_RANGE, new String[] {startDate, endDate});
		Log.d("cal", dateString(new Date()));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return retList;
	}

	/**
	 * The end is now plus 24 hours plus 1 ms. Because the range excludes its end, the extra
	 * millisecond makes an event exactly 24 hours away still count.
	 */
	public List<Countdown> getNext24HoursCountdowns() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		String startDate = dateString(new Date());
		
		Calendar endCal = Calendar.getInstance();
		endCal.add(Calendar.HOUR_OF_DAY, 24); 
		endCal.add(Calendar.MILLISECOND, 1); 
		
		String endDate = dateString(endCal.getTime());
		
		Cursor cursor = db.rawQuery(SELECT_QUERY_DATE_RANGE, new String[] {startDate, endDate});
		Log.d("cal", dateString(new Date()));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return retList;
	}
	
	/**
	 * From the first day of the current month at the cleared time up to the same point one month
	 * later. Calendar rolls a December start over into January of the next year.
	 */
	public List<Countdown> getThisMonthCountdowns() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		CountdownUtil.clearTimePortion(calendar);
		String startDate = dateString(calendar.getTime());
		
		calendar.add(Calendar.MONTH, 1);
		String endDate = dateString(calendar.getTime());
		
		Cursor cursor = db.rawQuery(SELECT_QUERY_DATE_RANGE, new String[] {startDate, endDate});
		Log.d("cal", dateString(new Date()));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return retList;
	}

	/**
	 * Strictly after the current moment, in ascending date order; highlighted past events are not
	 * included, unlike getAllCountdowns.
	 */
	public List<Countdown> getFutureCountdowns() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		String startDate = dateString(new Date());
		
		Cursor cursor = db.rawQuery(SELECT_QUERY_FUTURE, new String[] {startDate});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return retList;
	}

	/**
	 * Every countdown whose recur value is 1 or more, in any date range.
	 */
	public List<Countdown> getAllRecurringCountdowns() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.rawQuery(SELECT_QUERY_RECURRENCES, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return retList;
	}

	/**
	 * Returns the eventId and stored version of the first row with that eventId, or null when none
	 * exists.
	 */
	public Pair<String,Integer> getCountdownVersion(String eventId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT eventId, version from " + COUNTDOWN_TABLE_NAME + " where eventId = ?", new String[] {eventId});
		cursor.moveToFirst();
		Pair<String, Integer> eventVersion = null;
		while (!cursor.isAfterLast()) {
			eventVersion = new Pair<String, Integer>(cursor.getString(0), cursor.getInt(1));
			break;
		}
		cursor.close();
		db.close();
		return eventVersion;
	}

	/**
	 * Starts from the beginning of today rather than now, so events earlier today still appear,
	 * together with highlighted ones from any date.
	 */
	public List<Countdown> getAllCountdowns() {
		List<Countdown> retList = new ArrayList<Countdown>();
		
		SQLiteDatabase db = getReadableDatabase();
		Calendar startDateCal = Calendar.getInstance();
		CountdownUtil.clearTimePortion(startDateCal);
		Cursor cursor = db.rawQuery(SELECT_QUERY_FROM_NOW_AND_HIGHLIGHT, new String[] {dateString(startDateCal.getTime())});
		Log.d("cal", dateString(new Date()));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Countdown c = populateCountdown(cursor);
			retList.add(c);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return retList;
	}

	/**
	 * Expects a cursor positioned on a row of SELECT_QUERY or SELECT_HISTORY. A date that fails to
	 * parse is ignored and leaves that field unset. highlight is true only when the stored value
	 * is exactly 1.
	 */
	public Countdown populateCountdown(Cursor cursor) {
		
		Countdown cd = new Countdown();
        cd.setId(cursor.getLong(0));
        cd.setTitle(cursor.getString(1));
		try {cd.setEventDate(getDate(cursor.getString(2))); } catch(ParseException e) {}
        cd.setPhotoPath(cursor.getString(3));
        cd.setWidgetId(cursor.getInt(4));
        cd.setLocation(cursor.getString(5));
        cd.setNotes(cursor.getString(6));
        cd.latitude = cursor.getString(8);
        cd.longitude = cursor.getString(9);
        cd.chordId = cursor.getString(10);
        cd.eventId = cursor.getString(11);
        cd.url = cursor.getString(12);
        cd.setPublicId(cursor.getString(13));
        cd.highlight = cursor.getInt(14) == 1;
        cd.calendarEventId = cursor.getLong(15);
        cd.recurrence = cursor.getInt(16);
		try {cd.recurrenceDate = getDate(cursor.getString(17));	} catch(ParseException e) {}
        cd.mutedColor = cursor.getInt(18);
        cd.darkMutedColor = cursor.getInt(19);
        cd.setVersion(cursor.getInt(20));
        cd.setPhotoUrl(cursor.getString(21));
		cd.facebookEventId = cursor.getLong(22);

		return cd;
	}
	
	/**
	 * Null text gives a null Date. A ParseException goes back to the caller, and populateCountdown
	 * ignores it.
	 */
	private Date getDate(String dateText) throws ParseException {
		Date ret = null;
		if (dateText != null) {
			Log.d("cal", dateText);
			if (sdf == null) {
				initFormatter();
			}
			ret = sdf.parse(dateText);
		}	
		return ret;
	}
	
	/**
	 * Writes only the two colour columns of one row; any other column stays as it was, and an id
	 * with no row changes nothing.
	 */
	public void updateCountdownColor(Long id, int mutedColor, int darkMutedColor) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("muteColor", mutedColor);
		values.put("darkMuteColor", darkMutedColor);
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(id)});
		db.close();
	}
	
	public void updateWidgetId(Long id, int appWidgetId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("widgetId", appWidgetId);
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(id)});
		db.close();
	}
	
	/**
	 * Both photo columns are overwritten together, so passing null for either clears it.
	 */
	public void updatePhotoPath(Long id, String photoPath, String photoUrl) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("photoPath", photoPath);
		values.put("photoUrl", photoUrl);
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(id)});
		db.close();
	}
	
	/**
	 * Overwrites every mapped column of the row with this id from the object, so fields that are
	 * null on the object become NULL. Friend rows are not touched here.
	 */
	public void updateCountdown(Countdown countdown) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		populateUpdateContent(countdown, values);
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(countdown.getId())});
		db.close();
	}
	
	/**
	 * Stores the boolean as 1 or 0, the value populateCountdown and
	 * SELECT_QUERY_FROM_NOW_AND_HIGHLIGHT test for.
	 */
	public void updateCountdownHighlight(Countdown countdown) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("highlight", countdown.highlight ? 1 : 0);
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(countdown.getId())});
		db.close();
	}
	
	/**
	 * Matches on publicId, so every row sharing that publicId receives the same values. The friend
	 * list is then replaced for that publicId.
	 */
	public void updateCountdownByPublicId(Countdown countdown) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		populateUpdateContent(countdown, values);

		db.update(COUNTDOWN_TABLE_NAME, values, "publicId = ? ", new String[] {countdown.getPublicId()});
		saveEventUsers(countdown, db);
		
		
		db.close();
	}

	/**
	 * Replaces the friend rows rather than merging them: the old rows are deleted first, so a null
	 * or empty friend list leaves none. It uses the caller's open database and does not close it.
	 */
	private void saveEventUsers(Countdown countdown, SQLiteDatabase db) {
		db.delete(USERS_TABLE_NAME, "publicId=?", new String[] {countdown.getPublicId()});

		if (countdown.getFriends() != null && countdown.getFriends().size() > 0) {
			for (CountdownUser user : countdown.getFriends()) {
				ContentValues usersValues = new ContentValues();
				usersValues.put("publicId", countdown.getPublicId());
				usersValues.put("userId", user.getId());
				usersValues.put("url", user.getUrl());
				usersValues.put("name", user.getName());
				db.insert(USERS_TABLE_NAME, null, usersValues);
			}
		}
	}

	/**
	 * Covers every countdown column except id and local, so inserts and full updates write the
	 * whole object, nulls included.
	 */
	private void populateUpdateContent(Countdown countdown,	ContentValues values) {
		values.put("title", countdown.getTitle());
		values.put("eventDate", dateString(countdown.getEventDate()));
		values.put("photoPath", countdown.getPhotoPath());
		values.put("widgetId", countdown.getWidgetId());
		values.put("location", countdown.getLocation());
		values.put("notes", countdown.getNotes());
		values.put("daysCycle", countdown.getDaysCycle());
		values.put("latitude", countdown.latitude);
		values.put("longitude", countdown.longitude);
		values.put("chordId", countdown.chordId);
		values.put("highlight", countdown.highlight);
		values.put("calendarEventId", countdown.calendarEventId);
		values.put("facebookEventId", countdown.facebookEventId);
		values.put("recur", countdown.recurrence);
		values.put("recur_date", dateString(countdown.recurrenceDate));
		values.put("version", countdown.getVersion());
		values.put("photoUrl", countdown.getPhotoUrl());
		values.put("eventId", countdown.eventId);
		values.put("url", countdown.getUrl());
		values.put("muteColor", countdown.mutedColor);
		values.put("darkMuteColor", countdown.darkMutedColor);
		values.put("publicId", countdown.getPublicId());
	}

	/**
	 * Removes the countdown row and, when publicId is non-empty, its friend rows. Contact rows are
	 * left in place.
	 */
	public void deleteCountdown(Long id, String publicId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(COUNTDOWN_TABLE_NAME, "id=?", new String[] {String.valueOf(id)});

		if (!TextUtils.isEmpty(publicId)) {
			db.delete(USERS_TABLE_NAME, "publicId=?", new String[]{publicId});
		}
		db.close();
	}

	/**
	 * True when at least one row links this chordId to this contactId.
	 */
	public boolean contactExists(String chordId, String contactId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(SELECT_CONTACT_SQL, new String[] {chordId, contactId });
		boolean ret = cur.getCount() > 0;
		cur.close();
		db.close();
		return ret;
	}

	/**
	 * Inserts without checking for an existing pair, so calling it twice stores two rows;
	 * contactExists is the check this class provides.
	 */
	public void saveContact(String chordId, String contactId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contactValues = new ContentValues();
		contactValues.put("chordId", chordId);
		contactValues.put("contactId", contactId);
		db.insert(CONTACT_TABLE_NAME, null, contactValues);
		db.close();
	}

	/**
	 * Matches the row by eventId instead of local id, then rewrites the friend rows for the
	 * countdown's publicId.
	 */
	public void updateSyncedCountdown(Countdown countdown) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		populateUpdateContent(countdown, values);
		db.update(COUNTDOWN_TABLE_NAME, values, "eventId = ? ", new String[] {String.valueOf(countdown.eventId)});
		saveEventUsers(countdown, db);
		db.close();
	}

	/**
	 * Records the identifiers a countdown receives when it is synced, on the local row with this
	 * id, and leaves every other column unchanged.
	 */
	public void updateSyncedCountdown(long id, String eventId, String url, String publicId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("eventId", eventId);
		values.put("url", url);
		values.put("publicId", publicId);
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(id)});
		db.close();
	}

	/**
	 * Rewrites only eventDate. This uses the public id field, whereas the other updates call
	 * getId().
	 */
	public void updateEventDate(Countdown countdown) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("eventDate", dateString(countdown.getEventDate()));
		db.update(COUNTDOWN_TABLE_NAME, values, "id = ? ", new String[] {String.valueOf(countdown.id)});
		db.close();
	}

	/**
	 * Adds the join only when no row with this eventPId exists yet. getPendingJoinedCountdown
	 * opens and closes its own database before this method opens a writable one.
	 */
	public void insertPendingJoinedCountdown(String pCountdownPublicId, String userId, String invitePublicId) {
		if (getPendingJoinedCountdown(pCountdownPublicId) == null) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("eventPId", pCountdownPublicId);
			values.put("userId", userId);
			values.put("invitePId", invitePublicId);
			db.insert(JOIN_TABLE_NAME, null, values);
			db.close();
		}
	}

	/**
	 * Returns pCountdownPublicId when at least one join row has it, otherwise null. Every row read
	 * matches the filter, so scanning to the last one gives the same value.
	 */
	private String getPendingJoinedCountdown(String pCountdownPublicId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = db.rawQuery("select eventPId from " + JOIN_TABLE_NAME + " where eventPId = ?", new String[]{pCountdownPublicId});
		result.moveToFirst();
		String eventPId = null;
		while (!result.isAfterLast()) {
			eventPId = result.getString(0);
			result.moveToNext();
		}
		result.close();
		db.close();
		return eventPId;
	}

	/**
	 * Adds a queue row for this eventId; nothing prevents the same eventId from being queued more
	 * than once.
	 */
	public void insertDeletedCountdown(String eventId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("eventId", eventId);
		db.insert(DELETE_TABLE_NAME, null, values);
		db.close();
	}

	/**
	 * Deletes every queue row with this eventId, duplicates included.
	 */
	public void clearDeletedId(String eventId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DELETE_TABLE_NAME, "eventId = ? ", new String[] {eventId});
		db.close();
	}

	/**
	 * Returns the queued eventIds in table order, or an empty list when nothing is pending.
	 */
	public List<String> getPendingDeleteIds() {
		List<String> ids = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = db.rawQuery("select eventId from "+ DELETE_TABLE_NAME, null);
		result.moveToFirst();
		while (!result.isAfterLast()) {
			ids.add(result.getString(0));
			result.moveToNext();
		}
		result.close();
		db.close();
		return ids;
	}

	/**
	 * Returns the first row with this eventId, or null. Unlike findCountdownById, the friend list
	 * is not loaded.
	 */
	public Countdown findCountdownByEventId(String eventId) {
		Countdown countdown = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = db.rawQuery(SELECT_QUERY + WHERE_BY_EVENT_ID, new String[] {eventId});
		result.moveToFirst();
		while (!result.isAfterLast()) {
			countdown = populateCountdown(result);
			break;
		}
		result.close();
		db.close();
		return countdown;
	}

	/**
	 * Turns each join row into InviteDetails, passing eventPId, userId and invitePId in that
	 * order.
	 */
	public List<InviteDetails> getPendingJoinedCountdowns() {
		List<InviteDetails> details = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = db.rawQuery("SELECT eventPId, userId, invitePId from " + JOIN_TABLE_NAME, null);
		result.moveToFirst();
		while (!result.isAfterLast()) {
			details.add(InviteDetails.create(result.getString(0), result.getString(1), result.getString(2)));
			result.moveToNext();
		}
		result.close();
		db.close();
		return details;
	}

	/**
	 * The argument is matched against eventPId, so it removes the pending join for that countdown
	 * publicId.
	 */
	public void deleteJoinedEvent(String eventId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(JOIN_TABLE_NAME, "eventPId = ?", new String[] {eventId});
		db.close();
	}
}
