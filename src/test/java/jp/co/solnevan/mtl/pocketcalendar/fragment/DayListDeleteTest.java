/*
 * Robolectric tests for removing events from a day's list in the month screen, either by swiping a
 * row or through the long-press dialog. The Host rule supplies the application and can restore an
 * activity in a new process, and MonthScreen drives taps, swipes and reads. Removal finishes off
 * the main thread, so each test advances the main looper where a timeout is involved and then
 * polls the app's data through waitFor. The series test seeds a weekly provider event and checks
 * which of its days remain after each choice.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import testsupport.Device;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class DayListDeleteTest {

	@Rule
	public final Host mHost = new Host();

	/** Waits until the app's data for a day of the month shown holds just these titles. */
	private static void waitFor(final Activity calendar, final int day, final String... titles) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the exact titles in order, so a call with no titles waits until the day
				// is empty.
				return MonthScreen.eventsOn(calendar, day).equals(Arrays.asList(titles));
			}
		});
	}

	@Test
	public void swipedEventShowsUndoAndGoesAfterTheTimeoutOrOnLeavingTheDayUnlessUndone() throws Exception {
		MonthScreen.event(mHost.app, "Gym", 12, 8);
		MonthScreen.event(mHost.app, "Dinner", 12, 19);
		final Activity calendar = MonthScreen.open(mHost);
		MonthScreen.tapDay(calendar, 12);

		MonthScreen.swipeRow(calendar, "Gym");
		final ListView list = (ListView) calendar.findViewById(R.id.list_events);
		// A swiped row turns into an undo row in place, rather than vanishing at once.
		assertTrue(list.getChildAt(0).findViewById(R.id.undo_row_undobutton).isShown());
		// Advances the main looper's clock by five seconds, past the undo timeout, so the pending
		// removal goes through.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		waitFor(calendar, 12, "Dinner");
		assertEquals(Arrays.asList("Dinner"), MonthScreen.dayList(calendar));

		MonthScreen.swipeRow(calendar, "Dinner");
		MonthScreen.tap(list.getChildAt(0).findViewById(R.id.undo_row_undobutton));
		// After undo, six seconds pass with no removal; the row and the stored event both remain.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("Dinner"), MonthScreen.dayList(calendar));
		assertEquals(Arrays.asList("Dinner"), MonthScreen.eventsOn(calendar, 12));

		MonthScreen.swipeRow(calendar, "Dinner");
		// Leaving the day while an undo is pending completes the removal, so day 12 ends up empty.
		MonthScreen.tapDay(calendar, 13);
		waitFor(calendar, 12);
	}

	/** Long-presses a row, picks a choice of the dialog's list (or none) and confirms. */
	private static void deleteByLongPress(Activity calendar, int day, String title, int choice) {
		MonthScreen.tapDay(calendar, day);
		MonthScreen.pressRow(calendar, title, true);
		assertEquals(calendar.getString(R.string.label_dialog_title_delete_event), Screens.dialogTitle());
		// Pass -1 for an event that is not part of a series, which needs no choice from the list.
		if (choice >= 0) {
			final ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.event_operations_listview);
			MonthScreen.tap(choices.getChildAt(choice));
		}
		MonthScreen.tap(ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_posibtn_view));
	}

	@Test
	public void longPressDeletesTheEventAndASyncedSeriesForThisDayOnlyOrFromThisDayOn() throws Exception {
		final Calendar now = Calendar.getInstance();
		// A weekly one-hour event on the 3rd of the current month at 09:00: the month from
		// Calendar is 0-based, +1 makes it 1-based, and Device.millis subtracts 1 again. Its days
		// in the month are 3, 10, 17, 24 and, in a long month, 31.
		Device.providerEvent(mHost.app, "Standup", Device.millis(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 3, 9, 0), "P3600S", "FREQ=WEEKLY", null);
		MonthScreen.event(mHost.app, "Lunch", 12, 12);
		MonthScreen.syncTheCalendar(mHost.app);
		final Activity calendar = MonthScreen.open(mHost);

		// Lunch is a single event, so the dialog is confirmed without picking a choice.
		deleteByLongPress(calendar, 12, "Lunch", -1);
		waitFor(calendar, 12);
		assertEquals(Collections.emptyList(), MonthScreen.dayList(calendar));

		// Choice 0 removes only the 10th; the 24th still holds the event.
		deleteByLongPress(calendar, 10, "Standup", 0);
		waitFor(calendar, 10);
		assertEquals(Arrays.asList("Standup"), MonthScreen.eventsOn(calendar, 24));
		// Choice 1 removes the 17th and every later day, so the test waits until the 24th is
		// empty; the 3rd, before the cut, keeps it.
		deleteByLongPress(calendar, 17, "Standup", 1);
		waitFor(calendar, 24);
		assertEquals(Collections.emptyList(), MonthScreen.eventsOn(calendar, 17));
		assertEquals(Arrays.asList("Standup"), MonthScreen.eventsOn(calendar, 3));
	}

	@Test
	public void theSeriesChoiceDialogComesBackWhenTheAppIsRestoredInANewProcess() throws Exception {
		final Calendar now = Calendar.getInstance();
		Device.providerEvent(mHost.app, "Standup", Device.millis(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 3, 9, 0), "P3600S", "FREQ=WEEKLY", null);
		MonthScreen.syncTheCalendar(mHost.app);
		final Activity calendar = MonthScreen.open(mHost);
		MonthScreen.tapDay(calendar, 10);
		MonthScreen.pressRow(calendar, "Standup", true);

		// The delete dialog, opened by the long press, has to be shown again after the restore.
		mHost.restoreInNewProcess(calendar);
		assertEquals(calendar.getString(R.string.label_dialog_title_delete_event), Screens.dialogTitle());
	}
}
