/*
 * Process-wide static state for click exclusion: one shared lock object and five public boolean
 * flags, one for each UI area. No code here reads or changes them, so setting, resetting and
 * locking on the object are all left to callers.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

public class Exclusive {
    // OnClickイベント処理排他ロック
    public static final Object mOnClickExclusiveLock = new Object();

    // OnClickイベント処理排他フラグ(Main)
    public static boolean mOnClickExclusiveMainFlag = false;

    // OnClickイベント処理排他フラグ(Dialog用)
    public static boolean mOnClickExclusiveDialogFlag = false;

    // OnClickイベント処理排他フラグ(Drawer用)
    public static boolean mOnClickExclusiveDrawerFlag = false;

    // OnClickイベント処理排他フラグ(Support用)
    public static boolean mOnClickExclusiveSupportFlag = false;

    // OnClickイベント処理排他フラグ(Backup用)
    public static boolean mOnClickExclusiveBackupFlag = false;
}
