/*
 * Restores events from a backup CSV chosen by URI and reports an outcome code to a callback.
 * doInBackground opens the stream and checks the header block row by row through
 * readAppNameAndOther and getInfoValue. It then hands every later row to EventData.insertRecord
 * inside one database transaction. A single BackupImportTaskResultDto passes through every step
 * and collects result, dialog_id and csv_row, so the first failing step decides the outcome. Once
 * the rows are in, event ids are refreshed and the notification timer is restarted.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupImportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;

import calvizo.core.util.StringUtil;

public class BackupImportTask extends CommonUtil.AsyncTaskCompat<Uri, Void, BackupImportTaskResultDto> {
	
	private Context mContext;
	private BackupImportCallback mCallback;
	
	public BackupImportTask(Context context, BackupImportCallback callback) {
		mContext = context;
		mCallback = callback;
	}
	
	@Override
	protected BackupImportTaskResultDto doInBackground(Uri... params) {
		
		// 結果を返すDto
		BackupImportTaskResultDto resultDto = new BackupImportTaskResultDto();
		
		// A missing URI or context returns the Dto as constructed, without setting a dialog code.
		if (params[0] == null || mContext == null) return resultDto;
		
		Resources res = mContext.getResources();
		if (res == null) return resultDto;
		
		// CSVファイル読み込み
		InputStream inputStream = null;
		try {
			// Only params[0] is read and extra URIs are ignored; a URI that cannot be opened ends
			// the task with code 3026 before any transaction starts.
			inputStream = mContext.getContentResolver().openInputStream(params[0]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			resultDto.result = false;
			resultDto.dialog_id = 3026;
			return resultDto;
		}
		
		EventData eventData = new EventData(mContext);
		
		CSVReader reader = null;
		try {
			// The transaction begins before the header is read, so every return below passes
			// through the finally block, which ends it; only a complete read reaches
			// setTransactionSuccessfulDB.
			eventData.beginTransactionDB();
			reader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"));
			
			// 読み込み処理
			readAppNameAndOther(reader, res, resultDto);
			// readAppNameAndOther sets result to true only after all five header rows pass;
			// otherwise its dialog_id and csv_row already describe the failing row.
			if (!resultDto.result) return resultDto;
			
			// カレント行を進めてから次の情報を取得
			resultDto.csv_row++;
			// デフォルトタイムゾーンを取得
			String default_time_zone = getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_default_time_zone));
			
			// カレント行を進めてから次の情報を取得
			resultDto.csv_row++;
			// 次の行→情報（イベント件数）
			getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_event_num));
			// 次の行→→タイトル列
			resultDto.csv_row++;
			// Row 6 is the default time zone and row 7 the event count, which is read and
			// discarded; this call skips row 8, the column titles, so data starts at csv_row 9. If
			// row 6 lacks the expected label, default_time_zone is null and is still passed to
			// insertRecord.
			reader.readNext();
			
			resultDto.result = true;
			
			// データ読み込み
			String[] next_line;
			while ((next_line = reader.readNext()) != null) {
				// csv_row is increased before the insert, so a failure reports the row just read.
				resultDto.csv_row++;
				try {
					// insertRecord may clear resultDto.result to reject a row, and a
					// ParseException is mapped to code 3022; either one stops the import at that
					// row.
					eventData.insertRecord(next_line, default_time_zone, resultDto);
					if (!resultDto.result) return resultDto;
				} catch (ParseException e) {
					e.printStackTrace();
					resultDto.result = false;
					resultDto.dialog_id = 3022;
					return resultDto;
				}
			}
			
			// Reached only when every row was inserted, so the transaction is marked successful
			// before the finally block ends it.
			eventData.setTransactionSuccessfulDB();
			// CSVReaderクローズ
			reader.close();
			// Setting the reader to null keeps the finally block from closing it a second time.
			reader = null;
		} catch (IOException e) {
			// Read errors, including a failure to set up the UTF-8 reader, also map to code 3022.
			resultDto.result = false;
			resultDto.dialog_id = 3022;
			return resultDto;
		} finally {
			eventData.endTransactionDB();
			// CSVReaderクローズ
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		
		// Runs only after a full import, once the transaction has ended, and passes the
		// calendar-id where-string built by CalendarData.
		updateEventDataIds(mContext);
		
		// タイマー再起動
		UserInfoManager.getInstance(mContext).setNotificationIntervalTimer(0L);
		// The stored timer value is cleared to 0L first, then NotificationUtil sets the timer
		// again.
		NotificationUtil.setNotificationIntervalTimer(mContext);
		
		resultDto.result = true;
		// 3021 is the success code; the failure paths above use 3022 to 3026.
		resultDto.dialog_id = 3021;
		
		return resultDto;
	}

	public static void updateEventDataIds(Context mContext) {
		String allVisibleAndSyncedOnIds = 
				CalendarData.getCalendarIdsWhereStr(mContext, "calendar_id");

		EventData eventData = new EventData(mContext);
		eventData.updateEventDataIds(allVisibleAndSyncedOnIds);
	}
	
	/**
	 * アプリ名、バージョン名、フォーマットVer, OS, アイコン履歴を読み込みチェックする
	 * 
	 * @param reader CSVReader
	 * @param res Resources
	 * @param resultDto 結果を返すDto
	 * @throws IOException
	 */
	private void readAppNameAndOther(CSVReader reader, Resources res, BackupImportTaskResultDto resultDto) throws IOException {
		// Rows 1 to 5 must hold the app name, version, format version, OS and icon history, in
		// that order. Each check returns at the first failure, leaving result unchanged and
		// csv_row on the failing row.
		if (res == null || reader == null) return;
		
		// 1行目から情報を取得
		resultDto.csv_row = 1;
		
		// 行→情報（アプリ名）
		String app_name = getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_app_name));
		// 不正なファイルの可能性大
		if (app_name == null || !app_name.equals(res.getString(R.string.app_name))) {
			resultDto.dialog_id = 3024;
			return;
		}
		// カレント行を進めてから次の情報を取得
		resultDto.csv_row++;
		
		// 次の行→情報（バージョン名）
		String version_name = getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_version_name));
		if (version_name == null) {
			resultDto.dialog_id = 3024;
			return;
		}
		// カレント行を進めてから次の情報を取得
		resultDto.csv_row++;
		
		// 次の行→情報（フォーマットVer.）
		String format_ver = getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_format_ver));
		if (format_ver == null) {
			resultDto.dialog_id = 3024;
			return;
		}
		
		// フォーマットバージョンチェック
		if ("1.0.0".compareTo(format_ver) < 0) {
			// This is plain string order, so "1.0.1" or "2" sort after "1.0.0" and are rejected
			// with 3023, while "1.0.0" and "0.9" pass.
			resultDto.dialog_id = 3023;
			return;
		}
		// カレント行を進めてから次の情報を取得
		resultDto.csv_row++;
		
		// 次の行→情報（OS）
		String os = getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_os));
		// 不正なファイルの可能性
		if (os == null || !os.equals("Android")) {
			// The OS value must be exactly "Android"; any other value, or a missing one, gives
			// 3025.
			resultDto.dialog_id = 3025;
			return;
		}
		// カレント行を進めてから次の情報を取得
		resultDto.csv_row++;
		
		// 次の行→情報（アイコン履歴）
		String icon_history = getInfoValue(reader.readNext(), res.getString(R.string.label_support_backup_file_icon_history));
		// 不正なファイルの可能性大
		if (icon_history == null) {
			resultDto.dialog_id = 3024;
			return;
		}
		// 取得したアイコン履歴を他と統合させPrefに保存
		setIconHistory(icon_history);
		
		// アプリ名、バージョン名、フォーマットVer, OS, アイコン履歴の読み込み成功
		resultDto.result = true;
	}
	
	/**
	 * アイコン履歴をPrefに保存する(既存の履歴と結合)
	 * 
	 * @param icon_history
	 */
	private void setIconHistory(String icon_history) {

		//CSVの履歴を展開してNULLや空文字のチェックを行う
		if(TextUtils.isEmpty(icon_history))
			return;

		// The backup separates icon ids with '|', while the preference stores them separated by
		// commas.
		String[] new_histories = icon_history.split("\\|");
		if(new_histories == null || new_histories.length <= 0)
			return;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// LinkedHashMap keeps insertion order, and putting an existing key again does not move it,
		// so stored ids stay first and each duplicate keeps its first position.
		Map<String, String> mapIconId = new LinkedHashMap<String, String>();

		//SharedPreferencesから、既存の履歴を展開して
		//Mapへ格納(重複した分は取り除かれる)
		String sp_history = sp.getString("EVENT_ICON_HISTORY", "");
		String[] sp_histories = sp_history.split(",");
		for(String sp_icon_id : sp_histories){

			// Empty stored entries are skipped, such as the single "" produced by splitting an
			// empty preference.
			if(!sp_icon_id.equals("")){
				mapIconId.put(sp_icon_id, sp_icon_id);
			}
		}

		//CSVの履歴をMapへ追加
		for (String src_icon_id : new_histories) {

			mapIconId.put(src_icon_id, src_icon_id);

		}

		//Mapから最大24個を配列へ格納
		String[] arrIconId = new String[mapIconId.size()];
		int cnt = 0;

		for (String key : mapIconId.keySet()) {
			
			arrIconId[cnt] = mapIconId.get(key);
			cnt++;
			// At most 24 ids are kept, stored ones first: with 20 stored ids and 10 new distinct
			// ones, only the first 4 new ids fit.
			if (cnt >= 24) {

				break;
			}
		}

		//配列をカンマ区切り文字へ変換
		String joinedIconId = StringUtil.join(arrIconId, ",");

		//SharedPreferencesへ保存する
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("EVENT_ICON_HISTORY", joinedIconId);
		// commit writes synchronously on the thread running the import.
		edit.commit();
		
	}
	
	/**
	 * 文字配列から情報キー（キーワード）の情報値だけを取得する
	 * 
	 * @param line 文字配列
	 * @param key 情報キー
	 * @return VALUE（タイトル＋各種値）
	 */
	private String getInfoValue(String[] line, String key) {
		if (line != null && line.length > 0) {
			// Only the first cell is split on ':', and the part before the first colon must equal
			// the label. For example, "OS:Android" gives "Android", while "OS" or "OS:a:b" give
			// "". A different label, or a null or empty row, gives null.
			String[] infoText = line[0].split(":");
			if (infoText[0] == null || !infoText[0].equals(key)) {
				return null;
			} else {
				if (infoText.length != 2) {
					return ""; // タイトル以外（取得したいもの）が無い場合は空文字とする
				} else {
					return (infoText[1] != null && infoText[1].length() > 0 ? infoText[1] : "");
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(BackupImportTaskResultDto result) {
		// The outcome reaches the caller only through the callback; if none was set, it is
		// dropped.
		if (mCallback != null) {
			mCallback.onFinishBackupImportTask(result);
		}
	}
	
	public interface BackupImportCallback {
		public void onFinishBackupImportTask(BackupImportTaskResultDto result);
	}

}
