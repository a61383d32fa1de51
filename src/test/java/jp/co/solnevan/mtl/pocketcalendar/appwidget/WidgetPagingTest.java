/*
 * Drives month and two-week widgets on a simulated home screen through their header buttons. It
 * checks that paging, jumping back to today and stepping the background opacity change only the
 * tapped widget. It also checks that deleting a widget leaves none of its per-widget keys in the
 * "setting" preferences. Each test taps a widget's top cover first, then moves a local Calendar in
 * step with every header tap and compares its year-month with the header text, so the expectations
 * hold whatever the current date is.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class WidgetPagingTest {

	@Rule
	public final Host mHost = new Host();
	private HomeScreen mHome;

	@Before
	public void setUp() throws Exception {
		mHome = new HomeScreen(mHost.app, "com.example.home");
	}

	/**
	 * Builds the header's year-month text: the year, a dot, then the 1-based month with no
	 * padding, because Calendar.MONTH counts from 0; a day in March gives the year followed by
	 * ".3".
	 */
	private static String yearMonth(Calendar day) {
		return day.get(Calendar.YEAR) + "." + (day.get(Calendar.MONTH) + 1);
	}

	/** Per-widget keys the app keeps for this widget. */
	private List<String> keysOf(int widgetId) {
		// Keeps every key of the "setting" preferences that ends in "-" plus the id, so an empty
		// result after deletion means nothing is stored for that widget; "-12" does not end with
		// "-2", so ids do not collide.
		final List<String> keys = new ArrayList<String>();
		for (String key : mHost.app.getSharedPreferences("setting", 0).getAll().keySet()) {
			if (key.endsWith("-" + widgetId)) {
				keys.add(key);
			}
		}
		return keys;
	}

	@Test
	public void monthWidgetPagesAndStepsItsBackgroundWithItsOwnState() throws Exception {
		final int month = mHome.add(AppWidgetProvider4x4Month.class, R.layout.appwidget_4x4_month_layout);
		// A second widget of the same provider shows whether paging state is kept per widget
		// rather than per provider.
		final int other = mHome.add(AppWidgetProvider4x4Month.class, R.layout.appwidget_4x4_month_layout);
		mHome.tap(month, 4, R.id.appwidget_4x4_month_top_cover);
		// Taken after the first tap and moved by one month per next or back tap, mirroring what
		// the header should show.
		final Calendar shown = Calendar.getInstance();

		mHome.tap(month, 4, R.id.appwidget_4x4_month_header_next_cover_textview);
		shown.add(Calendar.MONTH, 1);
		assertEquals(yearMonth(shown), mHome.text(month, R.id.appwidget_4x4_month_header_year_month_textview));
		mHome.tap(month, 4, R.id.appwidget_4x4_month_header_back_cover_textview);
		mHome.tap(month, 4, R.id.appwidget_4x4_month_header_back_cover_textview);
		// One next and two backs is a net month back; from January this gives December of the year
		// before, which Calendar.add rolls over.
		shown.add(Calendar.MONTH, -2);
		assertEquals(yearMonth(shown), mHome.text(month, R.id.appwidget_4x4_month_header_year_month_textview));
		// The other widget keeps this month when it is redrawn.
		mHome.tap(other, 4, R.id.appwidget_4x4_month_top_cover);
		// The other widget was never paged, so its redraw must still show the current month.
		assertEquals(yearMonth(Calendar.getInstance()), mHome.text(other, R.id.appwidget_4x4_month_header_year_month_textview));
		mHome.tap(month, 4, R.id.appwidget_4x4_month_header_today_cover_textview);
		assertEquals(yearMonth(Calendar.getInstance()), mHome.text(month, R.id.appwidget_4x4_month_header_year_month_textview));

		// Opaque, then 208, 128, 0 and opaque again.
		assertTrue(mHome.shows(month, R.id.appwidget_4x4_month_background));
		// Each alpha tap shows the next step's view; the fourth tap wraps round to alpha_01.
		final int[] steps = { R.id.appwidget_4x4_month_header_alpha_02, R.id.appwidget_4x4_month_header_alpha_03, R.id.appwidget_4x4_month_header_alpha_04, R.id.appwidget_4x4_month_header_alpha_01 };
		for (int step : steps) {
			mHome.tap(month, 4, R.id.appwidget_4x4_month_header_alpha_cover_textview);
			assertTrue(mHome.shows(month, step));
			// The plain background view is shown only on the alpha_01 step and hidden on the three
			// lighter ones.
			assertEquals(step == R.id.appwidget_4x4_month_header_alpha_01, mHome.shows(month, R.id.appwidget_4x4_month_background));
		}

		// Paging just before deletion leaves fresh state stored, so the key checks below cover a
		// widget that has saved state.
		mHome.tap(month, 4, R.id.appwidget_4x4_month_header_next_cover_textview);
		mHome.delete(month);
		mHome.delete(other);
		assertEquals("[]", keysOf(month).toString());
		assertEquals("[]", keysOf(other).toString());
		// No stored value may still mention the provider class once both widgets are gone.
		assertFalse(mHost.app.getSharedPreferences("setting", 0).getAll().toString().contains("AppWidgetProvider4x4Month"));
	}

	@Test
	public void twoWeeksWidgetPagesByFourteenDaysAndStepsItsBackground() throws Exception {
		final int weeks = mHome.add(AppWidgetProvider4x2TwoWeeks.class, R.layout.appwidget_4x2_two_weeks_layout);
		mHome.tap(weeks, 2, R.id.appwidget_4x2_two_weeks_top_cover);
		final Calendar start = Calendar.getInstance();
		// Moves back to the Sunday of this week: Calendar.SUNDAY is 1, so on a Wednesday
		// (DAY_OF_WEEK 4) this adds -3 days.
		start.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - start.get(Calendar.DAY_OF_WEEK));

		// Two fourteen-day steps forward and one back; after each, the header must show the month
		// of the Sunday that starts the fortnight, so a Sunday late in a month moves the header
		// into the next month.
		for (int step : new int[] { 14, 14, -14 }) {
			mHome.tap(weeks, 2, step > 0 ? R.id.appwidget_4x2_two_weeks_header_next_cover_textview : R.id.appwidget_4x2_two_weeks_header_back_cover_textview);
			start.add(Calendar.DAY_OF_MONTH, step);
			assertEquals(yearMonth(start), mHome.text(weeks, R.id.appwidget_4x2_two_weeks_header_year_month_textview));
		}
		mHome.tap(weeks, 2, R.id.appwidget_4x2_two_weeks_header_today_cover_textview);
		assertEquals(yearMonth(Calendar.getInstance()), mHome.text(weeks, R.id.appwidget_4x2_two_weeks_header_year_month_textview));

		// One alpha tap moves from opaque to alpha_02 and hides the background, as on the month
		// widget.
		mHome.tap(weeks, 2, R.id.appwidget_4x2_two_weeks_header_alpha_cover_textview);
		assertTrue(mHome.shows(weeks, R.id.appwidget_4x2_two_weeks_header_alpha_02));
		assertFalse(mHome.shows(weeks, R.id.appwidget_4x2_two_weeks_background));

		mHome.tap(weeks, 2, R.id.appwidget_4x2_two_weeks_header_next_cover_textview);
		mHome.delete(weeks);
		// Only keys with this widget's suffix are checked here, after a page tap has stored state.
		assertEquals("[]", keysOf(weeks).toString());
	}
}
