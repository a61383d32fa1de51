package jp.co.solnevan.mtl.pocketcalendar.ds.columns;

/**
 * イベントリストテーブル
 */
public class EventsTable {

    // イベントリストテーブル名
    public static final String TABLE_NAME = "events";
    // プラポケのイベントが存在するかを検索するためので固有キーのインデックス名
    public static final String UNIQUE_INDEX_NAME = "unique_index_events";

    /**
     * カラム定義
     */
    public static final class Column {
        // プライマリID（プラポケ内ID）
        public static final String ID = "id";
        // タイトル
        public static final String TITLE = "title";
        // タイトルの色
        public static final String TITLE_COLOR = "title_color";
        // 終日フラグ
        public static final String ALL_DAY = "all_day";
        // 開始日時
        public static final String START_DATE = "start_date";
        // 終了日時
        public static final String END_DATE = "end_date";
        // アイコンID
        public static final String ICON_ID = "icon_id";
        // 場所
        public static final String LOCATION = "location";
        // 作成時のタイムゾーン
        public static final String EVENT_TIMEZONE = "event_timezone";
        // メモ
        public static final String NOTES = "notes";
        // アラームタイプ
        public static final String ALARM_TYPE = "alarm_type";
        // 繰り返しタイプ
        public static final String RECURRENCE_TYPE = "recurrence_type";
        // 繰り返し終了日時
        public static final String RECURRENCE_END_DATE = "recurrence_end_date";
        // 例外日リスト
        public static final String RECURRENCE_EXCEPTIONS = "recurrence_exceptions";
        // 例外の繰り返し指定（RRULE）
        public static final String RECURRENCE_EXCEPTION_RULE = "recurrence_exception_rule";
        // 繰り返し日時リスト（リピート終了までの繰り返し日時）
        public static final String RECURRENCE_DATES = "recurrence_dates";
        // 繰り返し指定（RRULE）
        public static final String RECURRENCE_RULE = "recurrence_rule";
        // 作成日（ID）
        public static final String CREATION_DATE = "creation_date";
        // GoogleカレンダーイベントID
        public static final String GOOGLE_EVENT_ID = "google_event_id";
        // カレンダータイプ
        public static final String CAL_TYPE = "cal_type";
        // カレンダーID
        public static final String CAL_ID = "cal_id";
        // gsync ID
        public final static String _SYNC_ID = "_sync_id";
    }


    // イベントリストテーブル生成SQL
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + Column.ID + " INTEGER PRIMARY KEY autoincrement, "
            + Column.TITLE + " TEXT,"
            + Column.TITLE_COLOR + " INTEGER,"
            + Column.ALL_DAY + " INTEGER,"
            + Column.START_DATE + " INTEGER,"
            + Column.END_DATE + " INTEGER,"
            + Column.ICON_ID + " INTEGER,"
            + Column.LOCATION + " TEXT,"
            + Column.EVENT_TIMEZONE + " TEXT,"
            + Column.NOTES + " TEXT,"
            + Column.ALARM_TYPE + " INTEGER,"
            + Column.RECURRENCE_TYPE + " INTEGER,"
            + Column.RECURRENCE_END_DATE + " INTEGER,"
            + Column.RECURRENCE_EXCEPTIONS + " TEXT,"
            + Column.RECURRENCE_EXCEPTION_RULE + " TEXT,"
            + Column.RECURRENCE_DATES + " TEXT,"
            + Column.RECURRENCE_RULE + " TEXT,"
            + Column.CREATION_DATE + " INTEGER,"
            + Column.GOOGLE_EVENT_ID + " INTEGER,"
            + Column.CAL_TYPE + " INTEGER,"
            + Column.CAL_ID + " INTEGER,"
            + Column._SYNC_ID + " TEXT"
            + ");";


    // ユニークインデックス作成SQL
    public static final String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS "
        + UNIQUE_INDEX_NAME +" ON "
        + TABLE_NAME
        + " ("
        + Column.START_DATE + ", "
        + Column.RECURRENCE_END_DATE + ", "
        + Column.CREATION_DATE
        + ");";

    //イベントリストテーブル破棄SQL
    public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
