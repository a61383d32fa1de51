/*
 * Holds one calendar event, with its start and end stored as epoch seconds, plus per-view drawing
 * state. From these it derives display strings, notification times and expanded recurrence
 * instances. Each setValues overload ends in setup, which parses the rule strings into key/value
 * maps and fills recurrenceType and recurrenceEndDate when they are unset.
 * getRecurrenceEventEntity and getNextNotificationRecurrenceEventEntity both expand through
 * expandRecurrenceStartDate, which hands the rule strings to the calendarcommon2
 * RecurrenceProcessor, and then rebuild each instance's end from mDiffDays. The
 * updateRecurrence*RuleString methods write recurrenceType and recurrenceEndDate back into
 * recurrenceRule, and getRecurrenceTypeFromRule reads that rule in the other direction.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;

public class EventEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Values for drawLineType; cleanValues resets the field to NONE.
     */
    public static final class DrawLineType {
        public static final int NONE = 0;
        public static final int START = 1;
        public static final int MIDDLE = 2;
        public static final int END = 3;
    }

    public int id;
    public String title;
    public int titleColor;
    public String eventColorKey;
    public boolean allDay;
    /**
     * Seconds since the epoch; every reader multiplies by 1000L. Held as int, so the usable range
     * is what a signed 32-bit seconds value can hold.
     */
    public int startDate;
    public int endDate;
    public int iconId;
    public String location;
    public String timeZone;
    public String notes;
    /**
     * Chooses the offset in getNotificationTimeInMillis: 1 notifies at the start, 2 ten minutes
     * before, 3 thirty minutes before, 4 one hour before, and 5 the previous day at 20:00; 0 and
     * any other value add no offset.
     */
    public int alarmType;
    /**
     * One of the RecurrenceEntity constants; setup derives it from the rule strings when it is
     * RECURRENCE_TYPE_NOTHING.
     */
    public int recurrenceType;
    /**
     * End of the recurrence in epoch seconds, taken from the rule's UNTIL when unset; 0 means the
     * series has no end.
     */
    public int recurrenceEndDate;
    /**
     * Exception-date string handed to RecurrenceSet; getExdateEventEntityMap treats any text
     * before the first ";" as a time-zone id.
     */
    public String recurrenceExceptions;
    public String recurrenceExceptionRule;
    public String recurrenceDates;
    /**
     * Semicolon-separated KEY=VALUE pairs, parsed by getRuleHashMapFromString and rewritten by the
     * updateRecurrence*RuleString methods.
     */
    public String recurrenceRule;
    public int creationDate;
    public int google_event_id;
    public int calendar_type;
    public int calendar_id;
    public Integer status;              // 2 means deleted
    public String _sync_id;
    public Integer original_id;
    public String original_sync_id;
    /**
     * setup clears original_id when this is null or not positive, which makes hasOriginal false.
     */
    public Long original_instance_time;
    public Integer original_allDay;
    public boolean isCopyForRecurrence; // true for instances expanded from a recurring event

    public boolean isDummy;
    public int drawLineType;
    public int drawIndexInDailyCell;
    public boolean isTemporary;
    public EventIconEntity eventIcon;
    /**
     * Both maps are rebuilt by setup. cleanValues and clear set them to null, so they are missing
     * until a setValues call runs setup again.
     */
    private HashMap<String, String> recurrenceRuleMap;
    private HashMap<String, String> recurrenceExceptionRuleMap;
    private int mDiffDays; // number of days between the start and end day
    private int mNearDate;

    /**
     * Milliseconds; getExdateEventEntityMap sets it on each deleted copy and uses it in the map
     * key.
     */
    public long originalStartDate = 0;
    public boolean isEditable = true;

    public void setNearDate(int date) {
        // A positive date is stored one higher, and zero or a negative date becomes 0, so 0 stays
        // apart from every stored date; setNearDate(5) makes getNearDate() return 6.
        mNearDate = (date > 0 ? date + 1 : 0);
    }

    public int getNearDate() {
        return mNearDate;
    }

    public void setValues(int id, String title, int titleColor, String eventColorKey, boolean allDay, int startDate,
                          int endDate, int iconId, String location, String notes, int alarmType, int recurrenceType,
                          int recurrenceEndDate, String recurrenceExceptions, String recurrenceExceptionRule,
                          String recurrenceDates, String recurrenceRule, int creationDate, int google_event_id,
                          int calendar_type, int calendar_id, String timeZone, Integer status, String _sync_id,
                          Integer original_id, String original_sync_id, Long original_instance_time,
                          String original_allDay) {
        // Fills the entity from stored column values. All recurrence fields are assigned before
        // setup runs at the end, because setup reads them.
        this.id = id;
        this.title = title;
        this.titleColor = ColorEntity.addAlpha(titleColor);
        this.eventColorKey = eventColorKey;
        this.allDay = allDay;
        this.startDate = startDate;
        this.endDate = endDate;
        this.iconId = iconId;
        this.location = location;
        this.timeZone = timeZone;
        this.notes = notes;
        this.alarmType = alarmType;
        this.recurrenceType = recurrenceType;
        this.recurrenceEndDate = recurrenceEndDate;
        this.recurrenceExceptions = recurrenceExceptions;
        this.recurrenceExceptionRule = recurrenceExceptionRule;
        this.recurrenceDates = recurrenceDates;
        this.recurrenceRule = recurrenceRule;
        this.creationDate = creationDate;
        this.google_event_id = google_event_id;
        this.calendar_type = calendar_type;
        this.calendar_id = calendar_id;
        this.status = status;
        this._sync_id = _sync_id;
        this.original_id = original_id;
        this.original_sync_id = original_sync_id;
        this.original_instance_time = original_instance_time;
        // original_allDay arrives as text: null stays null, and any other value goes through
        // Integer.valueOf, which throws NumberFormatException on non-numeric text.
        this.original_allDay = (original_allDay == null ? null : Integer.valueOf(original_allDay));

        // Reset here so that a refilled object does not keep these two values from its previous
        // use.
        isEditable = true;
        originalStartDate = 0;
        setup();
    }

    public void setValues(String title, int startDate, int iconId, int creationDate, Context context) {
        // Fills a new event: all-day, no recurrence, empty texts, and an end one
        // DEFAULT_EVENT_PERIOD after the start, so a start of 1000 gives an end of 4600. The
        // calendar and color come from the user's first-calendar setting.
        id = 0;
        this.title = title;
        allDay = true;
        this.startDate = startDate;
        endDate = startDate + DEFAULT_EVENT_PERIOD;
        this.iconId = iconId;
        location = "";
        notes = "";
        alarmType = 0;
        recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
        recurrenceEndDate = 0;
        recurrenceExceptions = "";
        recurrenceExceptionRule = "";
        recurrenceDates = "";
        recurrenceRule = "";
        this.creationDate = creationDate;
        google_event_id = 0;

        UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
        int settingAlarmType = userInfoManager.getSettingNotificationTime();
        // The user's default notification setting is used only when it is positive; otherwise
        // alarmType stays 0.
        if (settingAlarmType > 0) {
            alarmType = settingAlarmType;
        }

        int calendarType = userInfoManager.getFirstCalendarType();
        int calendarId = userInfoManager.getFirstCalendarId();
        // Type 0 looks up the synced calendar by id, and type 1 takes the color stored for
        // calendarId. Any other type becomes type 1 with the color of index 0, while calendarId
        // keeps the value read from the settings.
        if (calendarType == 0) {
            // synced calendar: fall back to the local one if it no longer exists
            CalendarEntity calendarEntity = new CalendarListData(context).getCalendarEntity(calendarId);
            if (calendarEntity == null) {
                // The fallback is also written back to the settings, so later new events go
                // straight to the local calendar.
                userInfoManager.setFirstCalendarType(1);
                userInfoManager.setFirstCalendarId(0);
                calendarType = 1;
                calendarId = 0;
                titleColor = ColorEntity.getColorEntity(context, 0).color;
            } else {
                titleColor = calendarEntity.mColor;
            }
        } else if (calendarType == 1) {
            ColorEntity colorEntity = ColorEntity.getColorEntity(context, calendarId);
            titleColor = colorEntity.color;
        } else {
            calendarType = 1;
            titleColor = ColorEntity.getColorEntity(context, 0).color;
        }
        eventColorKey = null;
        calendar_type = calendarType;
        calendar_id = calendarId;

        isEditable = true;
        originalStartDate = 0;
        setup();
    }

    private void setup() {
        // The maps are built first because getRecurrenceTypeFromRule and
        // getRecurrenceEndDateFromRule read recurrenceRuleMap. Type and end date are derived only
        // when unset, so values passed in take precedence over the rule.
        recurrenceRuleMap = getRuleHashMapFromString(recurrenceRule);
        recurrenceExceptionRuleMap = getRuleHashMapFromString(recurrenceExceptionRule);
        if (recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING) {
            recurrenceType = getRecurrenceTypeFromRule();
        }
        if (recurrenceEndDate == 0) {
            recurrenceEndDate = getRecurrenceEndDateFromRule();
        }
        if (original_instance_time == null || original_instance_time <= 0L) {
            original_id = null;
        }
    }

    public boolean isNew() {
        return id == 0;
    }

    /**
     * In seconds, so one hour.
     */
    public static final int DEFAULT_EVENT_PERIOD = 60 * 60;
    /**
     * Hour of day used as the notification base for all-day events when not formatting for Google.
     */
    private static final int NOTIFICATION_ALL_DAY_HOUR_OF_DAY_DEFAULT = 9;

    /**
     * Builds the time label for the day held in calendar. Start and end on that day give "HH:MM -
     * HH:MM", only the start gives "HH:MM -", only the end gives "- HH:MM", and a day the event
     * passes through gets the all-day label. For example, 22:00 to 00:00 of the next day, viewed
     * on the first day, counts as ending that day through endsToday and gives "22:00 - 24:00".
     */
    public String timeString(Calendar calendar, Context context) {
        String timeString = "";
        if (allDay) {
            timeString = context.getString(R.string.calendar_all_day);
        } else {
            boolean isStartToday = startsToday(calendar);
            boolean isEndToday = endsToday(calendar);
            Calendar startDateCal = startDateCalendar();
            Calendar endDateCal = endDateCalendar();
            int endCalHour, endCalMinute;

            if (isStartToday && isEndToday) {
                endCalHour = endDateCal.get(Calendar.HOUR_OF_DAY);
                endCalMinute = endDateCal.get(Calendar.MINUTE);

                // A zero-length event at midnight keeps "00:00" as its end instead of turning into
                // 24:00.
                if (startDateCal.getTimeInMillis() != endDateCal.getTimeInMillis()) {
                    // an end of 00:00 is shown as 24:00
                    if ((endCalHour == 0) && (endCalMinute == 0)) {
                        endCalHour = 24;
                    }
                }

                timeString = String.format("%02d:%02d - %02d:%02d",
                        startDateCal.get(Calendar.HOUR_OF_DAY),
                        startDateCal.get(Calendar.MINUTE),
                        endCalHour,
                        endCalMinute);
            } else if (isStartToday) {
                timeString = String.format("%02d:%02d -",
                        startDateCal.get(Calendar.HOUR_OF_DAY),
                        startDateCal.get(Calendar.MINUTE));
            } else if (isEndToday) {
                endCalHour = endDateCal.get(Calendar.HOUR_OF_DAY);
                endCalMinute = endDateCal.get(Calendar.MINUTE);

                if ((endCalHour == 0) && (endCalMinute == 0)) {
                    endCalHour = 24;
                }

                timeString = String.format("- %02d:%02d",
                        endCalHour,
                        endCalMinute);
            } else {
                // A middle day of a multi-day timed event gets the same label as an all-day event.
                timeString = context.getString(R.string.calendar_all_day);
            }
        }

        return timeString;
    }

    public boolean startsToday(Calendar now) {
        // Compares year, month and day of the start in the default zone with the fields of now as
        // read in now's own zone; null means the current time.
        if (now == null) now = new GregorianCalendar();
        Calendar start = startDateCalendar();

        if (start.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            return false;
        }
        if (start.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
            return false;
        }
        if (start.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        return true;
    }

    /**
     * An end time of exactly 00:00:00 also counts as ending on the previous day.
     */
    public boolean endsToday(Calendar now) {
        // When the end is exactly midnight and falls on a different date, it is moved back one day
        // before comparing. For an end at 00:00:00 on day D+1, viewing day D gives true through
        // the roll-back. Viewing D+1 also gives true, because the outer date test matches and the
        // roll-back is skipped.
        if (now == null) now = new GregorianCalendar();
        Calendar end = endDateCalendar();

        if ((end.get(Calendar.HOUR_OF_DAY) == 0)
                && (end.get(Calendar.MINUTE) == 0)
                && (end.get(Calendar.SECOND) == 0)) {
            if (end.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                    || end.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                    || end.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                end.add(Calendar.DAY_OF_MONTH, -1);
                if (end.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
                    return false;
                }
                if (end.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
                    return false;
                }
                if (end.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                    return false;
                }
            }
        } else {
            if (end.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
                return false;
            }
            if (end.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
                return false;
            }
            if (end.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                return false;
            }
        }

        return true;
    }

    public String startDateString(Context context) {
        // The weekday resource name is built from DAY_OF_WEEK (1 for Sunday to 7 for Saturday).
        // The format receives the 1-based month, the day, the weekday text, the hour and the
        // minute. If getIdentifier finds no resource it returns 0, and getString then throws
        // Resources.NotFoundException.
        Calendar startDateCal = startDateCalendar();

        int weekOfDayStrId = context.getResources().getIdentifier( "calendar_weekday_ja_" + startDateCal.get(Calendar.DAY_OF_WEEK), "string", context.getPackageName() );
        String formatName = allDay ? "calendar_event_date_format_all_day" : "calendar_event_date_format";
        int formatStrId = context.getResources().getIdentifier(formatName, "string", context.getPackageName());
        String startDateText = String.format(context.getResources().getString(formatStrId),
                startDateCal.get(Calendar.MONTH) + 1,
                startDateCal.get(Calendar.DAY_OF_MONTH),
                context.getResources().getString(weekOfDayStrId),
                startDateCal.get(Calendar.HOUR_OF_DAY),
                startDateCal.get(Calendar.MINUTE));

        return startDateText;
    }

    public Calendar startDateCalendar() {
        return startDateCalendar(false);
    }

    /**
     * @param asGoogle for all-day events, returns the start day as midnight in UTC
     */
    public Calendar startDateCalendar(boolean asGoogle) {
        // Timed events return the exact instant whatever asGoogle is. An all-day start stored at
        // 09:30 local on day D gives 00:00 local on D, or with asGoogle 00:00 UTC on D, which in a
        // UTC+9 zone is 09:00 local.
        Calendar startDateCal = new GregorianCalendar();
        startDateCal.setTimeInMillis(((long) startDate) * 1000L);

        if (allDay) {
            if (asGoogle) {
                // The new UTC calendar starts at the current instant and set() leaves its
                // milliseconds alone, which is why milliseconds are cleared below for both
                // branches.
                Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                utcCal.set(startDateCal.get(Calendar.YEAR),
                        startDateCal.get(Calendar.MONTH),
                        startDateCal.get(Calendar.DAY_OF_MONTH),
                        0, 0, 0);
                startDateCal = utcCal;
            } else {
                startDateCal.set(Calendar.HOUR_OF_DAY, 0);
                startDateCal.set(Calendar.MINUTE, 0);
                startDateCal.set(Calendar.SECOND, 0);
            }
            startDateCal.set(Calendar.MILLISECOND, 0);
        }

        return startDateCal;
    }

    public void setStartDate(int year, int month, int day, int hour, int minute) {
        int set_hour, set_minute;
        // month is 0-based as in Calendar. All-day events are pinned to 00:00, and the stored
        // value is truncated to whole seconds.
        set_hour = (allDay ? 0 : hour);
        set_minute = (allDay ? 0 : minute);
        Calendar startDateCal = new GregorianCalendar(year, month, day, set_hour, set_minute, 0);
        startDate = ((int) (startDateCal.getTimeInMillis() / 1000));
    }

    public String endDateString(Context context) {
        // Same layout as startDateString, but built from endDateCalendar, which applies no all-day
        // normalization; an end set by setEndDate shows 23:59.
        Calendar endDateCal = endDateCalendar();

        int weekOfDayStrId = context.getResources().getIdentifier( "calendar_weekday_ja_" + endDateCal.get(Calendar.DAY_OF_WEEK), "string", context.getPackageName() );
        String formatName = allDay ? "calendar_event_date_format_all_day" : "calendar_event_date_format";
        int formatStrId = context.getResources().getIdentifier(formatName, "string", context.getPackageName());
        String endDateText = String.format( context.getResources().getString(formatStrId),
                endDateCal.get(Calendar.MONTH) + 1,
                endDateCal.get(Calendar.DAY_OF_MONTH),
                context.getResources().getString(weekOfDayStrId),
                endDateCal.get(Calendar.HOUR_OF_DAY),
                endDateCal.get(Calendar.MINUTE));

        return endDateText;
    }

    public Calendar endDateCalendar() {
        // Unlike startDateCalendar, an all-day end is not moved to midnight; the stored instant is
        // returned in the default zone.
        Calendar endDateCal = new GregorianCalendar();
        endDateCal.setTimeInMillis(((long) endDate) * 1000L);
        return endDateCal;
    }

    public void setEndDate(int year, int month, int day, int hour, int minute) {
        int set_hour, set_minute;
        // An all-day end is placed at 23:59:59 of the chosen day so that it stays inside that day;
        // a timed end gets 0 seconds. The field constructor leaves milliseconds at 0.
        set_hour = (allDay ? 23 : hour);
        set_minute = (allDay ? 59 : minute);
        Calendar endDateCal = new GregorianCalendar(year, month, day, set_hour, set_minute, (allDay ? 59 : 0));
        endDate = ((int) (endDateCal.getTimeInMillis() / 1000));
    }

    /**
     * Returns the ymd strings of every day from startDate up to endDate.
     */
    public ArrayList<String> getRelatedDaysStrings() {
        // Walks local midnights from the start day while each midnight is before endDate. Because
        // of the do-while, at least one day is returned even when endDate is not after startDate.
        // With a start at 10:00 on D and an end at 00:00 on D+1, only D is returned, because
        // midnight of D+1 is not less than endDate; an end at 00:30 on D+1 gives D and D+1.
        Calendar startCal = new GregorianCalendar();
        startCal.setTimeInMillis(startDate * 1000L);

        startCal.set(startCal.get(Calendar.YEAR),
                startCal.get(Calendar.MONTH),
                startCal.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);

        ArrayList<String> relatedDaysStrings = new ArrayList<String>();
        String ymd;
        do {
            ymd = DateUtil.ymdString(startCal);
            relatedDaysStrings.add(ymd);

            startCal.add(Calendar.DAY_OF_MONTH, 1);
        } while(startCal.getTimeInMillis()/1000 < endDate);

        return relatedDaysStrings;
    }

    public static EventEntity getDummyEntity(Context context) {
        // The object comes from RecyclerEventEntity and is filled by the new-event setValues with
        // start 0, so its end is 3600. That call also reads and may update the user's
        // first-calendar settings.
        EventEntity eventEntity = RecyclerEventEntity.getInstance(context).getOrCreateObject();
        eventEntity.setValues("", 0, 0, 0, context);
        eventEntity.isDummy = true;
        return eventEntity;
    }

    public void cleanValues() {
        // Returns every field, drawing state included, to its default so that the object carries
        // nothing from its previous use. The rule maps are emptied and dropped; setup rebuilds
        // them on the next setValues call.
        id = 0;
        title = null;
        titleColor = 0;
        eventColorKey = null;
        allDay = false;
        startDate = 0;
        endDate = 0;
        iconId = 0;
        location = null;
        timeZone = null;
        notes = null;
        alarmType = 0;
        recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
        recurrenceEndDate = 0;
        recurrenceExceptions = null;
        recurrenceExceptionRule = null;
        recurrenceDates = null;
        recurrenceRule = null;
        creationDate = 0;
        google_event_id = 0;
        calendar_type = 0;
        calendar_id = 0;
        status = null;
        _sync_id = null;
        original_id = null;
        original_sync_id = null;
        original_instance_time = null;
        original_allDay = null;
        isCopyForRecurrence = false;
        isDummy = false;
        drawLineType = DrawLineType.NONE;
        drawIndexInDailyCell = 0;
        isTemporary = false;
        eventIcon = null;
        if(recurrenceRuleMap != null) {
            recurrenceRuleMap.clear();
            recurrenceRuleMap = null;
        }
        if(recurrenceExceptionRuleMap != null) {
            recurrenceExceptionRuleMap.clear();
            recurrenceExceptionRuleMap = null;
        }
        mDiffDays = 0;
        mNearDate = 0;

        isEditable = true;
        originalStartDate = 0;
    }

    public void prepareToReuse() { }

    /**
     * copy
     * @param info
     */
    public void copyObject(EventEntity info) {
        // Copies every field except isEditable and originalStartDate, which keep the target's
        // values. eventIcon and both rule maps are rebuilt as new objects, so changing them on the
        // copy leaves the source's objects untouched.
        id = info.id;
        title = info.title;
        titleColor = info.titleColor;
        eventColorKey = info.eventColorKey;
        allDay = info.allDay;
        startDate = info.startDate;
        endDate = info.endDate;
        iconId = info.iconId;
        location = info.location;
        timeZone = info.timeZone;
        notes = info.notes;
        alarmType = info.alarmType;
        recurrenceType = info.recurrenceType;
        recurrenceEndDate = info.recurrenceEndDate;
        recurrenceExceptions = info.recurrenceExceptions;
        recurrenceExceptionRule = info.recurrenceExceptionRule;
        recurrenceDates = info.recurrenceDates;
        recurrenceRule = info.recurrenceRule;
        creationDate = info.creationDate;
        google_event_id = info.google_event_id;
        calendar_type = info.calendar_type;
        calendar_id = info.calendar_id;

        status = info.status;
        _sync_id = info._sync_id;
        original_id = info.original_id;
        original_sync_id = info.original_sync_id;
        original_instance_time = info.original_instance_time;
        original_allDay = info.original_allDay;
        isCopyForRecurrence = info.isCopyForRecurrence;
        isDummy = info.isDummy;
        drawLineType = info.drawLineType;
        drawIndexInDailyCell = info.drawIndexInDailyCell;
        isTemporary = info.isTemporary;
        eventIcon = (info.eventIcon == null ? null : new EventIconEntity(info.eventIcon.id, info.eventIcon.imageIdentifier, info.eventIcon.categoryId));
        recurrenceRuleMap  = (info.recurrenceRuleMap == null ? null : new HashMap<String, String>(info.recurrenceRuleMap));
        recurrenceExceptionRuleMap  = (info.recurrenceExceptionRuleMap == null ? null : new HashMap<String, String>(info.recurrenceExceptionRuleMap));
        mDiffDays = info.mDiffDays;
        mNearDate = info.mNearDate;
    }

    /**
     * Parses a recurrenceRule date of the form yyyymmdd or yyyymmddThhmmssZ as UTC.
     */
    private Calendar getCalendarFromString(String dateStr) {
        // Reads fixed positions: year 0-4, month 4-6, day 6-8, then for longer values skips the
        // "T" at 8 and reads hour 9-11, minute 11-13 and second 13-15. Any trailing "Z" is ignored
        // and the value is always taken as UTC. Non-digits throw NumberFormatException, and a
        // string longer than 8 but shorter than 15 characters throws
        // StringIndexOutOfBoundsException.
        LogUtil.d(EventEntity.class.getSimpleName(), "getCalendarFromString" + dateStr);
        //to Calendar
        int year = Integer.parseInt(dateStr.substring(0, 4));
        int month = Integer.parseInt(dateStr.substring(4, 6));
        int day = Integer.parseInt(dateStr.substring(6, 8));
        int hour = 0, minute = 0, second = 0;
        if (dateStr.length() > 8) {
            hour = Integer.parseInt(dateStr.substring(9, 11));
            minute = Integer.parseInt(dateStr.substring(11, 13));
            second = Integer.parseInt(dateStr.substring(13, 15));
        }
        Calendar calendar = getUtcCalendar();
        // Calendar months are 0-based, so the parsed month is reduced by one.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Derives the recurrence type from the rule strings; 6 means a custom rule.
     */
    private int getRecurrenceTypeFromRule() {
        // All four rule strings empty means no recurrence; otherwise the result starts as custom.
        // A simple type is chosen only when there is no exception rule and no RDATE. The rule must
        // also have no BYYEAR or BYMONTH, at most one plain numeric BYMONTHDAY, and a BYDAY that
        // is either seven entries or a single unprefixed code. "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU"
        // becomes EVERY_2_WEEK, while "FREQ=MONTHLY;BYMONTHDAY=1,15" stays custom.
        int recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
        if (TextUtils.isEmpty(recurrenceExceptions)
                && TextUtils.isEmpty(recurrenceExceptionRule)
                && TextUtils.isEmpty(recurrenceDates)
                && TextUtils.isEmpty(recurrenceRule)) {
            recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
        } else {
            recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_CUSTOM;
            if (TextUtils.isEmpty(recurrenceExceptionRule) && TextUtils.isEmpty(recurrenceDates)) {
                // The map is read from recurrenceRuleMap built in setup. When only exception dates
                // are present it is empty, FREQ is null, and the type stays custom.
                HashMap<String, String> rrMap = recurrenceRuleMap;
                String freq = rrMap.get("FREQ");

                String interval = rrMap.get("INTERVAL");
                String byyear = rrMap.get("BYYEAR");
                String bymonth = rrMap.get("BYMONTH");
                String bymonthday = rrMap.get("BYMONTHDAY");
                String byday = rrMap.get("BYDAY");

                if (freq != null) {
                    if (TextUtils.isEmpty(byyear) && TextUtils.isEmpty(bymonth)) {
                        boolean isAbleRuleFormat = true;
                        int weekDayOnBydayFormat = 0;

                        if (!TextUtils.isEmpty(bymonthday)) {
                            String[] monthDayStr = bymonthday.split(",");
                            if (monthDayStr.length >= 2) {
                                isAbleRuleFormat = false;
                            } else {
                                if (!monthDayStr[0].matches("[0-9]+")) {
                                    isAbleRuleFormat = false;
                                }
                            }
                        }

                        if (isAbleRuleFormat) {
                            if (!TextUtils.isEmpty(byday)) {
                                String[] bydayAr = byday.split(",");
                                // Only exact two-letter codes are counted, so seven entries that
                                // include a prefixed code fall through to the single-week branch
                                // below.
                                if (bydayAr.length == 7) {
                                    for (String str : bydayAr) {
                                        if (isWeekDay(str)) weekDayOnBydayFormat++;
                                    }
                                } else if (bydayAr.length >= 2) {
                                    isAbleRuleFormat = false;
                                } else {
                                    // a prefixed weekday such as 1MO is not a simple rule
                                    if (!bydayAr[0].matches("[a-zA-Z]+")) {
                                        isAbleRuleFormat = false;
                                    }
                                }
                            }
                        }

                        if (isAbleRuleFormat) {
                            // A missing INTERVAL counts as 1, so "FREQ=DAILY" alone gives
                            // EVERY_DAY. A DAILY rule with an interval other than 1, 7 or 14 stays
                            // custom.
                            if (TextUtils.isEmpty(interval)) interval = "1";
                            if (freq.equals("DAILY")) {
                                if (interval.equals("1")) {
                                    recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_DAY;
                                } else if (interval.equals("7")) {
                                    // FREQ=DAILY;INTERVAL=7
                                    recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_WEEK;
                                } else if (interval.equals("14")) {
                                    // FREQ=DAILY;INTERVAL=14
                                    recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_2_WEEK;
                                }
                            } else if (freq.equals("WEEKLY")) {
                                // Seven valid weekday codes with an INTERVAL other than 1 leave
                                // the type custom.
                                if (weekDayOnBydayFormat == 7) {
                                    if (interval.equals("1")) {
                                        // FREQ=WEEKLY;INTERVAL=1;WKST=SU;BYDAY=MO,TU,WE,TH,FR,SA,SU
                                        recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_DAY;
                                    }
                                } else {
                                    if (interval.equals("1")) {
                                        recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_WEEK;
                                    } else if (interval.equals("2")) {
                                        recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_2_WEEK;
                                    }
                                }
                            } else if (freq.equals("MONTHLY")) {
                                if (interval.equals("1")) {
                                    recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_MONTH;
                                }
                            } else if (freq.equals("YEARLY")) {
                                if (interval.equals("1")) {
                                    recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_EVERY_YEAR;
                                }
                            }
                        }
                    }
                }
            }
        }

        return recurrenceType;
    }

    private boolean isWeekDay(String str) {
        // Matches the exact upper-case two-letter codes only; "mo" or "1MO" return false.
        if (str.equals("SU")) {
            return true;
        } else if (str.equals("MO")) {
            return true;
        } else if (str.equals("TU")) {
            return true;
        } else if (str.equals("WE")) {
            return true;
        } else if (str.equals("TH")) {
            return true;
        } else if (str.equals("FR")) {
            return true;
        } else if (str.equals("SA")) {
            return true;
        } else {
            return false;
        }
    }

    public int getRecurrenceEndDateFromRule() {
        // Converts UNTIL to epoch seconds through getCalendarFromString, so a date-only UNTIL
        // means 00:00 UTC of that day. It reads recurrenceRuleMap, so setup must have built it for
        // a non-empty rule.
        int recurrenceEndDate = 0;
        if (recurrenceRule != null && !recurrenceRule.isEmpty()) {
            String until = recurrenceRuleMap.get("UNTIL");

            if (until != null && !until.isEmpty()) {
                //to Calendar
                Calendar calendar = getCalendarFromString(until);
                long dateLong = calendar.getTimeInMillis();
                recurrenceEndDate = (int) (dateLong / 1000);
            }
        }
        return recurrenceEndDate;
    }

    public HashMap<String, String> getRuleHashMapFromString(String recurrenceRule) {
        // Splits on ";" and then on "=". A piece without exactly one "=", such as an empty
        // trailing piece or "A=B=C", is skipped, and a repeated key keeps its last value. Null or
        // empty input gives an empty map rather than null.
        HashMap<String, String> ruleMap = new HashMap<String, String>();

        if (recurrenceRule != null && !recurrenceRule.isEmpty()) {
            String[] rrDiv = recurrenceRule.split(";");
            for (String val : rrDiv) {
                String[] keyvalue = val.split("=");
                if (keyvalue.length != 2) continue;
                ruleMap.put(keyvalue[0], keyvalue[1]);
            }
        }

        return ruleMap;
    }

    public String getNotificationMessage(Context context, Calendar calendar) {
        // Alarm types 0 to 4 give the time label for calendar's day, type 5 prefixes it with the
        // "tomorrow" text, and any other type gives an empty base. The location is appended after
        // a space when it is not empty.
        String notificationMessage = "";

        Resources resources = context.getResources();

        switch (alarmType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                notificationMessage = timeString(calendar == null ? new GregorianCalendar() : calendar, context);
                break;
            case 5:
                notificationMessage = resources.getString(R.string.calendar_notification_tomorrow)
                        + " " + timeString(calendar == null ? new GregorianCalendar() : calendar, context);
                break;
            default:
                break;
        }

        if (!location.isEmpty()) {
            notificationMessage = notificationMessage + " " + location;
        }

        return notificationMessage;
    }

    public long getNotificationTimeInMillis() {
        // A time of 0 means the event's own start is used as the base.
        return getNotificationTimeInMillis(0, false);
    }

    public long getNotificationTimeInMillis(long notificationCalendarInMillis) {
        return getNotificationTimeInMillis(notificationCalendarInMillis, false);
    }

    public long getNotificationTimeInMillis(boolean asGoogle) {
        return getNotificationTimeInMillis(0, asGoogle);
    }

    public long getNotificationTimeInMillis(long notificationCalendarInMillis, boolean asGoogle) {
        // The base is the start (a local or UTC midnight for all-day events); a positive
        // notificationCalendarInMillis, such as an expanded instance's start, replaces it. A timed
        // 10:00 start with alarmType 3 gives 09:30. An all-day start with alarmType 4 moves to
        // 09:00 and then to 08:00. With asGoogle an all-day start stays at 00:00 UTC, so alarmType
        // 2 gives 23:50 UTC of the previous day.
        Calendar notificationCalendar = startDateCalendar(asGoogle);
        if (notificationCalendarInMillis > 0L) {
            notificationCalendar.setTimeInMillis(notificationCalendarInMillis);
        }

        // all-day events notify at a fixed hour of the day
        if (allDay) {
            // Only the hour is replaced, so the minute and second of the base are kept; expanded
            // all-day starts are local midnights, so they give 09:00.
            if (!asGoogle) {
                notificationCalendar.set(Calendar.HOUR_OF_DAY, NOTIFICATION_ALL_DAY_HOUR_OF_DAY_DEFAULT);
            }
        }

        switch (alarmType) {
            case 1:
                break;
            case 2:
                notificationCalendar.add(Calendar.MINUTE, -10);
                break;
            case 3:
                notificationCalendar.add(Calendar.MINUTE, -30);
                break;
            case 4:
                notificationCalendar.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 5:
                // the day before at 20:00
                notificationCalendar.add(Calendar.DAY_OF_MONTH, -1);
                // Minute and second are cleared, while milliseconds keep the base's value.
                notificationCalendar.set(Calendar.HOUR_OF_DAY, 20);
                notificationCalendar.set(Calendar.MINUTE, 0);
                notificationCalendar.set(Calendar.SECOND, 0);
                break;
            case 0:
            default:
                break;
        }

        return notificationCalendar.getTimeInMillis();
    }

    public ArrayList<EventEntity> getRecurrenceEventEntity(Context context, DayEntity firstDay, DayEntity lastDay) {
        // The range runs from the first day's start to the end of the last day.
        return getRecurrenceEventEntity(context, firstDay.getCalendar().getTimeInMillis(), lastDay.getEndOfDayCalendar().getTimeInMillis());
    }

    public ArrayList<EventEntity> getRecurrenceEventEntity(Context context, long firstDayMillis, long lastDayMillis) {
        ArrayList<EventEntity> eventList = new ArrayList<EventEntity>();
        // The list always starts with this object itself. Only that entry is returned when this
        // object is already an expanded copy, has no recurrence, ended before the range, or starts
        // after it.
        eventList.add(this);

        if (isCopyForRecurrence || recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING) return eventList;

        // recurrenceEndDate is in seconds while the range is in milliseconds, hence the division.
        if (recurrenceEndDate > 0 && recurrenceEndDate < firstDayMillis/1000) return eventList;
        if (startDate > lastDayMillis/1000) return eventList;

        // mDiffDays must be current before getEndTimeMillis uses it in the loop below.
        updateDiffDays(startDateCalendar(), endDateCalendar());

        Calendar startDateCal = startDateCalendar();
        long startDateLong = startDateCal.getTimeInMillis();
        long expandStart = startDateLong;
        // Other types expand from the event's own start, so every earlier instance is produced and
        // then filtered by its end. For daily events, a range starting at millis F with mDiffDays
        // of 1 expands from F minus two days, clamped at 0.
        if(recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_EVERY_DAY) {
            // daily events: only expand from shortly before the range so multi-day instances are still caught
            expandStart = firstDayMillis - (mDiffDays + 1) * 24 * 60 * 60 * 1000L;
            if(expandStart < 0) expandStart = 0;
        }
        long[] expandStartArray = expandRecurrenceStartDate(startDateLong, expandStart, lastDayMillis);
        if(expandStartArray != null) {
            Calendar endDateCalendar = endDateCalendar();
            final Calendar endCalendar = endDateCalendar;
            Calendar tempCalendar = new GregorianCalendar();
            long newEndTimeMillis;
            for(long newStartTimeMillis : expandStartArray) {
                // The instance at the original start is skipped because this object already
                // represents it.
                if(newStartTimeMillis == startDateLong) continue; // the original event is already in the list
                newEndTimeMillis = getEndTimeMillis(tempCalendar, endCalendar, newStartTimeMillis);

                // An instance ending before the range is dropped; one that starts before the range
                // but ends inside it is kept, so multi-day spans still appear.
                if(newEndTimeMillis < firstDayMillis) continue;

                // The copy is marked so that it is not expanded again, and then given the
                // instance's own start and end.
                EventEntity newEventEntity = RecyclerEventEntity.getInstance(context).cloneObject(this);
                newEventEntity.isCopyForRecurrence = true;
                newEventEntity.startDate = ((int) (newStartTimeMillis/1000));
                newEventEntity.endDate = ((int) (newEndTimeMillis/1000));

                eventList.add(newEventEntity);
            }
        }
        return eventList;
    }

    public static Calendar getUtcCalendar() {
        // The calendar holds the current instant in the UTC zone.
        Calendar utcCal = new GregorianCalendar();
        utcCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcCal;
    }

    public static long convToUtcMillis(Calendar localCalendar, Calendar utcCalendar, long fromMillis) {
        // Returns the UTC midnight of the local calendar day of fromMillis. In a UTC+9 zone, local
        // 00:00 on D is 15:00 UTC on D-1, and the result is 00:00 UTC on D. Both calendars are
        // changed, and utcCalendar is left at the result for callers to continue from.
        localCalendar.setTimeInMillis(fromMillis);

        utcCalendar.set(Calendar.YEAR, localCalendar.get(Calendar.YEAR));
        utcCalendar.set(Calendar.MONTH, localCalendar.get(Calendar.MONTH));
        utcCalendar.set(Calendar.DAY_OF_MONTH, localCalendar.get(Calendar.DAY_OF_MONTH));
        utcCalendar.set(Calendar.HOUR_OF_DAY, 0);
        utcCalendar.set(Calendar.MINUTE, 0);
        utcCalendar.set(Calendar.SECOND, 0);
        utcCalendar.set(Calendar.MILLISECOND, 0);

        return utcCalendar.getTimeInMillis();
    }

    public static long convFromUtcMillis(Calendar localCalendar, Calendar utcCalendar, long fromMillis) {
        // Inverse of convToUtcMillis: returns the local midnight of the UTC calendar day of
        // fromMillis, and leaves localCalendar at that result.
        utcCalendar.setTimeInMillis(fromMillis);

        localCalendar.set(Calendar.YEAR, utcCalendar.get(Calendar.YEAR));
        localCalendar.set(Calendar.MONTH, utcCalendar.get(Calendar.MONTH));
        localCalendar.set(Calendar.DAY_OF_MONTH, utcCalendar.get(Calendar.DAY_OF_MONTH));
        localCalendar.set(Calendar.HOUR_OF_DAY, 0);
        localCalendar.set(Calendar.MINUTE, 0);
        localCalendar.set(Calendar.SECOND, 0);
        localCalendar.set(Calendar.MILLISECOND, 0);

        return localCalendar.getTimeInMillis();
    }

    private long[] expandRecurrenceStartDate(long startDateLong, long displayStartLong, long displayEndLong) {
        // Returns the instance starts in milliseconds from min up to end, or null when the rule
        // cannot be expanded or yields nothing. Timed events are expanded in the event's timeZone,
        // or in the default zone when it is empty.
        RecurrenceSet rSet = new RecurrenceSet(recurrenceRule, recurrenceDates, recurrenceExceptionRule, recurrenceExceptions);
        RecurrenceProcessor rp = new RecurrenceProcessor();

        long start = startDateLong;
        long end = displayEndLong;
        long min = displayStartLong;

        Calendar utcCalendar = getUtcCalendar();
        Calendar tempCalendar = new GregorianCalendar();

        // all-day events are expanded on UTC midnights
        if (allDay) {
            // All-day starts and the window bounds are moved to UTC midnights of their local days,
            // matching the UTC timezone given to timeStart below.
            start = convToUtcMillis(tempCalendar, utcCalendar, start);
            min = convToUtcMillis(tempCalendar, utcCalendar, min);
            // The return value is not needed: the call leaves utcCalendar at the UTC midnight of
            // the window end's day, and adding an hour places an instance on that midnight inside
            // the window.
            convToUtcMillis(tempCalendar, utcCalendar, end);
            utcCalendar.add(Calendar.HOUR_OF_DAY, 1);
            end = utcCalendar.getTimeInMillis();
        }

        Time timeStart = new Time();
        timeStart.timezone = (allDay ? "UTC" : (TextUtils.isEmpty(timeZone) ? TimeZone.getDefault().getID() : timeZone));
        // Time.set(long) interprets the instant in the timezone assigned on the line above, so the
        // order of these two lines matters.
        timeStart.set(start);

        long[] expandLongs = null;
        try {
            expandLongs = rp.expand(timeStart, rSet, min, end);
        } catch (DateException e) {
            return expandLongs;
        }
        if (expandLongs != null && expandLongs.length > 0) {
            if(allDay){
                // back from UTC midnights to local midnights
                for (int i = 0; i < expandLongs.length; i++) {
                    // Each UTC midnight is mapped to the local midnight of the same calendar day,
                    // so all-day instances line up with locally stored all-day starts.
                    expandLongs[i] = convFromUtcMillis(tempCalendar, utcCalendar, expandLongs[i]);
                }
            }
        } else {
            expandLongs = null;
        }
        return expandLongs;
    }

    private void updateDiffDays(Calendar startCal, Calendar endCal) {
        // Only year, month and day go into the comparison, so the time of day cannot change the
        // result; it counts calendar days between start and end, not elapsed time.
        int startDate = DateUtil.convDate(startCal.get(Calendar.YEAR),
                startCal.get(Calendar.MONTH),
                startCal.get(Calendar.DAY_OF_MONTH));
        int endDate = DateUtil.convDate(endCal.get(Calendar.YEAR),
                endCal.get(Calendar.MONTH),
                endCal.get(Calendar.DAY_OF_MONTH));
        mDiffDays = DateUtil.calcElapsedDays(startDate, endDate, false);
    }

    private long getEndTimeMillis(Calendar tempCalendar, Calendar endCalendar, long startTimeMillis) {
        // An instance ends mDiffDays calendar days after its start, at the original end's time of
        // day. With an original event from 22:00 on D to 01:00 on D+1 and mDiffDays of 1, an
        // instance starting at 22:00 on E ends at 01:00 on E+1.
        tempCalendar.setTimeInMillis(startTimeMillis);
        tempCalendar.add(Calendar.DAY_OF_MONTH, mDiffDays);
        tempCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.get(Calendar.HOUR_OF_DAY));
        tempCalendar.set(Calendar.MINUTE     , endCalendar.get(Calendar.MINUTE));
        tempCalendar.set(Calendar.SECOND     , endCalendar.get(Calendar.SECOND));
        tempCalendar.set(Calendar.MILLISECOND, 0);
        return tempCalendar.getTimeInMillis();
    }

    /**
     * Returns the moment just before this event's start, used as a recurrence end.
     */
    public long getRecurrenceEndDateTimeMillis(EventEntity eventEntity) {
        // The all-day test uses the argument, not this event. For all-day, the result is 23:59:59
        // UTC of the day before the UTC midnight of this event's local start day; otherwise it is
        // one second before this event's start.
        Calendar startCal = startDateCalendar();
        if(eventEntity.allDay) {
            Calendar utcCal = getUtcCalendar();
            long startTimeMillis = startCal.getTimeInMillis();
            // The return value is unused; the call leaves utcCal at that UTC midnight, which the
            // following lines adjust.
            convToUtcMillis(startCal, utcCal, startTimeMillis);
            utcCal.add(Calendar.DAY_OF_MONTH, -1);
            utcCal.set(Calendar.HOUR_OF_DAY, 23);
            utcCal.set(Calendar.MINUTE     , 59);
            utcCal.set(Calendar.SECOND     , 59);
            startCal = utcCal;
        }
        else {
            startCal.add(Calendar.SECOND, -1);
        }
        return startCal.getTimeInMillis();
    }

    public void updateRecurrenceRuleString() {
        // Custom rules keep their text and only get their UNTIL updated; no recurrence clears the
        // rule; the simple types rebuild it from scratch.
        if(recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_CUSTOM) {   // custom rule
            updateRecurrenceCustomRuleString();
        }
        else if(recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING) {
            recurrenceRule = null;
        }
        else {
            updateRecurrenceNormalRuleString();
        }
    }

    public void updateRecurrenceCustomRuleString() {
        // Nothing changes when recurrenceEndDate is 0, so an existing UNTIL or COUNT stays.
        // Otherwise COUNT is dropped and UNTIL is replaced in place or appended at the end.
        // "FREQ=WEEKLY;COUNT=5;BYDAY=MO" becomes "FREQ=WEEKLY;BYDAY=MO;UNTIL=...Z". A piece
        // without exactly one "=" stops the method and leaves the rule unchanged.
        if (recurrenceEndDate > 0) {
            Calendar calendar = EventEntity.getUtcCalendar();
            calendar.setTimeInMillis(recurrenceEndDate * 1000L);
            String until = EventEntity.getDateTimeString(calendar);
            String[] rrDiv = recurrenceRule.split(";");
            StringBuilder sb = new StringBuilder();
            boolean alreadyHas = false;
            for (String val : rrDiv) {
                String[] keyvalue = val.split("=");
                if (keyvalue.length != 2) return;
                if (keyvalue[0].equals("COUNT")) continue; // UNTIL replaces COUNT

                if (keyvalue[0].equals("UNTIL")) {
                    keyvalue[1] = until;
                    alreadyHas = true;
                }
                sb.append(keyvalue[0]).append("=").append(keyvalue[1]).append(";");
            }
            if (alreadyHas) {
                // When UTIL is replaced in place the loop leaves a trailing ";", which is removed
                // here; in the append branch that ";" separates the new UNTIL.
                sb.deleteCharAt(sb.length() - 1);
            } else {
                sb.append("UNTIL=").append(until);
            }
            recurrenceRule = sb.toString();
        }
    }

    public void updateRecurrenceNormalRuleString() {
        // Builds a fresh rule, so any other parts of the old one are lost. Each string maps back
        // to the same type in getRecurrenceTypeFromRule: a weekly rule with one BYDAY and no
        // INTERVAL reads back as EVERY_WEEK, and "FREQ=WEEKLY;INTERVAL=2" as EVERY_2_WEEK.
        String rule = "";
        switch(recurrenceType) {
            case RecurrenceEntity.RECURRENCE_TYPE_NOTHING:
                break;
            case RecurrenceEntity.RECURRENCE_TYPE_EVERY_DAY:
                rule = "FREQ=DAILY;INTERVAL=1";
                break;
            case RecurrenceEntity.RECURRENCE_TYPE_EVERY_WEEK:
                // The weekday comes from the start, so a series starting on a Wednesday gets
                // "BYDAY=WE".
                rule = "FREQ=WEEKLY;WKST=SU;BYDAY=" + getStartDateWeekDayString();
                break;
            case RecurrenceEntity.RECURRENCE_TYPE_EVERY_2_WEEK:
                rule = "FREQ=WEEKLY;INTERVAL=2";
                break;
            case RecurrenceEntity.RECURRENCE_TYPE_EVERY_MONTH:
                rule = "FREQ=MONTHLY;INTERVAL=1";
                break;
            case RecurrenceEntity.RECURRENCE_TYPE_EVERY_YEAR:
                rule = "FREQ=YEARLY;INTERVAL=1";
                break;
            default:
                break;
        }
        // RECURRENCE_TYPE_NOTHING and unknown types leave recurrenceRule as it is.
        if(!rule.isEmpty()) {
            if(recurrenceEndDate > 0) {
                Calendar calendar = EventEntity.getUtcCalendar();
                calendar.setTimeInMillis(recurrenceEndDate * 1000L);
                String until = EventEntity.getDateTimeString(calendar);
                rule = rule + ";UNTIL=" + until;
            }
            recurrenceRule = rule;
        }
    }

    public static String getDateTimeString(Calendar calendar) {
        // Fields are read in the calendar's own zone but always end in "Z", so it is given UTC
        // calendars, as both callers here do.
        return String.format("%04d%02d%02dT%02d%02d%02dZ",
                calendar.get(Calendar.YEAR),
                (calendar.get(Calendar.MONTH) + 1),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    public boolean isSyncEvent() {
        return calendar_type == 0;
    }

    public long getStartTimeInMillisForGoogleCalendar() {
        // Timed events return the stored instant. All-day events give the UTC midnight of the
        // local start day, the same value as startDateCalendar(true).
        if (!allDay) {
            return startDate * 1000L;
        }

        Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        Calendar tempCalendar = new GregorianCalendar();
        tempCalendar.setTimeInMillis(startDate * 1000L);
        utcCal.set(tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH),
                tempCalendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        utcCal.set(Calendar.MILLISECOND, 0);

        return utcCal.getTimeInMillis();
    }

    public long getEndTimeInMillisForGoogleCalendar() {
        // All-day events give the UTC midnight of the day after the local end day. An all-day end
        // set by setEndDate at 23:59:59 on D gives 00:00 UTC on D+1.
        if (!allDay) {
            return endDate * 1000L;
        }

        Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        Calendar tempCalendar = new GregorianCalendar();
        tempCalendar.setTimeInMillis(endDate * 1000L);
        utcCal.set(tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH),
                tempCalendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        utcCal.set(Calendar.MILLISECOND, 0);
        utcCal.add(Calendar.DAY_OF_MONTH, 1);

        return utcCal.getTimeInMillis();
    }

    public String getStartDateWeekDayString() {
        // Gives the two-letter codes that isWeekDay accepts; updateRecurrenceNormalRuleString uses
        // it for BYDAY.
        String weekday = "SU";
        Calendar startCalendar = startDateCalendar();
        switch(startCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: weekday = "SU"; break;
            case Calendar.MONDAY: weekday = "MO"; break;
            case Calendar.TUESDAY: weekday = "TU"; break;
            case Calendar.WEDNESDAY: weekday = "WE"; break;
            case Calendar.THURSDAY: weekday = "TH"; break;
            case Calendar.FRIDAY: weekday = "FR"; break;
            case Calendar.SATURDAY: weekday = "SA"; break;
            default:
                break;
        }
        return weekday;
    }

    /**
     * Built in the default time zone, with milliseconds cleared.
     */
    public static Calendar getMinRangeCalendar() {
        // 1970/01/01
        Calendar calendar = new GregorianCalendar(1970, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Built in the default time zone; the upper bound stays inside the int seconds range of
     * startDate and endDate.
     */
    public static Calendar getMaxRangeCalendar() {
        // 2036/12/31
        Calendar calendar = new GregorianCalendar(2036, Calendar.DECEMBER, 31, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Returns the next recurrence instance whose notification is still due, or null.
     */
    public EventEntity getNextNotificationRecurrenceEventEntity(Context context, long displayStartLong) {
        // Returns a copy for the first instance whose notification time is at or after
        // displayStartLong, or null. Only instances starting within two days after
        // displayStartLong are considered; one starting at the event's own start is included.
        EventEntity expandEventEntity = null;
        if(recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING) {
            return expandEventEntity;
        }

        if(recurrenceEndDate > 0 && recurrenceEndDate < displayStartLong/1000) return expandEventEntity;

        Calendar startCal = startDateCalendar();
        long startTimeMillis = startCal.getTimeInMillis();

        Calendar startRangeCal = new GregorianCalendar();
        startRangeCal.setTimeInMillis(displayStartLong);
        if(allDay) {
            // An all-day instance starts at midnight but notifies later, so the window starts a
            // day earlier. With displayStartLong at 08:00 on D, the instance at 00:00 on D
            // (notified at 09:00) is still found.
            startRangeCal.add(Calendar.DATE, -1);
        }

        Calendar endRangeCal = new GregorianCalendar();
        endRangeCal.setTimeInMillis(displayStartLong);
        endRangeCal.add(Calendar.DATE, 2);

        long[] longs = expandRecurrenceStartDate(startTimeMillis, startRangeCal.getTimeInMillis(), endRangeCal.getTimeInMillis());

        if (longs != null) {
            long expandTimeMillis = 0;
            for(long timeMillis : longs) {
                // Applies the all-day hour and the alarmType offset to this instance; a timed
                // 10:00 instance with alarmType 4 notifies at 09:00.
                long notificationTimeMillis = getNotificationTimeInMillis(timeMillis);
                if (notificationTimeMillis >= displayStartLong) {
                    expandTimeMillis = timeMillis;
                    break;
                }
            }
            if(expandTimeMillis <= 0) return null;

            // mDiffDays is recomputed here because getEndTimeMillis relies on it. Unlike
            // getRecurrenceEventEntity, this copy's isCopyForRecurrence is left as cloned.
            updateDiffDays(startDateCalendar(), endDateCalendar());
            Calendar endCalendar = endDateCalendar();
            expandEventEntity = RecyclerEventEntity.getInstance(context).cloneObject(this);
            expandEventEntity.startDate = (int) (expandTimeMillis/1000);
            final Calendar tempCalendar = new GregorianCalendar();
            expandEventEntity.endDate = (int) (getEndTimeMillis(tempCalendar, endCalendar, expandTimeMillis)/1000);
        }

        return expandEventEntity;
    }

    public boolean isDeleted() {
        // The value 2 is the one that getExdateEventEntityMap assigns to its copies.
        return (status != null && status.intValue() == 2);
    }

    public boolean hasOriginal() {
        // Because of setup, this is false whenever original_instance_time is null or not positive.
        return (original_id != null && original_id.intValue() > 0);
    }

    /**
     * Builds deleted copies of this event for each exception date.
     * @return key: google_event_id followed by the original start millis
     */
    public Map<String, EventEntity> getExdateEventEntityMap(Context context) {
        // Builds one deleted copy per exception time parsed by RecurrenceSet, in RecurrenceSet's
        // order. The key is google_event_id followed by the millis, so id 12 and millis 1000000
        // give "121000000"; a repeated key keeps the last copy. The copies keep the cloned
        // endDate.
        String tzId = "UTC";
        String exdateString = recurrenceExceptions;
        int tzIdx = exdateString.indexOf(";");
        if(tzIdx != -1) {
            tzId = exdateString.substring(0, tzIdx);
        }
        Calendar utcCal = getUtcCalendar();
        Calendar tempCal = new GregorianCalendar();
        RecurrenceSet rSet = new RecurrenceSet(recurrenceRule, recurrenceDates, recurrenceExceptionRule, recurrenceExceptions);
        Map<String, EventEntity> exdateMap = new LinkedHashMap<String, EventEntity>();
        if(rSet.exdates != null) {
            for(long exdateTime : rSet.exdates) {
                EventEntity exdateEventEntity = RecyclerEventEntity.getInstance(context).cloneObject(this);
                exdateEventEntity.status = 2;
                if(tzId.equals("UTC")) {
                    // When there is no zone prefix, or the prefix is "UTC", the time is moved to
                    // the local midnight of its UTC calendar day, dropping any time of day; other
                    // zones keep the parsed instant.
                    exdateTime = convFromUtcMillis(tempCal, utcCal, exdateTime);
                }
                exdateEventEntity.startDate = (int) (exdateTime/1000);
                exdateEventEntity.originalStartDate = (long) (exdateEventEntity.startDate)*1000L;
                String stringKey = exdateEventEntity.google_event_id + String.valueOf(exdateEventEntity.originalStartDate);
                exdateMap.put(stringKey, exdateEventEntity);
            }
        }
        return exdateMap;
    }

    public void clear() {
        // Only the rule maps are released; every other field stays, and setup rebuilds the maps on
        // the next setValues call.
        if(recurrenceRuleMap != null) {
            recurrenceRuleMap.clear();
            recurrenceRuleMap = null;
        }
        if(recurrenceExceptionRuleMap != null) {
            recurrenceExceptionRuleMap.clear();
            recurrenceExceptionRuleMap = null;
        }
    }
}
