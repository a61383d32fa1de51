/*
 * Keeps the cal_list table, a local list of calendars with name, color, sync flag and access
 * level, in step with a supplied calendar list, and answers queries over it. syncCalendarList
 * matches stored rows to the supplied list by google_cal_id, gathers deletes, updates and inserts,
 * and applies them only after its reads end. The read methods build CalendarEntity objects or id
 * strings from one six-column projection. The syncable-and-editable queries, getCalendarEntity and
 * isEditable all exclude the same four access levels. All database access goes through
 * PocketCalendarSQLiteOpenHelper.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.ds.db.PocketCalendarSQLiteOpenHelper;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;

public class CalendarListData {
	private static final String TAG = CalendarListData.class.getSimpleName();
	private final String TABLE_NAME = "cal_list";
	/**
	 * Cursor indexes in this class rely on this order: 0 id, 1 google_cal_id, 2 display_name, 3
	 * color, 4 sync_flg, 5 access_level.
	 */
	String[] projection = {"id", "google_cal_id", "display_name", "color", "sync_flg", "access_level" };
	private Context mContext;

	public CalendarListData(Context context) {
		mContext = context;
	}

	/**
	 * カレンダーリストを同期する。
	 * @param calendarEntityList 同期データ
	 */
	public void syncCalendarList(List<CalendarEntity> calendarEntityList) {
		// A null list leaves the table untouched, while an empty list makes every stored row a
		// delete.
		if (calendarEntityList == null) {
			return;
		}

		// IDをキーにしたMapを作る
		HashMap<Integer, CalendarEntity> calendarMap = new HashMap<Integer, CalendarEntity>();
		{
			for (CalendarEntity entity : calendarEntityList) {
				// Keyed by mId. With duplicate ids the last entity wins here, though the insert
				// pass below checks each list entry on its own.
				calendarMap.put(entity.mId, entity);
			}
		}

		SQLiteDatabase db = readableDB();

		// INSERT、UPDATE、DELETE用のリスト
		List<CalendarEntity> insertList = new ArrayList<CalendarEntity>();  // Insert用
		List<CalendarEntity> updateList = new ArrayList<CalendarEntity>();  // Update用
		List<Integer> deleteList = new ArrayList<Integer>();                // Delete用

		try {

			// 登録されているカレンダーをもとに、Android標準アプリカレンダーにあるかどうかをチェック
			Cursor c = db.query(TABLE_NAME, projection, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					// Column 1 is google_cal_id, matched against the supplied entities' mId.
					int id = c.getInt(1);
					String name = c.getString(2);
					int color = c.getInt(3);
					int syncFlg = c.getInt(4);

					CalendarEntity entity = calendarMap.get(id);

					if (entity == null) {
						// カレンダーが無い場合 DELETE
						deleteList.add(id);

					} else if (needUpdate(entity, name, color)) {
						// データの内、１つのデータでも異なるものが存在する場合 UPDATE
						entity.mSyncFlg = syncFlg == 1;
						// The stored sync flag overwrites the incoming one, so a changed name or
						// color does not alter whether the calendar syncs.
						updateList.add(entity);
					}
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}

			// Android標準アプリカレンダーのIDが登録されているかどうかをチェック
			for (CalendarEntity entity : calendarEntityList) {
				String[] args = new String[] {
						String.valueOf(entity.mId)
				};

				String selectionGetCalendarId = "google_cal_id == ?";
				// One query per supplied calendar; a calendar is queued for insert only when no
				// stored row carries its id.
				c = db.query(TABLE_NAME, projection, selectionGetCalendarId, args, null, null, null);

				// 登録されていない場合、INSERTリストに追加
				if (c.getCount() == 0) {
					insertList.add(entity);
				}
				if (c != null) {
					c.close();
				}
			}

		} finally {
			// HashMap メモリ解放
			calendarMap.clear();

			// INSERT
			for (CalendarEntity entity : insertList) {
				// Writes run in finally, after the cursors are closed, so whatever was gathered is
				// still applied if a read throws. Each insert, update and delete is its own
				// statement, outside any transaction.
				insertCalendarList(entity);
			}
			// メモリ解放
			insertList.clear();

			// UPDATE
			for (CalendarEntity entity : updateList) {
				updateCalendarList(entity);
			}
			// メモリ解放
			updateList.clear();

			// DELETE
			for (Integer calendarId : deleteList) {
				deleteCalendarList(calendarId);
			}
			// メモリ解放
			deleteList.clear();
		}
	}

	/**
	 * 表示カレンダーを取得
	 * @param isSync true:同期 false:非同期
	 * @return カレンダーID
	 */
	public String[] getCalendarArray(boolean isSync) {
		// Returns google_cal_id values as strings for rows whose sync_flg matches, ordered by row
		// id. The array is sized from the cursor count, so no match gives an empty array, not
		// null.
		SQLiteDatabase db = readableDB();
		String selection = "sync_flg == ?";
		String[] arg2 = new String[] {
				isSync ? "1" : "0"
		};
		Cursor c = db.query(TABLE_NAME, projection, selection, arg2, null, null, "id asc");
		String[] cals = new String[c.getCount()];
		int i = 0;
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(1);
				cals[i++] = String.valueOf(id);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return cals;
	}

	/**
	 * カレンダーリストを取得
	 * @return カレンダーのリスト
	 */
	public List<CalendarEntity> getCalendarList() {
		List<CalendarEntity> calendars = new ArrayList<CalendarEntity>();
		SQLiteDatabase db = readableDB();

		Cursor c = db.query(TABLE_NAME, projection, null, null, null, null, "id asc");
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(1);
				String name = c.getString(2);
				int color = c.getInt(3);
				int syncFlg = c.getInt(4);
				int accessLevel = c.getInt(5);
				// A stored sync_flg of 1 becomes true; any other value becomes false.
				CalendarEntity entity = new CalendarEntity(id, "", name, color, syncFlg == 1, accessLevel);
				calendars.add(entity);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return calendars;
	}

	/**
	 * 同期対象かつ編集可能なカレンダーのリストを取得
	 */
	public List<CalendarEntity> getCalendarListSyncableAndEditable() {
		List<CalendarEntity> calendars = new ArrayList<CalendarEntity>();
		SQLiteDatabase db = readableDB();
		// Keeps synced rows whose access_level is none of 0, 100, 200 and 300; isEditable rejects
		// the same four values, so the two agree.
		String selection = "sync_flg == 1 and " +
				"(access_level != ? and access_level != ? and access_level != ? and access_level != ?)";
		String[] args = new String[] {
				String.valueOf(0),
				String.valueOf(100),
				String.valueOf(300),
				String.valueOf(200)
		};
		Cursor c = db.query(TABLE_NAME, projection, selection, args, null, null, "id asc");
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(1);
				String name = c.getString(2);
				int color = c.getInt(3);
				int syncFlg = c.getInt(4);
				int accessLevel = c.getInt(5);
				CalendarEntity entity = new CalendarEntity(id, "", name, color, syncFlg == 1, accessLevel);
				calendars.add(entity);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return calendars;
	}

	/**
	 * カレンダーListからMapを生成 ※同期対象かつ編集可能なカレンダー
	 */
	public HashMap<Integer, CalendarEntity> getCalendarMapSyncableAndEditable() {
		// Keyed by mId, which holds google_cal_id. The intermediate list is cleared once its
		// entities are in the map.
		HashMap<Integer, CalendarEntity> calendars = new HashMap<Integer, CalendarEntity>();
		List<CalendarEntity> calendarList = getCalendarListSyncableAndEditable();
		for (CalendarEntity calendarEntity : calendarList) {
			calendars.put(calendarEntity.mId, calendarEntity);
		}
		calendarList.clear();
		return calendars;
	}

	/**
	 * カレンダーListからMapを生成。
	 */
	public HashMap<Integer, CalendarEntity> getCalendarMap() {
		HashMap<Integer, CalendarEntity> calendars = new HashMap<Integer, CalendarEntity>();
		List<CalendarEntity> calendarList = getCalendarList();
		for (CalendarEntity calendarEntity : calendarList) {
			calendars.put(calendarEntity.mId, calendarEntity);
		}
		calendarList.clear();
		return calendars;
	}

	public CalendarEntity getCalendarEntity(int calendarId) {
		// Looks only among synced, editable calendars, so an unknown, unsynced or excluded-level
		// id gives null. Each call runs a fresh query.
		HashMap<Integer, CalendarEntity> calendars = getCalendarMapSyncableAndEditable();
		return calendars.get(calendarId);
	}

	/**
	 * 表示カレンダーを追加
	 * @param entity 追加したいデータ
	 */
	public void insertCalendarList(CalendarEntity entity) {
		LogUtil.i(TAG, "insertCalendar");
		SQLiteDatabase db = writableDB();
		ContentValues values = new ContentValues();
		values.put("google_cal_id"  , entity.mId);
		values.put("display_name"   , entity.mDisplayName);
		values.put("color"          , entity.mColor);
		values.put("sync_flg"       , entity.mSyncFlg ? 1 : 0);
		values.put("access_level"   , entity.mAccessLevel);
		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * 表示カレンダーを更新
	 * @param entity 更新したいデータ
	 */
	public void updateCalendarList(CalendarEntity entity) {
		LogUtil.i(TAG, "updateCalendar");
		SQLiteDatabase db = writableDB();
		ContentValues values = new ContentValues();
		values.put("google_cal_id"  , entity.mId);
		values.put("display_name"   , entity.mDisplayName);
		values.put("color"          , entity.mColor);
		values.put("sync_flg"       , entity.mSyncFlg ? 1 : 0);
		values.put("access_level"   , entity.mAccessLevel);

		String selection = "google_cal_id == ?";
		String[] selectionArgs = new String[]{
				String.valueOf(entity.mId)
		};
		// Matches by google_cal_id, not the row id, so every row with that id is rewritten.
		db.update(TABLE_NAME, values, selection, selectionArgs);
	}

	/**
	 * 表示カレンダーを削除
	 * @param mId 削除したいカレンダーID
	 */
	public void deleteCalendarList(int mId) {
		LogUtil.i(TAG, "updateCalendar");
		SQLiteDatabase db = writableDB();
		String selection = "google_cal_id == ?";
		String[] selectionArgs = new String[]{
				String.valueOf(mId)
		};
		// Removes every row whose google_cal_id equals mId.
		db.delete(TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * カレンダーリストを全削除
	 */
	public void clearCalendarList() {
		SQLiteDatabase db = writableDB();
		// All rows are deleted in one non-exclusive transaction. If setTransactionSuccessful is
		// not reached, endTransaction rolls the delete back.
		db.beginTransactionNonExclusive();
		try {
			db.delete(TABLE_NAME, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Googleカレンダーが編集可能かどうかを取得する
	 * 編集可能とは、アクセスレベルが共有権限・編集権限の場合
	 * @param cal_id カレンダーID
	 * @return true:編集可能 false:編集不可
	 */
	public boolean isEditable(int cal_id) {
		SQLiteDatabase db = readableDB();
		String selection = "google_cal_id == ?";
		String[] arg2 = new String[] {
				String.valueOf(cal_id)
		};
		Cursor cursor = db.query(TABLE_NAME, projection, selection, arg2, null, null, "id asc");
		try {
			// An id with no stored row counts as not editable. Only the first matching row in id
			// order is checked.
			if (cursor.moveToFirst() == false) {
				return false;
			}

			int accessLevel = cursor.getInt(5);

			// アクセス権限はイベント作成と同じく、アクセスレベルが共有権限・編集権限の場合
			if (accessLevel == 0 ||
					accessLevel == 100 ||
					accessLevel == 300 ||
					accessLevel == 200) {
				return false;
			}
			return true;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * DB用データおよびAndroid標準カレンダーのデータのEntity同士でデータが異なるか判定。
	 * @param entity DB用データ
	 * @param name Android標準カレンダー用のデータ
	 * @param color Android標準カレンダー用のデータ
	 * @return 異なる場合 UPDATE通知をする
	 */
	private boolean needUpdate(CalendarEntity entity, String name, int color) {
		// entity is the supplied calendar, while name and color are the stored values. True when
		// the supplied name is non-null and differs, or the colors differ; with a null supplied
		// name only color counts.
		return ((entity.mDisplayName != null && !entity.mDisplayName.equals(name)) || entity.mColor != color);
	}

	/**
	 * 読取用のSQLiteDatabaseを開きます。
	 */
	public SQLiteDatabase readableDB() {
		// Returns the helper's writable database, the same call writableDB makes.
		return PocketCalendarSQLiteOpenHelper.openWritableDB(mContext);
	}

	/**
	 * SQLiteDatabaseを書込可能で開きます。
	 */
	public SQLiteDatabase writableDB() {
		return PocketCalendarSQLiteOpenHelper.openWritableDB(mContext);
	}

}
