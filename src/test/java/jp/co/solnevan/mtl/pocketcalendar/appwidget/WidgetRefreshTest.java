/*
 * Checks what makes the month widget draw itself again: system broadcasts, moving the default time
 * zone, a change in the calendar provider, the repeating minute-tick alarm, and a screen unlock
 * that fetches weather once an area is set. assertRedrawnBy blanks the widget's clock, fires the
 * trigger, drains the main looper and runs the services it started, then expects the clock to show
 * the current minute again. setUp adds the month widget and taps its top cover before each test,
 * so it is drawn before any trigger fires. Native graphics mode gives real pixels, which the
 * provider-change check compares.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.service.RequestWeatherIntentService;
import testsupport.Device;
import testsupport.Host;
import testsupport.Services;
import testsupport.Tenki;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRefreshTest {

	@Rule
	public final Host mHost = new Host();
	private HomeScreen mHome;
	private int mMonth;

	@Before
	public void setUp() throws Exception {
		mHome = new HomeScreen(mHost.app, "com.example.home");
		mMonth = mHome.add(AppWidgetProvider4x4Month.class, R.layout.appwidget_4x4_month_layout);
		mHome.tap(mMonth, 4, R.id.appwidget_4x4_month_top_cover);
	}

	/**
	 * Lets a test pass a lambda that throws checked exceptions, which Runnable would not allow.
	 */
	private interface Trigger {
		void fire() throws Exception;
	}

	/**
	 * Hours and minutes in Locale.US, the form the clock text is compared against.
	 */
	private static String now() {
		return new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis());
	}

	/** The widget's clock, blanked, shows the time again once the services the trigger started have run. */
	private void assertRedrawnBy(String what, Trigger trigger) throws Exception {
		final TextView clock = (TextView) mHome.view(mMonth, R.id.appwidget_4x4_month_header_time_textview);
		clock.setText("");
		// Read before the trigger and again after it, so the check still passes when the minute
		// rolls over mid-trigger, for example a trigger started at 10:59:59 that ends at 11:00:01.
		final String before = now();
		trigger.fire();
		// Receivers run from the main looper, so it is drained before the services they started
		// are run.
		ShadowLooper.idleMainLooper();
		Services.runStarted(mHost.app);
		final String shown = clock.getText().toString();
		assertTrue(what + " " + shown, shown.equals(before) || shown.equals(now()));
	}

	/** What the system broadcasts. */
	private void assertRedrawnBy(final Intent intent) throws Exception {
		// The broadcast's action doubles as the failure label.
		assertRedrawnBy(intent.getAction(), () -> mHost.app.sendBroadcast(intent));
	}

	@Test
	public void systemBroadcastsAndTheMinuteTickRedrawTheWidgets() throws Exception {
		for (String action : new String[] { Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			assertRedrawnBy(new Intent(action));
		}
		// The phone moves to Bangkok and back; the clock follows.
		for (String zone : new String[] { "Asia/Bangkok", Device.JST.getID() }) {
			// The last zone is Device.JST, so the rest of the test runs in that zone again.
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			assertRedrawnBy(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		}

		// Another calendar app adds an event today: the provider's change draws it into today's cell.
		GoogleCalendarManager.syncCalendarList(mHost.app);
		final CalendarListData calendars = new CalendarListData(mHost.app);
		final CalendarEntity calendar = calendars.getCalendarList().get(0);
		calendar.mSyncFlg = true;
		calendars.updateCalendarList(calendar);
		final Bitmap before = mHome.bitmap(mMonth, R.id.appwidget_4x4_month_imageview);
		final Calendar today = Calendar.getInstance();
		// Device.millis takes a 1-based month; this is ten o'clock today.
		Device.providerEvent(mHost.app, "Dentist", Device.millis(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 10, 0), null, null, null);
		// Robolectric merges a receiver's manifest filters and drops their data part, so the
		// provider's broadcast is addressed to the receiver its second filter names.
		assertRedrawnBy(new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")).setClass(mHost.app, AppWidgetAlarmReceiver.class));
		final Bitmap after = mHome.bitmap(mMonth, R.id.appwidget_4x4_month_imageview);
		// left starts past the last column and right at -1, so right stays -1 if no pixel changed.
		int left = after.getWidth();
		int right = -1;
		for (int x = 0; x < after.getWidth(); x++) {
			for (int y = 0; y < after.getHeight(); y++) {
				if (before.getPixel(x, y) != after.getPixel(x, y)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// Each weekday column is a seventh of the width and column 0 is Sunday, since DAY_OF_WEEK
		// starts at 1 for Sunday. With a width of 700 on a Tuesday (DAY_OF_WEEK 3) the column is 2
		// and every changed pixel must lie between x 199 and 301, one pixel of slack each side.
		final float cell = after.getWidth() / 7f;
		final int column = today.get(Calendar.DAY_OF_WEEK) - 1;
		assertTrue(right >= 0);
		assertTrue(left + " " + right, left >= cell * column - 1 && right <= cell * (column + 1) + 1);

		// The minute tick: its alarm redraws the clock and arms the next one.
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
		// The earliest scheduled alarm must be the widget's minute tick.
		final ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
		assertEquals(AppWidgetAlarmReceiver.ACTION_TIME_TICK, shadowOf(tick.operation).getSavedIntent().getAction());
		assertRedrawnBy("tick", () -> alarms.fireAlarm(tick));
		// Firing the tick must schedule a new alarm object, and it carries the same action, so the
		// tick keeps repeating.
		assertNotSame(tick, alarms.peekNextScheduledAlarm());
		assertEquals(AppWidgetAlarmReceiver.ACTION_TIME_TICK, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void onlineWithAnAreaAndOldWeatherTheWeatherIsFetchedAndDrawn() throws Exception {
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		// The area code set here is the file name the weather object is stored under in the fake
		// weather service; 25 and 15 come back as the maximum and minimum temperatures drawn
		// below.
		user.seAreaInfo("東京都", "東京", "130010");
		mHost.tenki.putObject("weather", "130010.json", Tenki.weather("130010", 300, 25, 15));
		final int weeks = mHome.add(AppWidgetProvider4x2TwoWeeks.class, R.layout.appwidget_4x2_two_weeks_layout);
		mHome.tap(weeks, 2, R.id.appwidget_4x2_two_weeks_top_cover);
		// Before any fetch, both widgets hide their weather layout.
		assertFalse(mHome.shows(mMonth, R.id.appwidget_4x4_month_header_weather_layout));
		assertFalse(mHome.shows(weeks, R.id.appwidget_4x2_two_weeks_header_weather_layout));

		mHost.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		// Keeps running the started services until the month widget shows the maximum followed by
		// the degree Celsius sign.
		Waits.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Services.runStarted(mHost.app);
				return "25 \u2103".equals(mHome.text(mMonth, R.id.appwidget_4x4_month_header_weather_degree_max_textview));
			}
		});
		assertTrue(mHome.shows(mMonth, R.id.appwidget_4x4_month_header_weather_layout));
		// The same fetch also draws the two-week widget's minimum.
		assertEquals("15 \u2103", mHome.text(weeks, R.id.appwidget_4x2_two_weeks_header_weather_degree_min_textview));
		assertTrue(mHome.shows(weeks, R.id.appwidget_4x2_two_weeks_header_weather_layout));

		// Within five minutes of that, no new fetch.
		mHost.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		Intent started;
		// Drains the queue of started services; none of them may be the weather request, and an
		// empty queue passes.
		while ((started = shadowOf(mHost.app).getNextStartedService()) != null) {
			assertFalse(RequestWeatherIntentService.class.getName().equals(started.getComponent().getClassName()));
		}
	}
}
