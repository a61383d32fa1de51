/*
 * Defines recurrence type numbers 0 to 6 and turns each one into a localized label through a
 * string resource whose name contains the number. It also lists the selectable types, with or
 * without the custom type.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;

public class RecurrenceEntity {
    
    public static final int RECURRENCE_TYPE_NOTHING = 0;       // 0 繰り返しなし
    public static final int RECURRENCE_TYPE_EVERY_DAY = 1;     // 1 毎日
    public static final int RECURRENCE_TYPE_EVERY_WEEK = 2;    // 2 毎週
    public static final int RECURRENCE_TYPE_EVERY_2_WEEK = 3;  // 3 隔週
    public static final int RECURRENCE_TYPE_EVERY_MONTH = 4;   // 4 毎月
    public static final int RECURRENCE_TYPE_EVERY_YEAR = 5;    // 5 毎年
    /**
     * RECURRENCE_TYPE_CUSTOM only appears in allRecurrenceTypeArrayWithCustomValue.
     */
    public static final int RECURRENCE_TYPE_CUSTOM = 6;    // 6 カスタム
    
    public static final String sRecurrenceTypeStringIdStringFormat = "calendar_recurrence_type_%d";
    
    public static String recurrenceTypeString(Context context,int recurrence_type){
        // Type 2 gives "calendar_recurrence_type_2". That resource must exist, because
        // getIdentifier returns 0 for a missing name and getString(0) throws.
        final String stringId = String.format(sRecurrenceTypeStringIdStringFormat, recurrence_type);
        final int resId = context.getResources().getIdentifier(stringId, "string", context.getPackageName());
        final String recurrenceTypeString = context.getResources().getString(resId);
        return recurrenceTypeString;
    }
    
    public static int[] allRecurrenceTypeArray(){
        // This holds six values, 0 to 5, in ascending order, so array position equals type value.
        return new int[]{RECURRENCE_TYPE_NOTHING, RECURRENCE_TYPE_EVERY_DAY,
                RECURRENCE_TYPE_EVERY_WEEK, RECURRENCE_TYPE_EVERY_2_WEEK,
                RECURRENCE_TYPE_EVERY_MONTH, RECURRENCE_TYPE_EVERY_YEAR
                };
    }
    
    public static int[] allRecurrenceTypeArrayWithCustomValue(){
        return new int[]{RECURRENCE_TYPE_NOTHING, RECURRENCE_TYPE_EVERY_DAY,
                RECURRENCE_TYPE_EVERY_WEEK, RECURRENCE_TYPE_EVERY_2_WEEK,
                RECURRENCE_TYPE_EVERY_MONTH, RECURRENCE_TYPE_EVERY_YEAR,
                RECURRENCE_TYPE_CUSTOM
                };
    }
}
