/*
 * Time zone with an id and the offset in force at a given millisecond time.
 */
package jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.time;

public interface TimeZone
{
    String getId();

    int getOffset(long millis);
}
