/*
 * Robolectric tests of three views: the monthly calendar page, the swipe-to-dismiss list with
 * timed undo, and MessageFragmentDialog. nextJanuary builds a pager at a fixed size of 700 by 600,
 * moves it to January of next year and waits until a given day's events have loaded, so the column
 * checks can be made in pixels. The list test swipes rows with synthetic touch events and advances
 * the main looper's clock to drive the undo timeout. The dialog test shows the dialog from a
 * Bundle of arguments and checks both the listener calls and the back key on a dialog that cannot
 * be cancelled.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.CalendarDetailEventArrayAdapter;
import jp.co.solnevan.mtl.pocketcalendar.adapter.CalendarMonthlyPagerAdapter;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog;
import jp.co.solnevan.mtl.pocketcalendar.listener.CalendarDaySelectionListener;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import testsupport.Device;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Before
	public void setUp() {
		// Fresh static state and JST for every test, so settings such as the week start do not
		// leak between tests.
		Device.newProcessInJapan();
	}

	/** Next January's page of the month calendar, once its days and events have loaded. */
	private CalendarMonthlyView nextJanuary(Activity activity, final DayEntity dayWithEvents) throws Exception {
		final ViewPagerEx pager = new ViewPagerEx(activity);
		// A width of 700 gives each of the seven day columns 100 pixels, which the column
		// assertions rely on.
		activity.setContentView(pager, new ViewGroup.LayoutParams(700, 600));
		final CalendarMonthlyPagerAdapter adapter = new CalendarMonthlyPagerAdapter(activity);
		final Calendar now = Calendar.getInstance();
		// The month is passed 1-based here, while Calendar's own is 0-based.
		adapter.setRefMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		adapter.setViewPager(pager);
		adapter.setIsItemUpdate(true);
		// Accepts every selection; the test only reads layout and loaded events.
		adapter.setCalendarDailyCellSelectionListener(new CalendarDaySelectionListener() {
			@Override
			public boolean onCalendarDaySelected(DayEntity dayEntity, boolean isSelection) {
				return true;
			}

			@Override
			public boolean onCalendarDaySelected(DayEntity dayEntity, boolean isSelection, boolean fromDayPage) {
				return true;
			}
		});
		pager.setAdapter(adapter);
		// Jumps straight to next January with no scroll animation, so the page is primary right
		// away.
		pager.setCurrentItem(adapter.getItemPosition(now.get(Calendar.YEAR) + 1, 1), false);
		// Runs the posts and layout queued by the page change before polling.
		ShadowLooper.idleMainLooper();
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				final DayEntity day = adapter.getPrimaryView().getMonthlyView().entityOfDay(dayWithEvents);
				// The day is null until it belongs to the shown month, and its events list stays
				// null until loading finishes.
				return day != null && day.events != null;
			}
		});
		return adapter.getPrimaryView().getMonthlyView();
	}

	@Test
	public void monthViewLaysOutTheMonthForTheWeekStart() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		final EventEntity event = RecyclerEventEntity.getInstance(activity).getOrCreateObject();
		event.setValues("Ski trip", (int) (Device.millis(year, 1, 10, 0, 0) / 1000), 2, 0, activity);
		new EventData(activity).insertEvent(activity, event);
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7.
		final int firstWeekday = new GregorianCalendar(year, 0, 1).get(Calendar.DAY_OF_WEEK);

		final DayEntity tenth = new DayEntity();
		tenth.setValues(new GregorianCalendar(year, 0, 10));

		CalendarMonthlyView month = nextJanuary(activity, tenth);
		float cell = 700 / 7f;
		DayEntity first = month.firstDayOfMonthEntity();
		assertEquals("元日", first.holiday.title);
		// With weeks starting on Sunday the column is firstWeekday - 1; if January 1 falls on a
		// Thursday (5), its cell starts at 100 * 4 = 400.
		assertEquals((int) (cell * (firstWeekday - 1)), month.getLocalDailyCellRect(first).left);
		assertEquals("Ski trip", month.entityOfDay(tenth).events.get(0).title);

		// Type 1 moves the week start to Monday, as the next assertion checks.
		UserInfoManager.getInstance(activity).setDisplayCalendarType(1);
		month = nextJanuary(activity, tenth);
		first = month.firstDayOfMonthEntity();
		// With Monday first, Sunday (1) moves to the last column, 6, and every other day shifts
		// left by one; a Thursday (5) gives column 3, so 300 pixels.
		final int mondayColumn = firstWeekday == Calendar.SUNDAY ? 6 : firstWeekday - 2;
		assertEquals((int) (cell * mondayColumn), month.getLocalDailyCellRect(first).left);
	}

	/**
	 * Presses near the left edge of the row at its vertical center, drags right to x = 500 over
	 * 150 ms and releases, then lets 100 ms of animation run.
	 */
	private static void swipe(ListView list, View row) {
		final Rect box = new Rect();
		row.getHitRect(box);
		final long t = SystemClock.uptimeMillis();
		final float y = box.centerY();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 500, y, 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void swipedRowShowsUndoAndIsDismissedWithTheFlagsGiven() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<EventEntity> events = new ArrayList<EventEntity>();
		for (String title : new String[] { "Gym", "Dinner", "Movie" }) {
			final EventEntity event = RecyclerEventEntity.getInstance(activity).getOrCreateObject();
			// All three events fall on the same day as the DayEntity below, so the adapter lists
			// all of them.
			event.setValues(title, (int) (Device.millis(2026, 6, 1, 0, 0) / 1000), 0, 0, activity);
			events.add(event);
		}
		final DayEntity day = new DayEntity();
		day.setValues(new GregorianCalendar(2026, 5, 1));
		final CalendarDetailEventArrayAdapter rows = new CalendarDetailEventArrayAdapter(activity, R.layout.calendar_listcell_event, events, day);
		final List<String> dismissed = new ArrayList<String>();
		final TimedUndoAdapter undo = new TimedUndoAdapter(rows, activity, new OnDismissCallback() {
			@Override
			public void onDismiss(ViewGroup listView, int[] positions, boolean isNeedSync, boolean isRemoverEventSearchFilter) {
				for (int position : positions) {
					// The item is read before it is removed, and the flags are recorded beside its
					// title so the assertions can tell which dismiss passed which flags.
					dismissed.add(rows.getItem(position).title + ":" + isNeedSync + ":" + isRemoverEventSearchFilter);
					rows.remove(rows.getItem(position));
				}
			}
		});
		final ListView list = new ListView(activity);
		activity.setContentView(list, new ViewGroup.LayoutParams(600, 900));
		// The undo adapter needs the list and the row adapter needs the undo adapter, so the swipe
		// and undo state is shared both ways.
		undo.setAbsListView(list);
		list.setAdapter(undo);
		rows.setTimedUndoAdapter(undo);
		ShadowLooper.idleMainLooper();

		// Swipes Gym (row 0) and then Movie (row 2); Dinner stays untouched.
		swipe(list, list.getChildAt(0));
		swipe(list, list.getChildAt(2));
		assertTrue(undo.isUndoShow(0));
		assertFalse(undo.isUndoShow(1));
		// A row waiting on undo is disabled in the row adapter.
		assertFalse(rows.isEnabled(0));
		assertNotNull(list.getChildAt(0).findViewById(R.id.undo_row_undobutton));

		// A tap on undo brings "Movie" back; "Gym" goes on dismissAll with its flags.
		list.getChildAt(2).findViewById(R.id.undo_row_undobutton).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(undo.isUndoShow(2));
		// Dismisses every row still pending, here only Gym, with isNeedSync true and
		// isRemoverEventSearchFilter false.
		undo.dismissAll(true, false);
		assertEquals("[Gym:true:false]", dismissed.toString());
		// Two rows remain: Dinner, then Movie, which was brought back.
		assertEquals(2, rows.getCount());
		assertEquals("Dinner", rows.getItem(0).title);

		// Left alone, a swiped row goes after the timeout.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// With Gym gone, Movie is now at index 1; after ten seconds the timeout dismisses it with
		// both flags true.
		swipe(list, list.getChildAt(1));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("[Gym:true:false, Movie:true:true]", dismissed.toString());
	}

	@Test
	public void messageDialogShowsItsArgumentsAndReportsItsId() {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final List<String> clicks = new ArrayList<String>();
		final Bundle args = new Bundle();
		// The id is handed back in every listener call, as the "positive 1005" entry shows.
		args.putInt(MessageFragmentDialog.BundleKey.KEY_ID, 1005);
		args.putString(MessageFragmentDialog.BundleKey.KEY_TITLE, "Delete");
		args.putString(MessageFragmentDialog.BundleKey.KEY_MESSAGE, "Delete this event?");
		args.putString(MessageFragmentDialog.BundleKey.KEY_POSI_TEXT, "OK");
		// No negative text is given, so the assertion expects the negative button to show
		// R.string.no.
		args.putInt(MessageFragmentDialog.BundleKey.KEY_BUTTONS, 2);
		final MessageFragmentDialog.onClickDialogButtonListener listener = new MessageFragmentDialog.onClickDialogButtonListener() {
			public void onClickPositiveButton(int dialogId) {
				clicks.add("positive " + dialogId);
			}

			public void onClickNegativeButton(int dialogId) {
				clicks.add("negative " + dialogId);
			}

			// Not recorded, since no neutral button is asked for.
			public void onClickNeutralButton(int dialogId) {
			}

			public void onCancel(int dialogId) {
				clicks.add("cancel " + dialogId);
			}

			public ListView createEventOperationsList(int dialogId, ListView listView) {
				return listView;
			}
		};
		final MessageFragmentDialog dialog = MessageFragmentDialog.show(activity.getSupportFragmentManager(), args, listener);
		ShadowLooper.idleMainLooper();
		final android.app.Dialog shown = dialog.getDialog();
		assertEquals("Delete", ((TextView) shown.findViewById(R.id.message_dialog_title_view)).getText().toString());
		assertEquals("Delete this event?", ((TextView) shown.findViewById(R.id.message_dialog_message_view)).getText().toString());
		assertEquals("OK", ((Button) shown.findViewById(R.id.message_dialog_posibtn_view)).getText().toString());
		assertEquals(activity.getString(R.string.no), ((Button) shown.findViewById(R.id.message_dialog_negabtn_view)).getText().toString());

		shown.findViewById(R.id.message_dialog_posibtn_view).performClick();
		// Gives the click time to reach the listener before the list is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("[positive 1005]", clicks.toString());

		// One that can't be cancelled stays open on the back key, and reports no cancel.
		args.putBoolean(MessageFragmentDialog.BundleKey.KEY_CANCELABLE, false);
		final android.app.Dialog fixed = MessageFragmentDialog.show(activity.getSupportFragmentManager(), args, listener).getDialog();
		fixed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fixed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertTrue(fixed.isShowing());
		// Only the earlier positive click is listed: the back key neither closed this dialog nor
		// reported a cancel.
		assertEquals("[positive 1005]", clicks.toString());
	}
}
