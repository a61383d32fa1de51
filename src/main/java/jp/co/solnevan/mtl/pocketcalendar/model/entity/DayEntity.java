/*
 * Represents one day cell of a month grid, and the same objects are reused across months.
 * setValues fills the date and weekday fields from a Calendar, and events, weather and holiday are
 * attached separately by callers. Before reuse, cleanValues resets every field,
 * recycleAndClearEvents returns non-temporary events to the RecyclerEventEntity pool, and clear
 * releases events, weather and holiday. copyObject makes a temporary copy that shares the event
 * objects but clones weather and holiday.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;

public class DayEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = DayEntity.class.getSimpleName();

    public DayEntity() {
    }

    /**
     * Only the date and weekday fields are set here. Events, weather, holiday, the selection state
     * and elapsedDays keep their old values, so a reused object needs cleanValues or the release
     * methods first.
     */
    public void setValues(Calendar cal) {
        this.year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so month is stored 1-based (1 to 12). Every method that
        // builds a Calendar subtracts 1 again.
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);

        this.isSunday = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        this.isSaturday = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);

        // 曜日を特定しておく。やや曖昧な命名だがCalendarに従うと
        // SUNDAY => 1なので1スタートの曜日取得とする。
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // WEEK_OF_MONTH depends on the Calendar's first-day-of-week and minimal-days settings, so
        // it can differ between locales for the same date.
        this.weekOfMonth = cal.get(Calendar.WEEK_OF_MONTH);
    }

    public int year;
    public int month;
    public int day;
    public List<EventEntity> events;
    public WeatherEntity weather;
    public HolidayEntity holiday;
    public boolean isSunday;
    public boolean isSaturday;
    public int dayOfWeek;
    public int weekOfMonth;

    /** このオブジェクトは使いまわし対象のため、今日かどうかをキャッシュする */
    public boolean isTodayCache;

    /** このオブジェクトは使いまわし対象のため、選択されているかどうか選択状態を一時的にキャッシュする */
    public boolean isSelected;

    /** 経過日数 */
    public int elapsedDays;

    public boolean hasWeatherInfo() {
        return this.weather != null;
    }

    public boolean hasEvents() {
        return this.events != null && this.events.size() > 0;
    }

    /**
     * Sunday counts as a holiday even without a HolidayEntity, but Saturday does not.
     */
    public boolean isHoliday() {
        return this.holiday != null || this.isSunday;
    }

    public boolean isInMonth(int year, int month) {
        return this.year == year && this.month == month;
    }

    public boolean isToday() {
        // The comparison uses the cached "today" Calendar from DateUtil rather than the clock, so
        // it reflects whatever day that cache holds.
        Calendar cal = DateUtil.getCachedTodaysCalendar();
        this.isTodayCache = this.year == cal.get(Calendar.YEAR)
                && this.month == cal.get(Calendar.MONTH) + 1
                && this.day == cal.get(Calendar.DAY_OF_MONTH);
        return this.isTodayCache;
    }

    public boolean isIn7DaysFromToday() {
        // 今日の0時を基準に比較する
        Calendar calendarToday = new GregorianCalendar();
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        Calendar target = getCalendar();
        // calendarToday keeps the current milliseconds, but the integer division truncates toward
        // zero. Today's own midnight therefore comes out as 0 and is included.
        int diffSec = (int) ((target.getTimeInMillis() - calendarToday.getTimeInMillis()) / 1000L);
        // 518400 is 6 × 86400 seconds, so today's midnight through six days later count, seven
        // days in all. Yesterday gives a negative value and day seven gives 604800, and both
        // return false.
        return diffSec >= 0 && diffSec <= 518400;
    }

    public String ymdString() {
        return ymdString("/");
    }

    public String ymdString(String divider) {
        // Nothing is zero-padded, so month 3 and day 5 come out as ".../3/5".
        return this.year + divider + this.month + divider + this.day;
    }

    public Calendar getCalendar(int hour) {
        // The Calendar is built in the default time zone, with minutes and seconds at zero.
        return new GregorianCalendar(this.year, this.month - 1, this.day, hour, 0, 0);
    }

    public Calendar getCalendar() {
        return getCalendar(0);
    }

    public Calendar getEndOfDayCalendar() {
        // The seconds are set to 59, while the GregorianCalendar constructor leaves milliseconds
        // at zero.
        return new GregorianCalendar(this.year, this.month - 1, this.day, 23, 59, 59);
    }

    /*
     * 月始めの日が日曜日か
     */
    public boolean isSundayStartMonth() {
        // The pairs encode (day - 1) % 7 == dayOfWeek - 1, which means day 1 of the month fell on
        // Sunday. For example, day 10 with dayOfWeek 3 (Tuesday) traces back to Sunday the 1st.
        // After cleanValues dayOfWeek is 0, so the result is false.
        return (day == 1 && dayOfWeek == 1) || (day == 2 && dayOfWeek == 2)
                || (day == 3 && dayOfWeek == 3) || (day == 4 && dayOfWeek == 4)
                || (day == 5 && dayOfWeek == 5) || (day == 6 && dayOfWeek == 6)
                || (day == 7 && dayOfWeek == 7) || (day == 8 && dayOfWeek == 1)
                || (day == 9 && dayOfWeek == 2) || (day == 10 && dayOfWeek == 3)
                || (day == 11 && dayOfWeek == 4) || (day == 12 && dayOfWeek == 5)
                || (day == 13 && dayOfWeek == 6) || (day == 14 && dayOfWeek == 7)
                || (day == 15 && dayOfWeek == 1) || (day == 16 && dayOfWeek == 2)
                || (day == 17 && dayOfWeek == 3) || (day == 18 && dayOfWeek == 4)
                || (day == 19 && dayOfWeek == 5) || (day == 20 && dayOfWeek == 6)
                || (day == 21 && dayOfWeek == 7) || (day == 22 && dayOfWeek == 1)
                || (day == 23 && dayOfWeek == 2) || (day == 24 && dayOfWeek == 3)
                || (day == 25 && dayOfWeek == 4) || (day == 26 && dayOfWeek == 5)
                || (day == 27 && dayOfWeek == 6) || (day == 28 && dayOfWeek == 7)
                || (day == 29 && dayOfWeek == 1) || (day == 30 && dayOfWeek == 2)
                || (day == 31 && dayOfWeek == 3);
    }

    public void cleanValues() {
        this.year = 0;
        this.month = 0;
        this.day = 0;

        // The references are dropped without being returned to the pool. Call
        // recycleAndClearEvents first if the events should be reused.
        this.events = null;
        this.weather = null;
        this.holiday = null;

        this.isSunday = false;
        this.isSaturday = false;
        this.dayOfWeek = 0;
        this.weekOfMonth = 0;
        this.isTodayCache = false;
        this.isSelected = false;
        this.elapsedDays = 0;
    }

    public void prepareToReuse() {
    }

    public void copyObject(Context ctx, DayEntity src) {
        this.year = src.year;
        this.month = src.month;
        this.day = src.day;

        // イベントはdeepcopyしない。あくまで一時的なコピーに使う
        this.events = (src.events == null) ? null : Collections
                .synchronizedList((new ArrayList<EventEntity>(src.events)));
        // weather and holiday are cloned rather than shared, so changes to this copy do not reach
        // src.
        this.weather = (src.weather == null) ? null : src.weather.clone();
        this.holiday = (src.holiday == null) ? null : src.holiday.clone();

        this.isSunday = src.isSunday;
        this.isSaturday = src.isSaturday;
        this.dayOfWeek = src.dayOfWeek;
        this.weekOfMonth = src.weekOfMonth;
        this.isTodayCache = src.isTodayCache;
        this.isSelected = src.isSelected;
        this.elapsedDays = src.elapsedDays;
    }

    // イベントデータをクリアしてプールにリサイクルさせるメソッド
    public void recycleAndClearEvents(Context ctx) {

        // With a null context nothing happens and the events stay attached.
        if (ctx != null && this.events != null) {
            for (EventEntity e : this.events) {
                // 一時オブジェクトとして保護されているイベントは無視する
                if (e.isTemporary) {
                    continue;
                } else {
                    RecyclerEventEntity.getInstance(ctx).recycle(e);
                }
            }
            this.events.clear();
            this.events = null;
        }
    }

    // メモリを開放するためにクリアするメソッド
    public void clear() {
        // イベントを個別に明示開放しておく
        if (this.events != null) {
            // Unlike recycleAndClearEvents, this clears every event, temporary ones included, and
            // returns none to the pool. The date and flag fields are kept.
            for (EventEntity e : this.events) {
                e.clear();
            }
            this.events.clear();
            this.events = null;
        }
        this.weather = null;
        this.holiday = null;
    }
}
