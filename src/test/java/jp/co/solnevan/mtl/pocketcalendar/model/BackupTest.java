/*
 * Exports calendar events to a CSV file with BackupExportTask and reads files back with
 * BackupImportTask, checking the round trip and the error results. Both tasks report through
 * callbacks that fill mExported or mImported, and the tests poll until the field is non-null. A
 * second import therefore needs mImported reset to null first. setUp makes a Japan device with a
 * calendar and marks external storage as mounted before any export runs.
 */
package jp.co.solnevan.mtl.pocketcalendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupExportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupImportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.task.BackupExportTask;
import jp.co.solnevan.mtl.pocketcalendar.task.BackupImportTask;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import testsupport.Device;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private Application mApp;
	/**
	 * Null until the export callback runs; the wait in the test depends on that.
	 */
	private BackupExportTaskResultDto mExported;
	private BackupImportTaskResultDto mImported;

	@Before
	public void setUp() {
		Device.newProcessInJapan();
		mApp = RuntimeEnvironment.getApplication();
		Device.withCalendar(mApp);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Waits on mImported becoming non-null, so the caller must clear it before every import after
	 * the first.
	 */
	private void importFile(File file) throws Exception {
		new BackupImportTask(mApp, new BackupImportTask.BackupImportCallback() {
			@Override
			public void onFinishBackupImportTask(BackupImportTaskResultDto result) {
				mImported = result;
			}
		}).execute(Uri.fromFile(file));
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return mImported != null;
			}
		});
	}

	/**
	 * Counts the events on one day of the March 2026 grid (Sunday-first, as in CalendarDataTest).
	 * It returns 0 when that day's events are null and -1 when the day is not in the grid.
	 */
	private int eventsOn(int month, int dayOfMonth) {
		for (DayEntity day : new CalendarData(mApp).getDisplayDaysOfMonth(2026, 3, 0)) {
			if (day.month == month && day.day == dayOfMonth) {
				return day.events == null ? 0 : day.events.size();
			}
		}
		return -1;
	}

	@Test
	public void exportedEventsComeBackOnImport() throws Exception {
		final EventEntity event = RecyclerEventEntity.getInstance(mApp).getOrCreateObject();
		// Start time goes in seconds: the millisecond value from Device.millis divided by 1000 and
		// cast to int, for 28 March 2026.
		event.setValues("Hanami", (int) (Device.millis(2026, 3, 28, 0, 0) / 1000), 27, 0, mApp);
		new EventData(mApp).insertEvent(mApp, event);

		new BackupExportTask(mApp, new BackupExportTask.BackupExportCallback() {
			@Override
			public void onFinishBackupExportTask(BackupExportTaskResultDto ret) {
				mExported = ret;
			}
		}).execute();
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return mExported != null;
			}
		});
		// A successful export reports dialog id 0 with result true.
		assertEquals(0, mExported.dialog_id);
		assertTrue(mExported.result);
		final File csv = new File(mExported.file_path);
		// The file is read as UTF-8 and must contain the event title.
		assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).contains("Hanami"));

		// Deleting first leaves the day empty, so the count of 1 after import can only come from
		// the file.
		new EventData(mApp).deleteEvent(mApp, event);
		assertEquals(0, eventsOn(3, 28));
		importFile(csv);
		// This successful import reports dialog id 3021.
		assertEquals(3021, mImported.dialog_id);
		assertEquals(1, eventsOn(3, 28));
	}

	@Test
	public void damagedFilesEndInTheirErrorDialogs() throws Exception {
		final File notOurs = new File(mApp.getCacheDir(), "other.csv");
		final FileOutputStream out = new FileOutputStream(notOurs);
		// A CSV whose header and rows are not the app's format: the import fails with dialog id
		// 3024.
		out.write("\"name\",\"phone\"\n\"Ken\",\"03\"\n".getBytes(StandardCharsets.UTF_8));
		out.close();
		importFile(notOurs);
		assertFalse(mImported.result);
		assertEquals(3024, mImported.dialog_id);

		// Reset so importFile waits for the new result instead of returning on the old one at
		// once.
		mImported = null;
		// The file is never created, giving dialog id 3026.
		importFile(new File(mApp.getCacheDir(), "missing.csv"));
		assertEquals(3026, mImported.dialog_id);
	}
}
