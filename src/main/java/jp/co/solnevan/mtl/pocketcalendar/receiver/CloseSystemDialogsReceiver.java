/*
 * Handles system-dialog-close broadcasts while the passcode lock is on, deciding through static
 * flags when the passcode screen has to be shown. All flags are shared and every access in this
 * class holds mLockObject. onReceive usually marks a passcode as pending, and a later onResume
 * call consumes that mark and starts SplashActivity. A home-key broadcast that arrives while
 * setOtherAppsAndWaitEnd has set the wait flag instead starts DummyActivity after 100 ms. While
 * mIsStartingPasscode or mIsCreatedPasscode is true, broadcasts are ignored.
 */
package jp.co.solnevan.mtl.pocketcalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import jp.co.solnevan.mtl.pocketcalendar.activity.DummyActivity;
import jp.co.solnevan.mtl.pocketcalendar.activity.SplashActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;

/**
 * CloseSystemDialogsReceiver.java<br>
 * システムダイアログを閉じるか否か
 */
public class CloseSystemDialogsReceiver extends BroadcastReceiver {

	/**
	 * Key of the intent extra that carries the reason string compared against the two constants
	 * below.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	/**
	 * Single monitor for all the static flags, so the receiver and the static setters do not
	 * interleave their updates.
	 */
	protected static final Object mLockObject = new Object();
	/**
	 * True while a passcode display is pending and waiting for onResume to consume it.
	 */
	protected static boolean mIsShowPasscode = false;
	protected static boolean mIsOtherAppsAndWaitEnd = false;
	protected static boolean mIsStartingPasscode = false;
	protected static boolean mIsCreatedPasscode = false;
	protected static boolean mCloseSystemDialog = false;

	/**
	 * システムダイアログを閉じるかどうかの設定をします。
	 * 
	 * @param closeSystemDialog
	 */
	public static void setCloseSystemDialog(boolean closeSystemDialog) {
		synchronized (mLockObject) {
			mCloseSystemDialog = closeSystemDialog;
		}
	}

	/**
	 * システムダイアログを閉じるかどうかを取得します。
	 * 
	 * @return true:システムダイアログを閉じる, false:システムダイアログを維持する
	 */
	public static boolean isCloseSystemDialog() {
		synchronized (mLockObject) {
			return mCloseSystemDialog;
		}
	}

	/**
	 * While this flag or mIsCreatedPasscode is true, onReceive returns without touching any flag;
	 * onResume and the home-key path set it to true.
	 */
	public static void setIsStartingPasscode(boolean isStartingPasscode) {
		synchronized (mLockObject) {
			mIsStartingPasscode = isStartingPasscode;
		}
	}

	public static void setIsCreatedPasscode(boolean isCreatedPasscode) {
		synchronized (mLockObject) {
			mIsCreatedPasscode = isCreatedPasscode;
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// May be null when the extra is absent; the equals calls against the constants tolerate
		// null, so a null reason takes the default path and marks a passcode as pending.
		final String dialogType = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

        final UserInfoManager manager = UserInfoManager.getInstance(context);
        if (manager.isLockedPasscode()) {
        	synchronized (mLockObject) {
        		if (mIsStartingPasscode || mIsCreatedPasscode) {
        			return;
        		}

            	boolean isShowNow = false;
            	// A recent-apps broadcast with a passcode already pending returns at once, so
            	// mIsOtherAppsAndWaitEnd keeps its value.
            	if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(dialogType) &&
            			mIsShowPasscode) {
                	return;
            	}

            	if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(dialogType) && mIsOtherAppsAndWaitEnd) {
                	isShowNow = true;
            	}

            	// Every other reason clears the wait flag and marks a passcode pending. Example:
            	// "homekey" with the wait flag true gives isShowNow true, so pending is reset,
            	// starting and close become true, and DummyActivity is posted.
            	mIsOtherAppsAndWaitEnd = false;
            	mIsShowPasscode = true;
            	if (isShowNow) {
            		mIsShowPasscode = false;
            		mIsStartingPasscode = true;
            		mCloseSystemDialog = true;
                	// The Handler binds to the looper of the thread running onReceive, and the
                	// activity start runs 100 ms later on that thread.
                	new Handler().postDelayed(new Runnable() {
        				@Override
        				public void run() {
		            		startDummyActivity(context);
        				}
        			}, 100);
            	}
			}
		}
	}

	/**
	 * The wait flag is only recorded while the passcode lock is on; otherwise it is forced to
	 * false, so onReceive never takes the home-key path.
	 */
	public static void setOtherAppsAndWaitEnd(final Context context, boolean isWait) {
		synchronized (mLockObject) {
        	final UserInfoManager manager = UserInfoManager.getInstance(context);
        	if (manager.isLockedPasscode()) {
        		mIsOtherAppsAndWaitEnd = isWait;
        	} else {
        		mIsOtherAppsAndWaitEnd = false;
        	}
		}
	}

	/**
	 * Returns true only when it started SplashActivity. It also sets mIsStartingPasscode, which
	 * blocks onReceive until setIsStartingPasscode(false) is called.
	 */
	public static boolean onResume(final Context context) {
		synchronized (mLockObject) {
			if (mIsShowPasscode) {
				mIsShowPasscode = false;
				mIsStartingPasscode = true;
				startSplashActivity(context);
				return true;
			}
			return false;
		}
	}

	public static void startSplashActivity(Context context) {
		// パスコード用SplashActivityを起動
        final Intent intentSplash = new Intent(context,SplashActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the task's
        // existing activities so the splash becomes its root.
        intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intentSplash);
	}

	/**
	 * DummyActivityを起動します。
	 */
	private static void startDummyActivity(Context context) {
        final Intent intent = new Intent( context, DummyActivity.class );
        context.startActivity(intent);
	}
}
