package com.cyrifen.objects;

import com.cyrifen.CountdownUser;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One countdown, as stored by CountdownDB and sent to and read from the countdown server by Gson.
 * The counters give the time left before the event, or the time since it once it has passed.
 */
public class Countdown {

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 0 until the countdown is stored; the details screen tests id == 0 for an unsaved event.
     */
    public Long id = 0L;
    public String latitude;
    public String longitude;
    public String chordId;
    public String eventId;
    public String url;
    public String inviteId;
    public boolean highlight;
    /**
     * True for a countdown made on this phone; false for a joined, shared or Facebook one.
     */
    public boolean local = true;
    public boolean external;
    public boolean added;
    public boolean isCalendarEvent;
    public boolean isFacebookEvent;
    public long calendarEventId;
    public long facebookEventId;
    /**
     * Position in R.array.recur_options: 0 does not repeat, then daily, weekly, monthly, yearly.
     */
    public int recurrence;
    public Date recurrenceDate;
    public int mutedColor;
    public int darkMutedColor;

    private String title;
    private Date eventDate;
    private String photoPath;
    private String photoUrl;
    private int widgetId;
    private String location;
    private String notes;
    private int daysCycle;
    private String publicId;
    private int version;
    private List<CountdownUser> friends;
    private String userId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getDaysCycle() {
        return daysCycle;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void incrementVersion() {
        version++;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<CountdownUser> getFriends() {
        return friends;
    }

    public void setFriends(List<CountdownUser> friends) {
        this.friends = friends;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A photo URL, while one is set, wins over the path: it is a web image just picked or a synced
     * photo not yet saved to the phone.
     */
    public String getPhoto() {
        return photoUrl != null ? photoUrl : photoPath;
    }

    public long getEventDateTime() {
        return eventDate.getTime();
    }

    /**
     * Time between now and the event in milliseconds, counted forward for a passed event.
     */
    private long timeLeft() {
        return Math.abs(getEventDateTime() - System.currentTimeMillis());
    }

    public long getDaysLeft() {
        return timeLeft() / DAY;
    }

    public long getHoursLeft() {
        return timeLeft() % DAY / HOUR;
    }

    public long getMinutesLeft() {
        return timeLeft() % HOUR / MINUTE;
    }

    public long getSecondsLeft() {
        return timeLeft() % MINUTE / SECOND;
    }

    public boolean isToday() {
        return isDaysFromToday(0);
    }

    public boolean isTomorrow() {
        return isDaysFromToday(1);
    }

    /**
     * True when the event falls on the local calendar day that is days after today.
     */
    private boolean isDaysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        Calendar event = Calendar.getInstance();
        event.setTime(eventDate);
        return day.get(Calendar.YEAR) == event.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == event.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The number a progress wheel shows: days left for DAY, hours left for HOUR.
     */
    public String getText(ProgressWheel.TYPE type) {
        return String.valueOf(type == ProgressWheel.TYPE.HOUR ? getHoursLeft() : getDaysLeft());
    }

    /**
     * The wheel's arc in degrees: hours of 24 for HOUR, days of 365 for DAY, at most 360.
     */
    public int getProgress(ProgressWheel.TYPE type) {
        if (type == ProgressWheel.TYPE.HOUR) {
            return (int) (getHoursLeft() * 360 / 24);
        }
        return (int) Math.min(getDaysLeft() * 360 / 365, 360);
    }
}
