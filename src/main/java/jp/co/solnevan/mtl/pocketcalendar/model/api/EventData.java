/*
 * Keeps calendar events in the local SQLite "events" table and turns them into EventEntity objects
 * for day views, notifications, CSV export and CSV import. Range queries load each matching row,
 * expand it into occurrences with getRecurrenceEventEntity, and file every occurrence under each
 * day string it touches. Inserts, updates and deletes also schedule or remove alarm notifications
 * through NotificationUtil. All instances share static state: the Context, the last opened
 * database, one date formatter, the compiled import statement and a calendar-name cache. Import
 * expects beginTransactionDB first, then insertRecord per row, then setTransactionSuccessfulDB and
 * endTransactionDB; export expects getCount (which opens the database) before the getCsvRecord
 * calls.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.solnevan.mtl.pocketcalendar.ds.db.PocketCalendarSQLiteOpenHelper;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupImportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;

public class EventData {

	/**
	 * Upper bound on how many times insertEvent bumps creationDate by one second and retries after
	 * the insert returns -1.
	 */
	private static final int MAX_RETRY_INSERT = 1000;

	/**
	 * Indices into a cursor built from SELECT_COLUMNS; the two must stay in the same order. Export
	 * also uses indices 0 to 17 as positions in the CSV record.
	 */
	public static final class ColumnPos
    {
        public static final int ID                          	= 0;
        public static final int TITLE                       	= 1;
        public static final int TITLE_COLOR                 	= 2;
        public static final int ALL_DAY                     	= 3;
        public static final int EVENT_TIMEZONE              	= 4;
		public static final int START_DATE                  	= 5;
        public static final int END_DATE                    	= 6;
        public static final int ICON_ID                     	= 7;
        public static final int LOCATION                    	= 8;
        public static final int NOTES                       	= 9;
        public static final int ALARM_TYPE                   	= 10;
        public static final int RECURRENCE_TYPE             	= 11;
        public static final int RECURRENCE_END_DATE        	    = 12;
        public static final int RECURRENCE_EXCEPTIONS       	= 13;
        public static final int RECURRENCE_EXCEPTION_RULE       = 14;
        public static final int RECURRENCE_DATES            	= 15;
        public static final int RECURRENCE_RULE             	= 16;
        public static final int CREATION_DATE               	= 17;
        public static final int GOOGLE_EVENT_ID             	= 18;
        public static final int CAL_TYPE                    	= 19;
        public static final int CAL_ID                      	= 20;
		public static final int _SYNC_ID			    		= 21;
    }

    /**
     * Layout of one CSV record for export and import. It matches ColumnPos up to CREATION_DATE,
     * then drops google_event_id and puts a calendar display name where cal_id would be.
     */
    public static final class InsertColumnPos
    {
        public static final int ID                          = 0;
        public static final int TITLE                       = 1;
        public static final int TITLE_COLOR                 = 2;
        public static final int ALL_DAY                     = 3;
        public static final int EVENT_TIMEZONE              = 4;
		public static final int START_DATE                  = 5;
        public static final int END_DATE                    = 6;
        public static final int ICON_ID                     = 7;
        public static final int LOCATION                    = 8;
        public static final int NOTES                       = 9;
        public static final int ALARM_TYPE                  = 10;
        public static final int RECURRENCE_TYPE             = 11;
        public static final int RECURRENCE_END_DATE         = 12;
        public static final int RECURRENCE_EXCEPTIONS       = 13;
        public static final int RECURRENCE_EXCEPTION_RULE   = 14;
        public static final int RECURRENCE_DATES            = 15;
        public static final int RECURRENCE_RULE             = 16;
        public static final int CREATION_DATE               = 17;
        public static final int CAL_TYPE                    = 18;
        public static final int CAL_NAME                    = 19;
		public static final int _SYNC_ID					= 20;
    }

	/**
	 * Equals 21: the length of every exported record and the only record length insertRecord
	 * accepts.
	 */
	public static final int MAX_EXP_IMP_ITEM_NUM = InsertColumnPos._SYNC_ID + 1;

    /**
     * Static and replaced by every constructor call and by getEventEntity and
     * getGoogleEventEntity, so all instances use the Context most recently given.
     */
    private static Context mContext = null;

    /**
     * Reassigned by each readableDB or writableDB call; transactions, the export cursor and
     * mStatement all use whichever handle was opened last.
     */
    private static SQLiteDatabase mDatabase = null;

    /**
     * Export cursor that stays open between getCsvRecord calls and is closed and cleared once the
     * rows run out.
     */
    private Cursor mCursor = null;

	/**
	 * Shared by formatDateStr and formatStrDate, each of which sets the time zone just before
	 * formatting or parsing.
	 */
	private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Compiled on the first insertRecord call and then reused, with new values bound for each
	 * imported row.
	 */
	private static SQLiteStatement mStatement = null;

    /**
     * Column order must match ColumnPos, because rows are read by position and not by name.
     */
    private static final String[] SELECT_COLUMNS =
    {
        "id",
        "title",
        "title_color",
        "all_day",
        "event_timezone",
        "start_date",
        "end_date",
        "icon_id",
        "location",
        "notes",
        "alarm_type",
        "recurrence_type",
	    "recurrence_end_date",
        "recurrence_exceptions",
        "recurrence_exception_rule",
        "recurrence_dates",
	    "recurrence_rule",
        "creation_date",
        "google_event_id",
        "cal_type",
        "cal_id",
		"_sync_id",
    };

    /**
     * Index 0 ("id") is skipped by getInsertSQL so SQLite assigns ids; the other entries must
     * follow the item order that insertRecord binds.
     */
    private static final String[] INSERT_COLUMNS =
    {
        "id",
        "title",
        "title_color",
        "all_day",
        "event_timezone",
        "start_date",
        "end_date",
        "icon_id",
        "location",
        "notes",
        "alarm_type",
        "recurrence_type",
        "recurrence_end_date",
        "recurrence_exceptions",
        "recurrence_exception_rule",
        "recurrence_dates",
        "recurrence_rule",
        "creation_date",
        "cal_type",
        "_sync_id",
    };

	/**
	 * Export and count cover every row except cal_type 0 rows with no _sync_id, so cal_type 0 rows
	 * are included only after copySyncId has given them a sync id.
	 */
	private static final String CSV_WHERE = "NOT (cal_type = 0 AND _sync_id IS NULL)";

    /**
     * Clears the cancel flag and replaces the shared static Context for all instances.
     */
    public EventData(Context context) {
	    mIsCanceled = false;
        mContext = context;
    }

	/**
	 * Checked between rows, occurrences and days, so another thread can stop getEventsMap early;
	 * the map then holds only what was added before the stop.
	 */
	private boolean mIsCanceled = false;
	public void setCanceled(boolean isCanceled) {
		mIsCanceled = isCanceled;
	}

    /**
     * Returns a map from day string to the occurrences touching that day. Only cal_type 1 rows are
     * read, in two queries: rows whose stored span overlaps the window, and recurring rows that
     * end before the window starts but may still repeat into it. A recurring row that overlaps the
     * window fails the second query's end_date < from test, so neither query repeats the other's
     * rows.
     */
    public HashMap<String, List<EventEntity>> getEventsMap(DayEntity dayEntity, DayEntity endDayEntity)
    {
	    // The table stores seconds; convertCursorToEventEntity multiplies them back to
	    // milliseconds.
	    String fromStr = String.valueOf(dayEntity.getCalendar().getTimeInMillis() / 1000);
	    String toStr = String.valueOf(endDayEntity.getEndOfDayCalendar().getTimeInMillis() / 1000);

        // The three overlap cases are: the event starts inside the window, ends inside it, or
        // starts before and ends after it.
        final String WHERE_BETWEEN = "((start_date >= ? and start_date <= ?)"
                + " or (end_date >= ? and end_date <= ?)"
                + " or (start_date < ? and end_date > ?))"
	            + " and cal_type == 1";

        // A recurrence_type of 0 means the row does not repeat, so only repeating rows match here.
        final String WHERE_RECURRENCE = "(recurrence_type != ? and end_date < ?) and cal_type == 1";

        HashMap<String, List<EventEntity>> eventsMap = new HashMap<String, List<EventEntity>>();

	    if (!mIsCanceled) {
		    readableDB();

			Cursor cursor = mDatabase.query("events", SELECT_COLUMNS, WHERE_BETWEEN,
					new String[]{fromStr, toStr, fromStr, toStr, fromStr, toStr}, null, null, "start_date asc", null);
			mapEventCursor(eventsMap, cursor, dayEntity, endDayEntity);
			cursor.close();

			if (!mIsCanceled) {
				cursor = mDatabase.query("events", SELECT_COLUMNS, WHERE_RECURRENCE,
						new String[]{Integer.toString(0), fromStr}, null, null, "start_date asc", null);
				mapEventCursor(eventsMap, cursor, dayEntity, endDayEntity);
				cursor.close();
			}
	    }

        return eventsMap;
    }

	/**
	 * For each row, getRecurrenceEventEntity makes the occurrences inside the range. Each
	 * occurrence gets the icon of its source row and is added to the list of every day string it
	 * touches. The helper lists are emptied once their contents are copied into the map.
	 */
	private void mapEventCursor(HashMap<String, List<EventEntity>> eventsMap, Cursor cursor, DayEntity fromEntity,
								DayEntity toEntity) {
		if (!mIsCanceled) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			EventIconData eventIconData = EventIconData.getInstance(mContext);
			// The loop runs on the row count and moves the cursor at the end of each pass; a
			// cancel break leaves the remaining rows unread.
			for (int i = 0; i < count; i++) {
				if (mIsCanceled) {
					break;
				}

				EventEntity originalEvnetEntity = convertCursorToEventEntity(cursor);

				List<EventEntity> eventEntityList = originalEvnetEntity.getRecurrenceEventEntity(mContext, fromEntity,
						toEntity);
				for (EventEntity eventEntity : eventEntityList) {
					if (mIsCanceled) {
						break;
					}

					eventEntity.eventIcon = eventIconData.getEventIconEntity(originalEvnetEntity.iconId);

					ArrayList<String> relatedDaysStrings = eventEntity.getRelatedDaysStrings();

					final int relatedDaysCount = relatedDaysStrings.size();
					for (int daysCount = 0; daysCount < relatedDaysCount; daysCount++) {
						if (mIsCanceled) {
							break;
						}

						final String dayStr = relatedDaysStrings.get(daysCount);
						List<EventEntity> entityList = eventsMap.get(dayStr);
						if (entityList == null) {
							entityList = new ArrayList<EventEntity>();
							eventsMap.put(dayStr, entityList);
						}
						entityList.add(eventEntity);
					}
					relatedDaysStrings.clear();
				}

				eventEntityList.clear();

				cursor.moveToNext();
			}
		}
	}

	/**
	 * Same mapping as the DayEntity version, but without cancel checks, with millisecond bounds
	 * and with ArrayList values; getOneDayAppEventCount uses it.
	 */
	private void mapEventCursor(HashMap<String, ArrayList<EventEntity>> eventsMap, Cursor cursor, long fromMillis,
								long toMillis) {
		cursor.moveToFirst();
		int count = cursor.getCount();
		EventIconData eventIconData = EventIconData.getInstance(mContext);
		for (int i = 0; i < count; i++) {
			EventEntity originalEvnetEntity = convertCursorToEventEntity(cursor);

			ArrayList<EventEntity> eventEntityList = originalEvnetEntity.getRecurrenceEventEntity(mContext, fromMillis,
					toMillis);
			for (EventEntity eventEntity : eventEntityList) {
				eventEntity.eventIcon = eventIconData.getEventIconEntity(originalEvnetEntity.iconId);

				ArrayList<String> relatedDaysStrings = eventEntity.getRelatedDaysStrings();

				final int relatedDaysCount = relatedDaysStrings.size();
				for (int daysCount = 0; daysCount < relatedDaysCount; daysCount++) {
					final String dayStr = relatedDaysStrings.get(daysCount);
					ArrayList<EventEntity> entityList = eventsMap.get(dayStr);
					if (entityList == null) {
						entityList = new ArrayList<EventEntity>();
						eventsMap.put(dayStr, entityList);
					}
					entityList.add(eventEntity);
				}
				relatedDaysStrings.clear();
			}

			eventEntityList.clear();

			cursor.moveToNext();
		}
	}

    /**
     * Builds an entity from the current cursor row and turns stored seconds into the int seconds
     * the entity holds. All-day events are rebuilt as 00:00:00 on their first day through 23:59:59
     * on their last day, in the default zone.
     */
    private static EventEntity convertCursorToEventEntity(Cursor cursor)
    {
        boolean allDay = (cursor.getInt(ColumnPos.ALL_DAY) == 1) ? true : false;

        // Seconds become milliseconds so the Calendar arithmetic below works.
        long startDateInMillis = cursor.getLong(ColumnPos.START_DATE) * 1000;
        long endDateInMillis = cursor.getLong(ColumnPos.END_DATE) * 1000;
        String timeZone = cursor.getString(ColumnPos.EVENT_TIMEZONE);

		// The date is read in the event's own zone and then rebuilt at local midnight, so an
		// all-day event keeps its calendar date whatever the device zone is.
		if (allDay) {
			Calendar tempCalendar = new GregorianCalendar();
			if (timeZone != null && !timeZone.isEmpty()) {
				tempCalendar.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
			else {
				tempCalendar.setTimeZone(TimeZone.getDefault());
			}

			// Rounding absorbs DST hour shifts. Example: a span of 172800000 ms gives 2 days.
			int daysCount = Math.round((endDateInMillis - startDateInMillis) / 86400000f);
			// getEventContentValue saves all-day events with zone "UTC" and an end one day past
			// the last day, so one day is taken off. Example: span 86400000 ms → 1 → 0, so the
			// event ends 23:59:59 on its start day.
			if (timeZone != null && timeZone.contains("UTC")) {
				daysCount = (daysCount - 1 < 0) ? 0 : daysCount - 1;
			}

			tempCalendar.setTimeInMillis(startDateInMillis);
			int year = tempCalendar.get(Calendar.YEAR);
			int month = tempCalendar.get(Calendar.MONTH);
			int date = tempCalendar.get(Calendar.DATE);

			// This constructor uses the default time zone, which moves the date read above to
			// local midnight.
			Calendar startCalendar = new GregorianCalendar(year, month, date, 0, 0, 0);
			startDateInMillis = startCalendar.getTimeInMillis();

			// The end starts at the last second of the start day and moves forward by daysCount
			// days.
			Calendar endCalendar = new GregorianCalendar(year, month, date, 23, 59, 59);
			endCalendar.add(Calendar.DATE, daysCount);
			endDateInMillis = endCalendar.getTimeInMillis();
		}

        // Values go back to seconds as int; the end is clamped so it never comes before the start.
        int startDate = (int) (startDateInMillis / 1000);
        int endDate = (int) (endDateInMillis / 1000);
        if (startDate > endDate) {
            endDate = startDate;
        }
	    // The entity comes from RecyclerEventEntity's object pool instead of being constructed
	    // here.
	    final EventEntity eventEntity = RecyclerEventEntity.getInstance(mContext).getOrCreateObject();
        eventEntity.setValues(
                        cursor.getInt(ColumnPos.ID),
                        cursor.getString(ColumnPos.TITLE),
                        cursor.getInt(ColumnPos.TITLE_COLOR),
                null,
                allDay,
                startDate,
                endDate,
                cursor.getInt(ColumnPos.ICON_ID),
                cursor.getString(ColumnPos.LOCATION),
                cursor.getString(ColumnPos.NOTES),
                cursor.getInt(ColumnPos.ALARM_TYPE),
                cursor.getInt(ColumnPos.RECURRENCE_TYPE),
                cursor.getInt(ColumnPos.RECURRENCE_END_DATE),
                cursor.getString(ColumnPos.RECURRENCE_EXCEPTIONS),
                cursor.getString(ColumnPos.RECURRENCE_EXCEPTION_RULE),
                cursor.getString(ColumnPos.RECURRENCE_DATES),
                cursor.getString(ColumnPos.RECURRENCE_RULE),
                cursor.getInt(ColumnPos.CREATION_DATE),
                cursor.getInt(ColumnPos.GOOGLE_EVENT_ID),
                cursor.getInt(ColumnPos.CAL_TYPE),
                cursor.getInt(ColumnPos.CAL_ID),
                timeZone,
                null,
                cursor.getString(ColumnPos._SYNC_ID),
                null,
                null,
                null,
                null
        );

	    // A repeating row stored without a rule string gets one rebuilt from its other recurrence
	    // fields.
	    if (eventEntity.recurrenceType != RecurrenceEntity.RECURRENCE_TYPE_NOTHING && TextUtils.isEmpty(eventEntity.recurrenceRule)) {
		    eventEntity.updateRecurrenceRuleString();
	    }

        return eventEntity;
    }

    /**
     * Inserts a new row and writes the generated id back into the entity. The row id stays -1 if
     * every try fails.
     */
    public void insertEvent(Context context, EventEntity eventEntity)
    {
        if(writableDB()) {
            // creationDate is in seconds: getNearDate when positive, otherwise the current time.
            if (eventEntity.getNearDate() <= 0) {
                eventEntity.creationDate = (int) (System.currentTimeMillis() / 1000);
            }
            else {
                eventEntity.creationDate = eventEntity.getNearDate();
            }

            // Two events with the same start_date and recurrence_end_date need different
            // creation_date values to satisfy unique_index_events. Example: if a second event
            // collides on creation_date 1000, the retry uses 1001.
            int incrementCount=0;
	        do {
		        // SQLiteDatabase.insert returns -1 on failure, including a unique-constraint
		        // clash; the content values are rebuilt on each try.
		        long eventId = mDatabase.insert("events", null, getEventContentValue(eventEntity));
		        eventEntity.id = (int) eventId;

		        if (eventEntity.id >= 0) {
			        break;
		        }

		        ++eventEntity.creationDate;
		        ++incrementCount;
	        } while (incrementCount < MAX_RETRY_INSERT && eventEntity.id < 0);

			// App events with an alarm get a notification
	        if (eventEntity.calendar_type == 1 && eventEntity.alarmType != 0) {
		        NotificationUtil.setEventNotification(context, eventEntity);
	        }
        }
    }

    /**
     * The old notification is removed before the row is rewritten, and a new one is then scheduled
     * on a background thread.
     */
    public void updateEvent(final Context context, final EventEntity eventEntity)
    {
	    NotificationUtil.removeEventNotification(context, eventEntity);

        if(writableDB()) {
	        mDatabase.update("events", getEventContentValue(eventEntity), "id = ?", new String[]{eventEntity.id + ""});

            new Thread(new Runnable() {
				@Override
				public void run() {
					// This check leaves out alarmType 6 as well as 0, while insertEvent leaves out
					// only 0.
					if (eventEntity.calendar_type == 1 && eventEntity.alarmType != 0 && eventEntity.alarmType != 6) {
						NotificationUtil.setEventNotification(context, eventEntity);
					}
				}
			}).start();
        }
    }

    /**
     * Entities for which isNew() is true are never stored, so nothing is removed for them. The
     * notification is removed on its own thread, in parallel with the row delete.
     */
    public void deleteEvent(final Context context, final EventEntity eventEntity)
    {
        if(!eventEntity.isNew())
        {
	        new Thread(new Runnable() {
				@Override
				public void run() {
					NotificationUtil.removeEventNotification(context, eventEntity);
				}
	        }).start();

            if(writableDB()) {
	            mDatabase.delete("events", "id = ?", new String[]{String.valueOf(eventEntity.id)});
            }
        }
    }

    /**
     * Opens the database through the helper's writable call, like writableDB, using the shared
     * Context. Returns false when no database can be opened.
     */
    public static boolean readableDB()
    {
        mDatabase = PocketCalendarSQLiteOpenHelper.openWritableDB(mContext);

        return (mDatabase != null);
    }

    public static boolean writableDB()
    {
        mDatabase = PocketCalendarSQLiteOpenHelper.openWritableDB(mContext);

        return (mDatabase != null);
    }

    /**
     * Builds the column values for insert and update; "id" is left out, so inserts get a generated
     * id and updates keep theirs. The entity is changed in place: its time zone is normalized and
     * its recurrence rule string is rebuilt.
     */
    private ContentValues getEventContentValue(EventEntity eventEntity)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("title", eventEntity.title);
        contentValues.put("title_color", eventEntity.titleColor);
        contentValues.put("all_day", eventEntity.allDay);

		// All-day rows are always saved with zone "UTC", which convertCursorToEventEntity looks
		// for. Timed rows with a null or UTC zone get the device's default zone instead.
		if (eventEntity.allDay) {
			eventEntity.timeZone = "UTC";
		}
		else {
			if (eventEntity.timeZone == null || eventEntity.timeZone.contains("UTC")) {
				eventEntity.timeZone = TimeZone.getDefault().getID();
			}
		}

        contentValues.put("event_timezone", eventEntity.timeZone);
        // Start and end are saved in seconds.
        contentValues.put("start_date", eventEntity.getStartTimeInMillisForGoogleCalendar() / 1000);
        contentValues.put("end_date", eventEntity.getEndTimeInMillisForGoogleCalendar() / 1000);
        contentValues.put("icon_id", eventEntity.iconId);
        contentValues.put("location", eventEntity.location);
        contentValues.put("notes", eventEntity.notes);
        contentValues.put("creation_date", eventEntity.creationDate);
        contentValues.put("google_event_id", eventEntity.google_event_id);
        contentValues.put("cal_type", eventEntity.calendar_type);
        contentValues.put("cal_id", eventEntity.calendar_id);
        contentValues.put("alarm_type", eventEntity.alarmType);
        contentValues.put("recurrence_type", eventEntity.recurrenceType);
        contentValues.put("recurrence_end_date", eventEntity.recurrenceEndDate);
        // Called before the recurrence fields are read, so the saved rule matches the current
        // recurrence settings.
        eventEntity.updateRecurrenceRuleString();
        contentValues.put("recurrence_exceptions", eventEntity.recurrenceExceptions);
        contentValues.put("recurrence_exception_rule", eventEntity.recurrenceExceptionRule);
        contentValues.put("recurrence_dates", eventEntity.recurrenceDates);
        contentValues.put("recurrence_rule", eventEntity.recurrenceRule);
		contentValues.put("_sync_id", eventEntity._sync_id);

        return contentValues;
    }

    /**
     * Returns null when the database cannot be opened or no row has this id; the icon is attached
     * before returning.
     */
    public static EventEntity getEventEntity(Context context, int eventId)
    {
        mContext = context;
        EventEntity eventEntity = null;
        if(readableDB())
        {
            Cursor cursor = mDatabase.query("events", SELECT_COLUMNS, "id = ?", new String[]{Integer.toString(eventId)}, null, null, null, null);
            int count = cursor.getCount();
            if(count != 0)
            {
                cursor.moveToFirst();
                eventEntity = convertCursorToEventEntity(cursor);
                eventEntity.eventIcon = EventIconData.getInstance(mContext).getEventIconEntity(eventEntity.iconId);
                cursor.close();
            }
        }

        return eventEntity;
    }

    /**
     * Looks up by google_event_id instead of the local id and returns the first matching row, or
     * null.
     */
    public static EventEntity getGoogleEventEntity(Context context, int eventId)
    {
        mContext = context;
        EventEntity eventEntity = null;
        if(readableDB())
        {
            Cursor cursor = mDatabase.query("events", SELECT_COLUMNS, "google_event_id = ?", new String[]{Integer.toString(eventId)}, null, null, null, null);
            int count = cursor.getCount();
            if(count != 0)
            {
                cursor.moveToFirst();
                eventEntity = convertCursorToEventEntity(cursor);
                eventEntity.eventIcon = EventIconData.getInstance(mContext).getEventIconEntity(eventEntity.iconId);
                cursor.close();
            }
        }

        return eventEntity;
    }

    /**
     * 開始時刻の日に含まれるアプリ内予定数を取得
     */
	public int getOneDayAppEventCount(long dateTimeStampInMillis, long endTimeStampInMillis) {
		// Builds the same day map as getEventsMap across the given window and returns the size of
		// the list for the start time's day, keyed by DateUtil.ymdString in the default zone.
		// Returns 0 if that day has no occurrences or the database cannot be opened.
		int count = 0;
		if (readableDB()) {
			String fromStr = String.valueOf(dateTimeStampInMillis / 1000);
			String toStr = String.valueOf(endTimeStampInMillis / 1000);

			final String WHERE_BETWEEN = "((start_date >= ? and start_date <= ?)"
					+ " or (end_date >= ? and end_date <= ?)"
					+ " or (start_date < ? and end_date > ?))"
					+ " and cal_type == 1";

			final String WHERE_RECURRENCE = "(recurrence_type != ? and end_date < ?) and cal_type == 1";

			Cursor cursor = mDatabase.query("events", SELECT_COLUMNS, WHERE_BETWEEN,
					new String[]{fromStr, toStr, fromStr, toStr, fromStr, toStr}, null, null, "start_date asc", null);
			HashMap<String, ArrayList<EventEntity>> eventsMap = new HashMap<>();
			mapEventCursor(eventsMap, cursor, dateTimeStampInMillis, endTimeStampInMillis);
			cursor.close();

			cursor = mDatabase.query("events", SELECT_COLUMNS, WHERE_RECURRENCE,
					new String[]{Integer.toString(0), fromStr}, null, null, "start_date asc", null);
			mapEventCursor(eventsMap, cursor, dateTimeStampInMillis, endTimeStampInMillis);
			cursor.close();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dateTimeStampInMillis);
			String dateKey = DateUtil.ymdString(calendar);

			ArrayList<EventEntity> eventEntityList = eventsMap.get(dateKey);
			if (eventEntityList != null) {
				count = eventEntityList.size();
			}
		}

		return count;
    }

    /**
     * Returns recurring rows whole, without expanding them, plus one-off rows overlapping the
     * window, limited to the calendars CalendarData lists. The map is keyed by google_event_id, so
     * a later row with the same id replaces an earlier one.
     */
    public Map<Integer, EventEntity> getGoogleCalendarEventEntityMap(Context context, long startMillis, long endMillis) {
		Map<Integer, EventEntity> eventEntityMap = new HashMap<>();

	    String whereCalIdStr = CalendarData.getCalendarIdsWhereStr(context, "cal_id");
	    // With no calendar ids there is nothing to match, so the result is an empty map; a
	    // database that cannot be opened gives null instead.
	    if (TextUtils.isEmpty(whereCalIdStr)) {
		    return eventEntityMap;
	    }

	    if (!readableDB()) {
		    return null;
	    }

	    String fromStr = String.valueOf(startMillis / 1000);
	    String toStr = String.valueOf(endMillis / 1000);

	    final StringBuilder where = new StringBuilder();
	    where.append("((")
			    .append(whereCalIdStr)
			    .append(")")
			    .append(" and ")
			    .append("((")
			    .append("recurrence_type != ?")
			    .append(") or (")
			    .append("start_date >= ? and start_date <= ?) or (end_date >= ? and end_date <= ?) or (start_date < ? and end_date > ?))")
			    .append(")");

	    Cursor cursor = null;
	    try {
		    cursor = mDatabase.query(
				    "events",
				    SELECT_COLUMNS,
				    where.toString(),
				    new String[]{Integer.toString(0), fromStr, toStr, fromStr, toStr, fromStr, toStr},
				    null,
				    null,
				    null,
				    null
		    );

		    if (cursor.moveToFirst()) {
			    do {
				    EventEntity eventEntity = convertCursorToEventEntity(cursor);
				    eventEntity.eventIcon = EventIconData.getInstance(mContext).getEventIconEntity(eventEntity.iconId);
				    eventEntityMap.put(eventEntity.google_event_id, eventEntity);
			    } while (cursor.moveToNext());
		    }
	    } finally {
		    if (cursor != null) {
			    cursor.close();
		    }
	    }

		return eventEntityMap;
    }

	/**
	 * Returns every cal_type 1 row with a non-zero alarm_type, in a synchronized list, or null if
	 * the database cannot be opened.
	 */
	public List<EventEntity> getEventEntitiesWithNotification() {
		List<EventEntity> eventEntityList = null;

		if (readableDB()) {
			eventEntityList = Collections.synchronizedList(new ArrayList<EventEntity>());

			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder
				.append("alarm_type != ?")
				.append(" and ")
				.append("cal_type = ?");

			Cursor cursor = null;
			try {
				cursor = mDatabase.query(
					"events",
					SELECT_COLUMNS,
					whereBuilder.toString(),
					new String[]{Integer.toString(0), String.valueOf(1)},
					null,
					null,
					null,
					null
				);
				if (cursor.moveToFirst()) {
					do {
						EventEntity eventEntity = convertCursorToEventEntity(cursor);
						eventEntity.eventIcon = EventIconData.getInstance(mContext).getEventIconEntity(eventEntity.iconId);

						eventEntityList.add(eventEntity);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return eventEntityList;
	}

	/**
	 * Returns -1 if the database cannot be opened, otherwise the number of rows the export will
	 * produce. It also leaves mDatabase open, which getCsvRecord relies on.
	 */
	public int getCount()
	{
		int count = -1;
		if (!readableDB()) {
			return count;
		}
		count = 0;

		Cursor cursor = null;
		try {
			String[] columns = {"COUNT(*)"};
			cursor = mDatabase.query(
					"events",
					columns,
					CSV_WHERE,
					null,
					null,
					null,
					null,
					null
			);

			cursor.moveToFirst();
			if(!cursor.isAfterLast())
			{
				count = cursor.getInt(0);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return count;

	}

	/**
	 * Works as an iterator: each call returns the next row in id order as an
	 * InsertColumnPos-shaped record. After the last row it returns null and closes the cursor, so
	 * the next call starts over from the first row.
	 */
	public String[] getCsvRecord()
	{
		if (mCursor == null) {
			// mDatabase is used as it is here without being opened, so a call such as getCount
			// must come first.
			mCursor = mDatabase.query("events", SELECT_COLUMNS, CSV_WHERE, null
				, null, null, "id ASC", null);
			if (!mCursor.moveToFirst()) {
				mCursor.close();
				mCursor = null;
				return null;
			}
		}

		String[] strValues = convRecordToStrings(mCursor);
		if(strValues == null)
		{
			mCursor.close();
			mCursor = null;
		}
		else
		{
			mCursor.moveToNext();
		}

		return strValues;
	}

	/**
	 * Filled from CalendarListData on the first lookup and kept in a static field; this code never
	 * refreshes it.
	 */
	private static HashMap<Integer, CalendarEntity> mCalendarEntityHashMap = null;
	/**
	 * Returns the display name of the calendar with this id, or null if the cache has none.
	 */
	public static String getCalendarName(int calId)
	{
		String calName = null;
		if (mCalendarEntityHashMap == null) {
			CalendarListData calendarListData = new CalendarListData(mContext);
			mCalendarEntityHashMap = calendarListData.getCalendarMap();
		}
		final CalendarEntity entity = mCalendarEntityHashMap.get(calId);
		if (entity != null) calName = entity.mDisplayName;
		return calName;
	}

	/**
	 * Cuts everything up to and including the calendar name plus one following character. Example:
	 * "abcWork:123" with "Work" → index 3, substring(8) → "123". Returns null if either argument
	 * is empty and the text unchanged if the name is absent.
	 */
	private static String removeCalendarName(String syncId, String calName) {
		if (TextUtils.isEmpty(syncId) || TextUtils.isEmpty(calName)) {
			return null;
		}
		int pos = syncId.indexOf(calName);
		if (pos >= 0) {
			syncId = syncId.substring(pos + calName.length() + 1);
		}
		return syncId;
	}

	private static final String TIME_ZONE_UTC = "UTC";

	/**
	 * Returns null once the cursor is past the last row, which ends the export. Indices 0 to 17
	 * follow ColumnPos and 18 to 20 follow InsertColumnPos, so the record matches what
	 * insertRecord reads back.
	 */
	private static String[] convRecordToStrings(Cursor cursor)
	{
		if (cursor.isAfterLast()) {
			return null;
		}

		String timeZone;
		String[] strValudes = new String[21];
		strValudes[ColumnPos.ID] = String.valueOf(cursor.getInt(ColumnPos.ID));
		strValudes[ColumnPos.TITLE] = cursor.getString(ColumnPos.TITLE);
		strValudes[ColumnPos.TITLE_COLOR] = convColorToHexStr(cursor.getInt(ColumnPos.TITLE_COLOR));
		strValudes[ColumnPos.ALL_DAY] = String.valueOf(cursor.getInt(ColumnPos.ALL_DAY));
		timeZone = cursor.getString(ColumnPos.EVENT_TIMEZONE);
		strValudes[ColumnPos.EVENT_TIMEZONE] = timeZone;
		strValudes[ColumnPos.START_DATE] = formatDateStr(cursor.getLong(ColumnPos.START_DATE), timeZone);
		strValudes[ColumnPos.END_DATE] = formatDateStr(cursor.getLong(ColumnPos.END_DATE), timeZone);
		strValudes[ColumnPos.ICON_ID] = String.valueOf(cursor.getInt(ColumnPos.ICON_ID));
		strValudes[ColumnPos.LOCATION] = cursor.getString(ColumnPos.LOCATION);
		strValudes[ColumnPos.NOTES] = cursor.getString(ColumnPos.NOTES);
		strValudes[ColumnPos.ALARM_TYPE] = String.valueOf(cursor.getInt(ColumnPos.ALARM_TYPE));
		strValudes[ColumnPos.RECURRENCE_TYPE] = String.valueOf(cursor.getInt(ColumnPos.RECURRENCE_TYPE));
		// The recurrence end is written in UTC and read back in UTC by bindItem, whatever zone the
		// event has.
		strValudes[ColumnPos.RECURRENCE_END_DATE] = formatDateStr(cursor.getLong(ColumnPos.RECURRENCE_END_DATE), TIME_ZONE_UTC);
		strValudes[ColumnPos.RECURRENCE_EXCEPTIONS] = cursor.getString(ColumnPos.RECURRENCE_EXCEPTIONS);
		strValudes[ColumnPos.RECURRENCE_EXCEPTION_RULE] = cursor.getString(ColumnPos.RECURRENCE_EXCEPTION_RULE);
		strValudes[ColumnPos.RECURRENCE_DATES] = cursor.getString(ColumnPos.RECURRENCE_DATES);
		strValudes[ColumnPos.RECURRENCE_RULE] = cursor.getString(ColumnPos.RECURRENCE_RULE);
		strValudes[ColumnPos.CREATION_DATE] = formatDateStr(cursor.getLong(ColumnPos.CREATION_DATE), null);
		strValudes[InsertColumnPos.CAL_TYPE] = String.valueOf(cursor.getInt(ColumnPos.CAL_TYPE));
		// The local cal_id is written as a display name and the sync id has that name stripped,
		// matching the stripped form that copySyncId stores.
		String calName = getCalendarName(cursor.getInt(ColumnPos.CAL_ID));
		strValudes[InsertColumnPos.CAL_NAME] = calName;
		String syncId = cursor.getString(ColumnPos._SYNC_ID);
		strValudes[InsertColumnPos._SYNC_ID] = removeCalendarName(syncId, calName);

		return strValudes;
	}

	/**
	 * toHexString of an opaque ARGB colour gives eight digits, and dropping the first two removes
	 * the alpha. Example: 0xFFFF0000 → "FFFF0000" → "#FF0000".
	 */
	private static String convColorToHexStr(Integer color) {
		return (color == null) ? "" : "#" + Integer.toHexString(color).toUpperCase().substring(2);
	}

	/**
	 * Formats stored seconds as "yyyy/MM/dd HH:mm:ss" in the named zone, or in the default zone
	 * when the name is null; formatStrDate reverses this.
	 */
	private static String formatDateStr(Long dateMillis, String timeZoneStr) {
		String dateStr;
		if (dateMillis == null) {
			dateStr = "";
		} else {
			TimeZone timeZone = (timeZoneStr == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneStr);
			mSimpleDateFormat.setTimeZone(timeZone);
			dateStr = mSimpleDateFormat.format(dateMillis * 1000L);
		}
		return dateStr;
	}

	/**
	 * Set when the EVENT_TIMEZONE item (position 4) is bound, so START_DATE and END_DATE
	 * (positions 5 and 6), bound after it, are parsed in the event's zone. insertRecord clears it
	 * for each row.
	 */
	private static String mEventTimeZone = null;
	/**
	 * Opens the database that insertRecord and the compiled statement use, then starts the
	 * transaction that setTransactionSuccessfulDB and endTransactionDB finish.
	 */
	public void beginTransactionDB()
	{
		if (writableDB() && mDatabase != null) {
			mDatabase.beginTransaction();
		}
	}

	/**
	 * Inserts one imported record through the shared compiled statement. A ParseException from a
	 * date field goes to the caller.
	 */
	public void insertRecord(String[] items, String timeZone, BackupImportTaskResultDto resultDto) throws ParseException {
		// A record of the wrong length marks the result as failed with dialog id 3022 and binds
		// nothing.
		if (items.length != EventData.MAX_EXP_IMP_ITEM_NUM) {
			resultDto.result = false;
			resultDto.dialog_id = 3022;
			return;
		}
		mEventTimeZone = null;
		if (mStatement == null) {
			final String INSERT_SQL = getInsertSQL();
			mStatement = mDatabase.compileStatement(INSERT_SQL);
		}
		int bindArgPos = 1;
		// bindArgPos counts only the items that are bound. Example: items 1 to 18 go to arguments
		// 1 to 18, item 19 (CAL_NAME) is skipped, and item 20 (_SYNC_ID) goes to argument 19.
		for (int pos = 1; pos < items.length; ++pos) {
			if (pos == InsertColumnPos.ID || pos == InsertColumnPos.CAL_NAME) {
				continue;
			}
			final String item = items[pos];
			bindItem(bindArgPos, pos, item, timeZone);
			++bindArgPos;
		}
		try {
			mStatement.execute();
		} catch (SQLiteConstraintException sce) {
			sce.printStackTrace();
		}
	}

	/**
	 * Builds "INSERT INTO events (title,...,_sync_id) VALUES (?,...);" with one placeholder for
	 * each of the 19 INSERT_COLUMNS entries after "id".
	 */
	private String getInsertSQL() {
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		StringBuilder sbValues = new StringBuilder(") VALUES (");
		sb.append("events").append(" (");
		final int insertColumnsLen = INSERT_COLUMNS.length;
		for (int pos = 1; pos < insertColumnsLen; ++pos) {
			sb.append(INSERT_COLUMNS[pos]);
			sbValues.append("?");
			if (pos < insertColumnsLen - 1) {
				sb.append(",");
				sbValues.append(",");
			}
		}
		sb.append(sbValues);
		sb.append(");");
		final String INSERT_SQL = sb.toString();
		return INSERT_SQL;
	}

	/**
	 * Turns one exported text item back into the value stored in its column; items without a
	 * special case are bound as they are.
	 */
	private void bindItem(int bindArgPos, int colPos, String item, String timeZone) throws ParseException {
		long dateTimeStamp;
		switch (colPos) {
		case InsertColumnPos.TITLE_COLOR:
			// An empty colour falls back to the first entry of ColorEntity.colors; otherwise
			// "#RRGGBB" is parsed into an opaque ARGB int.
			int color = ColorEntity.colors[0];
			if (!TextUtils.isEmpty(item)) {
				color = Color.parseColor(item);
			}
			mStatement.bindLong(bindArgPos, color);
			break;
		case InsertColumnPos.EVENT_TIMEZONE:
			mEventTimeZone = (TextUtils.isEmpty(item)) ? null : item;
			mStatement.bindString(bindArgPos, item);
			break;
		case InsertColumnPos.START_DATE:
		case InsertColumnPos.END_DATE:
			dateTimeStamp = 0;
			if (!TextUtils.isEmpty(item)) {
				// The event's own zone, if given, wins over the import zone; reassigning the
				// parameter only changes this call.
				timeZone = (mEventTimeZone == null) ? timeZone : mEventTimeZone;
				dateTimeStamp = formatStrDate(item, timeZone);
			}
			mStatement.bindLong(bindArgPos, dateTimeStamp);
			break;
		case InsertColumnPos.RECURRENCE_END_DATE:
			dateTimeStamp = 0;
			if (!TextUtils.isEmpty(item)) {
				dateTimeStamp = formatStrDate(item, TIME_ZONE_UTC);
			}
			mStatement.bindLong(bindArgPos, dateTimeStamp);
			break;
		case InsertColumnPos.RECURRENCE_RULE:
			// The exact text "null" is stored as SQL NULL instead of as that four-letter string.
			if ("null".equals(item)) {
				mStatement.bindNull(bindArgPos);
				break;
			}
			mStatement.bindString(bindArgPos, item);
			break;
		case InsertColumnPos.CREATION_DATE:
			long creationDate = 0;
			if (!TextUtils.isEmpty(item)) {
				// The creation date is parsed in the import zone passed in, not in the event's
				// zone.
				creationDate = formatStrDate(item, timeZone);
			}
			mStatement.bindLong(bindArgPos, creationDate);
			break;
		default:
			mStatement.bindString(bindArgPos, item);
			break;
		}
	}

	/**
	 * Parses "yyyy/MM/dd HH:mm:ss" in the named zone, or in the default zone when the name is
	 * null, and returns seconds; a null string gives null. Example: "…00:00:01" → a result one
	 * second above that day's midnight.
	 */
	private static Long formatStrDate(String dateStr, String timeZoneStr) throws ParseException {
		Long dateMillis;
		if (dateStr == null) {
			dateMillis = null;
		} else {
			TimeZone timeZone = (timeZoneStr == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneStr);
			mSimpleDateFormat.setTimeZone(timeZone);
			Date date = mSimpleDateFormat.parse(dateStr);
			long time = date.getTime() / 1000L;
			dateMillis = time;
		}
		return dateMillis;
	}

	/**
	 * Marks the open transaction so that endTransactionDB commits it instead of rolling it back.
	 */
	public void setTransactionSuccessfulDB()
	{
		if (mDatabase != null) {
			mDatabase.setTransactionSuccessful();
		}
	}

	/**
	 * Ends the transaction begun by beginTransactionDB; without setTransactionSuccessfulDB, the
	 * imported rows are rolled back.
	 */
	public void endTransactionDB()
	{
		if (mDatabase != null) {
			mDatabase.endTransaction();
		}
	}

	private ContentValues getUpdateEventContentValue(int googleEventId, int calId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("google_event_id", googleEventId);
		contentValues.put("cal_id", calId);
		return contentValues;
	}

	/**
	 * Reads non-deleted device-calendar events that have a sync id, within the given calendars.
	 * Each local row whose _sync_id equals the stripped sync id gets that event's provider id and
	 * calendar id. Without calendar permission or an id clause, nothing runs; a SecurityException
	 * during the query leaves the rows that were not yet updated unchanged.
	 */
	public void updateEventDataIds(String whereCalIdStr) {
		if (!TextUtils.isEmpty(whereCalIdStr) && CommonUtil.hasCalendarPermissions(mContext)) {
			// The provider's sync-id column name is also used as the local column name in the
			// update's WHERE.
			String _SYNC_ID_COL_NAME = GoogleCalendarManager.TBL_PROJECTION[GoogleCalendarManager.ProjectionPos._SYNC_ID];
			StringBuilder where = new StringBuilder();
			where
					.append("((")
					.append("deleted").append(" = 0")
					.append(" and ")
					.append("(").append(whereCalIdStr).append(")")
					.append(")")
					.append(" and ")
					.append("(").append(_SYNC_ID_COL_NAME).append(" IS NOT NULL").append(")")
					.append(")");

			Cursor cursorGoogleEvent = null;
			ContentResolver resolver = mContext.getContentResolver();

			try {
				cursorGoogleEvent = resolver.query(
						CalendarContract.Events.CONTENT_URI,
						GoogleCalendarManager.TBL_PROJECTION,
						where.toString(),
						null,
						null);
				if (cursorGoogleEvent != null && cursorGoogleEvent.moveToFirst()) {
					do {
						int googleEventId = cursorGoogleEvent.getInt(GoogleCalendarManager.ProjectionPos._ID);
						int calendarId = cursorGoogleEvent.getInt(GoogleCalendarManager.ProjectionPos.CALENDAR_ID);
						String googleEventSyncId = cursorGoogleEvent.getString(GoogleCalendarManager.ProjectionPos._SYNC_ID);

						final String googleCalName = getCalendarName(calendarId);
						// The name is stripped only when it is known, since removeCalendarName
						// would return null for an empty name and match nothing.
						if (!TextUtils.isEmpty(googleCalName)) {
							googleEventSyncId = removeCalendarName(googleEventSyncId, googleCalName);
						}

						ContentValues contentValues = getUpdateEventContentValue(googleEventId, calendarId);

						mDatabase.update("events", contentValues, _SYNC_ID_COL_NAME + " = ?", new String[]{googleEventSyncId});
					} while (cursorGoogleEvent.moveToNext());
				}
			} catch (SecurityException e) {
				// do nothing.
			} finally {
				if (cursorGoogleEvent != null) {
					cursorGoogleEvent.close();
				}
			}
		}
	}


	private ContentValues getUniqueTargetColumnContentValue(int creationDate) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("creation_date", creationDate);
		return contentValues;
	}

	/**
	 * Runs only while unique_index_events is missing. Clashing creation_date values are spread out
	 * first, so building the unique index on (start_date, recurrence_end_date, creation_date)
	 * cannot fail on existing rows.
	 */
	public void updateUniqueTargetColumn() {
		if (writableDB()) {
			boolean isExists = PocketCalendarSQLiteOpenHelper.existsIndex(
					mDatabase,
					"events",
					"unique_index_events");
			if (!isExists) {
				// creation_dateカラムの重複を解消してからユニークインデックスを作成する

				// 段階１．creation_dateカラムのレコード情報を取得する
				Map<Integer, Integer> creationDateMap = new LinkedHashMap<Integer, Integer>();
				Cursor cursor = null;
				try {
					String[] projection = {
							"id",
							"creation_date"
					};
					cursor = mDatabase.query("events", projection, null, null, null, null, "" +
							"creation_date ASC, id ASC", null);
					if (cursor.moveToFirst()) {
						do {
							creationDateMap.put(cursor.getInt(0), cursor.getInt(1));
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// 段階２．creation_dateカラムの重複排除をする
				Map<Integer, Integer> updateCreationDateMap = new LinkedHashMap<Integer, Integer>();
				// Rows are walked in creation_date, id order, and each value not above the last
				// kept one becomes last + 1. Example: (id5,100), (id7,100), (id2,101) → id7
				// becomes 101 and id2 becomes 102; id5 keeps 100 and is not written.
				int pos = 0;
				Integer lastCreationDate = 0;
				for (Integer id : creationDateMap.keySet()) {
					if (pos == 0) {
						lastCreationDate = creationDateMap.get(id);
					} else if (lastCreationDate >= creationDateMap.get(id)) {
						lastCreationDate += 1;
						updateCreationDateMap.put(id, lastCreationDate);
					} else {
						lastCreationDate = creationDateMap.get(id);
					}
					pos++;
				}

				// 段階３．creation_dateカラムの重複排除を反映する
				for (Integer id : updateCreationDateMap.keySet()) {
					mDatabase.update("events", getUniqueTargetColumnContentValue(updateCreationDateMap.get(id)), "id = ?", new String[]{String.valueOf(id)});
				}

				// 段階４．creation_dateを含むユニークインデックスを作成する
				mDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_index_events ON events (start_date, recurrence_end_date, creation_date);");
			}
		}
	}

	private ContentValues getUpdateSyncIdContentValue(String syncId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("_sync_id", syncId);
		return contentValues;
	}

	// Googleカレンダーのイベントの_sync_idを、対応するローカルカレンダーのイベントへコピーする
	public void copySyncId() {
		// With permission and an open database, reads non-deleted provider events that have a sync
		// id, within the known calendars.
		if (CommonUtil.hasCalendarPermissions(mContext) && writableDB()) {
			// GoogleCalenderに存在するカレンダーID一覧をwhere句にいれる
			String whereCalIdStr = CalendarData.getCalendarIdsWhereStr(mContext, "calendar_id");

			if (!TextUtils.isEmpty(whereCalIdStr)) {
				String _SYNC_ID_COL_NAME = GoogleCalendarManager.TBL_PROJECTION[GoogleCalendarManager.ProjectionPos._SYNC_ID];

				StringBuilder where = new StringBuilder();
				where
						.append("((")
						.append("deleted").append(" = 0")
						.append(" and ")
						.append("(").append(whereCalIdStr).append(")")
						.append(")")
						.append(" and ")
						.append("(").append(_SYNC_ID_COL_NAME).append(" IS NOT NULL").append(")")
						.append(")");

				Cursor cursorGoogleEvent = null;
				ContentResolver resolver = mContext.getContentResolver();

				try {
					cursorGoogleEvent = resolver.query(
							CalendarContract.Events.CONTENT_URI,
							new String[]{
									CalendarContract.Events._ID, //0 event id
									CalendarContract.Events.CALENDAR_ID, //1 calendar id
									_SYNC_ID_COL_NAME
							},
							where.toString(),
							null,
							null);

					if (cursorGoogleEvent != null && cursorGoogleEvent.moveToFirst()) {
						do {
							int googleEventId = cursorGoogleEvent.getInt(0);
							int calendarId = cursorGoogleEvent.getInt(1);
							String googleEventSyncId = cursorGoogleEvent.getString(2);

							final String googleCalName = getCalendarName(calendarId);
							
							// removeCalendarName is called here even when the name is empty or
							// unknown; it then returns null, the matched rows get a null _sync_id,
							// and CSV_WHERE leaves them out of export.
							googleEventSyncId = removeCalendarName(googleEventSyncId, googleCalName);

							ContentValues contentValues = getUpdateSyncIdContentValue(googleEventSyncId);

							// Googleカレンダーのevent_idとcalendar_idから「ローカルカレンダー」の重複するレコードを特定する
							String eventTableWhere = "(google_event_id = ? AND cal_id = ? AND cal_type = 0)";

							// Only cal_type 0 rows already linked to this provider event id and
							// calendar id receive the sync id.
							mDatabase.update("events", contentValues, eventTableWhere,
									new String[]{String.valueOf(googleEventId), String.valueOf(calendarId)});
						} while (cursorGoogleEvent.moveToNext());
					}
				} catch (SecurityException e) {
					// do nothing.
				} finally {
					if (cursorGoogleEvent != null) {
						cursorGoogleEvent.close();
					}
				}
			}
		}
	}
}
