/*
 * Static helpers that make a Robolectric test behave like a fresh start of the app on a phone in
 * Japan. newProcessInJapan sets the default time zone to JST and uses reflection to reset the
 * static fields listed in PROCESS_STATE, so a test that calls it first starts with no state from
 * the previous test. millis turns a JST wall-clock time into epoch milliseconds, and providerEvent
 * writes a row into the calendar provider, either single or recurring; withCalendar grants the
 * calendar permissions and registers the provider that those rows go to.
 */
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

	/**
	 * Used both as the default zone and by millis, so test times do not depend on the host
	 * machine's zone.
	 */
	public static final TimeZone JST = TimeZone.getTimeZone("Asia/Tokyo");

	private Device() {
	}

	/**
	 * What the app's process holds in static fields (open database, singletons bound to the last
	 * test's application): a new process starts without it.
	 */
	private static final String[][] PROCESS_STATE = {
		{ "ds.db.PocketCalendarSQLiteOpenHelper", "mDatabase", "mOpenHelper" },
		{ "model.api.EventData", "mContext", "mDatabase", "mStatement", "mCalendarEntityHashMap", "mEventTimeZone" },
		{ "model.api.HolidayData", "sHolidayData" },
		{ "model.api.WeatherData", "sWeatherData" },
		{ "model.api.EventIconData", "sEventIconData" },
		{ "manager.UserInfoManager", "sInstance" },
		{ "manager.OshareTenkiDialogInfoManager", "sInstance" },
		{ "manager.RatingDialogInfoManager", "sInstance" },
		{ "util.ResDrawableCache", "mInstance", "mContext", "mResources" },
		{ "util.BackBitmapCache", "mInstance", "mUseInfosMap" },
		{ "util.RecyclerEventEntity", "mInstance" },
		{ "util.RecyclerDayEntity", "mInstance" },
		{ "util.RecyclerMonthlyPagerView", "mInstance" },
		{ "util.DateUtil", "mCachedTodaysCalendar" },
		{ "util.LocalyticsUtil", "localyticsSession" },
		{ "util.Exclusive", "mOnClickExclusiveMainFlag", "mOnClickExclusiveDialogFlag", "mOnClickExclusiveDrawerFlag", "mOnClickExclusiveSupportFlag", "mOnClickExclusiveBackupFlag" },
		{ "receiver.CloseSystemDialogsReceiver", "mIsShowPasscode", "mIsOtherAppsAndWaitEnd", "mIsStartingPasscode", "mIsCreatedPasscode", "mCloseSystemDialog" },
		{ "fragment.MessageFragmentDialog", "mListener" },
		{ "sds.notification.CustomNotificationListener", "mAppVersion", "mFragmentManager", "mListener" },
		{ "appwidget.AppWidgetProvider4x1OneWeek", "mScreenOnReceiver", "mScreenOffReceiver", "mConfigurationChangedReceiver" },
		{ "appwidget.AppWidgetProvider4x2TwoWeeks", "mScreenOnReceiver", "mScreenOffReceiver", "mConfigurationChangedReceiver" },
		{ "appwidget.AppWidgetProvider4x4Month", "mScreenOnReceiver", "mScreenOffReceiver", "mConfigurationChangedReceiver" },
	};

	/** Each test runs as a new start of the app's process on a phone in Japan. */
	public static void newProcessInJapan() {
		// Set before any code reads and caches the default zone.
		TimeZone.setDefault(JST);
		calvizo.sds.util.NotificationUtil.clearCheckTimeStamp();
		for (String[] state : PROCESS_STATE) {
			try {
				// Each row's first entry is a class name relative to the app's package; the rest
				// are field names in that class.
				final Class<?> owner = Class.forName("jp.co.solnevan.mtl.pocketcalendar." + state[0]);
				for (int i = 1; i < state.length; i++) {
					final java.lang.reflect.Field field = owner.getDeclaredField(state[i]);
					field.setAccessible(true);
					// Each listed field must be static and either boolean or a reference type:
					// booleans get false and everything else gets null, while a non-static field
					// or another primitive type would make set throw.
					field.set(null, field.getType() == boolean.class ? (Object) false : null);
				}
			} catch (ClassNotFoundException notInTheBuildYet) {
				// nothing of it to reset
			} catch (ReflectiveOperationException e) {
				// A listed field that no longer exists, or one that cannot be set, stops the test
				// during setup instead of letting stale state go unnoticed.
				throw new IllegalStateException(e);
			}
		}
	}

	public static void withCalendar(Application app) {
		// Both permissions are granted, so the app can read events and also delete them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		CalendarProviderStandIn.register();
	}

	/** Milliseconds of a local (JST) time. */
	public static long millis(int year, int month, int day, int hour, int minute) {
		final Calendar cal = Calendar.getInstance(JST);
		// clear() sets seconds and milliseconds to zero; month is 1-based in this method, so month
		// 1 becomes Calendar's 0, January.
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, 0);
		return cal.getTimeInMillis();
	}

	/** Adds an event to the provider, as another calendar app on the device would. */
	public static long providerEvent(Application app, String title, long start, String duration, String rrule, String exdate) {
		final ContentValues values = new ContentValues();
		// Every event goes into the calendar with id 1.
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.ALL_DAY, 0);
		values.put(CalendarContract.Events.DTSTART, start);
		// A single event gets a DTEND one hour after its start (3,600,000 ms); a recurring one
		// gets DURATION, RRULE and EXDATE instead, the form the calendar provider uses for
		// recurring events.
		if (rrule == null) {
			values.put(CalendarContract.Events.DTEND, start + 3600000L);
		} else {
			values.put(CalendarContract.Events.DURATION, duration);
			values.put(CalendarContract.Events.RRULE, rrule);
			values.put(CalendarContract.Events.EXDATE, exdate);
		}
		values.put(CalendarContract.Events.EVENT_TIMEZONE, JST.getID());
		values.put(CalendarContract.Events.STATUS, 1);
		// Returns the new event's row id, taken from the URI the insert returns.
		return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
	}
}
