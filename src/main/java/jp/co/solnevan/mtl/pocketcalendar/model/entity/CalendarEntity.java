/*
 * Holds one calendar's id, names, colour, sync flag and access level. The colour is forced opaque
 * on construction, and editability is derived from the access level.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.provider.CalendarContract.Calendars;

public class CalendarEntity {

    /** カレンダーID */
    public int mId;

    /** カレンダーのname値 */
    public String mName;

    /** カレンダーのdisplay_name値 */
    public String mDisplayName;

    /** カレンダーの表示色 */
    public int mColor;

    /** 同期フラグ */
    public boolean mSyncFlg;

    /** 対象カレンダーのアクセスレベル(Calendars.CAL_ACCESS_*) */
    public int mAccessLevel;

    public CalendarEntity(int id, String name, String dispName, int color, boolean sync_flg,
            int access_level) {
        this.mId = id;
        this.mName = name;
        this.mDisplayName = dispName;

        // カレンダーの色は不透明の色にして表示に使う
        this.mColor = ColorEntity.addAlpha(color);

        this.mSyncFlg = sync_flg;
        this.mAccessLevel = access_level;
    }

    /**
     * Any level other than the four read-only levels listed counts as editable, including levels
     * not named here.
     */
    public boolean isEditable() {
        return this.mAccessLevel != Calendars.CAL_ACCESS_NONE
                && this.mAccessLevel != Calendars.CAL_ACCESS_FREEBUSY
                && this.mAccessLevel != Calendars.CAL_ACCESS_RESPOND
                && this.mAccessLevel != Calendars.CAL_ACCESS_READ;
    }
}
