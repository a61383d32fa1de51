/*
 * Stand-in for the platform's com.android.calendarcommon2.RecurrenceProcessor (calendarcommon2 is no
 * published package). Own code with only the member the app calls; the RRULE/EXRULE expansion is
 * handed on to org.dmfs:lib-recur.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.TimeZone;
import java.util.TreeSet;

public class RecurrenceProcessor {

    /**
     * The start times, in milliseconds, of the occurrences that begin in [rangeStartMillis,
     * rangeEndMillis), sorted. The rules are expanded in dtStart's time zone; dtStart is the first
     * occurrence. rangeEndMillis -1 means no end, which only a finite recurrence allows.
     */
    public long[] expand(Time dtStart, RecurrenceSet recur, long rangeStartMillis, long rangeEndMillis) throws DateException {
        final TimeZone zone = TimeZone.getTimeZone(dtStart.timezone);
        final long start = dtStart.toMillis(false);
        final TreeSet<Long> occurrences = new TreeSet<Long>();
        if (recur.rrules != null) {
            add(occurrences, start, rangeStartMillis, rangeEndMillis);
            for (String rule : recur.rrules) {
                expandRule(occurrences, rule, start, zone, rangeStartMillis, rangeEndMillis);
            }
        }
        if (recur.rdates != null) {
            add(occurrences, start, rangeStartMillis, rangeEndMillis);
            for (long date : recur.rdates) {
                add(occurrences, date, rangeStartMillis, rangeEndMillis);
            }
        }
        final TreeSet<Long> excluded = new TreeSet<Long>();
        if (recur.exrules != null) {
            for (String rule : recur.exrules) {
                expandRule(excluded, rule, start, zone, rangeStartMillis, rangeEndMillis);
            }
        }
        if (recur.exdates != null) {
            for (long date : recur.exdates) {
                excluded.add(date);
            }
        }
        occurrences.removeAll(excluded);

        final long[] result = new long[occurrences.size()];
        int i = 0;
        for (long occurrence : occurrences) {
            result[i++] = occurrence;
        }
        return result;
    }

    private static void expandRule(TreeSet<Long> into, String ruleText, long start, TimeZone zone, long rangeStart, long rangeEnd) throws DateException {
        final RecurrenceRule rule;
        try {
            rule = new RecurrenceRule(ruleText, RecurrenceRule.RfcMode.RFC5545_LAX);
        } catch (InvalidRecurrenceRuleException e) {
            throw new DateException("bad rule: " + ruleText, e);
        }
        if (rangeEnd == -1 && rule.isInfinite()) {
            throw new DateException("an endless rule needs the range's end: " + ruleText);
        }
        final RecurrenceRuleIterator it = rule.iterator(start, zone);
        it.fastForward(rangeStart);
        while (it.hasNext()) {
            final long occurrence = it.nextMillis();
            if (rangeEnd != -1 && occurrence >= rangeEnd) {
                break;
            }
            add(into, occurrence, rangeStart, rangeEnd);
        }
    }

    private static void add(TreeSet<Long> into, long occurrence, long rangeStart, long rangeEnd) {
        if (occurrence >= rangeStart && (rangeEnd == -1 || occurrence < rangeEnd)) {
            into.add(occurrence);
        }
    }
}
