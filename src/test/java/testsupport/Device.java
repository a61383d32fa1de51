package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.TimeZone;

import hosts.CalendarProviderStandIn;

/** The device the app runs on in tests: Japan's time zone, calendar permission, the calendar provider. */
public final class Device {

	public static final TimeZone JST = TimeZone.getTimeZone("Asia/Tokyo");

	private Device() {
	}

	public static void inJapan() {
		TimeZone.setDefault(JST);
	}

	public static void withCalendar(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		CalendarProviderStandIn.register();
	}

	/** Milliseconds of a local (JST) time. */
	public static long millis(int year, int month, int day, int hour, int minute) {
		final Calendar cal = Calendar.getInstance(JST);
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, 0);
		return cal.getTimeInMillis();
	}

	/** Adds an event to the provider, as another calendar app on the device would. */
	public static long providerEvent(Application app, String title, long start, String duration, String rrule, String exdate) {
		final ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.ALL_DAY, 0);
		values.put(CalendarContract.Events.DTSTART, start);
		if (rrule == null) {
			values.put(CalendarContract.Events.DTEND, start + 3600000L);
		} else {
			values.put(CalendarContract.Events.DURATION, duration);
			values.put(CalendarContract.Events.RRULE, rrule);
			values.put(CalendarContract.Events.EXDATE, exdate);
		}
		values.put(CalendarContract.Events.EVENT_TIMEZONE, JST.getID());
		values.put(CalendarContract.Events.STATUS, 1);
		return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
	}
}
