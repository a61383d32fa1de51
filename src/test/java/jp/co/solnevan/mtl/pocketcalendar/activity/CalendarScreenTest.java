package jp.co.solnevan.mtl.pocketcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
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
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class CalendarScreenTest {

	private Host mHost;
	private AppCompatActivity mScreen;

	@Before
	public void setUp() throws Exception {
		mHost = Host.start();
		UserInfoManager.getInstance(mHost.app).setReadGuide(true);
	}

	@After
	public void tearDown() {
		mHost.stop();
	}

	private void open() {
		mScreen = (AppCompatActivity) mHost.launch();
	}

	private String title() {
		return String.valueOf(mScreen.getSupportActionBar().getTitle());
	}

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
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void swipeMonth(boolean forward) {
		final View pager = mScreen.findViewById(R.id.calendar_pager);
		final float y = pager.getHeight() / 2f;
		final float from = forward ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f;
		final float to = forward ? pager.getWidth() * 0.1f : pager.getWidth() * 0.9f;
		touch(pager, MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 10; i++) {
			touch(pager, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		touch(pager, MotionEvent.ACTION_UP, to, y);
		settle();
	}

	/** Lets a second pass, with the screen drawn each frame as a display would (scrolls finish as they are drawn). */
	private void settle() {
		final View screen = mScreen.getWindow().getDecorView();
		final Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			screen.draw(frame);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private String monthTitle(Calendar month) {
		return month.get(Calendar.YEAR) + "." + (month.get(Calendar.MONTH) + 1);
	}

	/** Taps the day's cell on the month shown, once that month's events have loaded. */
	private void tapDay(final int year, final int month, final int day) throws Exception {
		final DayEntity target = new DayEntity();
		target.setValues(new GregorianCalendar(year, month - 1, day));
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				final DayEntity loaded = month() == null ? null : month().entityOfDay(target);
				return loaded != null && loaded.elapsedDays > 0;
			}
		});
		final CalendarMonthlyView view = month();
		final Rect cell = view.getDailyCellRect(view.entityOfDay(target));
		touch(view, MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY());
		touch(view, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY());
		settle();
	}

	private List<String> dayPanelTitles() {
		final ListView list = (ListView) mScreen.findViewById(R.id.list_events);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final EventEntity event = (EventEntity) list.getAdapter().getItem(i);
			if (!event.isDummy) {
				titles.add(event.title);
			}
		}
		return titles;
	}

	@Test
	public void monthsPageAndTodayComesBackAndADayShowsItsPanel() throws Exception {
		final Calendar today = Calendar.getInstance();
		final long nine = Device.millis(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 9, 0);
		Device.providerEvent(mHost.app, "Standup", nine, "PT1H", "FREQ=WEEKLY", null);
		GoogleCalendarManager.syncCalendarList(mHost.app);
		final CalendarListData calendars = new CalendarListData(mHost.app);
		final CalendarEntity calendar = calendars.getCalendarList().get(0);
		calendar.mSyncFlg = true;
		calendars.updateCalendarList(calendar);
		final EventEntity lunch = RecyclerEventEntity.getInstance(mHost.app).getOrCreateObject();
		lunch.setValues("Lunch", (int) (nine / 1000), 2, 0, mHost.app);
		new EventData(mHost.app).insertEvent(mHost.app, lunch);
		UserInfoManager.getInstance(mHost.app).setDisplayRokuyou(true);
		open();

		assertEquals(monthTitle(today), title());
		final Calendar shown = (Calendar) today.clone();
		do {
			swipeMonth(true);
			shown.add(Calendar.MONTH, 1);
			assertEquals(monthTitle(shown), title());
		} while (shown.get(Calendar.MONTH) != Calendar.JANUARY);
		tapDay(shown.get(Calendar.YEAR), 1, 1);
		assertEquals("元日", Screens.text(mScreen, R.id.text_holiday));

		shadowOf(mScreen).clickMenuItem(CalendarMainFragment.SHOW_TODAY_ITEM_ID);
		settle();
		assertEquals(monthTitle(today), title());
		tapDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		assertEquals(today.get(Calendar.MONTH) + 1 + "." + today.get(Calendar.DAY_OF_MONTH), Screens.text(mScreen, R.id.text_month_day));
		assertTrue(dayPanelTitles().containsAll(Arrays.asList("Lunch", "Standup")));
		final DayEntity day = new DayEntity();
		day.setValues(today);
		assertEquals(CommonUtil.getRokuyou(mHost.app, CommonUtil.getElapsedDaysFromMinDate(today)), Screens.text(mScreen, R.id.text_rokuyou));
		assertEquals("20 / 10 \u2103", Screens.text(mScreen, R.id.text_degree));
	}
}
