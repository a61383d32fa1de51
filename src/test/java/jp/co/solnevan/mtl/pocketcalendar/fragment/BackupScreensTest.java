/*
 * Exercises the backup screen reached from the support menu. It covers exporting events as a mail
 * attachment, importing that file again by opening it in the launcher activity, the failure
 * dialogs for removed or read-only storage, the permission request, and the error shown for a file
 * that is not a backup. setUp marks the guide as read, grants WRITE_EXTERNAL_STORAGE and mounts
 * external storage, so each test starts on a writable device and changes only what it examines.
 * Dialogs are awaited by title through Waits.until, since they appear only once the work behind
 * them is done.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Callable;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.CalendarFragmentActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import testsupport.Device;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

	@Rule
	public final Host mHost = new Host();
	private Flow mFlow;

	@Before
	public void setUp() throws Exception {
		mFlow = new Flow(mHost);
		UserInfoManager.getInstance(mHost.app).setReadGuide(true);
		shadowOf(mHost.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Activity openBackup() {
		// Opens the support screen, clicks its backup item and drains the looper so the backup
		// screen is in place before any button is clicked.
		final Activity screen = mFlow.open(R.id.setting_menu_support);
		screen.findViewById(R.id.support_menu_backup).performClick();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static void waitForDialog(final String title) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				// The expected title is the receiver, so no dialog yet (a null title) simply means
				// keep waiting.
				return title.equals(Screens.dialogTitle());
			}
		});
	}

	private static String dialogMessage() {
		// Assumes the latest dialog is a message dialog with this view; any other dialog fails
		// with an exception rather than an assertion.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_message_view)).getText().toString();
	}

	/** The launcher activity opened on a file, as a mail app opens an attachment. */
	private Activity openFile(Uri file) {
		final Intent view = new Intent(Intent.ACTION_VIEW, file);
		// Points the view intent at the package's launch activity, as a mail app would when
		// opening an attachment.
		view.setComponent(mHost.app.getPackageManager().getLaunchIntentForPackage(mHost.app.getPackageName()).getComponent());
		return mHost.start(view);
	}

	@Test
	public void exportMailsTheEventsAndOpeningTheFileImportsThem() throws Exception {
		final Calendar today = Calendar.getInstance();
		final EventEntity event = RecyclerEventEntity.getInstance(mHost.app).getOrCreateObject();
		// Midnight today, stored as whole seconds in an int.
		event.setValues("Hanami", (int) (Device.millis(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 0, 0) / 1000), 27, 0, mHost.app);
		new EventData(mHost.app).insertEvent(mHost.app, event);

		final Activity screen = openBackup();
		screen.findViewById(R.id.backup_mail_btn).performClick();
		// Exporting starts the mail activity asynchronously, so the test waits until something has
		// been started.
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mHost.app).peekNextStartedActivity() != null;
			}
		});
		final Intent mail = shadowOf(mHost.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(screen.getString(R.string.label_support_backup_export_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		final Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		final InputStream in = mHost.app.getContentResolver().openInputStream(attached);
		// With "\A" as the delimiter, Scanner returns the whole stream as one token; an empty
		// attachment would throw instead.
		final String csv = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(csv.contains("Hanami"));

		// Deleting the original means its later reappearance in the day panel can come only from
		// the import.
		new EventData(mHost.app).deleteEvent(mHost.app, event);
		final Activity splash = openFile(attached);
		waitForDialog(splash.getString(R.string.label_dialog_title_backup_import_successful));
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		// Confirming the success dialog must lead on to the calendar screen.
		final Activity calendar = mHost.follow(splash);
		assertTrue(calendar instanceof CalendarFragmentActivity);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.dayPanelTitles(calendar).contains("Hanami");
			}
		});
	}

	@Test
	public void exportWithoutPermissionOrWritableStorageTellsWhy() throws Exception {
		final Activity screen = openBackup();
		// Storage is changed after the screen opens, so the click sees the new state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.backup_mail_btn).performClick();
		waitForDialog(screen.getString(R.string.label_dialog_title_backup_export_failed));
		assertEquals(screen.getString(R.string.label_dialog_message_backup_export_sd_card_removed), dialogMessage());
		Screens.tapDialog(R.id.message_dialog_posibtn_view);

		// The failure title is the same as before, so only the message tells removed storage from
		// read-only storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		screen.findViewById(R.id.backup_mail_btn).performClick();
		waitForDialog(screen.getString(R.string.label_dialog_title_backup_export_failed));
		assertEquals(screen.getString(R.string.label_dialog_message_backup_export_folder_read_only), dialogMessage());
		Screens.tapDialog(R.id.message_dialog_posibtn_view);

		// Denied last: the click then asks for the permission instead of showing a dialog, seen
		// through the last permission request.
		shadowOf(mHost.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.findViewById(R.id.backup_mail_btn).performClick();
		assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void aDamagedBackupShowsItsErrorAndClosesTheApp() throws Exception {
		// A two-column CSV with one row is readable but is not a backup.
		final File other = new File(mHost.app.getCacheDir(), "contacts.csv");
		final FileOutputStream out = new FileOutputStream(other);
		out.write("\"name\",\"phone\"\n\"Ken\",\"03\"\n".getBytes(StandardCharsets.UTF_8));
		out.close();
		final Activity splash = openFile(Uri.fromFile(other));
		// The user leaves and comes back while the file is read: the app still waits for the answer.
		mHost.comeBackTo(splash);
		waitForDialog(splash.getString(R.string.label_dialog_title_backup_import_failed));
		// Only the start of the message is fixed; the rest may add detail.
		assertTrue(dialogMessage().startsWith(splash.getString(R.string.label_dialog_message_backup_import_cant_be_used)));
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
		// follow returns the splash itself, so no further activity was started after the app
		// closed.
		assertTrue(mHost.follow(splash) == splash);
	}
}
