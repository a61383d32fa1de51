/*
 * Date helpers built on packed yyyymmdd integers. convDate builds one of these integers from a
 * year, a 0-based month and a day. calcElapsedDays splits two of them back into year, month and
 * day and counts the days between them month by month through getEndOfMonth. The class also
 * formats dates as text and keeps one shared Calendar for today, which callers refresh on demand.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {

    public static String ymdString(Calendar calendar) {
        return DateUtil.ymdString(calendar, "/");
    }

    public static String ymdString(Calendar calendar, String cnn) {
        // The month is shifted to 1-based and no field is padded, so the default separator gives
        // text like 1970/1/1.
        return calendar.get(Calendar.YEAR) + cnn + (calendar.get(Calendar.MONTH) + 1) + cnn + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar mCachedTodaysCalendar;

    public static Calendar getCachedTodaysCalendar() {
        return getCachedTodaysCalendar(false);
    }

    /**
     * Every caller gets the same mutable instance. It starts at the time it is created and is
     * moved to the current time and default zone only when isUpdate is true.
     */
    public static Calendar getCachedTodaysCalendar(boolean isUpdate) {
        if (mCachedTodaysCalendar == null) {
            mCachedTodaysCalendar = new GregorianCalendar();
        }
        if (isUpdate) {
            mCachedTodaysCalendar.setTimeInMillis(System.currentTimeMillis());
            mCachedTodaysCalendar.setTimeZone(TimeZone.getDefault());
        }
        return mCachedTodaysCalendar;
    }

    public static int convDate(int year, int month, int day) {
        // Example: convDate(1970, 0, 1) joins "1970", "01" and "01" and parses 19700101. The month
        // is shifted by one, so it must be passed in Calendar's 0-based form.
        return CommonUtil.intValueOf(year + CommonUtil.pad(month + 1) + CommonUtil.pad(day));
    }

    /**
     * Returns the number of days between two yyyymmdd values given in either order, plus one when
     * inclusive is true. Across years it adds the whole months from the start month through
     * December of each year, subtracts the start day, and then adds the months before the end
     * month and the end day. Example: 19701231 to 19710101 gives 31 - 31 + 0 + 1 = 1.
     */
    public static int calcElapsedDays(int date_from, int date_to, boolean inclusive) {
        int days = 0;
        int from = date_from;
        int to = date_to;
        if (from == to) {
            //同一日の場合は0か1を返す
            days = inclusive ? 1 : 0;
        } else {
            //from < to となるように調整（逆の場合は入れ替え）
            if (from > to) {
                int tmp = from; from = to; to = tmp;
            }
            int from_year = from / 10000, to_year = to / 10000;
            int from_month = (from - from_year * 10000) / 100, to_month = (to - to_year * 10000) / 100;
            int from_day = from - from_year * 10000 - from_month * 100, to_day = to - to_year * 10000 - to_month * 100;
            if (from_year == to_year) {
                if (from_month == to_month) {
                    //同月なら、単純な日付差を返す
                    days = to_day - from_day;
                } else {
                    //月を１か月ずつ繰り上げて差分を計算
                    for (int i = from_month; i < to_month; i++) {
                        days += DateUtil.getEndOfMonth(from_year, i);
                    }
                    //日付の分を差し引き
                    days -= from_day;
                    days += to_day;
                }
            } else {
                //年を１年ずつ繰り上げて差分を計算
                for (int i = from_year; i < to_year; i++) {
                    for (int j = (i == from_year ? from_month : 1); j <= 12; j++) {
                        days += DateUtil.getEndOfMonth(i, j);
                    }
                }
                //日付の分を差し引き
                days -= from_day;
                //そして、最終年分を追加
                for (int i = 1; i < to_month; i++) {
                    days += DateUtil.getEndOfMonth(to_year, i);
                }
                //日付の分を追加し、終了
                days += to_day;
            }
            //開始日を含む場合は、さらに日数を追加
            if (inclusive) {
                days += 1;
            }
        }
        return days;
    }

    private static final int[] END_OF_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Returns -1 for a month outside 1 to 12. February gets 29 days in Gregorian leap years, so
     * 1900 gives 28 and 2000 gives 29.
     */
    public static int getEndOfMonth(int iYear, int iMonth) {
        if(iMonth < 1 || iMonth > 12) {
            return -1;
        }
        int day = END_OF_MONTH[iMonth - 1];
        if(iMonth == 2 && iYear % 4 == 0 && ((iYear % 100 == 0) ? (iYear % 400 == 0) : true)) {
            day = 29;
        }
        return day;
    }
}
