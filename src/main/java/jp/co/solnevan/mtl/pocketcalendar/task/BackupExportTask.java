/*
 * Exports all events to PocketCalBackup.csv in a backup folder under the app's external files
 * directory, on a background thread. doInBackground copies sync IDs and checks that external
 * storage is mounted, writable and has at least 10 MB free. It then writes the header rows and one
 * row per event from EventData. Cancellation is checked between steps and returns null, and a
 * finally block deletes the partly written file unless the export completed. Failures return
 * result false with a dialog_id; success returns result true with the file path.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.TimeZone;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupExportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

import calvizo.core.util.ToastUtil;

/**
 * バックアップ(エクスポート)用のタスク.
 */
public class BackupExportTask extends
	CommonUtil.AsyncTaskCompat<Void,
		Void, BackupExportTaskResultDto> {

	/** クラス名. */
	public static final String TAG = BackupExportTask.class.getSimpleName();

	/** 容量の下限. */
	private static final long MIN_FREE_BYTE_SIZE = 10 * 1024 * 1024; //10M

	/** コールバック. */
	private BackupExportCallback mCallback;

	/** コンテキスト. */
	private Context mContext;


	/**
	 * 本タスククラスの純粋なコールバック.
	 */
	public interface BackupExportCallback {

		/**
		 * バックアップ(エクスポート)が完了したことを通知する.
		 *
		 * @param ret 終了コード
		 */
		public void onFinishBackupExportTask(BackupExportTaskResultDto ret);
	}

	/**
	 * Instantiates a new backup export task.
	 *
	 * @param context the context
	 * @param callback the callback
	 */
	public BackupExportTask(
			final Context context,
			final BackupExportCallback callback) {
		this.mContext = context;
		this.mCallback = callback;
	}

	@Override
	protected void onCancelled() {
		ToastUtil.showToast(mContext, R.string.label_toast_message_backup_export_cancelled);
		super.onCancelled();
	}

	@Override
	protected BackupExportTaskResultDto doInBackground(
			final Void... params) {
		// Every non-cancelled exit returns this DTO filled in; a cancelled exit returns null
		// instead, which onPostExecute passes on as is.
		BackupExportTaskResultDto resultDto = new BackupExportTaskResultDto();
		if (isCancelledCompat()) {
			resultDto = null;
			return resultDto;
		}

		CSVWriter csvWriter = null;//exportしたいテキストをCSV形式で出力する準備
		String fileName = null;

		try {
			final EventData eventData = new EventData(this.mContext);
			// copySyncId runs before any storage check, so it happens even when the export later
			// stops for storage reasons.
			eventData.copySyncId();

			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			String externalStatus = Environment.getExternalStorageState();
			// Removed or unmounted storage yields dialog_id 2011, and read-only storage yields
			// 2013.
			if (Environment.MEDIA_REMOVED.equals(externalStatus)
					|| Environment.MEDIA_UNMOUNTED.equals(externalStatus)) {
				resultDto.result = false;
				resultDto.dialog_id = 2011;
				return resultDto;
			}

			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStatus)) {
				resultDto.result = false;
				resultDto.dialog_id = 2013;
				return resultDto;
			}

			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			final long external = Environment.getExternalStorageDirectory().getFreeSpace();
			// Free space below MIN_FREE_BYTE_SIZE (10 × 1024 × 1024 = 10,485,760 bytes) on the
			// primary external storage yields dialog_id 2012.
			if (external < MIN_FREE_BYTE_SIZE) {
				resultDto.result = false;
				resultDto.dialog_id = 2012;
				return resultDto;
			}

			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			final File dir = this.mContext.getExternalFilesDir(null);
			final File backupdir = new File(dir.getAbsolutePath() + File.separator + "backup");
			if (!backupdir.exists()) {
				backupdir.mkdirs();
			}
			// The name is fixed, so FileOutputStream truncates and replaces any previous backup of
			// the same name.
			fileName = backupdir.getAbsolutePath() + File.separator + "PocketCalBackup.csv";

		    csvWriter = new CSVWriter(new OutputStreamWriter(
		        new FileOutputStream(fileName),"UTF-8"));

			int count = eventData.getCount();

			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			this.writeAppNameAndOther(csvWriter, count);

			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			String[] csvRecord;

			// Rows are pulled until getCsvRecord returns null. A cancel after any row leaves
			// fileName set, so the finally block deletes the partial file.
			do {
				csvRecord = eventData.getCsvRecord();
				if (csvRecord == null) {
				    break;
				}
				csvWriter.writeNext(csvRecord);

				if (isCancelledCompat()) {
					resultDto = null;
					return resultDto;
				}

			} while (true);

			csvWriter.flush();
			csvWriter.close();
			// Nulling the writer after close keeps the finally block from closing it a second
			// time.
			csvWriter = null;


			if (isCancelledCompat()) {
				resultDto = null;
				return resultDto;
			}

			resultDto.result = true;
			resultDto.file_path = fileName;
			// Clearing fileName marks the export complete so the finally block keeps the file; any
			// other exit after fileName is assigned deletes it.
			fileName = null;

		} catch (IOException e) {
			// An IOException while opening or writing gives result false with dialog_id 2014, and
			// the finally block then removes the file.
			this.errorCatch(e);
			resultDto.result = false;
			resultDto.dialog_id = 2014;
		} finally {
			// 未完了の場合は書き込み途中のファイルを削除する
			try {
				// The writer is closed before the file is deleted, and any failure here is
				// swallowed so the method still returns resultDto.
				if (csvWriter != null) {
					csvWriter.close();
				}
				if (fileName != null) {
					new File(fileName).delete();
				}
			} catch (Exception e) {
			}
		}
		return resultDto;
	}

	/**
	 * キャッチしたエラーに対する処理を行う.
	 *
	 * @param e the e
	 */
	private void errorCatch(final Exception e) {
		e.printStackTrace();
	}

	/**
	 * アプリ名などの系を追加する.
	 * @param csvWriter 書き込み先
	 * @param count 予定件数
	 * @throws IOException 書き込みに失敗した場合
	 */
	private void writeAppNameAndOther(final CSVWriter csvWriter,final int count) throws IOException {
		// With no context, writer or resources, no header rows are written and the export goes on
		// with event rows only.
		if (this.mContext == null
				|| csvWriter == null) {
			return;
		}
		final Resources res = this.mContext.getResources();
		if (res == null) {
			return;
		}

		String [] csvRecord = {res.getString(R.string.label_support_backup_file_app_name)
				+ ":" + res.getString(R.string.app_name)};
		csvWriter.writeNext(csvRecord);

		try {
			csvRecord = new String[]{res.getString(R.string.label_support_backup_file_version_name)
					+ ":" + this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionName};
		} catch (PackageManager.NameNotFoundException e) {
		}
		csvWriter.writeNext(csvRecord);

		csvRecord = new String[1];
		csvRecord[0] = res.getString(R.string.label_support_backup_file_format_ver)
				+ ":" + "1.0.0";
		csvWriter.writeNext(csvRecord);

		csvRecord = new String[1];
		csvRecord[0] = res.getString(R.string.label_support_backup_file_os)
				+ ":" + "Android";
		csvWriter.writeNext(csvRecord);

		csvRecord = new String[1];
		String strIconIds = res.getString(R.string.label_support_backup_file_icon_history) + ":";
		final SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(
				this.mContext);

		// カンマでアイコンIDを分離し"|"で保存する
		String[] iconIdStrings = spf.getString(
				"EVENT_ICON_HISTORY", "").split(",");
		for (String iconId : iconIdStrings) {
			if (iconId.equals("")) {
				continue;
			}
			strIconIds = strIconIds + iconId + "|";
		}

		csvRecord[0] = strIconIds;
		csvWriter.writeNext(csvRecord);

		csvRecord = new String[1];
		csvRecord[0] = res.getString(R.string.label_support_backup_file_default_time_zone)
				+ ":" + TimeZone.getDefault().getID();
		csvWriter.writeNext(csvRecord);

		csvRecord = new String[1];
		csvRecord[0] = res.getString(R.string.label_support_backup_file_event_num)
				+ ":" + count;
		csvWriter.writeNext(csvRecord);


		// The column title row comes from a string array resource and sits between the label:value
		// rows and the event rows.
		csvRecord = res.getStringArray(R.array.label_support_backup_file_event_titles);
		csvWriter.writeNext(csvRecord);



	}

	@Override
	protected void onPostExecute(
			final BackupExportTaskResultDto resultDto) {

		// resultDto may be null here, and unlike the API tasks no result-false substitute is made
		// before the callback.
		if (this.mCallback != null) {
			this.mCallback.onFinishBackupExportTask(resultDto);
		}
	}


}
