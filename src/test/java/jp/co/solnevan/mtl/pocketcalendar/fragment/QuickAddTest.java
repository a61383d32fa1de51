/*
 * Robolectric tests for adding an event by dragging an icon onto a day cell of the month screen
 * and answering the balloon dialog that opens. Each test launches through MonthScreen.open, drags
 * the first fully shown icon of a row with dragOntoDay, and fills in the title with balloonWith
 * before pressing Enter or a balloon button. The checks then read the app's events for the day,
 * the visible day list, and where the flow reaches them, the calendar provider or the editor's
 * start intent.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.DetailActivity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {

	@Rule
	public final Host mHost = new Host();

	/** The balloon the drop opened, with a title typed in. */
	private static Dialog balloonWith(String title) {
		// The latest dialog is the balloon the drop just opened; the assertion fails the test if
		// the drop opened none.
		final Dialog balloon = ShadowDialog.getLatestDialog();
		assertTrue(balloon.isShowing());
		final EditText field = (EditText) balloon.findViewById(R.id.edit_event_name);
		// Focus is given first so that the field holds the text as a user's typing would leave it.
		field.requestFocus();
		field.setText(title);
		return balloon;
	}

	@Test
	public void iconFromTheHistoryDroppedOnADayIsSavedWithTheTitleOnEnterAlsoToTheSyncedCalendar() throws Exception {
		final Activity calendar = MonthScreen.open(mHost);
		// Synced before the drop, so the saved event is also expected in the calendar provider.
		MonthScreen.syncTheCalendar(mHost.app);

		MonthScreen.dragOntoDay(calendar, MonthScreen.shownIcon(calendar.findViewById(R.id.icons_history_pager)), 15);
		balloonWith("Picnic").findViewById(R.id.edit_event_name).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(Collections.singletonList("Picnic"), MonthScreen.eventsOn(calendar, 15));
		assertEquals(Collections.singletonList("Picnic"), MonthScreen.providerTitles(mHost.app));
		assertEquals(Collections.singletonList("Picnic"), MonthScreen.dayList(calendar));
	}

	@Test
	public void iconFromTheTrayOpensTheBalloonWhoseCancelAddsNothingAndDetailSavesAndOpensTheEditor() throws Exception {
		final Activity calendar = MonthScreen.open(mHost);
		// The tray must be open before its pager has an icon shown whole for shownIcon to find.
		calendar.findViewById(R.id.icon_tray_open).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		MonthScreen.dragOntoDay(calendar, MonthScreen.shownIcon(calendar.findViewById(R.id.icon_tray_pager)), 10);
		// Cancel must leave both the day's events and the day list empty.
		balloonWith("Dentist").findViewById(R.id.button_cancel).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(MonthScreen.eventsOn(calendar, 10).isEmpty());
		assertTrue(MonthScreen.dayList(calendar).isEmpty());

		MonthScreen.dragOntoDay(calendar, MonthScreen.shownIcon(calendar.findViewById(R.id.icon_tray_pager)), 10);
		// A second drop on the same day; Detail saves the event, then asks for DetailActivity with
		// the saved entity under EVENT_ENTITY.
		balloonWith("Dentist").findViewById(R.id.button_detail).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("Dentist"), MonthScreen.eventsOn(calendar, 10));
		final Intent editor = shadowOf(calendar).getNextStartedActivityForResult().intent;
		assertEquals(DetailActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("Dentist", ((EventEntity) editor.getSerializableExtra("EVENT_ENTITY")).title);
	}
}
