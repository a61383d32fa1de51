/*
 * Checks that CalendarData builds a month's day grid that merges provider events, locally stored
 * events, holidays and rokuyou. A provider event appears only after
 * GoogleCalendarManager.syncCalendarList has copied the calendar list and that calendar's mSyncFlg
 * has been saved true through CalendarListData. The test reads the grid before and after that
 * flip, building a new CalendarData each time.
 */
package jp.co.solnevan.mtl.pocketcalendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class CalendarDataTest {

	private Application mApp;

	@Before
	public void setUp() {
		Device.newProcessInJapan();
		mApp = RuntimeEnvironment.getApplication();
		Device.withCalendar(mApp);
	}

	/**
	 * Titles of a day's events in order; an empty list when events is null.
	 */
	private static List<String> titles(DayEntity day) {
		final List<String> titles = new ArrayList<String>();
		if (day.events != null) {
			for (EventEntity event : day.events) {
				titles.add(event.title);
			}
		}
		return titles;
	}

	/**
	 * The grid holds days of the neighbouring months too, so both month and day are matched. A
	 * missing day throws, failing the test with the date in the message.
	 */
	private static DayEntity day(List<DayEntity> days, int month, int dayOfMonth) {
		for (DayEntity day : days) {
			if (day.month == month && day.day == dayOfMonth) {
				return day;
			}
		}
		throw new AssertionError("no day " + month + "/" + dayOfMonth);
	}

	@Test
	public void syncedCalendarsEventsJoinTheMonthWithHolidaysAndRokuyou() {
		// A weekly Monday event written straight to the calendar provider; it must stay hidden
		// until its calendar is synced.
		Device.providerEvent(mApp, "Weekly", Device.millis(2026, 1, 5, 10, 0), "PT1H", "FREQ=WEEKLY;BYDAY=MO", "20260112T010000Z");
		final EventEntity local = RecyclerEventEntity.getInstance(mApp).getOrCreateObject();
		local.setValues("Dentist", (int) (Device.millis(2026, 1, 20, 0, 0) / 1000), 2, 0, mApp);
		new EventData(mApp).insertEvent(mApp, local);

		GoogleCalendarManager.syncCalendarList(mApp);
		final CalendarListData calendars = new CalendarListData(mApp);
		// The sync copies exactly the one provider calendar that Device.withCalendar set up.
		assertEquals(1, calendars.getCalendarList().size());
		List<DayEntity> days = new CalendarData(mApp).getDisplayDaysOfMonth(2026, 1, 0);
		// Before the sync flag is set, the provider event is absent.
		assertTrue(titles(day(days, 1, 5)).isEmpty());

		final CalendarEntity calendar = calendars.getCalendarList().get(0);
		calendar.mSyncFlg = true;
		// The flag is saved through updateCalendarList, and a new CalendarData is built afterwards
		// so the grid reads the saved flag.
		calendars.updateCalendarList(calendar);
		days = new CalendarData(mApp).getDisplayDaysOfMonth(2026, 1, 0);

		// January 2026 starts on a Thursday: a Sunday-first grid opens on 28 December.
		assertEquals(12, days.get(0).month);
		assertEquals(28, days.get(0).day);
		assertEquals("[Weekly]", titles(day(days, 1, 5)).toString());
		assertTrue(titles(day(days, 1, 12)).isEmpty());
		assertEquals("[Weekly]", titles(day(days, 1, 19)).toString());
		assertEquals("[Weekly]", titles(day(days, 1, 26)).toString());
		assertEquals("[Dentist]", titles(day(days, 1, 20)).toString());
		// Holidays are attached per day: a title on 1 January, null on 2 January.
		assertEquals("元日", day(days, 1, 1).holiday.title);
		assertNull(day(days, 1, 2).holiday);
		// The rokuyou is derived from the day's elapsedDays.
		assertEquals("大安", CommonUtil.getRokuyou(mApp, day(days, 1, 1).elapsedDays));
	}
}
