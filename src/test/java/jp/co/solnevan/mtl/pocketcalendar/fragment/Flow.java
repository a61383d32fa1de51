/*
 * Drives the calendar activity through a round trip to a settings screen and keeps the calendar's
 * lifecycle in step by hand. open launches the calendar once, clicks a drawer row, checks the
 * activity the host follows to, records the result request the calendar made, then pauses and
 * stops the calendar. back presses back on the settings screen and replays restart, start, result
 * delivery and resume in that order. The calendar, its Instrumentation and the recorded request
 * are shared between the two, so each back must follow an open; quickAdd and dayTitles also need
 * an earlier open.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import testsupport.Host;
import testsupport.Screens;

/** A user's way through the calendar's drawer to a settings screen and back, and quick add. */
final class Flow {

	private final Host mHost;
	/**
	 * Null until the first open, which launches only once, so later opens reuse the same calendar
	 * and its data.
	 */
	Activity calendar;
	private Instrumentation mCalendarLife;
	private ShadowActivity.IntentForResult mOpened;

	Flow(Host host) {
		mHost = host;
	}

	/** Starts the app (guide read) and taps a settings row of the drawer; gives the settings screen. */
	Activity open(int row) {
		if (calendar == null) {
			calendar = mHost.launch();
			// Read from the activity's own field so that the hand-driven lifecycle calls reach
			// this calendar instance.
			mCalendarLife = ReflectionHelpers.getField(calendar, "mInstrumentation");
		}
		calendar.findViewById(row).performClick();
		final Activity setting = mHost.follow(calendar);
		assertTrue(setting instanceof SettingActivity);
		// Kept for back, which must hand the settings result to this same request intent.
		mOpened = shadowOf(calendar).getNextStartedActivityForResult();
		mCalendarLife.callActivityOnPause(calendar);
		mCalendarLife.callActivityOnStop(calendar);
		return setting;
	}

	/** Presses back on the settings screen; the calendar gets its result and comes back, as after a real return. */
	void back(Activity setting) {
		pressBack(setting);
		assertTrue(setting.isFinishing());
		mCalendarLife.callActivityOnRestart(calendar);
		mCalendarLife.callActivityOnStart(calendar);
		// Delivered after start and before resume, the order in which a returning activity gets
		// onActivityResult ahead of onResume.
		shadowOf(calendar).receiveResult(mOpened.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		mCalendarLife.callActivityOnResume(calendar);
		ShadowLooper.idleMainLooper();
	}

	static void pressBack(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** The titles the day panel lists. */
	List<String> dayTitles() {
		return Screens.dayPanelTitles(calendar);
	}

	/** Drags the first icon of the history row onto today's cell and types a title, then Enter. */
	void quickAdd(String title) throws InterruptedException {
		// Always drops onto today's cell of the month shown, so the new event lands on today.
		MonthScreen.dragOntoDay(calendar, MonthScreen.shownIcon(calendar.findViewById(R.id.icons_history_pager)),
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		final EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_event_name);
		name.setText(title);
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}
}
