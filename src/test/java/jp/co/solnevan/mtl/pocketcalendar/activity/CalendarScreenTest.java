/*
 * Drives the main calendar screen the way a user does: swiping the month pager, tapping day cells,
 * opening the day panel and using the drawer's settings rows. Touch helpers send raw
 * `MotionEvent`s to the pager and month views, and `settle` idles the looper while drawing the
 * window each frame so that scrolls finish. `month()` finds the monthly view for the page the
 * pager currently shows, and `tapDay` waits on it until the target day has loaded before tapping
 * that day's cell. Each test seeds weather, events or settings through `Host`, `Device` and
 * `UserInfoManager` before calling `open`. Assertions then read the action bar title, panel texts
 * and the intents the app starts.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CalendarMainFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingFirstCalendarFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingNotificationTimeFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingOneDayNotificationFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingPasscodeFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingSupportFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingSyncCalendarFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingWeatherAreaFragment;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyPagerView;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;
import jp.co.solnevan.mtl.pocketcalendar.view.ViewPagerEx;
import testsupport.Device;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Tenki;
import testsupport.Waits;

/**
 * Runs under Robolectric so that views can be measured, drawn and touched without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreenTest {

	@Rule
	public final Host mHost = new Host();
	/**
	 * The calendar activity opened by `open`; every helper reads its views, so `open` must run
	 * first.
	 */
	private AppCompatActivity mScreen;

	@Before
	public void setUp() throws Exception {
		UserInfoManager.getInstance(mHost.app).setReadGuide(true);
	}

	private void open() {
		mScreen = (AppCompatActivity) mHost.launch();
	}

	private String title() {
		// The action bar title shows the current month as year.month, with no zero padding.
		return String.valueOf(mScreen.getSupportActionBar().getTitle());
	}

	/**
	 * The pager keeps neighbouring months as children too, so each child's year.month is compared
	 * with the current page's title. Returns null when no child matches, for example before the
	 * pages are laid out.
	 */
	private CalendarMonthlyView month() {
		final ViewPagerEx pager = (ViewPagerEx) mScreen.findViewById(R.id.calendar_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			final CalendarMonthlyView month = ((CalendarMonthlyPagerView) pager.getChildAt(i)).getMonthlyView();
			if (pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString().equals(month.year + "." + month.month)) {
				return month;
			}
		}
		return null;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are the same moment; a single event needs nothing more.
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void swipeMonth(boolean forward) {
		final View pager = mScreen.findViewById(R.id.calendar_pager);
		final float y = pager.getHeight() / 2f;
		// Forward drags right to left, from 90% to 10% of the width; on a 1000 px pager that runs
		// from 900 down to 100 in ten moves of 80 px.
		final float from = forward ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f;
		final float to = forward ? pager.getWidth() * 0.1f : pager.getWidth() * 0.9f;
		touch(pager, MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 10; i++) {
			touch(pager, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
			// Idling after each move lets the pager track the drag as a series of frames rather
			// than one jump.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		touch(pager, MotionEvent.ACTION_UP, to, y);
		settle();
	}

	/** Lets a second pass, with the screen drawn each frame as a display would (scrolls finish as they are drawn). */
	private void settle() {
		final View screen = mScreen.getWindow().getDecorView();
		// An off-screen bitmap the size of the whole window, drawn into on every pass.
		final Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 20 passes of 50 ms looper time and one draw each, which gives the pager time to settle
		// on a page.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			screen.draw(frame);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// `settle` declares no checked exception, so an interruption is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}
	}

	private String monthTitle(Calendar month) {
		// `Calendar.MONTH` counts from 0, so March gives year + ".3", which matches `title()`.
		return month.get(Calendar.YEAR) + "." + (month.get(Calendar.MONTH) + 1);
	}

	/** Taps the day's cell on the month shown, once that month's events have loaded. */
	private void tapDay(final int year, final int month, final int day) throws Exception {
		final DayEntity target = new DayEntity();
		// The month argument counts from 1, as on screen, and is turned back into the 0-based
		// month here.
		target.setValues(new GregorianCalendar(year, month - 1, day));
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				final DayEntity loaded = month() == null ? null : month().entityOfDay(target);
				// Waits until the day's entity on the shown month exists and has a positive
				// `elapsedDays`; until then the cell rectangle would not be ready.
				return loaded != null && loaded.elapsedDays > 0;
			}
		});
		final CalendarMonthlyView view = month();
		final Rect cell = view.getDailyCellRect(view.entityOfDay(target));
		// A down and an up at the centre of the cell, with no move in between, make a tap.
		touch(view, MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY());
		touch(view, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY());
		settle();
	}


	private void tapToday() throws Exception {
		final Calendar today = Calendar.getInstance();
		tapDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void dayPanelWeatherIsFetchedAgainOrLeadsToTheAreaSettingOrTheWeatherApp() throws Exception {
		// Osaka has no weather yet when the app starts.
		UserInfoManager.getInstance(mHost.app).seAreaInfo("大阪府", "大阪", "270000");
		open();
		tapToday();
		// No weather is served for Osaka yet, so the degree text stays empty.
		assertEquals("", Screens.text(mScreen, R.id.text_degree));
		// Makes weather for area 270000 available, with a high of 15 and a low of 7.
		mHost.tenki.putObject("weather", "270000.json", Tenki.weather("270000", 300, 15, 7));
		// Tapping the day information fetches the weather again; the wait below ends once the
		// fetch has filled in the degrees.
		mScreen.findViewById(R.id.calendar_detail_day_info).performClick();
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.text(mScreen, R.id.text_degree).length() > 0;
			}
		});
		assertEquals("15 / 7 \u2103", Screens.text(mScreen, R.id.text_degree));

		// With the weather app link on, the weather leads to the app, or to its store page when it is missing.
		UserInfoManager.getInstance(mHost.app).setLiaisonOshareTenki(true);
		mScreen.findViewById(R.id.calendar_detail_day_info).performClick();
		// The weather app is not installed in this test, so the tap opens its store page.
		assertEquals("market://details?id=jp.co.solnevan.mtl.osharetenki", shadowOf(mHost.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void dayPanelWithoutAnAreaOpensTheAreaSetting() throws Exception {
		// Location is denied and no area is set, so the tap can only lead to the area setting.
		shadowOf(mHost.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open();
		tapToday();
		mScreen.findViewById(R.id.calendar_detail_day_info).performClick();
		final Intent next = shadowOf(mHost.app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.id.setting_menu_area_weather, next.getIntExtra(SettingActivity.KEY_INTENT_SETTING_MENU, 0));
	}


	@Test
	public void drawerSettingsChangeTheCalendarInPlace() throws Exception {
		open();
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		final String sundayFirst = Screens.text(mScreen, R.id.text_weekday_1);
		mScreen.findViewById(R.id.setting_menu_calendar_display_type).performClick();
		settle();
		// One tap on the display-type row switches to type 1, whose first weekday label is Monday.
		assertEquals(1, user.getDisplayCalendarType());
		assertEquals(mScreen.getString(R.string.calendar_weekday_2), Screens.text(mScreen, R.id.text_weekday_1));
		final DayEntity first = month().firstDayOfMonthEntity();
		// Column of the month's first day when Monday comes first: Sunday moves to column 6, and
		// other days shift down by two, so Wednesday (4) lands in column 2.
		final int mondayColumn = first.dayOfWeek == Calendar.SUNDAY ? 6 : first.dayOfWeek - 2;
		// On a 700 px view the first day's cell then starts at (int) (100 × 2) = 200.
		assertEquals((int) (month().getWidth() / 7f * mondayColumn), month().getLocalDailyCellRect(first).left);
		mScreen.findViewById(R.id.setting_menu_calendar_display_type).performClick();
		assertEquals(sundayFirst, Screens.text(mScreen, R.id.text_weekday_1));

		final int size = user.getEventTextSize();
		mScreen.findViewById(R.id.setting_menu_event_text_size).performClick();
		// The text size cycles through 1, 2 and 3: 1 becomes 2, 2 becomes 3, and 3 wraps back to
		// 1.
		assertEquals(size % 3 + 1, user.getEventTextSize());

		final boolean rokuyou = user.getDisplayRokuyou();
		mScreen.findViewById(R.id.setting_menu_rokuyou).performClick();
		assertEquals(!rokuyou, user.getDisplayRokuyou());
		assertEquals(View.VISIBLE, mScreen.findViewById(R.id.setting_menu_rokuyou).getVisibility());

		user.setPasscodeLocked(true);
		mScreen.findViewById(R.id.setting_menu_passcode_lock).performClick();
		// With the lock on, tapping the row turns it off in place and starts no screen.
		assertFalse(user.isLockedPasscode());
		assertNull(shadowOf(mHost.app).getNextStartedActivity());
	}

	@Test
	public void drawerRowsOpenTheirSettingScreens() throws Exception {
		open();
		// Rows and expected fragments are paired by index, so both arrays must keep the same
		// order.
		final int[] rows = { R.id.setting_menu_area_weather, R.id.setting_menu_notification, R.id.setting_menu_all_notification,
				R.id.setting_menu_sync_calendar, R.id.setting_menu_first_setting, R.id.setting_menu_passcode_lock, R.id.setting_menu_support };
		final Class<?>[] screens = { SettingWeatherAreaFragment.class, SettingNotificationTimeFragment.class, SettingOneDayNotificationFragment.class,
				SettingSyncCalendarFragment.class, SettingFirstCalendarFragment.class, SettingPasscodeFragment.class, SettingSupportFragment.class };
		for (int i = 0; i < rows.length; i++) {
			mScreen.findViewById(rows[i]).performClick();
			// The row starts the settings activity; the host runs that intent so its fragment can
			// be checked.
			final AppCompatActivity setting = (AppCompatActivity) mHost.start(shadowOf(mHost.app).getNextStartedActivity());
			assertEquals(screens[i], setting.getSupportFragmentManager().findFragmentById(R.id.fragment_layout_container).getClass());
			setting.finish();
			// Comes back to the calendar before the next row, so every click starts from the same
			// screen.
			mHost.comeBackTo(mScreen);
		}
	}

	@Test
	public void recommendedAppsAreListedAndOpenTheirStorePage() throws Exception {
		// One recommended app whose icon points at a drawable resource in this app.
		mHost.tenki.addApp("{\"package_name\":\"com.example.memo\",\"app_name\":\"Memo\",\"description\":\"Notes\",\"icon_image\":\"drawable://" + R.drawable.ic_event_01_0001_l + "\"}");
		open();
		final ViewGroup apps = (ViewGroup) mScreen.findViewById(R.id.setting_menu_recommend_app_container);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return apps.getChildCount() == 1;
			}
		});
		// The row can be present before its contents are laid out, so the screen is drawn before
		// the row is read.
		settle();
		assertEquals(1, apps.getChildCount());
		final View row = apps.getChildAt(0);
		assertEquals("Memo", ((TextView) row.findViewById(R.id.recommend_app_link_title)).getText().toString());
		row.performClick();
		assertEquals("market://details?id=com.example.memo", shadowOf(mHost.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void monthsPageAndTodayComesBackAndADayShowsItsPanel() throws Exception {
		final Calendar today = Calendar.getInstance();
		// Today at 09:00, the start time used for both seeded events.
		final long nine = Device.millis(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 9, 0);
		Device.providerEvent(mHost.app, "Standup", nine, "PT1H", "FREQ=WEEKLY", null);
		// Syncs the device calendars, then turns on sync for the first one, so its weekly event
		// shows on the calendar.
		GoogleCalendarManager.syncCalendarList(mHost.app);
		final CalendarListData calendars = new CalendarListData(mHost.app);
		final CalendarEntity calendar = calendars.getCalendarList().get(0);
		calendar.mSyncFlg = true;
		calendars.updateCalendarList(calendar);
		final EventEntity lunch = RecyclerEventEntity.getInstance(mHost.app).getOrCreateObject();
		// The lunch entry is given the same 09:00 start, converted to seconds.
		lunch.setValues("Lunch", (int) (nine / 1000), 2, 0, mHost.app);
		new EventData(mHost.app).insertEvent(mHost.app, lunch);
		UserInfoManager.getInstance(mHost.app).setDisplayRokuyou(true);
		open();

		assertEquals(monthTitle(today), title());
		final Calendar shown = (Calendar) today.clone();
		// Swipes forward at least once and stops on a January; if today is in January, that takes
		// twelve swipes to reach the next one.
		do {
			swipeMonth(true);
			shown.add(Calendar.MONTH, 1);
			assertEquals(monthTitle(shown), title());
		} while (shown.get(Calendar.MONTH) != Calendar.JANUARY);
		tapDay(shown.get(Calendar.YEAR), 1, 1);
		// New Year's Day shows its holiday name in the day panel.
		assertEquals("元日", Screens.text(mScreen, R.id.text_holiday));

		// The "today" menu item must bring the pager back to the current month.
		shadowOf(mScreen).clickMenuItem(CalendarMainFragment.SHOW_TODAY_ITEM_ID);
		settle();
		assertEquals(monthTitle(today), title());
		tapDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		assertEquals(today.get(Calendar.MONTH) + 1 + "." + today.get(Calendar.DAY_OF_MONTH), Screens.text(mScreen, R.id.text_month_day));
		assertTrue(Screens.dayPanelTitles(mScreen).containsAll(Arrays.asList("Lunch", "Standup")));
		final DayEntity day = new DayEntity();
		day.setValues(today);
		// The rokuyou text must equal the one worked out from today's day count since the minimum
		// date.
		assertEquals(CommonUtil.getRokuyou(mHost.app, CommonUtil.getElapsedDaysFromMinDate(today)), Screens.text(mScreen, R.id.text_rokuyou));
		assertEquals("20 / 10 \u2103", Screens.text(mScreen, R.id.text_degree));
	}
}
