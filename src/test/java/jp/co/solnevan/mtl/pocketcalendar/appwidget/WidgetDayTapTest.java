/*
 * Checks that tapping a day on each home widget opens the app through `SplashActivity`, with the
 * widget's own click action and the tapped day stored as the selected date. Each widget is first
 * tapped on its cover, and then a day cell or the cover tap area is tapped on the fake home
 * screen. The expected day is worked out from today's calendar. For the month widget, the test
 * follows the started intent through to the calendar screen and checks the day shown in its panel.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.CalendarFragmentActivity;
import jp.co.solnevan.mtl.pocketcalendar.activity.SplashActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import testsupport.Host;
import testsupport.Screens;

/**
 * Runs under Robolectric; the home screen here is a `HomeScreen` with one home app installed.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetDayTapTest {

	@Rule
	public final Host mHost = new Host();

	@Before
	public void setUp() throws Exception {
		UserInfoManager.getInstance(mHost.app).setReadGuide(true);
	}

	/** The app started by the last tap: its screen and action. */
	private Intent started() {
		// Every widget tap must open the app through the splash screen; the action it carries
		// tells which widget was tapped.
		final Intent start = shadowOf(mHost.app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
		return start;
	}

	@Test
	public void aTappedDayOpensTheMonthScreenOnIt() throws Exception {
		final HomeScreen home = new HomeScreen(mHost.app, "com.example.home");
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);

		// 4x2: its last day (see 4x4 below), the second row's Saturday, 13 days after this week's Sunday.
		final int weeks = home.add(AppWidgetProvider4x2TwoWeeks.class, R.layout.appwidget_4x2_two_weeks_layout);
		// The first tap on the cover makes the widget draw its days; only then is the day cell
		// tapped.
		home.tap(weeks, 2, R.id.appwidget_4x2_two_weeks_top_cover);
		home.tap(weeks, 2, home.view(weeks, "appwidget_4x2_two_weeks_cover_textview_2_7").getId());
		final Calendar saturday = Calendar.getInstance();
		// Moves from today back to this week's Sunday and then forward 13 days; for a Wednesday
		// (4), 1 − 4 + 13 = 10 days ahead.
		saturday.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - saturday.get(Calendar.DAY_OF_WEEK) + 13);
		assertEquals(AppWidgetClickReceiver.ACTION_WIDGRT_CLICK_42, started().getAction());
		// The stored day is year/month/day with the month counted from 1 and no zero padding.
		assertEquals(saturday.get(Calendar.YEAR) + "/" + (saturday.get(Calendar.MONTH) + 1) + "/" + saturday.get(Calendar.DAY_OF_MONTH), user.getAppWidgetSelectedYmd());

		// 4x1: its cover opens the app on no day.
		user.clearAppWidgetSelectedYmd();
		final int week = home.add(AppWidgetProvider4x1OneWeek.class, R.layout.appwidget_4x1_one_week_layout);
		home.tap(week, 1, R.id.appwidget_4x1_one_week_top_cover);
		home.tap(week, 1, R.id.appwidget_4x1_one_week_top_cover_tap);
		assertEquals(AppWidgetClickReceiver.ACTION_WIDGRT_CLICK_41, started().getAction());
		assertNull(user.getAppWidgetSelectedYmd());

		// 4x4: the grid's last day, the Saturday that ends the month's last week, and the app opens
		// the month screen on it. (The cells share one Intent that each PendingIntent copies on a
		// phone; Robolectric keeps it by reference, so only the last cell's day can be tapped here.)
		final int month = home.add(AppWidgetProvider4x4Month.class, R.layout.appwidget_4x4_month_layout);
		home.tap(month, 4, R.id.appwidget_4x4_month_top_cover);
		final Calendar last = Calendar.getInstance();
		// The number of week rows this month has; the grid's last row is named after it.
		final int weeksOfMonth = last.getActualMaximum(Calendar.WEEK_OF_MONTH);
		home.tap(month, 4, home.view(month, "appwidget_4x4_month_cover_textview_" + weeksOfMonth + "_7").getId());
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Moves the month's last day forward to the Saturday that ends its week; a Tuesday (3)
		// moves on by 4 days.
		last.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - last.get(Calendar.DAY_OF_WEEK));
		final Intent start = started();
		assertEquals(AppWidgetClickReceiver.ACTION_WIDGRT_CLICK_44, start.getAction());
		// Starts the intent and follows the splash screen to the calendar, whose day panel must
		// show that Saturday.
		final Activity screen = mHost.follow(mHost.start(start));
		assertTrue(screen instanceof CalendarFragmentActivity);
		assertEquals((last.get(Calendar.MONTH) + 1) + "." + last.get(Calendar.DAY_OF_MONTH), Screens.text(screen, R.id.text_month_day));
	}
}
