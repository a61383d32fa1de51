/*
 * Immutable length of time held as signed milliseconds. It is built from raw millis, from standard
 * units with fixed lengths (a day is always 86,400,000 ms), or from two Instants. Rounding
 * converts it to single-unit Periods.
 */
package jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.time;

import jp.co.solnevan.mtl.pocketcalendar.v2.common.ObjectUtil;

public class Duration implements Comparable
{
    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    public static Duration between(Instant start, Instant end) {
        // The result is negative when end is before start.
        return new Duration(end.getMillis() - start.getMillis());
    }

    /**
     * Rounds half away from zero: half the denominator, signed like the numerator, is added before
     * the truncating division. For example, 90 minutes to hours is (5,400,000 + 1,800,000) /
     * 3,600,000 = 2; 89 minutes gives 7,140,000 / 3,600,000 = 1; -90 minutes gives -2.
     */
    private int divideAndRound(long numerator, int denominator) {
        return (int)((Long.signum(numerator) * denominator / 2 + numerator) / denominator);
    }

    public static Duration millis(long millis)
    {
        return new Duration(millis);
    }

    public static Duration standardDays(long days)
    {
        return new Duration(days * 86400000L);
    }

    public static Duration standardHours(long hours)
    {
        return new Duration(hours * 3600000L);
    }

    public static Duration standardMinutes(long minutes)
    {
        return new Duration(minutes * 60000L);
    }

    public static Duration standardWeeks(long weeks)
    {
        return new Duration(weeks * 604800000L);
    }

    public int compareTo(Duration other) {
        // Only the sign of the difference is returned, so results are -1, 0 or 1.
        return Long.signum(getMillis() - other.getMillis());
    }

    @Override
    public int compareTo(Object obj)
    {
        // Because of the cast, a non-Duration argument throws ClassCastException.
        return compareTo((Duration)obj);
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other instanceof Duration)) {
            return (this.millis == ((Duration)other).millis);
        }

        return false;
    }

    public long getMillis()
    {
        return this.millis;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits; equal millis still give equal hashes, as equals requires.
        return (int)this.millis;
    }

    public boolean isExactDays() {
        return this.millis % 86400000L == 0L;
    }

    public boolean isExactHours() {
        return this.millis % 3600000L == 0L;
    }

    public boolean isExactWeeks() {
        return this.millis % 604800000L == 0L;
    }

    public Period toNextStandardRoundedDays() {
        // Rounds up for positive values: 36 hours gives 2 days. Negative values use truncating
        // division, which also moves toward positive: -36 hours gives -1 day.
        return isExactDays() || this.millis < 0L ?
                Period.days((int)(this.millis / 86400000L)) :
                Period.days((int)(this.millis / 86400000L) + 1);
    }

    public Period toStandardRoundedDays() {
        return Period.days(divideAndRound(this.millis, 86400000));
    }

    public Period toStandardRoundedHours() {
        return Period.hours(divideAndRound(this.millis, 3600000));
    }

    public Period toStandardRoundedMinutes() {
        return Period.minutes(divideAndRound(this.millis, 60000));
    }

    public Period toStandardRoundedWeeks() {
        return Period.weeks(divideAndRound(this.millis, 604800000));
    }

    @Override
    public String toString() {
        return ObjectUtil.toStringHelper(this).addValue("Millis", this.millis).toString();
    }
}
