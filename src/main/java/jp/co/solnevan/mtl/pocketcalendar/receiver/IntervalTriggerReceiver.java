/*
 * Debounces screen-unlock and connectivity broadcasts. Each broadcast cancels any pending timer
 * task, and either of the two handled actions schedules
 * NotificationUtil.setNotificationIntervalTimer ten seconds later, so a burst of broadcasts
 * results in one call.
 */
package jp.co.solnevan.mtl.pocketcalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;

/**
 * IntervalTriggerReceiver.java<br>
 * 画面ロック解除、ネットワーク接続変化が発生した時に通知インターバルタイマーをセットする
 */
public class IntervalTriggerReceiver extends BroadcastReceiver {

	private static final Handler mHandler = new Handler();
	private static Runnable mRunnable = null;
	/**
	 * Delay in milliseconds, 10,000 ms.
	 */
	private static final int DELAY_TIME = 10 * 1000;

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();

		// The cancel runs for any action, so even an unhandled action drops a pending timer call.
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
		}

		if (Intent.ACTION_USER_PRESENT.equals(action) ||
				ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
    		setIntervalTimer(context);
		}
	}

	private void setIntervalTimer(final Context context) {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				NotificationUtil.setNotificationIntervalTimer(context);
			}
		};
		mHandler.postDelayed(mRunnable, DELAY_TIME);
	}
}
