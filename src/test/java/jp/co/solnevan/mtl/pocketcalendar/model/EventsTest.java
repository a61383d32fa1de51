/*
 * Tests event storage, provider sync, alarms and notifications. Local events go through EventData;
 * synced ones go through GoogleCalendarManager into CalendarContract rows and reminders. Inserting
 * a local event also schedules its alarm, which alarm() finds by request code (event id × 100)
 * through the shadow AlarmManager. Posting a notification follows a fixed order: fire the alarm,
 * idle the main looper, then Services.runStarted to run the service the alarm started.
 */
package jp.co.solnevan.mtl.pocketcalendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.receiver.NotifClickReceiver;
import jp.co.solnevan.mtl.pocketcalendar.service.OnBootService;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import testsupport.Device;
import testsupport.Services;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	private Application mApp;
	/**
	 * Shadow of the app's AlarmManager; it lists and fires the alarms the app sets.
	 */
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp() {
		Device.newProcessInJapan();
		mApp = RuntimeEnvironment.getApplication();
		Device.withCalendar(mApp);
		mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	/** A timed event tomorrow at the given hour, 10 minutes' alarm (type 2), in the given calendar. */
	private EventEntity tomorrowAt(int hour, String title, int calendarType, int calendarId) {
		// Minutes and seconds are zeroed, so hour 12 gives tomorrow at 12:00:00 local time.
		final Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		final EventEntity event = RecyclerEventEntity.getInstance(mApp).getOrCreateObject();
		event.setValues(title, (int) (start.getTimeInMillis() / 1000), 2, 0, mApp);
		event.allDay = false;
		// One hour later, in seconds like startDate.
		event.endDate = event.startDate + 3600;
		event.timeZone = Device.JST.getID();
		event.alarmType = 2;
		event.calendar_type = calendarType;
		event.calendar_id = calendarId;
		return event;
	}

	/** The alarm set with this request code (the app uses id x 100), or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
			// Alarms are matched by the request code of their PendingIntent.
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
				return alarm;
			}
		}
		return null;
	}

	private Cursor providerEvent(long id) {
		// Queries the provider row with this _id, returning only its title; the caller closes the
		// cursor.
		return mApp.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { "title" }, "_id = ?", new String[] { String.valueOf(id) }, null);
	}

	@Test
	public void localEventIsSavedChangedAndDeleted() {
		final EventEntity event = tomorrowAt(12, "Lunch", 1, 0);
		new EventData(mApp).insertEvent(mApp, event);
		// Insert assigns the event a positive id.
		assertTrue(event.id > 0);
		assertEquals("Lunch", EventData.getEventEntity(mApp, event.id).title);

		event.title = "Lunch with Ken";
		new EventData(mApp).updateEvent(mApp, event);
		assertEquals("Lunch with Ken", EventData.getEventEntity(mApp, event.id).title);

		new EventData(mApp).deleteEvent(mApp, event);
		assertNull(EventData.getEventEntity(mApp, event.id));
	}

	@Test
	public void syncedCalendarsEventGoesToTheProviderWithItsReminder() {
		// calendar_type 0 with calendar_id 1, unlike the local events (type 1, id 0) in the other
		// tests.
		final EventEntity event = tomorrowAt(15, "Meeting", 0, 1);
		GoogleCalendarManager.insertEventAndReminder(mApp, event);
		assertTrue(event.google_event_id > 0);
		// alarmType 2 produced a single 10-minute reminder on the provider event.
		assertEquals(Integer.valueOf(10), GoogleCalendarManager.getReminderMap(mApp, event.google_event_id).get(0).minutes);

		event.title = "Meeting moved";
		GoogleCalendarManager.updateEvent(mApp, event);
		Cursor row = providerEvent(event.google_event_id);
		assertTrue(row.moveToFirst());
		assertEquals("Meeting moved", row.getString(0));
		row.close();

		GoogleCalendarManager.deleteEvent(mApp, event);
		row = providerEvent(event.google_event_id);
		assertFalse(row.moveToFirst());
		row.close();
		// Deleting the event also leaves no reminders for its id.
		assertTrue(GoogleCalendarManager.getReminderMap(mApp, event.google_event_id).isEmpty());
	}

	@Test
	public void eventAlarmPostsTheReminderAndItsTapOpensTheApp() throws Exception {
		final EventEntity event = tomorrowAt(12, "Lunch", 1, 0);
		new EventData(mApp).insertEvent(mApp, event);
		final ShadowAlarmManager.ScheduledAlarm alarm = alarm(event.id * 100);
		// Trigger time is the start in ms, minus 10 minutes, plus 1 s; for a start at 12:00:00
		// that is 11:50:01.
		assertEquals(event.startDate * 1000L - 10 * 60 * 1000L + 1000L, alarm.getTriggerAtMs());

		mAlarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		Services.runStarted(mApp);

		final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the event's id.
		final Notification posted = shadowOf(notifications).getNotification(event.id);
		assertEquals("Lunch", posted.extras.getString(Notification.EXTRA_TITLE));

		// Sending the tap intent must start SplashActivity with the notification-click action.
		posted.contentIntent.send();
		ShadowLooper.idleMainLooper();
		final Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals("jp.co.solnevan.mtl.pocketcalendar.activity.SplashActivity", started.getComponent().getClassName());
		assertEquals(NotifClickReceiver.ACTION_NOTIF_CLICK, started.getAction());
	}

	@Test
	public void oneDaySummaryCountsTheDaysEvents() throws Exception {
		final EventEntity event = tomorrowAt(12, "Lunch", 1, 0);
		new EventData(mApp).insertEvent(mApp, event);
		UserInfoManager.getInstance(mApp).setSettingOneDayNotificationTime(21);
		// The hour is saved in settings and the summary alarm is set for 21:00.
		NotificationUtil.setOneDayNotification(mApp, 21);

		// A summary at 21:00 speaks of the next day's events.
		mAlarms.fireAlarm(alarm(NotificationUtil.ONE_DAY_NOTIFICATION_ALARM_ID * 100));
		ShadowLooper.idleMainLooper();
		Services.runStarted(mApp);

		final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The summary is posted with id -1, and its text gives the count 1 for tomorrow's single
		// event.
		assertEquals("明日の予定が1件あります", shadowOf(notifications).getNotification(-1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void bootServiceAndIntervalTriggerRearmTheAlarms() throws Exception {
		final EventEntity event = tomorrowAt(12, "Lunch", 1, 0);
		new EventData(mApp).insertEvent(mApp, event);
		// Cancels every alarm, so any alarm found later must have been armed again.
		for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
			((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		assertNull(alarm(event.id * 100));

		// Unlocking the phone arms the interval timer 10 s later; its first run re-registers every alarm.
		mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		// Moves the clock 10 s so the interval timer set on unlock runs.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		final List<ShadowAlarmManager.ScheduledAlarm> armed = mAlarms.getScheduledAlarms();
		// The only alarm now is the RTC interval timer, and its run has started OnBootService.
		assertEquals(1, armed.size());
		assertEquals(AlarmManager.RTC, armed.get(0).type);
		assertEquals(OnBootService.class.getName(), shadowOf(mApp).peekNextStartedService().getComponent().getClassName());

		// Running that service re-registers the event's alarm, which the wait then looks for.
		Services.runStarted(mApp);
		testsupport.Waits.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return alarm(event.id * 100) != null;
			}
		});
	}
}
