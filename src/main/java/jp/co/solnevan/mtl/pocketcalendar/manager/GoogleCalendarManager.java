/*
 * Connects the app to the Android calendar provider. It reads visible calendars and events through
 * ContentResolver queries, turns event rows into pooled EventEntity objects, and writes events and
 * reminders back. Event reads share the selection built by getCommonWhere. They also use the map
 * of single-instance exception rows from getThisEventOnlyMap, so an expanded recurring instance
 * that was replaced or removed on one date is skipped. Writes insert or update the event row first
 * and then use that row's provider id for reminder rows. Most entry points check calendar
 * permission first and turn a missing permission or a SecurityException into an empty, null or
 * zero result. The only instance state is a cancel flag polled while the per-day event map is
 * built, and a static field holds at most one running calendar refresh task.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventIconData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ReminderEntity;
import jp.co.solnevan.mtl.pocketcalendar.task.RefreshCalendarsTask;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerDayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;


public class GoogleCalendarManager {

    /**
     * Column indexes into TBL_PROJECTION. Each value must equal the position of the matching
     * column in that array, because getEventEntity reads cursor columns by these numbers and never
     * by name. Adding, removing or reordering a column therefore means changing both together, or
     * every later field is read from the wrong column.
     */
    public static final class ProjectionPos {
        public static final int _ID = 0;
        public static final int TITLE = 1;
        public static final int ALL_DAY = 2;
        public static final int DTSTART = 3;
        public static final int DTEND = 4;
        public static final int EVENT_LOCATION = 5;
        public static final int EVENT_TIMEZONE = 6;
        public static final int DESCRIPTION = 7;
        public static final int CALENDAR_ID = 8;
        public static final int RRULE = 9;
        public static final int RDATE = 10;
        public static final int EXRULE = 11;
        public static final int EXDATE = 12;
        public static final int DURATION = 13;
        public static final int STATUS = 14;
        public static final int _SYNC_ID = 15;
        public static final int ORIGINAL_ID = 16;
        public static final int ORIGINAL_SYNC_ID = 17;
        public static final int ORIGINAL_INSTANCE_TIME = 18;
        public static final int ORIGINAL_ALL_DAY = 19;
        public static final int EVENT_COLOR = 20;
        public static final int EVENT_COLOR_KEY = 21;
    }

    /**
     * Google Calendarから情報を取得する最小限のプロジェクション
     */
    public static final String[] TBL_PROJECTION = {
            CalendarContract.Events._ID,                                            // 0
            CalendarContract.Events.TITLE,                                            // 1
            CalendarContract.Events.ALL_DAY,                                            // 2
            CalendarContract.Events.DTSTART,                                            // 3
            CalendarContract.Events.DTEND,                                            // 4
            CalendarContract.Events.EVENT_LOCATION,                                    // 5
            CalendarContract.Events.EVENT_TIMEZONE,                                    // 6
            CalendarContract.Events.DESCRIPTION,                                    // 7
            CalendarContract.Events.CALENDAR_ID,                                    // 8
            CalendarContract.Events.RRULE,                                            // 9
            CalendarContract.Events.RDATE,                                            // 10
            CalendarContract.Events.EXRULE,                                            // 11
            CalendarContract.Events.EXDATE,                                            // 12
            CalendarContract.Events.DURATION,                                        // 13
            CalendarContract.Events.STATUS,                                        // 14
            CalendarContract.Events._SYNC_ID,                                        // 15
            CalendarContract.Events.ORIGINAL_ID,                                    // 16
            CalendarContract.Events.ORIGINAL_SYNC_ID,                                // 17
            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,                            // 18
            CalendarContract.Events.ORIGINAL_ALL_DAY,                                // 19
            CalendarContract.Events.EVENT_COLOR,                                    // 20
            CalendarContract.Events.EVENT_COLOR_KEY,                                // 21
    };

    /**
     * Cancel flag for getEventDataMapInnerDate. It is checked before the query, right after it,
     * and inside each nested loop. Once it is set, the method stops adding entries and returns
     * whatever the map already holds. Nothing in this class resets it, so a caller that reuses the
     * same instance must clear it with setCanceled(false) first.
     */
    private boolean mIsCanceled = false;
    public void setCanceled(boolean isCanceled) {
        mIsCanceled = isCanceled;
    }

    // ================================
    // STATIC METHODS
    // ================================

    private static RefreshCalendarsTask mRefreshCalendarsTask = null;

    /**
     * DBに保存してあるGoogle Calendar一覧
     *
     * @param context 使用するContext
     * @return カレンダー一覧
     */
    public static List<CalendarEntity> getCalendarList(Context context) {
        // Stays null when permission is missing or a SecurityException is thrown. It becomes an
        // empty list when the query succeeds but finds no visible calendar, so callers can tell
        // "no access" apart from "no calendars".
        List<CalendarEntity> calendarEntities = null;
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return calendarEntities;
        }

        // プロジェクションのセット
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,										// 0
                CalendarContract.Calendars.NAME,									// 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,					// 2
                CalendarContract.Calendars.CALENDAR_COLOR, 							// 3
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,					// 4
                CalendarContract.Calendars.VISIBLE,									// 5
                CalendarContract.Calendars.SYNC_EVENTS,
        };
        // 表示対象のカレンダーを取得
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only calendars with VISIBLE = 1 are returned, in ascending _ID order. Columns are
            // then read by their position in the projection above.
            cursor = contentResolver.query(calendars, projection, CalendarContract.Calendars.VISIBLE + "= 1", null, CalendarContract.Calendars._ID + " asc");
            calendarEntities = new ArrayList<>();

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        int calendar_id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        String display_name = cursor.getString(2);
                        int color_code = cursor.getInt(3);
                        int access_level = cursor.getInt(4);
                        // Rows read from the provider are never marked deleted here; the flag
                        // passed to CalendarEntity is always false.
                        boolean delete_flg = false;
                        CalendarEntity entity =
                                new CalendarEntity(calendar_id, name, display_name, color_code, delete_flg, access_level);
                        calendarEntities.add(entity);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SecurityException e) {
            calendarEntities = null;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return calendarEntities;
    }

    /**
     * DBにGoogle Calendar一覧を保存します。
     *
     * @param context 使用するContext
     */
    public static void syncCalendarList(Context context) {
        // This may be null when permission is missing. It is passed on to CalendarListData
        // unchanged, and the loop below treats null as "no calendars", which leads to a reset.
        List<CalendarEntity> nativeCalendars = getCalendarList(context);
        // ローカルDBに保存
        CalendarListData calListData = new CalendarListData(context);
        calListData.syncCalendarList(nativeCalendars);
        // 設定が未設定の場合は設定.
        UserInfoManager uim = UserInfoManager.getInstance(context);
        // The stored first calendar is kept only when the type is 0, its id is among the visible
        // calendars, and that calendar is editable. Every other case with type 0 switches the type
        // to 1 and the id to 0. Example: stored id 5 with calendars 3 and 5, where 5 is read-only,
        // breaks out of the loop with resetFlg still true. A type other than 0 is never touched
        // here.
        if (uim.getFirstCalendarType() == 0) {
            int calendarId = uim.getFirstCalendarId();
            boolean resetFlg = true;
            if (nativeCalendars != null) {
                for (CalendarEntity entity : nativeCalendars) {
                    if (calendarId == entity.mId) {
                        // 指定したカレンダーIDが存在した場合.
                        if (false == entity.isEditable()) {
                            // カレンダーが編集不可の場合はリセットする.
                            break;
                        }
                        // 指定のカレンダーIDが存在して、編集可能の場合はリセットしない.
                        resetFlg = false;
                        break;
                    }
                }
            }
            if (resetFlg) {
                // カレンダーの割り当て先がない場合.
                uim.setFirstCalendarType(1);
                uim.setFirstCalendarId(0);
            }
        }
    }

    /**
     * DBに保存してあるGoogle Calendar一覧をクリアします。
     *
     * @param context 使用するContext
     */
    public static void clearCalendarList(Context context) {
        CalendarListData calListData = new CalendarListData(context);
        calListData.clearCalendarList();
    }

    /**
     * 指定されたカレンダーIDのカレンダーを返す。
     *
     * @param context    使用するContext
     * @param calendarId カレンダーID
     * @return カレンダー一覧のうちの1つ
     */
    public static CalendarEntity getCalendar(Context context, int calendarId) {
        CalendarEntity calendarEntity = null;
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return calendarEntity;
        }

        // プロジェクションのセット
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,										// 0
                CalendarContract.Calendars.NAME,									// 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,					// 2
                CalendarContract.Calendars.CALENDAR_COLOR, 							// 3
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,					// 4
        };
        // 表示対象のカレンダーから取得
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Matches one id and also requires VISIBLE = 1, so a hidden calendar gives null just
            // like an unknown id. Only the first row is read.
            cursor = contentResolver.query(
                    calendars,
                    projection,
                    CalendarContract.Calendars._ID + " == ? and " + CalendarContract.Calendars.VISIBLE + "=1",
                    new String[]{String.valueOf(calendarId)},
                    CalendarContract.Calendars._ID + " asc"
            );

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int calendar_id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String display_name = cursor.getString(2);
                    int color_code = cursor.getInt(3);
                    int access_level = cursor.getInt(4);
                    boolean delete_flg = false;
                    calendarEntity =
                            new CalendarEntity(calendar_id, name, display_name, color_code, delete_flg, access_level);
                }
            }
        } catch (SecurityException e) {
            calendarEntity = null;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return calendarEntity;
    }

    /**
     * 端末内で持っているカレンダー情報をリフレッシュさせる。
     *
     * @param context コンテキスト.
     */
    public static void refreshCalendars(Context context) {
        // Does nothing without a network connection, so no task is created offline.
        if (!CommonUtil.isConnected(context)) {
            return;
        }
        // The static field acts as a guard. While a task is running no second one starts, and the
        // callback clears the field so the next call can start a fresh task. If the task never
        // calls back, later calls will not start another one.
        if (mRefreshCalendarsTask == null) {
            mRefreshCalendarsTask = new RefreshCalendarsTask(context, new RefreshCalendarsTask.RefreshCalendarsTaskCallback() {
                @Override
                public void onFinishRefreshCalendarsTask(Boolean result) {
                    mRefreshCalendarsTask = null;
                }
            });
            mRefreshCalendarsTask.executeCompatPararel();
        }
    }

    /**
     * EventEntityを取得のみ（DB登録なし）
     *
     * @param context
     * @param c
     * @param google_event_id
     * @param titleColor
     * @param iconId
     * @return
     */
    private static EventEntity getEventEntity(Context context, Cursor c, int google_event_id,
                                              int titleColor, int iconId) {
        // Reads one cursor row laid out as TBL_PROJECTION, so the cursor must already be on that
        // row. googleEventId is the provider row id. The google_event_id parameter is whatever the
        // caller passes: the local id from getEventDataMapInnerDate, or 0 from the other readers.
        int googleEventId = c.getInt(ProjectionPos._ID);
        String title = c.getString(ProjectionPos.TITLE);
        if (title == null) {
            title = "";
        }
        boolean allDay = c.getInt(ProjectionPos.ALL_DAY) == 1;
        Long startDateMillis = c.getLong(ProjectionPos.DTSTART);
        // When DTEND reads back as 0, as for rows stored with a DURATION instead of an end, the
        // end is rebuilt from DURATION below.
        Long endDateMillis = c.getLong(ProjectionPos.DTEND);
        String eventTimezone = c.getString(ProjectionPos.EVENT_TIMEZONE);
        String durationString = c.getString(ProjectionPos.DURATION);

        // A missing or empty zone falls back to UTC, so TimeZone.getTimeZone always gets a
        // non-empty id.
        if (eventTimezone == null || eventTimezone.isEmpty()) {
            eventTimezone = "UTC";
        }

        // For all-day rows the calendar date is read in the event's zone. The same year, month and
        // day are then rebuilt as 00:00:00 to 23:59:59 in the device default zone, so the event
        // covers whole local days.
        if (allDay) {
            Calendar c2 = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(eventTimezone);
            c2.setTimeZone(tz);
            c2.setTimeInMillis(startDateMillis);

            if (endDateMillis == 0) {
                endDateMillis = c2.getTimeInMillis() + getDurationSecByString(durationString) * 1000L;
            }

            // Converts the span to whole days, rounding. Example: start 0:00 and end 0:00 the next
            // day gives 1. A span under half a day rounds to 0.
            int numDiffDay = Math.round((endDateMillis - startDateMillis) / 86400000F);
            // Keeps only the days after the first, clamped at 0. One day becomes 0, so the end is
            // 23:59:59 on the start date. A three-day span gives 2, so the end moves two dates
            // forward.
            numDiffDay = (numDiffDay - 1) < 0 ? 0 : (numDiffDay - 1);
            int year = c2.get(Calendar.YEAR);
            int month = c2.get(Calendar.MONTH);
            int day = c2.get(Calendar.DATE);
            Calendar cal = new GregorianCalendar(year, month, day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startDateMillis = cal.getTimeInMillis();

            // The end is built from the start date and then moved by numDiffDay through
            // Calendar.add, so month and year rollovers are handled by Calendar.
            cal = new GregorianCalendar(year, month, day , 23, 59, 59);
            cal.add(Calendar.DATE, numDiffDay);
            endDateMillis = cal.getTimeInMillis();
        } else {
            if (endDateMillis == 0) {
                // Timed rows without an end get start plus DURATION. For example, 'PT1H' adds
                // 3600000 ms, while a null or empty DURATION adds nothing and the end equals the
                // start.
                endDateMillis = startDateMillis + getDurationSecByString(durationString) * 1000L;
            }
        }

        // Times are kept in seconds as int. An end before the start is raised to the start, so the
        // entity never has a negative length.
        int startDate = (int) (startDateMillis / 1000);
        int endDate = (int) (endDateMillis / 1000);
        if (startDate > endDate) {
            endDate = startDate;
        }
        String location = c.getString(ProjectionPos.EVENT_LOCATION);
        if (location == null) {
            location = "";
        }
        String notes = c.getString(ProjectionPos.DESCRIPTION);
        if (notes == null) {
            notes = "";
        }
        // The modification time is the moment of reading, not a value taken from the provider.
        int lastModificationDate = (int) (System.currentTimeMillis() / 1000);
        int calendarId = c.getInt(ProjectionPos.CALENDAR_ID);
        int alarmType = -1;
        String exceptionDates = c.getString(ProjectionPos.EXDATE);
        if (exceptionDates == null) {
            exceptionDates = "";
        }
        String exceptionDatesRule = c.getString(ProjectionPos.EXRULE);
        if (exceptionDatesRule == null) {
            exceptionDatesRule = "";
        }
        String extraDates = c.getString(ProjectionPos.RDATE);
        if (extraDates == null) {
            extraDates = "";
        }
        String recurrenceRule = c.getString(ProjectionPos.RRULE);
        if (recurrenceRule == null) {
            recurrenceRule = "";
        }
        // The recurrence type is set to NOTHING here even when RRULE has text. The raw RRULE,
        // RDATE, EXRULE and EXDATE strings are still passed on, with null turned into empty text.
        int recurrenceEndDate = 0;
        int recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
        int eventColor = c.getInt(ProjectionPos.EVENT_COLOR);
        eventColor = eventColor != 0 ? eventColor : titleColor; //0(未設定)の場合はカレンダーの色

        // Entities come from a shared pool instead of being created new. getOneDayEventCnt shows
        // the pattern of handing them back through RecyclerEventEntity.recycle when done, so a
        // caller must not keep a returned object after recycling it.
        EventEntity entity = RecyclerEventEntity.getInstance(context).getOrCreateObject();
        entity.setValues(
                google_event_id,
                title,
                eventColor,
                c.getString(ProjectionPos.EVENT_COLOR_KEY),
                allDay,
                startDate,
                endDate,
                iconId,
                location,
                notes,
                alarmType,
                recurrenceType,
                recurrenceEndDate,
                exceptionDates,
                exceptionDatesRule,
                extraDates,
                recurrenceRule,
                lastModificationDate,
                googleEventId,
                0,
                calendarId,
                eventTimezone,
                c.getInt(ProjectionPos.STATUS),
                c.getString(ProjectionPos._SYNC_ID),
                c.getInt(ProjectionPos.ORIGINAL_ID),
                c.getString(ProjectionPos.ORIGINAL_SYNC_ID),
                c.getLong(ProjectionPos.ORIGINAL_INSTANCE_TIME),
                c.getString(ProjectionPos.ORIGINAL_ALL_DAY));

        return entity;
    }

    /**
     * Cursorの<code>millis</code>文字列をDatetime文字列に変換.
     * @param millis
     * @return String
     */
    public static String convMillisToStr(long millis) {
        return convMillisToStr(String.valueOf(millis));
    }

    /**
     * Cursorの<code>millis</code>文字列をDatetime文字列に変換.
     * @param millis
     * @return String
     */
    public static String convMillisToStr(String millis) {
        // Both shorter overloads end here with no zone and no all-day flag, so the calendar keeps
        // the device default zone.
        return convMillisToStr(null, null, millis);
    }

    /**
     * Cursorのprojection field文字列をDatetime文字列に変換.
     * @param eventTimezone EVENT_TIMEZONE
     * @param all_day ALL_DAY
     * @param pos ミリ秒の文字列
     * @return String
     */
    public static String convMillisToStr(String eventTimezone, String all_day, String pos) {
        // Formats a millisecond string for logs. It returns null for null or empty input, and a
        // non-numeric string makes Long.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(pos)) {
            return null;
        }

        Calendar c = new GregorianCalendar();
        if (!TextUtils.isEmpty(all_day)) {
            // All-day values are shown in UTC whatever the event zone is. A null zone that is not
            // all-day leaves the device default zone in place.
            if ("1".equals(all_day)) {
                eventTimezone = "UTC";
            }
        }

        if (eventTimezone != null) {
            TimeZone tm = TimeZone.getTimeZone(eventTimezone);
            c.setTimeZone(tm);
        }

        c.setTimeInMillis(Long.valueOf(pos));
        Date date = c.getTime();
        StringBuilder sb = new StringBuilder();
        // Date.toString prints in the device default zone, while the hour comes from the
        // calendar's own zone, so the two can differ. The raw millisecond text is appended in
        // parentheses.
        sb.append(date.toString())
                .append(", hour = ").append(c.get(Calendar.HOUR_OF_DAY))
                .append(" (").append(pos).append(")");
        return sb.toString();
    }

    /**
     * 指定期間内のEventDataのマップを返す
     * ただし、繰り返しについては、共有分のみ。
     * また、共有分の繰り返しのうち、編集・削除されている場合は、その日に存在しなくなる共有元&被共有先とみなす。
     *
     * @param startTime
     * @param endTime
     * @return
     */
    public HashMap<String, List<EventEntity>> getEventDataMapInnerDate(Context context, long startTime, long endTime) {
        // Keys are the day strings from getRelatedDaysStrings. An event spanning several days is
        // added under each of those keys, and the same instance object is shared between the
        // lists.
        HashMap<String, List<EventEntity>> originalEventEntityMap = new HashMap<>();
        if (!CommonUtil.hasCalendarPermissions(context) || mIsCanceled) {
            return originalEventEntityMap;
        }

        // Null or empty when no calendars are selected; the method then ends with an empty map.
        String where = getCommonWhere(context);
        if (TextUtils.isEmpty(where)) {
            return originalEventEntityMap;
        }

        // 繰り返し即体で編集・削除された日付のマップを取得.
        Map<String, EventEntity> thisEventOnlyMap = getThisEventOnlyMap(context);

        ContentResolver contentResolver = context.getContentResolver();
        String start = String.valueOf(startTime);
        String end = String.valueOf(endTime);
        Cursor c;
        try {
            // The six arguments fill the three start/end pairs of getCommonWhere in order.
            // startTime and endTime are in milliseconds, the unit of DTSTART and DTEND.
            c = contentResolver.query(CalendarContract.Events.CONTENT_URI, TBL_PROJECTION, where,
                    new String[]{start, end, start, end, start, end}, CalendarContract.Events._ID + " asc");
        } catch (SecurityException ex) {
            return originalEventEntityMap;
        }
        if (c == null || mIsCanceled) {
            if (c != null) {
                c.close();
            }
            return originalEventEntityMap;
        }

        // Google ID の Map を取得する
        Map<Integer, EventEntity> googleEventMap = new EventData(context).getGoogleCalendarEventEntityMap(context, startTime, endTime);

        // EventIconDataを取得する
        EventIconData eventIconData = EventIconData.getInstance(context);

        // Calendarの色のほう
        HashMap<Integer, CalendarEntity> calendarEntityHashMap = new CalendarListData(context).getCalendarMap();

        // An empty cursor returns before the loop. The cursor is also closed after a cancel,
        // because a break out of the loop still reaches the close below.
        if (!c.moveToFirst()) {
            c.close();
            return originalEventEntityMap;
        }
        do {
            if (mIsCanceled) {
                // リクエストがキャンセルされた場合
                break;
            }
            // Uses the calendar color from the local calendar list, and falls back to the first
            // palette color when the row's calendar is missing from that list.
            int titleColor;
            if (calendarEntityHashMap.get(c.getInt(ProjectionPos.CALENDAR_ID)) != null) {
                titleColor = calendarEntityHashMap.get(c.getInt(ProjectionPos.CALENDAR_ID)).mColor;
            } else {
                titleColor = ColorEntity.colors[0];
            }

            // キーがかぶるので、int で先に GoogleID の Map を取得する
            EventEntity eventEntityInt = googleEventMap.get(c.getInt(ProjectionPos._ID));
            // Local data keyed by provider event id supplies the icon and the local id. An event
            // that is not stored locally gets 0 for both.
            int iconId = (eventEntityInt == null) ? 0 : eventEntityInt.iconId; // アイコンIDをカレンダーから取得する
            int google_event_id = (eventEntityInt == null) ? 0 : eventEntityInt.id; // GoogleIDからID取得する
            EventEntity eventEntity = getEventEntity(context, c, google_event_id, titleColor, iconId);

            if (eventEntity.iconId != 0) {
                eventEntity.eventIcon = eventIconData.getEventIconEntity(eventEntity.iconId);
            }
            // The creation date is copied only for events known locally; others keep whatever
            // setValues left.
            if(eventEntityInt != null) {
                eventEntity.creationDate = eventEntityInt.creationDate; // 作成日付設定
            }

            // Expands the row into the instances inside the window. Only these instances, never
            // the row entity itself, are put into the map.
            ArrayList<EventEntity> entities = eventEntity.getRecurrenceEventEntity(context, startTime, endTime);
            if (mIsCanceled) {
                // リクエストがキャンセルされた場合
                break;
            }
            for (EventEntity entity : entities) {
                if (mIsCanceled) {
                    // リクエストがキャンセルされた場合
                    break;
                }

                // The key matches getThisEventOnlyMap: the event id text followed by the instance
                // start in milliseconds. For example, id 42 starting at 86400 s gives
                // '4286400000'. A match means an exception row stands in for this instance, so the
                // expanded copy is dropped. The isDeleted test also runs only when the map is
                // non-empty.
                if (thisEventOnlyMap != null && thisEventOnlyMap.size() > 0) {
                    // このイベントのみ編集・削除された日は、繰り返し側のイベントを含めないためスキップする.
                    String key = entity.google_event_id + String.valueOf(entity.startDate * 1000L);
                    if (thisEventOnlyMap.containsKey(key) || entity.isDeleted()) {
                        continue;
                    }
                }
                // Each kept instance gets the icon looked up from the row entity's iconId, whether
                // or not that id is 0.
                entity.eventIcon = eventIconData.getEventIconEntity(eventEntity.iconId);

                List<String> days = entity.getRelatedDaysStrings();
                for (String dateStr : days) {
                    if (mIsCanceled) {
                        // リクエストがキャンセルされた場合
                        break;
                    }
                    // Lists are created lazily per day, so days with no events have no key at all.
                    List<EventEntity> entityList = originalEventEntityMap.get(dateStr);
                    if (entityList == null) {
                        entityList = new ArrayList<>();
                        originalEventEntityMap.put(dateStr, entityList);
                    }
                    entityList.add(entity);
                }
                // The day list is cleared after use; the map's keys are the strings already
                // stored.
                days.clear();
            }
            // 繰り返しなのでこの時点でeventEntityを使い終えるのでrecycleしてもいい。
            entities.clear();
        } while (c.moveToNext());
        c.close();

        // 使用したMapを初期化
        if (calendarEntityHashMap != null) {
            calendarEntityHashMap.clear();
            calendarEntityHashMap = null;
        }
        // The local lookup maps go back to their pools once no more lookups are needed.
        RecyclerEventEntity.getInstance(context).recycleMapKeyInteger(googleEventMap);
        RecyclerEventEntity.getInstance(context).recycleMapKeyString(thisEventOnlyMap);

        // 繰り返し即体で編集・削除された日付のマップを初期化
        if (thisEventOnlyMap != null && thisEventOnlyMap.size() > 0) {
            for (String key : thisEventOnlyMap.keySet()) {
                RecyclerEventEntity.getInstance(context).recycle(thisEventOnlyMap.get(key));
            }
            thisEventOnlyMap.clear();
            thisEventOnlyMap = null;
        }

        return originalEventEntityMap;
    }

    /**
     * Parses a duration in the provider's DURATION form into seconds by searching for each unit
     * letter on its own. Example: 'P1DT2H30M' gives 86400 + 7200 + 1800 = 91800. Null or empty
     * input gives 0. Each unit is added at most once, from its first match.
     */
    private static int getDurationSecByString(String durationStr) {
        int result = 0;
        if (durationStr != null && !durationStr.isEmpty()) {
            Pattern p = Pattern.compile("([0-9]+)W");
            Matcher m = p.matcher(durationStr);
            if (m.find()) {
                result += Integer.parseInt(m.group(1)) * 7 * 24 * 60 * 60;
            }

            p = Pattern.compile("([0-9]+)D");
            m = p.matcher(durationStr);
            if (m.find()) {
                result += Integer.parseInt(m.group(1)) * 24 * 60 * 60;
            }

            p = Pattern.compile("([0-9]+)H");
            m = p.matcher(durationStr);
            if (m.find()) {
                result += Integer.parseInt(m.group(1)) * 60 * 60;
            }

            p = Pattern.compile("([0-9]+)M");
            m = p.matcher(durationStr);
            if (m.find()) {
                result += Integer.parseInt(m.group(1)) * 60;
            }

            p = Pattern.compile("([0-9]+)S");
            m = p.matcher(durationStr);
            if (m.find()) {
                result += Integer.parseInt(m.group(1));
            }
        }
        return result;
    }

    /**
     * Builds the reverse form. For example, 91800 becomes 'P1DT2H30M', 604800 becomes 'P1W', and 0
     * becomes 'P0S'. The 'T' separator is added only when a time part remains after weeks and days
     * are taken out.
     */
    private static String getDurationStringBySecond(int duration) {
        String result = "";
        if (duration == 0) {
            result = "P0S";
        } else {
            int seconds = duration;
            result = "P";

            int week = seconds / (7 * 24 * 60 * 60);
            if (week > 0) {
                result += week + "W";
            }

            seconds -= week * 7 * 24 * 60 * 60;

            int day = seconds / (24 * 60 * 60);
            if (day > 0) {
                result += day + "D";
            }

            seconds -= day * 24 * 60 * 60;
            if (seconds > 0) {
                result += "T";
            }

            int hour = seconds / (60 * 60);
            if (hour > 0) {
                result += hour + "H";
            }

            seconds -= hour * 60 * 60;

            int min = seconds / (60);
            if (min > 0) {
                result += min + "M";
            }

            seconds -= min * 60;

            int sec = seconds;
            if (sec > 0) {
                result += sec + "S";
            }
        }
        return result;
    }

    // ================================
    // INSERT/UPDATE/DELETE
    // ================================

    /**
     * イベントとアラームを保存します。
     *
     * @param context コンテキスト
     * @param eventEntity イベントの情報
     * @return int 新しく作成されたイベント、変更されたイベントのID
     */
    public static int insertEventAndReminder(Context context, EventEntity eventEntity) {
        return insertEventAndReminder(context, eventEntity, false);
    }

    /**
     * イベントとアラームを保存します。
     * @param context
     * @param eventEntity
     * @param isCopy コピーの場合はtrue
     * @return insertEventId
     */
    public static int insertEventAndReminder(Context context, EventEntity eventEntity, boolean isCopy) {
        // イベントの登録
        int oldEventId = eventEntity.google_event_id;
        // The event is inserted first because reminder rows need its new provider id. The entity
        // is then updated in place with that id.
        int eventId = insertEvent(context, eventEntity);
        eventEntity.google_event_id = eventId;

        // 通知分（アラーム）の登録
        if (eventEntity.alarmType != 0) {
            // alarmType 0 writes no reminder. For a copy with alarmType 6, the source event's
            // reminder rows are re-read and pointed at the new id. In every other case, or when
            // the source has no reminders, a single reminder is derived from the entity.
            List<ReminderEntity> reminders = null;
            // REMinderの値がカスタムの場合のみ
            if (isCopy && eventEntity.alarmType == 6) {
                // oldEventId was saved before google_event_id was overwritten with the new id.
                reminders = GoogleCalendarManager.getReminderMap(context, oldEventId);
            }
            if (reminders != null && reminders.size() > 0) {
                for (ReminderEntity reminder : reminders) {
                    // 新しい新規イベントのIDに変える
                    reminder.event_id = eventEntity.google_event_id;
                    insertReminder(context, reminder);
                }
            } else {
                insertReminder(context, eventEntity);
            }
        }

        return eventId;
    }

    public static int insertEvent(Context context, EventEntity eventEntity) {
        int insertEventId = 0;
        // Returns 0 for a null context or entity, missing permission, a null result URI or a
        // SecurityException.
        if (context == null
                || eventEntity == null || !CommonUtil.hasCalendarPermissions(context)) {
            return insertEventId;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri;
        try {
            uri = resolver.insert(CalendarContract.Events.CONTENT_URI, getEventContentValues(eventEntity));
            if (uri == null) {
                return insertEventId;
            }
        } catch (SecurityException ex) {
            return insertEventId;
        }

        // The new row id is the last path segment of the returned URI; for example, a path ending
        // in /events/123 gives 123.
        String[] uriString = uri.getPath().split("/");
        insertEventId = Integer.valueOf(uriString[uriString.length - 1]);
        return insertEventId;
    }

    /**
     * Google Calendarのイベントを更新します。
     *
     * @param context コンテキスト
     * @param eventEntity 変更するイベント
     */

    public static void updateEvent(Context context, EventEntity eventEntity) {
        if (context == null
                || eventEntity == null || !CommonUtil.hasCalendarPermissions(context)) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        try {
            // Updates by provider id. getEventContentValues also rewrites timeZone and, for
            // non-exception events, status on the passed entity.
            resolver.update(CalendarContract.Events.CONTENT_URI, getEventContentValues(eventEntity),
                    CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(eventEntity.google_event_id)});
        } catch (SecurityException ex) {
            return;
        }
        // Reminders follow alarmType: 0 removes them all, 6 leaves the existing rows alone, and
        // any other value replaces them with one reminder computed from the entity. A
        // SecurityException above returns before this step.
        if (eventEntity.alarmType == 0) {
            deleteReminder(context, eventEntity);
        } else if (eventEntity.alarmType != 6) {
            updateReminder(context, eventEntity);
        }
    }

    private static ContentValues getEventContentValues(EventEntity eventEntity) {
        // Maps the entity to Events columns for both insert and update. As side effects it sets
        // the entity's timeZone and status and regenerates its recurrence rule string, so callers
        // see those values afterwards.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, eventEntity.calendar_id);
        values.put(CalendarContract.Events.TITLE, eventEntity.title); //eventEntity.title==null or "" ok
        // カラーコード
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (eventEntity.eventColorKey == null) {
                values.putNull(CalendarContract.Events.EVENT_COLOR_KEY);
            } else {
                values.put(CalendarContract.Events.EVENT_COLOR_KEY, eventEntity.eventColorKey);
            }
        } else {
            values.put(CalendarContract.Events.EVENT_COLOR, eventEntity.titleColor);
        }

        values.put(CalendarContract.Events.ALL_DAY, eventEntity.allDay ? 1 : 0);
        // Both times come from the entity's own conversion for the provider, in milliseconds.
        long dtstart = eventEntity.getStartTimeInMillisForGoogleCalendar();
        values.put(CalendarContract.Events.DTSTART, dtstart);

        long dtend = eventEntity.getEndTimeInMillisForGoogleCalendar();
        // Recurring events store no DTEND and carry their length in DURATION; non-recurring ones
        // do the reverse. This keeps exactly one of the two columns set.
        if (eventEntity.recurrenceType != RecurrenceEntity.RECURRENCE_TYPE_NOTHING) {
            values.putNull(CalendarContract.Events.DTEND);
        } else {
            values.put(CalendarContract.Events.DTEND, dtend);
        }
        values.put(CalendarContract.Events.EVENT_LOCATION, eventEntity.location);
        values.put(CalendarContract.Events.DESCRIPTION, eventEntity.notes);

        // TimeZone
        if (eventEntity.allDay) {
            //ALL_DAYのデータがある場合は時間のずれを吸収するために、TimeZoneを"UTC"に統一する.
            eventEntity.timeZone = "UTC";
        } else {
            // Timed events keep their zone unless it is missing or contains 'UTC', in which case
            // the device default zone id replaces it. For example, 'UTC' becomes the device zone,
            // while any other zone id is kept.
            eventEntity.timeZone =
                    (eventEntity.timeZone == null || eventEntity.timeZone.contains("UTC"))
                            ? TimeZone.getDefault().getID() : eventEntity.timeZone;
        }
        values.put(CalendarContract.Events.EVENT_TIMEZONE, eventEntity.timeZone);

        if (eventEntity.recurrenceType != RecurrenceEntity.RECURRENCE_TYPE_NOTHING) {
            // The length in seconds comes from the same dtstart and dtend. For example, 3600000 ms
            // apart gives 3600, written as 'PT1H', and equal times give 'P0S'.
            int duration = (int) ((dtend - dtstart) / 1000);
            values.put(CalendarContract.Events.DURATION, getDurationStringBySecond(duration));
        } else {
            values.putNull(CalendarContract.Events.DURATION);
        }

        // Called before recurrenceRule is read, so RRULE uses the string this call produces.
        eventEntity.updateRecurrenceRuleString();

        // Empty rule strings are written as null rather than empty text, and the same holds for
        // RDATE, EXRULE and EXDATE below.
        if (TextUtils.isEmpty(eventEntity.recurrenceRule)) {
            values.putNull(CalendarContract.Events.RRULE);
        } else {
            values.put(CalendarContract.Events.RRULE, eventEntity.recurrenceRule);
        }

        if (TextUtils.isEmpty(eventEntity.recurrenceDates)) {
            values.putNull(CalendarContract.Events.RDATE);
        } else {
            values.put(CalendarContract.Events.RDATE, eventEntity.recurrenceDates);
        }

        if (TextUtils.isEmpty(eventEntity.recurrenceExceptionRule)) {
            values.putNull(CalendarContract.Events.EXRULE);
        } else {
            values.put(CalendarContract.Events.EXRULE, eventEntity.recurrenceExceptionRule);
        }

        if (TextUtils.isEmpty(eventEntity.recurrenceExceptions)) {
            values.putNull(CalendarContract.Events.EXDATE);
        } else {
            values.put(CalendarContract.Events.EXDATE, eventEntity.recurrenceExceptions);
        }

        // 0 for tentative, 1 for confirmed and 2 for canceled.
        if (eventEntity.original_id == null || eventEntity.original_id == 0) {
            // 繰り返しの例外イベント以外は必ずCONFIRMEDとする.
            eventEntity.status = CalendarContract.Events.STATUS_CONFIRMED;
        }
        // Exception rows, those with a non-zero original_id, keep the status already on the
        // entity.
        values.put(CalendarContract.Events.STATUS, eventEntity.status);

        // Recurring single instance exception event
        if (eventEntity.original_id == null || eventEntity.original_id == 0) {
            // すべての「繰り返し継承イベントに関する項目についてはnull.」
            values.putNull(CalendarContract.Events.ORIGINAL_SYNC_ID);
            values.putNull(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
            values.putNull(CalendarContract.Events.ORIGINAL_ALL_DAY);
        } else {
            // 共有されて変更された繰り返しイベント.
            if (eventEntity.original_instance_time != null) {
                // On exception rows only non-null original values are written, and
                // ORIGINAL_SYNC_ID is not set on this path.
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, eventEntity.original_instance_time);
            }
            if (eventEntity.original_allDay != null) {
                values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, eventEntity.original_allDay);
            }
        }
        return values;
    }

    /**
     * Google Calendarのイベントを削除します。
     *
     * @param context コンテキスト
     * @param eventEntity 削除するイベント
     */
    public static void deleteEvent(Context context, EventEntity eventEntity) {
        // Deletes by provider id only. Reminder rows and exception rows are not touched here; see
        // deleteReminder and deleteChildEvent.
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return;
        }

        ContentResolver r = context.getContentResolver();
        try {
            r.delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(eventEntity.google_event_id)});
        } catch (SecurityException ex) {
            return;
        }
    }

    /**
     * 指定イベントの繰り返しのうち、このイベントのみ編集・削除されたデータを削除します。
     *
     * @param context
     * @param eventEntity
     */
    public static void deleteChildEvent(Context context, EventEntity eventEntity) {
        // Both statements select exception rows whose ORIGINAL_ID equals the parent's provider id.
        // The status update runs before the delete, and a SecurityException in either one silently
        // skips the rest.
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return;
        }

        ContentResolver r = context.getContentResolver();
        try {
            // 繰り返しイベントの中で変更されていた（編集・削除された）日付をキャンセル状態にする.
            r.update(CalendarContract.Events.CONTENT_URI, getDeleteEventContentValues(), CalendarContract.Events.ORIGINAL_ID + " = ?",
                    new String[]{String.valueOf(eventEntity.google_event_id)});
            // その日付のデータ行を削除する.
            r.delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.ORIGINAL_ID + " = ?",
                    new String[]{String.valueOf(eventEntity.google_event_id)});
        } catch (SecurityException ex) {
            // 権限がない場合は何もしない
        }
    }

    /**
     * 繰り返しのうちこのイベントのみ変更されたデータ行を削除するため、
     * ステータスをキャンセル(2)に更新する値を返します。
     */
    private static ContentValues getDeleteEventContentValues() {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
        return values;
    }

    /**
     * 指定IDのイベントのAlarmTypeの値を返します。
     *
     * @param google_event_id
     * @return int
     */
    public static int getAlarmType(Context context, int google_event_id, int startTime) {
        // Turns the event's reminder rows into an alarmType code; startTime is in seconds. No
        // permission, a null cursor or no rows gives 0, and more than one row gives 6.
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        String[] projection2 = new String[]{CalendarContract.Reminders.MINUTES};
        Cursor cursor2 = CalendarContract.Reminders.query(cr, google_event_id, projection2);
        if (cursor2 == null) {
            // no reminders found
            return 0;
        }

        try {
            int count = cursor2.getCount();
            if (count == 0) {
                return 0;
            } else if (count > 1) {
                return 6;
            }
            cursor2.moveToFirst();
            // A single reminder of 0, 10, 30 or 60 minutes maps to 1, 2, 3 or 4 in that order.
            int minutes = cursor2.getInt(0);
            if (minutes == 0) {
                return 1;
            } else if (minutes == 10) {
                return 2;
            } else if (minutes == 30) {
                return 3;
            } else if (minutes == 60) {
                return 4;
            }
            cursor2.close();
            cursor2 = null;

            // 前日の夜8時のリマインダイベントとの比較.
            Calendar cal = new GregorianCalendar();
            // Otherwise the reminder time plus one day is tested for 20:00:00 on the start's own
            // date and month. Example: an event at local 00:00 with a 240-minute reminder gives
            // 00:00 minus 240 plus 1440 minutes, which is 20:00 on the same date, so 5. Any other
            // value gives 6.
            cal.setTimeInMillis(startTime * 1000L);
            Calendar cal2 = (Calendar) cal.clone();
            int allDayMin = 1440; // 24 * 60

            cal2.add(Calendar.MINUTE, -minutes + allDayMin);
            if (cal2.get(Calendar.HOUR_OF_DAY) == 20
                    && cal2.get(Calendar.MINUTE) == 0
                    && cal2.get(Calendar.SECOND) == 0
                    && cal2.get(Calendar.DATE) == cal.get(Calendar.DATE)
                    && cal2.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                    ) {
                return 5;
            }

            return 6;
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
    }

    /**
     * アラーム/リマインダーを設定します。
     *
     * @param context コンテキスト
     * @param eventEntity アラーム/リマインダーを設定するイベント
     */
    public static int insertReminder(Context context, EventEntity eventEntity) {
        // Returns the new reminder row id, or 0 when permission is missing or the insert returns
        // null or throws.
        int result = 0;
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return result;
        }

        ContentResolver resolver = context.getContentResolver();
        try {
            Uri uri = resolver.insert(CalendarContract.Reminders.CONTENT_URI, getReminderContentValues(eventEntity));
            if (uri != null) {
                String[] uriString = uri.getPath().split("/");
                result = Integer.valueOf(uriString[uriString.length - 1]);
            }
        } catch (SecurityException ex) {
            // 権限がない場合は0を返す
        } catch (Exception ex) {
            // 登録に失敗した場合は0を返す
        }

        return result;
    }

    /**
     * アラーム/リマインダーを変更します。
     * すでに登録されているアラーム/リマインダーは消去されます。
     *
     * @param context コンテキスト
     * @param eventEntity アラーム/リマインダーを設定するイベント
     */
    public static void updateReminder(Context context, EventEntity eventEntity) {
        // Delete then insert, so any existing reminders, even several, are replaced by one
        // reminder derived from the entity.
        deleteReminder(context, eventEntity);
        insertReminder(context, eventEntity);
    }

    /**
     * アラーム（リマインダー）を削除します。
     *
     * @param context コンテキスト
     * @param eventEntity アラーム/リマインダーを削除するイベント
     */
    public static void deleteReminder(Context context, EventEntity eventEntity) {
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return;
        }

        ContentResolver r = context.getContentResolver();
        try {
            // Removes every reminder row of the event in one statement.
            r.delete(CalendarContract.Reminders.CONTENT_URI,
                    "EVENT_ID = ?", new String[]{String.valueOf(eventEntity.google_event_id)});
        } catch (SecurityException ex) {
            // 権限がない場合は何もしない
        }
    }

    /**
     * ReminderEntityの値からGoogle Calendar Reminderの値に変換する
     *
     * @param reminderEntity
     * @return ContentValues
     */
    public static ContentValues getReminderContentValues(ReminderEntity reminderEntity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CalendarContract.Reminders.EVENT_ID, reminderEntity.event_id);
        contentValues.put(CalendarContract.Reminders.MINUTES, reminderEntity.minutes);
        contentValues.put(CalendarContract.Reminders.METHOD, reminderEntity.method);
        return contentValues;
    }

    /**
     * EventEntityの値からGoogle Calendar Reminderの値に変換する
     *
     * @param entity
     * @return ContentValues
     */
    public static ContentValues getReminderContentValues(EventEntity entity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CalendarContract.Reminders.EVENT_ID, entity.google_event_id);
        // Reminder lead time in whole minutes, rounded. Example: a notification at 9:30 for a
        // 10:00 start is 1800000 ms earlier, giving 30. A notification after the start gives a
        // negative value.
        int time = Math.round((entity.getStartTimeInMillisForGoogleCalendar() - entity.getNotificationTimeInMillis(true)) / 1000F / 60);
        LogUtil.d(GoogleCalendarManager.class.getSimpleName(), "notification at: " + entity.getNotificationTimeInMillis(true) / 1000);
        contentValues.put(CalendarContract.Reminders.MINUTES, time);
        contentValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        return contentValues;
    }

    /**
     * 指定したイベントのアラーム/リマインダーのリストを取得
     *
     * @param context コンテキスト
     * @param google_event_id イベントのID
     * @return リマインダーのリスト
     */
    public static List<ReminderEntity> getReminderMap(Context context, int google_event_id) {
        // Returns an empty list, never null, when permission is missing or nothing matches. Each
        // row is read in projection order: event id, minutes, method.
        List<ReminderEntity> reminders = new ArrayList<>();
        if (CommonUtil.hasCalendarPermissions(context)) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                        new String[]{CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD},
                        CalendarContract.Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(google_event_id)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        reminders.add(new ReminderEntity(
                                cursor.getInt(0),
                                cursor.getInt(1),
                                cursor.getInt(2)));
                    } while (cursor.moveToNext());
                }
            } catch (SecurityException e) {
                // 権限がない場合は取得済みのリストを返す
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return reminders;
    }

    /**
     * (Google)リマインダーを登録する
     *
     * @param context コンテキスト
     * @param reminder リマインダー
     */
    public static int insertReminder(Context context, ReminderEntity reminder) {
        int result = 0;
        if (CommonUtil.hasCalendarPermissions(context)) {
            // Writes the reminder's own event id, minutes and method unchanged;
            // insertEventAndReminder sets event_id to the new event before calling this.
            ContentValues contentValues = getReminderContentValues(reminder);

            ContentResolver cr = context.getContentResolver();
            try {
                Uri uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, contentValues);
                if (uri != null) {
                    String[] uriString = uri.getPath().split("/");
                    result = Integer.valueOf(uriString[uriString.length - 1]);
                }
            } catch (SecurityException e) {
                // 権限がない場合は0を返す
            } catch (Exception ex) {
                // 登録に失敗した場合は0を返す
            }
        }
        return result;
    }

    /**
     * 指定したGoogle Calendarのイベントを取得する
     *
     * @param context コンテキスト
     * @param google_event_id イベントのID
     * @return EventEntity
     */
    public static EventEntity getEventEntity(Context context, int google_event_id) {
        // Looks up one event by provider id with the default color, no icon and no local id.
        // Returns null when permission is missing, nothing matches or a SecurityException is
        // thrown. The result comes from the pool.
        EventEntity entity = null;
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return entity;
        }

        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(
                    CalendarContract.Events.CONTENT_URI,
                    TBL_PROJECTION,
                    CalendarContract.Events._ID + " = ?",
                    new String[]{String.valueOf(google_event_id)}, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int titleColor = ColorEntity.colors[0];
                    int iconId = 0;
                    entity = getEventEntity(context, cursor, 0, titleColor, iconId);
                } while (cursor.moveToNext());
            }
        } catch (SecurityException ex) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entity;
    }

    /**
     * Shared selection for getEventDataMapInnerDate and getOneDayEventCnt. It keeps rows that are
     * not deleted and belong to the selected calendars. It excludes rows that have
     * ORIGINAL_INSTANCE_TIME but no ORIGINAL_ID, and keeps only rows that either have an RRULE or
     * overlap the window. Recurring rows always pass and are filtered later when they are
     * expanded.
     */
    private static String getCommonWhere(Context context) {
        StringBuilder selectionSb;

        String calIdsWhereStr = CalendarData.getCalendarIdsWhereStr(context, CalendarContract.Events.CALENDAR_ID);

        if (TextUtils.isEmpty(calIdsWhereStr)) {
            // 表示するカレンダーがない場合.
            return null;
        }

        selectionSb = new StringBuilder();
        // The three window tests cover a start inside the window, an end inside it, and a span
        // covering it. Each test takes a start and an end argument, so callers must bind six
        // values in that order.
        selectionSb.append("((")
                .append(CalendarContract.Events.DELETED).append(" = 0 and ( ").append(calIdsWhereStr).append(" )) AND ")
                // ---- 親のイベントを繰り返しを含めて取得する。
                .append(" NOT (")
                // 共有繰り返しの変更・削除されたデータは取得しない.
                .append(CalendarContract.Events.ORIGINAL_ID).append(" IS NULL AND ")
                .append(CalendarContract.Events.ORIGINAL_INSTANCE_TIME).append(" IS NOT NULL) AND (")
                .append("(LENGTH(" + CalendarContract.Events.RRULE + ") > 0) OR")
                .append(" (" + CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTSTART + " <= ?) OR")
                .append(" (" + CalendarContract.Events.DTEND + " >= ? AND " + CalendarContract.Events.DTEND + " <= ?) OR")
                .append(" (" + CalendarContract.Events.DTSTART + " < ? AND " + CalendarContract.Events.DTEND + " > ?)")
                .append("))");

        return selectionSb.toString();
    }

    /**
     * Calendarから指定日付に該当する１日あたりのイベントの数を返します。
     * このイベントのみ編集・削除された繰り返しの日は除外します。
     *
     * @param context
     * @param startTime
     * @return eventCnt
     */
    public static int getOneDayEventCnt(Context context, long startTime) {
        int eventCnt = 0;

        if (!CommonUtil.hasCalendarPermissions(context)) {
            return eventCnt;
        }

        String where = getCommonWhere(context);
        if (TextUtils.isEmpty(where)) {
            return eventCnt;
        }

        // 繰り返し即体で編集・削除された日付のマップを取得.
        Map<String, EventEntity> thisEventOnlyMap = getThisEventOnlyMap(context);

        // The window is the whole local day containing startTime, from midnight to midnight plus
        // 86400000 ms.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTime);
        // 時間の設定
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTimeTmp = startCal.getTimeInMillis();
        long endTimeTmp = startTimeTmp + 86400000L;

        // A pooled day entity used only for its ymd string, which related-day strings are compared
        // against.
        DayEntity dayEntityTmp = RecyclerDayEntity.getInstance(context).getOrCreateObject();
        dayEntityTmp.setValues(startCal);

        ContentResolver contentResolver = context.getContentResolver();
        String start = String.valueOf(startTimeTmp);
        String end = String.valueOf(endTimeTmp);

        Cursor c = null;
        try {
            c = contentResolver.query(
                    CalendarContract.Events.CONTENT_URI,
                    TBL_PROJECTION,
                    where,
                    new String[]{start, end, start, end, start, end},
                    null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int titleColor = ColorEntity.colors[0];
                        int iconId = 0;
                        EventEntity eventEntity = getEventEntity(context, c, 0, titleColor, iconId);
                        // 繰り返しイベントを展開する.
                        ArrayList<EventEntity> entities
                                = eventEntity.getRecurrenceEventEntity(context, startTimeTmp, endTimeTmp);

                        for (EventEntity entity : entities) {
                            if (thisEventOnlyMap != null && thisEventOnlyMap.size() > 0) {
                                // このイベントのみ編集・削除された日は、繰り返し側のイベントを数えないためスキップする.
                                String key = entity.google_event_id + String.valueOf(entity.startDate * 1000L);
                                if (thisEventOnlyMap.containsKey(key) || entity.isDeleted()) {
                                    continue;
                                }
                            }

                            List<String> days = entity.getRelatedDaysStrings();
                            for (String dateStr : days) {
                                // Each instance adds one for every day string equal to the target
                                // day, so a multi-day event is counted once on each day it covers.
                                if (dateStr.equals(dayEntityTmp.ymdString())) {
                                    eventCnt++;
                                }
                            }
                            days.clear();
                        }

                        // The row entity and its expanded instances all go back to the pool once
                        // counted, since none of them is used after this point.
                        RecyclerEventEntity.getInstance(context).recycle(eventEntity);

                        if (entities.size() > 0) {
                            for (EventEntity event : entities) {
                                RecyclerEventEntity.getInstance(context).recycle(event);
                            }
                            entities.clear();
                            entities = null;
                        }
                    } while (c.moveToNext());
                    // 繰り返し即体で編集・削除された日付のマップを初期化.
                    if (thisEventOnlyMap != null && thisEventOnlyMap.size() > 0) {
                        // The pooled exception entities are returned after the last row has been
                        // counted.
                        for (String key : thisEventOnlyMap.keySet()) {
                            RecyclerEventEntity.getInstance(context).recycle(thisEventOnlyMap.get(key));
                        }
                        thisEventOnlyMap.clear();
                    }
                }
            }
        } catch (SecurityException e) {
            eventCnt = 0;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return eventCnt;
    }

    public static Map<String, EventEntity> getThisEventOnlyMap(Context context) {
        return getThisEventOnlyMap(context, null);
    }

    /**
     * 繰り返しのイベントに対して、本イベントのみの編集・削除データを持つデータを取得します。
     * originalInstanceTimeを持つデータを取得します。
     *
     * @param context
     * @param event
     * @return 元イベントのIDと元の開始日時をキーとする編集・削除データのマップ
     */
    public static Map<String, EventEntity> getThisEventOnlyMap(Context context, EventEntity event) {
        // Exception rows are those with both ORIGINAL_INSTANCE_TIME and ORIGINAL_ID set, not
        // deleted, and in the selected calendars. When an event is given, only that event's
        // exceptions are loaded. An empty map is returned without permission or without selected
        // calendars.
        Map<String, EventEntity> result = new HashMap<>();
        if (!CommonUtil.hasCalendarPermissions(context)) {
            return result;
        }

        String calendarIdsWhereStr = CalendarData.getCalendarIdsWhereStr(context, CalendarContract.Events.CALENDAR_ID);
        if (TextUtils.isEmpty(calendarIdsWhereStr)) {
            // 表示するカレンダーがない場合.
            return result;
        }
        String where;
        String[] whereArgs = null;
        if (event == null) {
            // 全ての編集・削除データを取得.
            where = new StringBuilder("(" + CalendarContract.Events.DELETED).append(" = 0 and (")
                    .append(calendarIdsWhereStr)
                    .append(") and ").append(CalendarContract.Events.ORIGINAL_INSTANCE_TIME)
                    .append(" IS NOT NULL and ").append(CalendarContract.Events.ORIGINAL_ID).append(" IS NOT NULL)")
                    .toString();
        } else {
            // 特定のイベントの編集・削除データを取得.
            where = new StringBuilder("(" + CalendarContract.Events.DELETED).append(" = 0 and (")
                    .append(calendarIdsWhereStr)
                    .append(") and ").append(CalendarContract.Events.ORIGINAL_INSTANCE_TIME)
                    .append(" IS NOT NULL and ").append(CalendarContract.Events.ORIGINAL_ID).append(" = ?)")
                    .toString();
            whereArgs = new String[]{String.valueOf(event.google_event_id)};
        }
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = contentResolver.query(
                    CalendarContract.Events.CONTENT_URI,
                    TBL_PROJECTION,
                    where,
                    whereArgs,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int titleColor = ColorEntity.colors[0];
                        int iconId = 0;
                        // Each entity comes from the pool, so callers recycle the map's values
                        // when they are done with them.
                        EventEntity data = getEventEntity(context, c, 0, titleColor, iconId);
                        // 本日付に対する変更・削除データであるので、このイベントの開始日時の値を付加する.
                        data.originalStartDate = getOriginalStartTimeInMillis(data);
                        // キーは ORIGINAL_ID + originalStartDate
                        String key = new StringBuilder().append(data.original_id).append(String.valueOf(data.originalStartDate)).toString();
                        // Key example: original_id 42 with an original start of 86400000 ms gives
                        // '4286400000'. A later row with the same key replaces the earlier one.
                        result.put(key, data);
                    } while (c.moveToNext());
                }
            }
        } catch (SecurityException e) {
            // 権限がない場合は取得済みのマップを返す
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return result;
    }

    /**
     * Googleカレンダーのイベントのイベント日時を返します。
     *
     * @param data
     * @return originalStartDate
     */
    public static long getOriginalStartTimeInMillis(EventEntity data) {
        // The all-day state comes from ORIGINAL_ALL_DAY when it is present, where 1 means all day,
        // and otherwise from the row's own flag.
        boolean tmpAllDay = (data.original_allDay == null ? data.allDay : data.original_allDay == 1);
        long originalStartDate = 0;
        if (tmpAllDay) {
            // 全日イベントの場合.
            // 元時間データはUTCで持っているので、ローカル日付に調整する.
            Calendar toCal = EventEntity.getUtcCalendar();
            // ローカルのタイムゾーンに変更
            Calendar fromCal = new GregorianCalendar();
            // The UTC calendar and a calendar in the device default zone are handed to EventEntity
            // for the conversion of the stored instance time.
            originalStartDate = EventEntity.convFromUtcMillis(fromCal, toCal, data.original_instance_time);
        } else {
            // Timed originals are returned as stored, with no conversion.
            originalStartDate = data.original_instance_time;
        }
        return originalStartDate;
    }
}
