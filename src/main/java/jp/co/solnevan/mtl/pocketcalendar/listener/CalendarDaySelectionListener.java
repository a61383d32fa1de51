/*
 * Callback for selecting or deselecting a calendar day; the second form also passes whether the
 * selection came from the day page.
 */
package jp.co.solnevan.mtl.pocketcalendar.listener;

import java.util.EventListener;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;

public interface CalendarDaySelectionListener extends EventListener {
    boolean onCalendarDaySelected(DayEntity dayEntity, boolean isSelection);
    boolean onCalendarDaySelected(DayEntity dayEntity, boolean isSelection, boolean fromDayPage);
}
