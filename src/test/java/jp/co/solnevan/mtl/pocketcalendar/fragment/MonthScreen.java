/*
 * Helpers that act on the month screen through touch events, views and the app's data classes, so
 * tests can drive it as its user does and read back what it holds. Gestures are built with
 * MotionEvent.obtain at view centres in window coordinates and sent to the decor or root view; the
 * main looper is then idled so posted work runs. Reads take two paths: row and dayList scan the
 * day list's laid-out children, while eventOn and eventsOn ask CalendarData for the entities of a
 * day in the month the pager shows. Setup helpers write straight to UserInfoManager, the app's
 * calendar list and its event store.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.CalendarMonthlyPagerAdapter;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;
import jp.co.solnevan.mtl.pocketcalendar.view.ViewPagerEx;
import testsupport.Device;
import testsupport.Host;

/** The month screen as its user sees and touches it: day cells, icon rows, the day list. */
final class MonthScreen {

	private MonthScreen() {
	}

	/** Starts the app with the guide read; it settles on the month screen. */
	static Activity open(Host host) {
		// Set before launch so the app skips its guide and settles on the month screen.
		UserInfoManager.getInstance(host.app).setReadGuide(true);
		return host.launch();
	}

	/** Starts the screen a screen asked for with a result, which pauses the asking one behind it. */
	static Activity startedFrom(Host host, Activity parent) {
		// Takes the parent's next for-result request, so each call uses up one started intent.
		final Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
		return host.start(request);
	}

