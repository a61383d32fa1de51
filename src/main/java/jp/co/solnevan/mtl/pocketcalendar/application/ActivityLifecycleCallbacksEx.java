/*
 * Registered on the application to log each activity's creation and destruction with its class
 * name. The other lifecycle events are left empty.
 */
package jp.co.solnevan.mtl.pocketcalendar.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;

/**
 * Logs the activities' lifecycle in debug builds.
 */
public class ActivityLifecycleCallbacksEx implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = ActivityLifecycleCallbacksEx.class.getSimpleName();

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// getLocalClassName gives the name relative to the app package, which keeps the log lines
		// short.
		LogUtil.d(TAG, "onActivityCreated " + activity.getLocalClassName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LogUtil.d(TAG, "onActivityDestroyed " + activity.getLocalClassName());
	}
}
