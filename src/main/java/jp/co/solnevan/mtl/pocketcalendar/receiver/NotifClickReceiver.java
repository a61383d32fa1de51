/*
 * Turns a notification-click broadcast into a launch of the app's own launcher activity, tagging
 * the launch intent with the same action so the started activity can tell where it came from.
 */
package jp.co.solnevan.mtl.pocketcalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 通知クリック受取.<br>
 * アプリのLauncher IntentにNOTIF_CLICKアクションを設定して起動する<br>
 */
public class NotifClickReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIF_CLICK = "jp.co.solnevan.mtl.pocketcalendar.NOTIF_CLICK";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (context == null || intent == null){
			return;
		}
		// 不正なアクションのとき
		if (!intent.getAction().equals(ACTION_NOTIF_CLICK)){
			return;
		}

		// The launcher intent is looked up for this package, and its action is then replaced with
		// ACTION_NOTIF_CLICK.
		final Intent notifyIntent = context.getPackageManager().
		getLaunchIntentForPackage(context.getPackageName());
		notifyIntent.setAction(ACTION_NOTIF_CLICK);
		context.startActivity(notifyIntent);

	}

}