	/** The finished screen hands its result back and the one below resumes. */
	static void backTo(Activity parent, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished screen's own intent is passed as the request it answers.
		shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** Marks the device's calendar synced and makes it the default one for new events. */
	static void syncTheCalendar(Application app) {
		// Copies the provider's calendars into the app's list first; each one is then marked
		// synced and made default, so with several calendars the last one iterated stays default.
		GoogleCalendarManager.syncCalendarList(app);
		final CalendarListData calendars = new CalendarListData(app);
		for (CalendarEntity calendar : calendars.getCalendarList()) {
			calendar.mSyncFlg = true;
			calendars.updateCalendarList(calendar);
			UserInfoManager.getInstance(app).setFirstCalendarType(0);
			UserInfoManager.getInstance(app).setFirstCalendarId(calendar.mId);
		}
	}

	static CalendarMonthlyView month(Activity screen) {
		final ViewPagerEx pager = (ViewPagerEx) screen.findViewById(R.id.calendar_pager);
		// The primary view is the page the pager shows, so cells and events refer to the month on
		// screen, not necessarily the current month.
		return ((CalendarMonthlyPagerAdapter) pager.getAdapter()).getPrimaryView().getMonthlyView();
	}

	/** The cell of a day of the month shown, in window coordinates. */
	static Rect cell(Activity screen, int day) {
		final CalendarMonthlyView month = month(screen);
		// The day number becomes the view's own day entity through CalendarData before the view
		// can give its cell rectangle.
		return month.getDailyCellRect(month.entityOfDay(new CalendarData(screen).getDayEntity(month.year, month.month, day)));
	}

	/** Taps a view with a finger: down and up at its centre, in the window it shows in. */
	static void tap(View view) {
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		// Down and up share one timestamp, so the tap takes no time and stays below long-press
		// length.
		final long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// For a view at (100, 400), 80 wide and 40 high, both events land at (140, 420).
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void touch(Activity screen, int action, float x, float y) {
		final long t = SystemClock.uptimeMillis();
		// Sent to the decor view so the event goes down the whole window hierarchy as a real touch
		// would.
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tapDay(Activity screen, int day) {
		final Rect cell = cell(screen, day);
		touch(screen, MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY());
		touch(screen, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The first icon of a row of icons that shows whole on the screen. */
	static View shownIcon(View row) {
		final Rect shown = new Rect();
		// A visible width equal to the view's width means the icon is not cut off by scrolling;
		// the search is depth-first in child order and gives null when no icon qualifies.
		if (row instanceof EventIconImageView && row.getGlobalVisibleRect(shown) && shown.width() == row.getWidth()) {
			return row;
		}
		if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				final View icon = shownIcon(((ViewGroup) row).getChildAt(i));
				if (icon != null) {
					return icon;
				}
			}
		}
		return null;
	}

	/**
	 * Holds an icon down, then moves it until the icon, drawn above the finger, lies on the day's
	 * cell, and lets go.
	 */
	static void dragOntoDay(Activity screen, View icon, int day) throws InterruptedException {
		final int[] at = new int[2];
		icon.getLocationInWindow(at);
		final float x = at[0] + icon.getWidth() / 2f;
		final float y = at[1] + icon.getHeight() / 2f;
		final Rect cell = cell(screen, day);
		// The release point sits this far below the cell centre so that the icon, drawn above the
		// finger, covers the cell; with offsets of 60 and 24 and a cell centre at y 500, the
		// finger lets go at y 584.
		final float aboveFinger = screen.getResources().getDimensionPixelSize(R.dimen.event_icon_drag_offset_y)
				+ screen.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
		touch(screen, MotionEvent.ACTION_DOWN, x, y);
		// The hold is timed by the wall clock.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		Thread.sleep(300);
		// A 2-pixel move starts the drag before the jump to the cell.
		touch(screen, MotionEvent.ACTION_MOVE, x, y - 2);
		touch(screen, MotionEvent.ACTION_MOVE, cell.centerX(), cell.centerY() + aboveFinger);
		touch(screen, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY() + aboveFinger);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** A timed event of the app's own, an hour long, at a day and hour of this month. */
	static EventEntity event(Application app, String title, int day, int hour) {
		final Calendar now = Calendar.getInstance();
		final EventEntity event = RecyclerEventEntity.getInstance(app).getOrCreateObject();
		// Start time goes in as seconds, hence the division by 1000; the month gets 1 added
		// because Calendar counts months from 0 while Device.millis is given them from 1.
		event.setValues(title, (int) (Device.millis(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day, hour, 0) / 1000), 2, 0, app);
		event.allDay = false;
		// End time is in seconds too, so 3600 makes the event one hour long.
		event.endDate = event.startDate + 3600;
		event.timeZone = Device.JST.getID();
		new EventData(app).insertEvent(app, event);
		return event;
	}

	private static View row(Activity screen, String title) {
		final ListView list = (ListView) screen.findViewById(R.id.list_events);
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text_event_name);
			// Only children the list has laid out are searched; a title that is absent fails the
			// test with an AssertionError.
			if (name != null && title.equals(name.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(title + " is not in the day list");
	}

	/** Presses a row of the day list, for a tap or (held) a long press. */
	static void pressRow(Activity screen, String title, boolean hold) {
		final int[] at = new int[2];
		final View row = row(screen, title);
		row.getLocationInWindow(at);
		final float x = at[0] + row.getWidth() / 2f;
		final float y = at[1] + row.getHeight() / 2f;
		touch(screen, MotionEvent.ACTION_DOWN, x, y);
		// Idling 1000 ms with the finger down gives a long press, 50 ms a plain tap.
		ShadowLooper.idleMainLooper(hold ? 1000 : 50, TimeUnit.MILLISECONDS);
		touch(screen, MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** Swipes a row of the day list away to the right. */
	static void swipeRow(Activity screen, String title) {
		final int[] at = new int[2];
		final View row = row(screen, title);
		row.getLocationInWindow(at);
		final float y = at[1] + row.getHeight() / 2f;
		// The x values are fractions of the row's width, used directly as window x; a row 400 wide
		// is pressed at 100, moved through 200 and let go at 380.
		touch(screen, MotionEvent.ACTION_DOWN, row.getWidth() / 4f, y);
		touch(screen, MotionEvent.ACTION_MOVE, row.getWidth() / 2f, y);
		touch(screen, MotionEvent.ACTION_MOVE, row.getWidth() * 0.95f, y);
		touch(screen, MotionEvent.ACTION_UP, row.getWidth() * 0.95f, y);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** The titles the day list shows. */
	static List<String> dayList(Activity screen) {
		final ListView list = (ListView) screen.findViewById(R.id.list_events);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView title = (TextView) list.getChildAt(i).findViewById(R.id.text_event_name);
			// Rows that are laid out but not shown are left out.
			if (title != null && title.isShown()) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** The events the app reads for a day of the month shown. */
	private static List<EventEntity> events(Activity screen, int day) {
		final CalendarMonthlyView month = month(screen);
		final List<EventEntity> events = new CalendarData(screen).getDayEntity(month.year, month.month, day).events;
		// A day with no events gives an empty list, so callers can iterate without a null check.
		return events == null ? new ArrayList<EventEntity>() : events;
	}

	static EventEntity eventOn(Activity screen, int day, String title) {
		for (EventEntity event : events(screen, day)) {
			if (title.equals(event.title)) {
				return event;
			}
		}
		throw new AssertionError(title + " is not on " + day);
	}

	static List<String> eventsOn(Activity screen, int day) {
		final List<String> titles = new ArrayList<String>();
		for (EventEntity event : events(screen, day)) {
			titles.add(event.title);
		}
		return titles;
	}

	/** Titles of the calendar provider's events. */
	static List<String> providerTitles(Application app) {
		final List<String> titles = new ArrayList<String>();
		// Sorted by _ID, so titles come in the provider's insert order; the cursor is closed
		// before returning.
		final Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events.TITLE },
				null, null, CalendarContract.Events._ID);
		while (c.moveToNext()) {
			titles.add(c.getString(0));
		}
		c.close();
		return titles;
	}
}
