/*
 * Drives the event editor end to end. It covers a new event begun by dragging an icon onto a day
 * and filled in through every field, moving an event into the synced calendar and then copying it
 * and deleting the copy, changing a weekly event for one day or from one day on, and opening an
 * event from a read-only provider calendar. Every click that opens or closes a screen or dialog is
 * followed by settle, so posted work runs before the next lookup. Results are checked in the
 * stored entities, the provider rows and what the month screen shows.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;
import testsupport.Device;
import testsupport.Host;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class EventEditorTest {

	@Rule
	public final Host mHost = new Host();

	private static void settle() {
		// Advances the main looper by one second, running work posted up to then, including
		// delayed work.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Opens the start or end picker, types an hour into it and saves it. */
	private static void pickHour(Activity editor, int button, int hour) {
		editor.findViewById(button).performClick();
		settle();
		// The picker shows year, month, day, hour and minute wheels under its title bar.
		final ViewGroup picker = (ViewGroup) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.sub_menu_content_layout)).getChildAt(0)).getChildAt(0);
		// Index 3 is the hour wheel, after year, month and day.
		final NumberPicker hours = (NumberPicker) ((ViewGroup) picker.getChildAt(1)).getChildAt(3);
		// Finds the wheel's EditText, focuses it and types the hour; the save click then takes the
		// value.
		for (int i = 0; i < hours.getChildCount(); i++) {
			if (hours.getChildAt(i) instanceof EditText) {
				hours.getChildAt(i).requestFocus();
				((EditText) hours.getChildAt(i)).setText(String.valueOf(hour));
			}
		}
		editor.findViewById(R.id.select_dialog_save).performClick();
		settle();
	}

	/** Opens the recurrence or alarm menu and picks its n-th choice. */
	private static void choose(Activity editor, int row, int choice) {
		// choice is a button id, not a position; below, recurrence button 02 is saved as
		// recurrenceType 2 and alarm button 03 as alarmType 3.
		editor.findViewById(row).performClick();
		settle();
		editor.findViewById(choice).performClick();
		settle();
	}

	@Test
	public void newEventFromTheBalloonIsFilledInFullAndSaved() throws Exception {
		final Activity calendar = MonthScreen.open(mHost);
		// The icon shown in the history pager is dragged onto the 10th; the detail button of its
		// balloon dialog opens the editor.
		final EventIconImageView dropped = (EventIconImageView) MonthScreen.shownIcon(calendar.findViewById(R.id.icons_history_pager));
		MonthScreen.dragOntoDay(calendar, dropped, 10);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_detail).performClick();
		settle();
		final Activity editor = MonthScreen.startedFrom(mHost, calendar);

		((EditText) editor.findViewById(R.id.edit_dialog_event_name)).setText("Swim");
		final ViewGroup colours = (ViewGroup) editor.findViewById(R.id.edit_dialog_calendar_color_select);
		// ColorIndexs.GREEN indexes both the colour row and ColorEntity.colors, so the saved
		// titleColor is checked at the same index.
		colours.getChildAt(ColorEntity.ColorIndexs.GREEN).performClick();
		// The event must be saved as not all-day, so this click turns all-day off before hours are
		// picked.
		editor.findViewById(R.id.edit_dialog_all_day_button).performClick();
		pickHour(editor, R.id.edit_dialog_date_from_button, 9);
		// Nine to eleven, which is 7200 seconds between endDate and startDate.
		pickHour(editor, R.id.edit_dialog_date_until_button, 11);
		choose(editor, R.id.edit_dialog_recurrence_button, R.id.select_dialog_btn02);
		choose(editor, R.id.edit_dialog_alarm_button, R.id.select_dialog_btn03);
		((EditText) editor.findViewById(R.id.edit_dialog_location)).setText("City pool");
		((EditText) editor.findViewById(R.id.edit_dialog_note)).setText("Bring goggles");
		editor.findViewById(R.id.edit_dialog_icon_button).performClick();
		final Activity tray = MonthScreen.startedFrom(mHost, editor);
		final EventIconImageView icon = (EventIconImageView) MonthScreen.shownIcon(tray.findViewById(R.id.icon_tray_pager));
		// A different icon from the dropped one, so the saved iconId proves the change was kept.
		assertNotEquals(dropped.iconEntity.id, icon.iconEntity.id);
		MonthScreen.tap(icon);
		MonthScreen.backTo(editor, tray);
		editor.findViewById(R.id.edit_dialog_save).performClick();
		settle();
		MonthScreen.backTo(calendar, editor);

		final EventEntity swim = EventData.getEventEntity(mHost.app, MonthScreen.eventOn(calendar, 10, "Swim").id);
		assertEquals(ColorEntity.colors[ColorEntity.ColorIndexs.GREEN], swim.titleColor);
		assertFalse(swim.allDay);
		// startDate is in seconds, so it is scaled to milliseconds; year and month are those the
		// month screen shows.
		assertEquals(Device.millis(MonthScreen.month(calendar).year, MonthScreen.month(calendar).month, 10, 9, 0), swim.startDate * 1000L);
		assertEquals(2 * 3600, swim.endDate - swim.startDate);
		assertEquals(2, swim.recurrenceType);
		assertEquals(3, swim.alarmType);
		assertEquals("City pool", swim.location);
		assertEquals("Bring goggles", swim.notes);
		assertEquals(icon.iconEntity.id, swim.iconId);
		// Recurrence type 2 repeats weekly, so the event also shows seven days later.
		assertEquals("Swim", MonthScreen.eventOn(calendar, 17, "Swim").title);
	}

	/** Opens the editor on a row of the day list. */
	private Activity edit(Activity calendar, String title) {
		// A plain press (false) opens the editor, where a long press opens the delete dialog.
		MonthScreen.pressRow(calendar, title, false);
		return MonthScreen.startedFrom(mHost, calendar);
	}

	@Test
	public void eventMovedToTheSyncedCalendarIsCopiedAndTheCopyDeleted() throws Exception {
		MonthScreen.event(mHost.app, "Lunch", 12, 12);
		final Activity calendar = MonthScreen.open(mHost);
		MonthScreen.syncTheCalendar(mHost.app);
		MonthScreen.tapDay(calendar, 12);

		Activity editor = edit(calendar, "Lunch");
		final ViewGroup choices = (ViewGroup) editor.findViewById(R.id.edit_dialog_calendar_color_select);
		// The last colour choice stands for the provider calendar; saving with it writes Lunch
		// into the provider.
		choices.getChildAt(choices.getChildCount() - 1).performClick();
		editor.findViewById(R.id.edit_dialog_save).performClick();
		settle();
		MonthScreen.backTo(calendar, editor);
		assertEquals(Arrays.asList("Lunch"), MonthScreen.providerTitles(mHost.app));

		editor = edit(calendar, "Lunch");
		// Copy asks for confirmation, closes this editor and starts a new editor titled as a copy
		// from the calendar screen.
		editor.findViewById(R.id.edit_dialog_copy_button).performClick();
		settle();
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		settle();
		MonthScreen.backTo(calendar, editor);
		final Activity copy = MonthScreen.startedFrom(mHost, calendar);
		assertEquals(copy.getString(R.string.calendar_event_edit_dialog_copy_title), Screens.text(copy, R.id.dialog_title));
		((EditText) copy.findViewById(R.id.edit_dialog_event_name)).setText("Lunch again");
		copy.findViewById(R.id.edit_dialog_save).performClick();
		settle();
		MonthScreen.backTo(calendar, copy);
		assertEquals(Arrays.asList("Lunch", "Lunch again"), MonthScreen.providerTitles(mHost.app));
		assertEquals(Arrays.asList("Lunch", "Lunch again"), MonthScreen.dayList(calendar));

		editor = edit(calendar, "Lunch again");
		// Deleting the copy removes only it, from the provider and from the day.
		editor.findViewById(R.id.edit_dialog_delete_button).performClick();
		settle();
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		settle();
		MonthScreen.backTo(calendar, editor);
		assertEquals(Arrays.asList("Lunch"), MonthScreen.providerTitles(mHost.app));
		assertEquals(Arrays.asList("Lunch"), MonthScreen.eventsOn(calendar, 12));
		assertEquals(Arrays.asList("Lunch"), MonthScreen.dayList(calendar));
	}

	/** Saves the editor's change to a recurring event for this one only (0) or from this one on (1). */
	private static void saveFor(Activity editor, int choice) {
		editor.findViewById(R.id.edit_dialog_save).performClick();
		settle();
		final ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.event_operations_listview);
		MonthScreen.tap(choices.getChildAt(choice));
	}

	@Test
	public void recurringEventIsChangedForThisOneOnlyOrFromThisOneOn() throws Exception {
		final EventEntity yoga = MonthScreen.event(mHost.app, "Yoga", 3, 7);
		// Type 2 makes the event weekly; the rule string is rebuilt from the type before the
		// update is stored.
		yoga.recurrenceType = 2;
		yoga.updateRecurrenceRuleString();
		new EventData(mHost.app).updateEvent(mHost.app, yoga);
		final Activity calendar = MonthScreen.open(mHost);

		MonthScreen.tapDay(calendar, 10);
		Activity editor = edit(calendar, "Yoga");
		((EditText) editor.findViewById(R.id.edit_dialog_event_name)).setText("Yoga outdoors");
		// Choice 0 renames only the 10th.
		saveFor(editor, 0);
		MonthScreen.backTo(calendar, editor);

		MonthScreen.tapDay(calendar, 17);
		editor = edit(calendar, "Yoga");
		((EditText) editor.findViewById(R.id.edit_dialog_event_name)).setText("Pilates");
		// Choice 1 renames the 17th onward, leaving the 3rd and the already changed 10th alone.
		saveFor(editor, 1);
		MonthScreen.backTo(calendar, editor);

		assertEquals(Arrays.asList("Yoga"), MonthScreen.eventsOn(calendar, 3));
		assertEquals(Arrays.asList("Yoga outdoors"), MonthScreen.eventsOn(calendar, 10));
		assertEquals(Arrays.asList("Pilates"), MonthScreen.eventsOn(calendar, 17));
		assertEquals(Arrays.asList("Pilates"), MonthScreen.eventsOn(calendar, 24));

		MonthScreen.tapDay(calendar, 17);
		editor = edit(calendar, "Pilates");
		editor.findViewById(R.id.edit_dialog_delete_button).performClick();
		settle();
		final ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.event_operations_listview);
		// The first choice deletes just the 17th, once the positive button confirms it.
		MonthScreen.tap(choices.getChildAt(0));
		MonthScreen.tap(ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_posibtn_view));
		MonthScreen.backTo(calendar, editor);
		assertEquals(Collections.emptyList(), MonthScreen.eventsOn(calendar, 17));
		assertEquals(Arrays.asList("Pilates"), MonthScreen.eventsOn(calendar, 24));
	}

	@Test
	public void readOnlyCalendarsEventOpensReadOnly() throws Exception {
		final ContentValues holidays = new ContentValues();
		holidays.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Holidays");
		// Read access only, which the editor shows as a read-only calendar.
		holidays.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
		// The new calendar's id is the last segment of the returned URI.
		final long id = ContentUris.parseId(mHost.app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, holidays));
		final Calendar now = Calendar.getInstance();
		final ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, id);
		event.put(CalendarContract.Events.TITLE, "Founders day");
		event.put(CalendarContract.Events.DTSTART, Device.millis(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 12, 10, 0));
		event.put(CalendarContract.Events.DTEND, Device.millis(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 12, 11, 0));
		// The calendar provider contract requires a time zone on inserted events.
		event.put(CalendarContract.Events.EVENT_TIMEZONE, Device.JST.getID());
		mHost.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		MonthScreen.syncTheCalendar(mHost.app);
		final Activity calendar = MonthScreen.open(mHost);
		MonthScreen.tapDay(calendar, 12);

		final Activity editor = edit(calendar, "Founders day");
		// Save, copy and delete are all hidden for a read-only event.
		for (int button : new int[] { R.id.edit_dialog_save, R.id.edit_dialog_copy_button, R.id.edit_dialog_delete_button }) {
			assertEquals(View.GONE, editor.findViewById(button).getVisibility());
		}
		final ViewGroup choices = (ViewGroup) editor.findViewById(R.id.edit_dialog_calendar_color_select);
		// The last colour choice reads as the read-only label instead of a calendar choice.
		assertEquals(editor.getString(R.string.label_read_only), ((TextView) choices.getChildAt(choices.getChildCount() - 1)).getText().toString());
		final EditText title = (EditText) editor.findViewById(R.id.edit_dialog_event_name);
		title.setText("Holiday");
		// Typed text is not taken, so the title keeps its stored value.
		assertEquals("Founders day", title.getText().toString());
		assertFalse(editor.findViewById(R.id.edit_dialog_date_from_button).isEnabled());
		assertFalse(editor.findViewById(R.id.edit_dialog_alarm_button).isEnabled());
		// Cancelling leaves the provider event unchanged on the 12th.
		editor.findViewById(R.id.edit_dialog_cancel).performClick();
		settle();
		MonthScreen.backTo(calendar, editor);
		assertEquals(Arrays.asList("Founders day"), MonthScreen.eventsOn(calendar, 12));
	}
}
