/*
 * Sets up app-wide hooks when the process starts: it registers activity lifecycle callbacks, then
 * initializes the exception handler and then notification handling, in that order.
 */
package jp.co.solnevan.mtl.pocketcalendar.application;

import android.app.Application;

import calvizo.sds.R2ExceptionHandler;
import calvizo.sds.util.NotificationUtil;

public class PocketCalendarApplication extends Application {
	private static final String TAG = PocketCalendarApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksEx());

		// 例外ハンドラの初期化を行う
		R2ExceptionHandler.init(getApplicationContext());

		// 通知関連処理を初期化を行う
		NotificationUtil.init(this);
	}
}
