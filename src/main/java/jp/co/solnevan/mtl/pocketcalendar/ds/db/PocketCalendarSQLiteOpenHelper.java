package jp.co.solnevan.mtl.pocketcalendar.ds.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.solnevan.mtl.pocketcalendar.ds.columns.EventsTable;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;

/**
 * DBを作成するためのヘルパクラス
 */
public class PocketCalendarSQLiteOpenHelper extends SQLiteOpenHelper {
    // データベース名
    final static String DB = "pocket_calendar.db";
    /**
     * Stored schema version at or below which the events table lacks event_timezone; onUpgrade
     * compares oldVersion against it.
     */
    private static final int V112_DB_VER = 1;
    /**
     * Stored schema version at or below which the events table lacks _sync_id.
     */
    private static final int V130_31_DB_VER = 3;
    /**
     * Version handed to SQLiteOpenHelper; when the stored version is lower, onUpgrade runs with
     * the stored value as oldVersion.
     */
    private static final int DB_VERSION = 4;
    final static String CREATE_CAL_LIST_TABLE = "CREATE TABLE IF NOT EXISTS cal_list ("
        + "id integer primary key autoincrement,"
        + "google_cal_id integer,"
        + "display_name text,"
        + "color integer,"
        + "sync_flg integer,"
        + "access_level integer);";
    final static String CREATE_COLOR_LIST_TABLE = "CREATE TABLE IF NOT EXISTS color_list ("
        + "id integer primary key,"
        + "display_name integer,"
        + "color integer);";

    /**
     * Shared by openReadableDB and openWritableDB, so whichever opens first decides which handle
     * later readable callers receive.
     */
    private static SQLiteDatabase mDatabase = null;

    private static PocketCalendarSQLiteOpenHelper mOpenHelper = null;

    /**
     * Returns null for a null context; otherwise reuses the cached handle, even one that was
     * opened writable.
     */
    public static SQLiteDatabase openReadableDB(Context ctxt) {
        if (ctxt == null) {
            return null;
        }
        if (mOpenHelper == null) {
            mOpenHelper = new PocketCalendarSQLiteOpenHelper(ctxt);
        }
        if (mDatabase == null) {
            mDatabase = mOpenHelper.getReadableDatabase();
        }
        return mDatabase;

    }

    public static SQLiteDatabase openWritableDB(Context ctxt) {
        if (ctxt == null) {
            return null;
        }
        // The cached handle may be read-only if it came from openReadableDB. It is closed and
        // dropped so that a writable one is opened below in its place.
        if (mDatabase != null && mDatabase.isReadOnly()) {
            mDatabase.close();
            mDatabase = null;
        }

        if (mOpenHelper == null) {
            mOpenHelper = new PocketCalendarSQLiteOpenHelper(ctxt);
        }
        if (mDatabase == null) {
            mDatabase = mOpenHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public PocketCalendarSQLiteOpenHelper(final Context ctxt) {
        super(ctxt, DB, null, DB_VERSION);
    }

    /**
     * 初回起動時にテーブルを作成する
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.i(PocketCalendarSQLiteOpenHelper.class.getSimpleName(), "onCreate");

        if (!existsColumn(db, EventsTable.TABLE_NAME, EventsTable.Column.TITLE_COLOR)) {
            // データベースを新規作成する
            db.execSQL(EventsTable.CREATE_TABLE);
            // ユニークインデックスを作成する
            db.execSQL(EventsTable.CREATE_UNIQUE_INDEX);

            db.execSQL(CREATE_CAL_LIST_TABLE);
            db.execSQL(CREATE_COLOR_LIST_TABLE);

            // All color rows are committed together; if an insert throws, endTransaction runs
            // without setTransactionSuccessful and the rows are rolled back.
            db.beginTransaction();// トランザクション開始

            try {
                // カラーリストテーブル情報を書き込む
                for (int i = 0; i < ColorEntity.colors.length; i++) {
                    ContentValues values = new ContentValues();
                    // The row id is the array index (entry 0 gets id 0), and namesRes holds ints,
                    // which go into the integer display_name column.
                    values.put("id", i);
                    values.put("display_name", ColorEntity.namesRes[i]);
                    values.put("color", ColorEntity.colors[i]);
                    db.insert("color_list", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();// トランザクション終了
            }
        }
    }

    /**
     * アプリアップデート時に、カラムを追加する(重複時には更新しない)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Example: with stored version 1 both blocks run, and with stored version 3 only the
        // _sync_id block runs. The existsColumn check keeps ALTER TABLE from failing on a
        // duplicate column.
        if (oldVersion <= V112_DB_VER && !existsColumn(db, EventsTable.TABLE_NAME, EventsTable.Column.EVENT_TIMEZONE)) {
            // 旧バージョンにはなかったカラムの追加
            db.execSQL("ALTER TABLE events ADD COLUMN event_timezone TEXT");
        }
        if (oldVersion <= V130_31_DB_VER && !existsColumn(db, EventsTable.TABLE_NAME, EventsTable.Column._SYNC_ID)) {
            // 旧バージョンにはなかったカラムの追加
            db.execSQL("ALTER TABLE events ADD COLUMN _sync_id TEXT");
        }
    }

    /**
     * テーブルにカラムが存在するかを確かめる
     *
     * @param TableName
     *            チェックするテーブル
     * @param columnName
     *            チェックするカラム
     */
    private boolean existsColumn(SQLiteDatabase db, String TableName, String columnName) {

        // table_info returns one row per column, and column 1 of each row is the column name; the
        // table name is concatenated straight into the SQL.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + TableName + ")", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // The comparison is case-sensitive.
                    if (columnName.equals(cursor.getString(1))) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * テーブルにインデックスが存在するかを確かめる
     *
     * @param TableName
     *            チェックするテーブル
     * @param indexName
     *            チェックするインデックス名
     */
    public static boolean existsIndex(SQLiteDatabase db, String TableName, String indexName) {

        // Static, so it works on any open database without a helper instance; column 1 of each
        // index_list row is the index name.
        Cursor cursor = db.rawQuery("PRAGMA index_list(" + TableName + ")", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (indexName.equals(cursor.getString(1))) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return false;
    }
}
