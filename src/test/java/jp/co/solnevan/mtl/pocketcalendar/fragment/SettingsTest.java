/*
 * Robolectric tests that walk from the calendar's drawer into each settings screen with Flow and
 * check what the screen stores in UserInfoManager, what it schedules, and what later quick adds or
 * the day panel show. setUp marks the guide read so launches reach the calendar, and gives each
 * test its own Flow, whose open and back calls pair up. savedEvent reads the app's own events
 * table directly, workCalendarWithEventToday puts a calendar and a noon event into the calendar
 * provider, and summaryAlarm finds one scheduled alarm in the AlarmManager shadow.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import hosts.CalendarProviderStandIn;
import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.ds.db.PocketCalendarSQLiteOpenHelper;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CalCipherUtil;
import testsupport.Device;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final Host mHost = new Host();
	private Flow mFlow;
	private UserInfoManager mUser;

	@Before
	public void setUp() throws Exception {
		mFlow = new Flow(mHost);
		mUser = UserInfoManager.getInstance(mHost.app);
		mUser.setReadGuide(true);
	}

	/** alarm_type, cal_type and cal_id of the app's event with this title. */
	private int[] savedEvent(String title) {
		// Reads only the first row with this title; the assertion fails if there is none, and the
		// cursor closes in every case.
		final Cursor c = PocketCalendarSQLiteOpenHelper.openWritableDB(mHost.app)
				.rawQuery("SELECT alarm_type, cal_type, cal_id FROM events WHERE title = ?", new String[] { title });
		try {
			assertTrue(c.moveToFirst());
			return new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
		} finally {
			c.close();
		}
	}

	private long workCalendarWithEventToday(String title) {
		// Returns the new calendar's provider id, which tests compare with the stored default id
		// and cal_id.
		final long work = CalendarProviderStandIn.addCalendar(mHost.app, "work@example.com", 0xFF0B8043, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		final Calendar noon = Calendar.getInstance();
		final ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, work);
		event.put(CalendarContract.Events.TITLE, title);
		event.put(CalendarContract.Events.ALL_DAY, 0);
		// Today from 12:00 to 13:00 in JST, so the event shows on today's day panel once its
		// calendar is synced.
		event.put(CalendarContract.Events.DTSTART, Device.millis(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH) + 1, noon.get(Calendar.DAY_OF_MONTH), 12, 0));
		event.put(CalendarContract.Events.DTEND, Device.millis(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH) + 1, noon.get(Calendar.DAY_OF_MONTH), 13, 0));
		event.put(CalendarContract.Events.EVENT_TIMEZONE, Device.JST.getID());
		// Status 1 is the provider's confirmed status.
		event.put(CalendarContract.Events.STATUS, 1);
		mHost.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		return work;
	}

	@Test
	public void reminderRowsStoreTheirTimeAndNewEventsGetIt() throws Exception {
		final Activity screen = mFlow.open(R.id.setting_menu_notification);
		final int[] rows = { R.id.notification_menu_off, R.id.notification_menu_ontime, R.id.notification_menu_10min,
				R.id.notification_menu_30min, R.id.notification_menu_1hour, R.id.notification_menu_day_before };
		final int[] checks = { R.id.notification_check_off, R.id.notification_check_ontime, R.id.notification_check_10min,
				R.id.notification_check_30min, R.id.notification_check_1hour, R.id.notification_check_daybefore };
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			// The rows are in stored-value order, so the row at index i stores i, from off as 0 up
			// to day before as 5.
			assertEquals(i, mUser.getSettingNotificationTime());
			assertEquals(View.VISIBLE, screen.findViewById(checks[i]).getVisibility());
		}
		// The 30-minute row is index 3, which is why the quick-added event must carry alarm_type
		// 3.
		screen.findViewById(R.id.notification_menu_30min).performClick();
		mFlow.back(screen);

		mFlow.quickAdd("Dentist");
		assertEquals(3, savedEvent("Dentist")[0]);
	}

	@Test
	public void summaryHoursStoreAndArmTheAlarm() {
		final Activity screen = mFlow.open(R.id.setting_menu_all_notification);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
		final int[] hours = { 5, 6, 7, 8, 9, 10, 19, 20, 21, 22, 23 };
		for (int hour : hours) {
			// Hours up to 10 use the_day rows, later ones the before_day rows; 9 gives
			// one_day_notification_menu_the_day_9 and 19 gives
			// one_day_notification_menu_before_day_19.
			Screens.byName(screen, (hour <= 10 ? "one_day_notification_menu_the_day_" : "one_day_notification_menu_before_day_") + hour).performClick();
			assertEquals(hour, mUser.getSettingOneDayNotificationTime());
			final Calendar at = Calendar.getInstance();
			// Each choice must re-arm the alarm at that hour on the minute and at a time still
			// ahead.
			at.setTimeInMillis(summaryAlarm(alarms).triggerAtTime);
			assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, at.get(Calendar.MINUTE));
			assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
		}
		screen.findViewById(R.id.one_day_notification_menu_off).performClick();
		assertEquals(0, mUser.getSettingOneDayNotificationTime());
		// Turning the summary off must both store 0 and cancel the alarm.
		assertEquals(null, summaryAlarm(alarms));
	}

	private static ShadowAlarmManager.ScheduledAlarm summaryAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The summary alarm is told apart by its PendingIntent request code; null when none is
			// scheduled.
			if (shadowOf(alarm.operation).getRequestCode() == -100) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void syncingACalendarShowsItsEventsAndUnsyncingTheDefaultResetsIt() throws Exception {
		final long work = workCalendarWithEventToday("Standup");
		Activity screen = mFlow.open(R.id.setting_menu_sync_calendar);
		ShadowLooper.idleMainLooper();
		final ListView calendars = (ListView) screen.findViewById(R.id.listview);
		// Two calendars are listed, and the work calendar's event is not on the day panel before
		// it is synced.
		assertEquals(2, calendars.getAdapter().getCount());
		assertFalse(mFlow.dayTitles().contains("Standup"));
		// Position 1 toggles sync for the work calendar; its event shows after returning.
		calendars.performItemClick(null, 1, 0);
		mFlow.back(screen);
		// Polled, since the events appear only after the calendar has resumed and reloaded.
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return mFlow.dayTitles().contains("Standup");
			}
		});

		// Making the work calendar the default, then unsyncing it, must reset the default to type
		// 1 with id 0.
		mUser.setFirstCalendarType(0);
		mUser.setFirstCalendarId((int) work);
		screen = mFlow.open(R.id.setting_menu_sync_calendar);
		ShadowLooper.idleMainLooper();
		((ListView) screen.findViewById(R.id.listview)).performItemClick(null, 1, 0);
		assertEquals(1, mUser.getFirstCalendarType());
		assertEquals(0, mUser.getFirstCalendarId());
		mFlow.back(screen);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return !mFlow.dayTitles().contains("Standup");
			}
		});
	}

	@Test
	public void defaultCalendarListsSyncedEditableCalendarsThenColoursAndQuickAddUsesIt() throws Exception {
		final long work = workCalendarWithEventToday("Standup");
		CalendarProviderStandIn.addCalendar(mHost.app, "holidays@example.com", 0xFFD50000, CalendarContract.Calendars.CAL_ACCESS_READ);
		final Activity screen = mFlow.open(R.id.setting_menu_first_setting);
		ShadowLooper.idleMainLooper();
		final ListView choices = (ListView) screen.findViewById(R.id.listview);
		// Before syncing the list has 1 + 10 rows; the read-only calendar is in the provider but
		// adds no row.
		assertEquals(1 + 10, choices.getAdapter().getCount());
		mFlow.back(screen);

		final CalendarListData calendars = new CalendarListData(mHost.app);
		for (CalendarEntity calendar : calendars.getCalendarList()) {
			calendar.mSyncFlg = true;
			calendars.updateCalendarList(calendar);
		}
		final Activity again = mFlow.open(R.id.setting_menu_first_setting);
		ShadowLooper.idleMainLooper();
		final ListView list = (ListView) again.findViewById(R.id.listview);
		// Once every calendar is marked synced the count grows to 1 + 2 + 1 + 10, the same
		// read-only calendar still missing, and position 2 holds the work calendar.
		assertEquals(1 + 2 + 1 + 10, list.getAdapter().getCount());
		assertEquals("work@example.com", ((CalendarEntity) list.getAdapter().getItem(2)).mDisplayName);
		// Position 5 sets type 1; position 2 then sets type 0 with the work calendar's id.
		list.performItemClick(null, 5, 0);
		assertEquals(1, mUser.getFirstCalendarType());
		list.performItemClick(null, 2, 0);
		assertEquals(0, mUser.getFirstCalendarType());
		assertEquals(work, mUser.getFirstCalendarId());
		mFlow.back(again);

		mFlow.quickAdd("Review");
		// The quick add must use the chosen default both in the app's table and as exactly one
		// provider event in that calendar.
		assertEquals(0, savedEvent("Review")[1]);
		assertEquals(work, savedEvent("Review")[2]);
		final Cursor inWork = mHost.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
				CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.CALENDAR_ID + " = ?", new String[] { "Review", String.valueOf(work) }, null);
		assertEquals(1, inWork.getCount());
		inWork.close();
	}

	@Test
	public void passcodeIsSetWhenEnteredTwiceAlikeAndCanBeMailed() throws Exception {
		final Activity screen = mFlow.open(R.id.setting_menu_passcode_lock);
		// Two different four-digit codes in a row give the mismatch message and leave the lock
		// off.
		for (char digit : "25802581".toCharArray()) {
			Screens.byName(screen, "setting_passcode_ten_key_" + digit).performClick();
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		assertEquals(screen.getString(R.string.label_setting_passcode_lock_did_not_match_again), Screens.text(screen, R.id.setting_passcode_message_text));
		assertFalse(mUser.isLockedPasscode());

		// One more entry of the first code now sets the lock, and the stored value decrypts back
		// to it.
		for (char digit : "2580".toCharArray()) {
			Screens.byName(screen, "setting_passcode_ten_key_" + digit).performClick();
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		assertTrue(mUser.isLockedPasscode());
		assertEquals("2580", CalCipherUtil.decrypt(mUser.getPasscodeEncrypt()));
		assertEquals(screen.getString(R.string.label_dialog_title_setting_passcode), Screens.dialogTitle());
		// Confirming the dialog sends a mail intent whose text carries the code.
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		ShadowLooper.idleMainLooper();
		final Intent mail = shadowOf(mHost.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(screen.getString(R.string.label_setting_passcode_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2580"));
	}

	@Test
	public void supportMenuShowsTheVersionGuideAndPagesAndTellsWhenOffline() throws Exception {
		final Activity screen = mFlow.open(R.id.setting_menu_support);
		assertEquals("1.6.0", Screens.text(screen, R.id.support_menu_ver_textiew));

		screen.findViewById(R.id.support_menu_guide).performClick();
		ShadowLooper.idleMainLooper();
		final ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.guide_viewflipper);
		assertEquals(3, pages.getChildCount());
		// Two right-to-left swipes of 200 pixels move the guide from page 0 to page 2, its last.
		for (int i = 0; i < 2; i++) {
			final long t = SystemClock.uptimeMillis();
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, 200, 0));
		}
		assertEquals(2, pages.getDisplayedChild());
		screen.findViewById(R.id.guide_close_btn).performClick();
		ShadowLooper.idleMainLooper();

		final int[] rows = { R.id.support_menu_help, R.id.support_menu_agreement, R.id.support_menu_license };
		final String[] urls = { "file:///android_asset/html/app/usage/usage_Android_ja.html", "file:///android_asset/html/app/lp/terms.html",
				"file:///android_asset/html/license.html" };
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertEquals(urls[i], shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
			// Back closes each page and returns to the support menu, checked after the loop.
			mFlow.pressBack(screen);
		}
		assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_layout_container) instanceof SettingSupportFragment);

		final ConnectivityManager network = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, help and agreement show the network error dialog instead of a
		// page, and the support menu stays shown.
		shadowOf(network).setActiveNetworkInfo(null);
		for (int row : new int[] { R.id.support_menu_help, R.id.support_menu_agreement }) {
			screen.findViewById(row).performClick();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertEquals(screen.getString(R.string.label_dialog_network_error_title), Screens.dialogTitle());
			Screens.tapDialog(R.id.message_dialog_posibtn_view);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_layout_container) instanceof SettingSupportFragment);
	}
}
