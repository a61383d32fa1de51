/*
 * Handles taps on the widget: it accepts three click actions and logs an analytics event. For the
 * calendar and weather taps it also broadcasts a cancel event. It then saves any selected date
 * from the intent and starts the app's launch activity, carrying the click action so the activity
 * can tell which part was tapped.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

/**
 * ウィジェットのクリック情報を受け取るクラスです。 起動時のActionの判定を行います
 *
 */
public class AppWidgetClickReceiver extends BroadcastReceiver {

	/** ウィジェットの文字列クリックアクション */
	public static final String ACTION_WIDGRT_CLICK_41 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CLICK_41";
	/** ウィジェットのカレンダークリックアクション */
	public static final String ACTION_WIDGRT_CLICK_42 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CLICK_42";
	/** ウィジェットの天気のクリックアクション */
	public static final String ACTION_WIDGRT_CLICK_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CLICK_44";

	/* 受け入れるクリックアクションリスト */
	private static final Map<String, Integer> MAP_ACTION;

	static {
		MAP_ACTION = new HashMap<String, Integer>();
		MAP_ACTION.put(ACTION_WIDGRT_CLICK_41, 0);
		MAP_ACTION.put(ACTION_WIDGRT_CLICK_42, 0);
		MAP_ACTION.put(ACTION_WIDGRT_CLICK_44, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		String action = intent.getAction();

		// A null action is not a key in the HashMap, so it returns here, and the equals calls
		// below never see null.
		if (!MAP_ACTION.containsKey(action)) {
			return;
		}

		LocalyticsUtil.tagEvent(context, "widget_tapped");

		// 天気もしくはカレンダーのクリック時はキャンセルイベントを送信する
		if (action.equals(ACTION_WIDGRT_CLICK_44) || action.equals(ACTION_WIDGRT_CLICK_42)) {
			Intent cancelIntent = new Intent("jp.co.solnevan.mtl.pocketcalendar.CANCEL_EVENT");
			context.sendBroadcast(cancelIntent);
		}

		// The selected date is saved before startActivity, and then the extra is removed from the
		// incoming intent.
		String selectedYmd = intent.getStringExtra("appWidgetSelectYMD");
		if (selectedYmd != null) {
			UserInfoManager userInfoManger = UserInfoManager.getInstance(context);
			if (userInfoManger != null) {
				userInfoManger.setAppWidgetSelectedYmd(selectedYmd);
			}
			intent.removeExtra("appWidgetSelectYMD");
		}

		/* アプリを起動する */
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// The launch intent's action is replaced with the click action; the intent from
		// getLaunchIntentForPackage already has FLAG_ACTIVITY_NEW_TASK, which a receiver context
		// needs.
		launchIntent.setAction(action);
		context.startActivity(launchIntent);
	}
}
