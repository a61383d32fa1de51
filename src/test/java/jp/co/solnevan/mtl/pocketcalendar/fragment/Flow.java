package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;
import testsupport.Host;

/** A user's way through the calendar's drawer to a settings screen and back, and quick add. */
final class Flow {

	private final Host mHost;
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
			mCalendarLife = ReflectionHelpers.getField(calendar, "mInstrumentation");
		}
		calendar.findViewById(row).performClick();
		final Activity setting = mHost.follow(calendar);
		assertTrue(setting instanceof SettingActivity);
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
		return dayTitles(calendar);
	}

	static List<String> dayTitles(Activity calendar) {
		final ListView list = (ListView) calendar.findViewById(R.id.list_events);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			final Object item = list.getAdapter().getItem(i);
			if (item instanceof EventEntity && ((EventEntity) item).title != null) {
				titles.add(((EventEntity) item).title);
			}
		}
		return titles;
	}

	/** Drags the first icon of the history row onto today's cell and types a title, then Enter. */
	void quickAdd(String title) throws InterruptedException {
		final EventIconImageView icon = first(calendar.findViewById(R.id.icons_history_pager), EventIconImageView.class);
		final CalendarMonthlyView month = first(calendar.findViewById(R.id.calendar_pager), CalendarMonthlyView.class);
		final Rect cell = month.getDailyCellRect(month.todayEntity());
		final Rect pager = new Rect();
		calendar.findViewById(R.id.calendar_pager).getGlobalVisibleRect(pager);
		final int offsetY = calendar.getResources().getDimensionPixelSize(R.dimen.event_icon_drag_offset_y)
				+ calendar.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
		final int x = pager.left + cell.centerX();
		final int y = pager.top + cell.centerY() + offsetY;
		final Rect from = new Rect();
		icon.getGlobalVisibleRect(from);
		final long t = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		Thread.sleep(250);
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_MOVE, from.centerX(), from.centerY() - 5, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, y, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 350, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		final EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_event_name);
		name.setText(title);
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
