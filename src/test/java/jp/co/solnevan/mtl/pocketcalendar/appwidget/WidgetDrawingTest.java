/*
 * Checks how the three home widgets are drawn. Each one first shows a cover asking for a tap; that
 * tap stores the widget's measured size under a key made of the size name, provider class, home
 * app and orientation, and the widget then draws its days as a bitmap at that size. The tests read
 * the stored size through `UserInfoManager` and compare it with the laid-out view and the drawn
 * bitmap. When more than one home app is installed, the widget cannot tell which one it sits on,
 * so it asks the user through a picker and stores the size under the chosen app.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.DummyActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import testsupport.Host;
import testsupport.Services;
import testsupport.Tenki;

/**
 * Native graphics mode lets the widgets draw real bitmaps, whose sizes the tests compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetDrawingTest {

	@Rule
	public final Host mHost = new Host();
	private UserInfoManager mUser;

	@Before
	public void setUp() throws Exception {
		// Every test has Tokyo as its area, with fresh weather: a high of 20 and a low of 10.
		mUser = UserInfoManager.getInstance(mHost.app);
		mUser.seAreaInfo("東京都", "東京", "130010");
		mUser.setWeatherInfo(Tenki.weather("130010", 100, 20, 10));
		mUser.setWeatherInfoTimeSuccess();
	}

	private int storedSize(String name, Class<?> provider, String homeApp) {
		// The key has the form name-Provider-homeApp-portrait, for example
		// app_widget_width-AppWidgetProvider4x4Month-com.example.home-portrait.
		return mUser.getAppWidgetSize(name + "-" + provider.getSimpleName() + "-" + homeApp + "-portrait");
	}

	@Test
	public void theCoverAsksForATapThatStoresTheSizeAndTheDaysAreDrawnAtIt() throws Exception {
		final HomeScreen home = new HomeScreen(mHost.app, "com.example.home");
		final Calendar today = Calendar.getInstance();

		final int month = home.add(AppWidgetProvider4x4Month.class, R.layout.appwidget_4x4_month_layout);
		assertTrue(home.shows(month, R.id.appwidget_4x4_month_top_cover));
		// Until the cover is tapped, only the cover shows and the header stays hidden.
		assertFalse(home.shows(month, R.id.appwidget_4x4_month_header_alpha_layout));
		home.tap(month, 4, R.id.appwidget_4x4_month_top_cover);
		final View cover = home.view(month, R.id.appwidget_4x4_month_top_cover);
		// The tap stores the cover's laid-out size, 700 × 700 for four rows, as the widget's size.
		assertEquals(cover.getWidth(), storedSize("app_widget_width", AppWidgetProvider4x4Month.class, "com.example.home"));
		assertEquals(cover.getHeight(), storedSize("app_widget_height", AppWidgetProvider4x4Month.class, "com.example.home"));
		assertEquals(View.GONE, cover.getVisibility());
		final Bitmap days = home.bitmap(month, R.id.appwidget_4x4_month_imageview);
		// The days are drawn at the stored width.
		assertEquals(cover.getWidth(), days.getWidth());
		assertEquals(today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1), home.text(month, R.id.appwidget_4x4_month_header_year_month_textview));
		final int weeks = today.getActualMaximum(Calendar.WEEK_OF_MONTH);
		assertTrue(home.shows(month, "appwidget_4x4_month_row_" + weeks));
		// The sixth row shows only in months that have six weeks.
		assertEquals(weeks == 6, home.shows(month, "appwidget_4x4_month_row_6"));
		// The area's weather of today in the header.
		assertNotNull(home.bitmap(month, R.id.appwidget_4x4_month_header_weather_imageview));
		// The header shows today's high from the seeded weather.
		assertEquals("20 \u2103", home.text(month, R.id.appwidget_4x4_month_header_weather_degree_max_textview));

		final int twoWeeks = home.add(AppWidgetProvider4x2TwoWeeks.class, R.layout.appwidget_4x2_two_weeks_layout);
		assertTrue(home.shows(twoWeeks, R.id.appwidget_4x2_two_weeks_top_cover));
		home.tap(twoWeeks, 2, R.id.appwidget_4x2_two_weeks_top_cover);
		assertFalse(home.shows(twoWeeks, R.id.appwidget_4x2_two_weeks_top_cover));
		assertEquals(storedSize("app_widget_height", AppWidgetProvider4x2TwoWeeks.class, "com.example.home"), home.bitmap(twoWeeks, R.id.appwidget_4x2_two_weeks_imageview).getHeight());
		// The two-week header shows the low.
		assertEquals("10 \u2103", home.text(twoWeeks, R.id.appwidget_4x2_two_weeks_header_weather_degree_min_textview));

		// The week widget's days start today, and so do its weekday labels.
		final int week = home.add(AppWidgetProvider4x1OneWeek.class, R.layout.appwidget_4x1_one_week_layout);
		assertTrue(home.shows(week, R.id.appwidget_4x1_one_week_top_cover));
		home.tap(week, 1, R.id.appwidget_4x1_one_week_top_cover);
		assertFalse(home.shows(week, R.id.appwidget_4x1_one_week_top_cover));
		assertNotNull(home.bitmap(week, R.id.appwidget_4x1_one_week_imageview));
		// Weekday labels are the strings `calendar_weekday_N`, where N is `Calendar.DAY_OF_WEEK`
		// (1 for Sunday).
		final String todays = mHost.app.getString(mHost.app.getResources().getIdentifier("calendar_weekday_" + today.get(Calendar.DAY_OF_WEEK), "string", mHost.app.getPackageName()));
		assertEquals(todays, home.text(week, R.id.appwidget_days_week_textview_1));
	}

	@Test
	public void withTheHomeAppUnknownTheUserPicksItAndTheSizeGoesToIt() throws Exception {
		final HomeScreen home = new HomeScreen(mHost.app, "com.example.home", "com.example.other");
		final int twoWeeks = home.add(AppWidgetProvider4x2TwoWeeks.class, R.layout.appwidget_4x2_two_weeks_layout);
		home.tap(twoWeeks, 2, R.id.appwidget_4x2_two_weeks_top_cover);
		// With two home apps installed, the tap cannot store a size yet, so the cover stays.
		assertTrue(home.shows(twoWeeks, R.id.appwidget_4x2_two_weeks_top_cover));

		final Intent pick = shadowOf(mHost.app).getNextStartedActivity();
		// Instead, the tap starts a `DummyActivity` that asks which home app is in use.
		assertEquals(DummyActivity.ACTION_APP_WIDGET_HOME_APP_SELECT, pick.getAction());
		final ActivityController<DummyActivity> chooser = Robolectric.buildActivity(DummyActivity.class, pick).setup();
		// The choices appear as `ResolveInfo` rows in the picker dialog's list.
		final ListView homes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.event_operations_listview);
		for (int i = 0; i < homes.getCount(); i++) {
			if ("com.example.other".equals(((ResolveInfo) homes.getItemAtPosition(i)).activityInfo.packageName)) {
				// Picks the second home app; the first one must not receive the size.
				homes.performItemClick(null, i, i);
			}
		}
		assertTrue(chooser.get().isFinishing());
		// Closing the picker lets the services it started run, and they redraw the widget.
		chooser.pause().stop();
		ShadowLooper.idleMainLooper();
		Services.runStarted(mHost.app);

		// The width is now stored under the chosen home app, and the widget shows its days.
		assertEquals(home.view(twoWeeks, R.id.appwidget_4x2_two_weeks_top_cover).getWidth(), storedSize("app_widget_width", AppWidgetProvider4x2TwoWeeks.class, "com.example.other"));
		assertFalse(home.shows(twoWeeks, R.id.appwidget_4x2_two_weeks_top_cover));
		assertNotNull(home.bitmap(twoWeeks, R.id.appwidget_4x2_two_weeks_imageview));
	}
}
