/*
 * Stand-in for the platform's com.android.calendarcommon2.RecurrenceSet (calendarcommon2 is no
 * published package). Own code with only the members the app calls: it holds an event's recurrence
 * fields as the calendar provider stores them ("\n" between entries, dates as "[TZID;]date,date").
 */
package com.android.calendarcommon2;

import org.dmfs.rfc5545.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class RecurrenceSet {

    /**
     * Rules stay raw strings here and are parsed only when RecurrenceProcessor expands them, so a
     * malformed rule fails there with a DateException; the platform class holds EventRecurrence
     * objects, and its constructor throws EventRecurrence.InvalidFormatException.
     */
    public String[] rrules;
    public long[] rdates;
    public String[] exrules;
    /** The exception dates in UTC milliseconds, or null when there are none. */
    public long[] exdates;

    public RecurrenceSet(String rruleStr, String rdateStr, String exruleStr, String exdateStr) {
        rrules = split(rruleStr);
        rdates = parseDates(rdateStr);
        exrules = split(exruleStr);
        exdates = parseDates(exdateStr);
    }

    private static String[] split(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        final List<String> parts = new ArrayList<String>();
        for (String part : value.split("\n")) {
            if (part.trim().length() > 0) {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Each line is "TZID;date,date" or "date,date"; a date without a zone is read in that TZID, else in UTC.
     */
    static long[] parseDates(String value) {
        final String[] lines = split(value);
        if (lines == null) {
            return null;
        }
        final List<Long> millis = new ArrayList<Long>();
        for (String line : lines) {
            TimeZone zone = TimeZone.getTimeZone("UTC");
            final int semicolon = line.indexOf(';');
            if (semicolon >= 0) {
                zone = TimeZone.getTimeZone(line.substring(0, semicolon));
                line = line.substring(semicolon + 1);
            }
            for (String date : line.split(",")) {
                if (date.trim().length() > 0) {
                    millis.add(DateTime.parse(zone, date.trim()).getTimestamp());
                }
            }
        }
        final long[] result = new long[millis.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = millis.get(i);
        }
        return result;
    }
}
