/*
 * Fetches the weather for the user's stored region code in the background. When the request
 * returns a result, it tells the app widget to switch to its weather display. It does nothing when
 * there is no application context, no network connection, or no stored region code.
 */
package jp.co.solnevan.mtl.pocketcalendar.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.co.solnevan.mtl.pocketcalendar.appwidget.AppWidgetAlarmReceiver;
import jp.co.solnevan.mtl.pocketcalendar.manager.TenkiApiManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * 天気情報リクエストサービス.
 */
public class RequestWeatherIntentService extends IntentService {
	/**
	 * Instantiates a new request weather intent service.
	 *
	 * @param name the name
	 */
	public RequestWeatherIntentService(final String name) {
		super(name);
	}

	/**
	 * Instantiates a new request weather intent service.
	 */
	public RequestWeatherIntentService() {
		super("RequestWeatherIntentService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Context context = this.getApplicationContext();
		if (context == null) {
			return;
		}
		if (CommonUtil.isConnected(context) == false) {
			// 未接続の場合、処理しない
			return;
		}
		final UserInfoManager userInfo =
				UserInfoManager.getInstance(context);
		if (userInfo == null || userInfo.getMetsCode() == null) {
			return;
		}

		// A null return from requestWeather counts as failure, and the widget is then left
		// unchanged.
		if (TenkiApiManager.requestWeather(
				context, userInfo.getMetsCode()) != null) {

			AppWidgetAlarmReceiver.updateAppWidget(
					context,
					"jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CHANGE_DISPLAY_WEATHER");
		}
	}
}
