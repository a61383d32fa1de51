/*
 * Point in time with a millisecond value and a time zone, ordered and shifted by Durations;
 * Duration.between reads getMillis from two Instants.
 */
package jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.time;

public interface Instant extends Comparable
{
    int compareTo(Instant other);

    @Override
    boolean equals(Object other);

    Duration durationSince(Instant other);

    long getMillis();

    TimeZone getTimeZone();

    boolean isAfter(Instant other);

    boolean isBefore(Instant other);

    Instant minusDuration(Duration duration);

    Instant plusDuration(Duration duration);
}
