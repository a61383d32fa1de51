/*
 * Reads and taps what the activities built by Host show, for assertions. The casts assume the view
 * types, so a missing or different view fails with NullPointerException or ClassCastException.
 */
package testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;

/** What a user sees and taps on a screen. */
public final class Screens {

	private Screens() {
	}

	/** The view a layout names by an id that the code builds from a name. */
	public static View byName(Activity screen, String idName) {
		// getIdentifier gives 0 when no id of that name exists.
		return screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The titles of the events the day panel lists. */
	public static List<String> dayPanelTitles(Activity calendar) {
		final ListView list = (ListView) calendar.findViewById(R.id.list_events);
		final List<String> titles = new ArrayList<String>();
		// The adapter is checked on every pass, so a list without one gives an empty list; items
		// whose isDummy is true are left out.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			final EventEntity event = (EventEntity) list.getAdapter().getItem(i);
			if (!event.isDummy) {
				titles.add(event.title);
			}
		}
		return titles;
	}

	/** The title of the message dialog on top, or null when none shows. */
	public static String dialogTitle() {
		// A dismissed dialog can still be the latest, so only one that is showing counts.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// Null also when the dialog has no such title view.
		final TextView title = (TextView) dialog.findViewById(R.id.message_dialog_title_view);
		return title == null ? null : title.getText().toString();
	}

	public static String dialogMessage() {
		// Unlike dialogTitle, throws NullPointerException when no dialog has been shown.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_message_view)).getText().toString();
	}

	/** Taps a button of the message dialog on top. */
	public static void tapDialog(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}
}
