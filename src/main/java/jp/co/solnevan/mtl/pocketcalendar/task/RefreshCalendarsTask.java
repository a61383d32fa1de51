/*
 * Asks Android to sync calendar data for all accounts right away, then reports to an optional
 * callback.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;

import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

public class RefreshCalendarsTask extends CommonUtil.AsyncTaskCompat<Void, Void, Boolean> {
	
	private Context mContext;
	private RefreshCalendarsTaskCallback mCallback;
	
	public RefreshCalendarsTask(Context context, RefreshCalendarsTaskCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Bundle localBundle = new Bundle();
		localBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		localBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		// A null account requests the sync on every account that syncs the calendar provider's
		// authority, and the manual and expedited flags ask for an immediate run. The call only
		// queues the request.
		ContentResolver.requestSync(null, CalendarContract.Calendars.CONTENT_URI.getAuthority(), localBundle);

		// Always true, because whether the sync succeeds is not known here.
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.onFinishRefreshCalendarsTask(result);
		}
	}
	
	public interface RefreshCalendarsTaskCallback {
		public void onFinishRefreshCalendarsTask(Boolean result);
	}

}
