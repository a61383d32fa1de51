/*
 * Serves only the calendars, events and reminders URIs, each with or without an id, and throws
 * IllegalArgumentException for any other. The platform calendar provider also serves instances,
 * attendees and more.
 */
package hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: the Calendars, Events and Reminders tables with the columns the app reads and writes, in
 * SQLite. It starts with one calendar, as a device with one signed-in account has, and keeps what
 * the app and tests write. Runs and tests register it; it is not part of the app.
 */
public class CalendarProviderStandIn extends ContentProvider {

	public static final String ACCOUNT = "owner@example.com";

	private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, REMINDERS = 5, REMINDER_ID = 6;
	private static final String[] TABLES = { null, "Calendars", "Calendars", "Events", "Events", "Reminders", "Reminders" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "calendar-provider.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT,"
						+ " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER DEFAULT 1,"
						+ " sync_events INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, allDay INTEGER,"
						+ " dtstart INTEGER, dtend INTEGER, eventLocation TEXT, eventTimezone TEXT, description TEXT, rrule TEXT, rdate TEXT,"
						+ " exrule TEXT, exdate TEXT, duration TEXT, eventStatus INTEGER, _sync_id TEXT, original_id INTEGER,"
						+ " original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, eventColor INTEGER,"
						+ " eventColor_index TEXT, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
				final ContentValues calendar = new ContentValues();
				calendar.put("account_name", ACCOUNT);
				calendar.put("account_type", "com.google");
				calendar.put("name", ACCOUNT);
				calendar.put("calendar_displayName", ACCOUNT);
				calendar.put("calendar_color", 0xFF4285F4);
				calendar.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
				db.insert("Calendars", null, calendar);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Registers a fresh copy with the test's application. */
	public static CalendarProviderStandIn register() {
		return org.robolectric.Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}

	private static int match(Uri uri) {
		final int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	private static String withId(Uri uri, int code, String selection) {
		if (code % 2 == 1) {
			return selection;
		}
		final String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null || selection.length() == 0 ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final int code = match(uri);
		final Cursor cursor = mHelper.getReadableDatabase().query(TABLES[code], projection, withId(uri, code, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int code = match(uri);
		// Rows are stored as given, with no check that an event has a start, a time zone and an
		// end or duration, which the platform provider requires. No instances are expanded.
		final long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[code], null, values);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int code = match(uri);
		final int count = mHelper.getWritableDatabase().update(TABLES[code], values, withId(uri, code, selection), selectionArgs);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int code = match(uri);
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final int count = db.delete(TABLES[code], withId(uri, code, selection), selectionArgs);
		// As on a device, an event's reminders go with it.
		db.delete("Reminders", "event_id NOT IN (SELECT _id FROM Events)", null);
		changed();
		return count;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas the platform provider returns a MIME type for event and
		// reminder URIs.
		return null;
	}

	/** A test's way to add a calendar as another signed-in account would. */
	public static long addCalendar(Context context, String name, int color, int accessLevel) {
		final ContentValues calendar = new ContentValues();
		calendar.put("account_name", name);
		calendar.put("name", name);
		calendar.put("calendar_displayName", name);
		calendar.put("calendar_color", color);
		calendar.put("calendar_access_level", accessLevel);
		return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
	}
}
