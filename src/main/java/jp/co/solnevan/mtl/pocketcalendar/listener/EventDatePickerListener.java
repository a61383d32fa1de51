/*
 * Callback that receives a picked date and time as separate year, month, day, hour and minute
 * values.
 */
package jp.co.solnevan.mtl.pocketcalendar.listener;

import java.util.EventListener;

public interface EventDatePickerListener extends EventListener {
    void onDateChanged(int year, int month, int day, int hour, int minute);
}
