package jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.time;

/**
 * A point in time with its time zone, as a recurrence's end.
 */
public interface DateTime extends Instant
{
}
