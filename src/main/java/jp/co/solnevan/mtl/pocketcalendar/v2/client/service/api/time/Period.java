/*
 * Immutable amount of time kept as separate, unnormalized counts of years, months, weeks, days,
 * hours, minutes and milliseconds. Each factory sets one field, and plus, minus and times combine
 * Periods field by field. So 1 day plus 24 hours stays 1 day and 24 hours. Converting to
 * milliseconds, and from there to a Duration or a day-time Period, works only when years and
 * months are zero.
 */
package jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.time;

import jp.co.solnevan.mtl.pocketcalendar.v2.common.ObjectUtil;

public class Period
{
    private final int years;
    private final int months;
    private final int weeks;
    private final int days;
    private final int hours;
    private final int minutes;
    private final long millis;

    private Period(int years, int months, int weeks, int days, int hours, int minutes, long millis)
    {
        this.years = years;
        this.months = months;
        this.weeks = weeks;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.millis = millis;
    }

    /**
     * Each single-unit factory leaves every other field at zero.
     */
    public static Period days(int days)
    {
        return new Period(0, 0, 0, days, 0, 0, 0L);
    }

    public static Period hours(int hours)
    {
        return new Period(0, 0, 0, 0, hours, 0, 0L);
    }

    public static Period millis(long millis)
    {
        return new Period(0, 0, 0, 0, 0, 0, millis);
    }

    public static Period minutes(int minutes)
    {
        return new Period(0, 0, 0, 0, 0, minutes, 0L);
    }

    public static Period months(int months)
    {
        return new Period(0, months, 0, 0, 0, 0, 0L);
    }

    public static Period weeks(int weeks)
    {
        return new Period(0, 0, weeks, 0, 0, 0, 0L);
    }

    public static Period years(int years)
    {
        return new Period(years, 0, 0, 0, 0, 0, 0L);
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof Period)) {
            // Compares field by field, so days(1) and hours(24) are unequal even though they
            // convert to the same milliseconds.
            return (this.years == ((Period)other).years)
                    && (this.months == ((Period)other).months)
                    && (this.weeks == ((Period)other).weeks)
                    && (this.days == ((Period)other).days)
                    && (this.hours == ((Period)other).hours)
                    && (this.minutes == ((Period)other).minutes)
                    && (this.millis == ((Period)other).millis);
        }

        return false;
    }

    public int getDays()
    {
        return this.days;
    }

    public int getHours()
    {
        return this.hours;
    }

    public long getMillis()
    {
        return this.millis;
    }

    public int getMinutes()
    {
        return this.minutes;
    }

    public int getMonths()
    {
        return this.months;
    }

    public int getWeeks()
    {
        return this.weeks;
    }

    public int getYears()
    {
        return this.years;
    }

    @Override
    public int hashCode() {
        // A plain sum of the fields. It is consistent with equals, but collisions are common:
        // days(1) and hours(1) have the same hash.
        return this.years + this.months + this.weeks + this.days +
                this.hours + this.minutes + (int) this.millis;
    }

    /**
     * Subtracts field by field with no carrying: days(1).minus(hours(1)) has days 1 and hours -1.
     */
    public Period minus(Period other)
    {
        return new Period(
                this.years - other.getYears(),
                this.months - other.getMonths(),
                this.weeks - other.getWeeks(),
                this.days - other.getDays(),
                this.hours - other.getHours(),
                this.minutes - other.getMinutes(),
                this.millis - other.getMillis());
    }

    public Period plus(Period other)
    {
        return new Period(
                other.getYears() + this.years,
                other.getMonths() + this.months,
                other.getWeeks() + this.weeks,
                other.getDays() + this.days,
                other.getHours() + this.hours,
                other.getMinutes() + this.minutes,
                other.getMillis() + this.millis);
    }

    /**
     * Scales every field; a negative scalar negates them all.
     */
    public Period times(int scalar)
    {
        return new Period(
                this.years * scalar,
                this.months * scalar,
                this.weeks * scalar,
                this.days * scalar,
                this.hours * scalar,
                this.minutes * scalar,
                this.millis * scalar);
    }

    public Period toStandardDayTime()
    {
        // Throws UnsupportedOperationException when years or months are set. Weeks fold into days:
        // weeks(1).plus(hours(25)) is 694,800,000 ms, which gives 8 days and 1 hour. For negative
        // totals Java's % keeps the sign, so every part comes out negative or zero.
        long millis = toStandardMillis();
        return new Period(0, 0, 0,
                (int)(millis / 86400000L),
                (int)(millis % 86400000L / 3600000L),
                (int)(millis % 3600000L / 60000L),
                millis % 60000L);
    }

    public Duration toStandardDuration()
    {
        return Duration.millis(toStandardMillis());
    }

    public long toStandardMillis()
    {
        // Years and months have no fixed millisecond length here, so they are refused instead of
        // approximated.
        if (this.years != 0 || this.months != 0) {
            throw new UnsupportedOperationException();
        }

        // Weeks, days, hours and minutes use fixed lengths (7 x 24 hours, 24 hours, 60 minutes, 60
        // seconds), with no calendar or time zone adjustment.
        return this.weeks * 604800000L + this.days * 86400000L + this.hours * 3600000L +
                this.minutes * 60000L + this.millis;
    }

    @Override
    public String toString()
    {
        return ObjectUtil.toStringHelper(this)
                .addValue("Years", this.years)
                .addValue("Months", this.months)
                .addValue("Weeks", this.weeks)
                .addValue("Days", this.days)
                .addValue("Hours", this.hours)
                .addValue("Minutes", this.minutes)
                .addValue("Millis", this.millis)
                .omitValue(0)
                .toString();
    }
}
