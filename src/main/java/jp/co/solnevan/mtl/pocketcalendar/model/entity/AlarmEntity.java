/*
 * Turns alarm type numbers into localized labels by building a string resource name from the
 * number and resolving it at runtime. It also supplies the selectable type numbers: 0 to 5, or 0
 * to 6 when a custom value is allowed.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;

import java.io.Serializable;

public class AlarmEntity implements Serializable {

    public static final String sAlarmTypeStringIdStringFormat = "calendar_alarm_type_%d";

    public static String alarmTypeString(Context context, int alarm_type) {
        // For alarm_type 3 this builds "calendar_alarm_type_3", so a string resource with that
        // exact name must exist for every type passed in.
        final String stringId = String.format(sAlarmTypeStringIdStringFormat,
                alarm_type);
        final int resId = context.getResources().getIdentifier(stringId,
                "string", context.getPackageName());
        // getIdentifier returns 0 when no resource matches, and getString(0) throws
        // Resources.NotFoundException rather than returning null.
        final String alarmTypeString = context.getResources().getString(resId);
        return alarmTypeString;
    }

    /**
     * 選択可能なアラームタイプを返す.
     */
    public static int[] allAlarmTypeArray() {
        return new int[] {0, 1, 2, 3, 4, 5};
    }
    
    /**
     * 選択可能なアラームタイプを返す(カスタム設定値付き).
     */
    public static int[] allAlarmTypeArrayWithCustomValue() {
        return new int[] {0, 1, 2, 3, 4, 5, 6};
    }
}
