/*
 * One-shot listener that triggers a resend of saved feedback the first time an activity is created
 * or resumed after registration, then removes itself.
 */
package calvizo.sds.ws.callback.feedback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.io.File;

import calvizo.sds.util.FeedbackUtil;

/**
 * Sends the feedback kept in the file once the next activity comes up, then unregisters itself.
 */
public class FeedbackResendingActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	private final File mFeedbackFile;

	public FeedbackResendingActivityLifecycleCallbacks(File feedbackFile) {
		this.mFeedbackFile = feedbackFile;
	}

	private void resend(Activity activity) {
		final Application application = activity.getApplication();
		// Unregistering before sending means the resumed callback that follows a created one finds
		// the listener gone, so the file is sent only once.
		application.unregisterActivityLifecycleCallbacks(this);
		FeedbackUtil.resendIfNeeded(application, mFeedbackFile);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		resend(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resend(activity);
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
	}
}
