/*
 * Writes to the system calendar provider. addCalendarEvent finds or creates a calendar, inserts a
 * one-hour event and then attaches an alert reminder to it, and deleteCalendarEvent removes events
 * by exact title. Each step that can fail maps to its own negative code, so callers can tell a
 * missing calendar from a failed event insert or a failed reminder insert. The caller needs the
 * calendar permissions; without them the provider throws a SecurityException instead of returning
 * a code.
 */
package com.dorvotra.powerapp.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Calendar events with a reminder, through the system calendar provider. Each call answers
 * SUCCESS or a negative code.
 */
public class CalendarReminderUtils {

    public static final int SUCCESS = 0;
    public static final int ERR_NO_ACCOUNT = -1;
    public static final int ERR_EVENT = -2;
    public static final int ERR_REMINDER = -3;
    public static final int ERR_NOT_FOUND = -4;

    private static final String ACCOUNT_NAME = "dorvotra";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long EVENT_LENGTH = 60 * 60 * 1000L;

    /**
     * Adds the event at reminderTime (ms) with a reminder previousDate days before it.
     */
    public static int addCalendarEvent(Context context, String title, String description, long reminderTime, int previousDate) {
        // Only a negative id counts as failure; the lookup returns -1 when it could neither find
        // nor create a calendar.
        long calendarId = checkAndAddCalendarAccount(context);
        if (calendarId < 0) {
            return ERR_NO_ACCOUNT;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.DTSTART, reminderTime);
        // The event spans one hour from reminderTime, so an event starting at 9:00 ends at 10:00.
        event.put(CalendarContract.Events.DTEND, reminderTime + EVENT_LENGTH);
        // Marks the event as having alarms; the reminder row inserted below supplies the actual
        // offset.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        // Uses the device's current zone to interpret the event's times.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return ERR_EVENT;
        }
        ContentValues reminder = new ContentValues();
        // The new event's id is the last path segment of the URI the insert returned.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        // Days turned into minutes: previousDate 1 gives 1440 minutes, and 0 alerts at the start
        // time.
        reminder.put(CalendarContract.Reminders.MINUTES, previousDate * 24 * 60);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // A failed reminder insert leaves the event in place; only the return code reports the
        // failure.
        if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
            return ERR_REMINDER;
        }
        return SUCCESS;
    }

    /**
     * Deletes the events with that title.
     */
    public static int deleteCalendarEvent(Context context, String title) {
        // Any event with exactly this title is deleted, whichever calendar holds it, including
        // events this class did not add.
        int deleted = context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE + "=?", new String[]{title});
        // Zero rows deleted reports ERR_NOT_FOUND; several rows deleted still report SUCCESS.
        return deleted > 0 ? SUCCESS : ERR_NOT_FOUND;
    }

    /**
     * @return the id of the first calendar, made as the app's own local calendar where none
     * exists; -1 when none could be made
     */
    private static long checkAndAddCalendarAccount(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Takes whichever calendar the provider returns first, which need not be one this class
        // created. try-with-resources closes the cursor, and a null or empty cursor falls through
        // to creating a calendar.
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        calendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        // Inserting into Calendars is done as a sync adapter, so the URI carries the
        // caller-is-sync-adapter flag along with the local account's name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri calendarUri = resolver.insert(uri, calendar);
        // The new calendar's id comes from the returned URI; a null URI means the provider refused
        // the insert.
        return calendarUri == null ? -1 : ContentUris.parseId(calendarUri);
    }
}
