package testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import jp.co.solnevan.mtl.pocketcalendar.R;

/** What a user sees and taps on a screen. */
public final class Screens {

	private Screens() {
	}

	/** The view a layout names by an id that the code builds from a name. */
	public static View byName(Activity screen, String idName) {
		return screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The title of the message dialog on top, or null when none shows. */
	public static String dialogTitle() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		final TextView title = (TextView) dialog.findViewById(R.id.message_dialog_title_view);
		return title == null ? null : title.getText().toString();
	}

	public static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_message_view)).getText().toString();
	}

	/** Taps a button of the message dialog on top. */
	public static void tapDialog(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}
}
