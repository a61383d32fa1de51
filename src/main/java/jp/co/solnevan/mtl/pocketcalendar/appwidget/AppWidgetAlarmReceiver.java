/*
 * Turns system events and the app's own update actions into home-screen widget refreshes.
 * onReceive drops any action not in MAP_ACTION. It may then schedule a weather request, and then,
 * for each of three widget sizes, asks every placed instance to refresh. That request starts the
 * size's service, except for a screen-off tick, which goes to the widget provider as a broadcast.
 * Time stored in UserInfoManager throttles weather requests to one per 5 minutes and
 * connectivity-driven refreshes to one per minute. The tick action is a one-shot exact alarm that
 * each delivery re-arms, so the per-minute chain keeps running only while ticks keep arriving.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.manager.TempPrefManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.service.RequestWeatherIntentService;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * ウィジェットを更新するか判断しそれぞれのサービスをキックするクラスです。
 */
public class AppWidgetAlarmReceiver extends BroadcastReceiver {

	/** 日、時間が変わった時の更新アクション */
	public static final String ACTION_TIME_TICK = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TIME_TICK";
	/** 週の開始日が変わった時の更新アクション */
	public static final String ACTION_CHANGE_START_DAYS_OF_WEEK = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CHANGE_START_DAYS_OF_WEEK";
	/** 天気表示が変わった時の更新アクション */
	public static final String ACTION_CHANGE_DISPLAY_WEATHER = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CHANGE_DISPLAY_WEATHER";
	/** 更新を失敗した時、もう一度更新を行うアクション */
	public static final String ACTION_UPDATE_RETRY = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_UPDATE_RETRY";
	/** OSのカレンダーのDBが更新された時のアクション */
	public static final String ACTION_PROVIDER_CHANGED = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_PROVIDER_CHANGED";
	/** デバイスの構成が変更された時のアクション */
	public static final String ACTION_CONFIGURATION_CHANGED = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CONFIGURATION_CHANGED";
	/** メインアプリが閉じるのアクション */
	public static final String ACTION_MAIN_ON_STOP = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_MAIN_ON_STOP";
	/** selectHomeApp画面のアクション */
	public static final String ACTION_HOME_APP_SELECTED = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_HOME_APP_SELECTED";

	/* weather update timing */
	private static final long TIME_WEATHER_INTERVAL = 1000 * 60 * 5;
	/* 通信の変化時は5秒のディレイを入れる */
	private static final long TIME_CONNECTIVITY_CHANGE_DELAY = 1000 * 5;

	/**
	 * Minimum gap of 60,000 ms between refreshes caused by connectivity changes, checked against
	 * the time stored in UserInfoManager.
	 */
	private static final long TIME_CONNECTIVITY_CHANGE_INTERVAL = 1000 * 60;

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * delayed weather requests run on that thread.
	 */
	private static final Handler mHandler = new Handler();

	/* ウィジェットを更新するアラームを受け入れるアクションリスト */
	private static final Map<String, Integer> MAP_ACTION;

	/* 更新のリトライ間隔（秒） */
	private static final int TIME_UPDATE_RETRY = 1;

	static {
		// Only the keys matter, because lookups use containsKey; the value 0 is never read.
		MAP_ACTION = new HashMap<String, Integer>();
		MAP_ACTION.put(Intent.ACTION_USER_PRESENT, 0);
		MAP_ACTION.put(Intent.ACTION_BOOT_COMPLETED, 0);
		MAP_ACTION.put(Intent.ACTION_TIME_CHANGED, 0);
		MAP_ACTION.put(Intent.ACTION_TIMEZONE_CHANGED, 0);
		MAP_ACTION.put(Intent.ACTION_DATE_CHANGED, 0);
		MAP_ACTION.put(Intent.ACTION_LOCALE_CHANGED, 0);
		MAP_ACTION.put(Intent.ACTION_MY_PACKAGE_REPLACED, 0);
		MAP_ACTION.put(ConnectivityManager.CONNECTIVITY_ACTION, 0);
		MAP_ACTION.put(Intent.ACTION_PROVIDER_CHANGED, 0);
		MAP_ACTION.put(ACTION_TIME_TICK, 0);
		MAP_ACTION.put(ACTION_CHANGE_START_DAYS_OF_WEEK, 0);
		MAP_ACTION.put(ACTION_CHANGE_DISPLAY_WEATHER, 0);
		MAP_ACTION.put(ACTION_UPDATE_RETRY, 0);
		MAP_ACTION.put(ACTION_PROVIDER_CHANGED, 0);
		MAP_ACTION.put(ACTION_CONFIGURATION_CHANGED, 0);
		MAP_ACTION.put(ACTION_MAIN_ON_STOP, 0);
		MAP_ACTION.put(ACTION_HOME_APP_SELECTED, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}

		String action = intent.getAction();
		// An action constant that is not added to MAP_ACTION has no effect even if this receiver
		// gets it, and updateAppWidget sends go through this same filter.
		if (!MAP_ACTION.containsKey(action)) {
			return;
		}

		// The weather request is throttled on its own and runs before the foreground check that
		// can skip the widget refreshes.
		getWeather(context, action);

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		// Each widget size is dispatched separately with its own provider class and service class.
		startServiceOrSendBroadcast(context, widgetManager, action, AppWidgetProvider4x4Month.class,
				AppWidgetProvider4x4Month.AppWidgetProvider4x4MonthService.class);

		startServiceOrSendBroadcast(context, widgetManager, action, AppWidgetProvider4x2TwoWeeks.class,
				AppWidgetProvider4x2TwoWeeks.AppWidgetProvider4x2TwoWeeksService.class);

		startServiceOrSendBroadcast(context, widgetManager, action, AppWidgetProvider4x1OneWeek.class,
				AppWidgetProvider4x1OneWeek.AppWidgetProvider4x1OneWeekService.class);

		// The tick alarm fires only once, so only this call schedules the next minute; without it
		// the tick chain stops.
		if (ACTION_TIME_TICK.equals(action)) {
			setTickAlarm(context);
		}

	}

	private static void getWeather(final Context context, final String action) {

		if (context == null || !CommonUtil.isConnected(context)) {
			return;
		}

		UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
		// No weather request is made when the user info or its code is missing.
		if (userInfoManager == null || userInfoManager.getMetsCode() == null) {
			return;
		}

		long successTime = userInfoManager.getWeatherInfoTimeSuccess();

		// Example: the last success was 4 minutes ago, so 240,000 < 300,000 and the method
		// returns; 6 minutes ago gives 360,000, so it continues. The success time is only read
		// here, not updated.
		if (System.currentTimeMillis() - successTime < TIME_WEATHER_INTERVAL) {
			return;
		}

		long delayTime = 0;

		/* 通信状態が変わった時だけディレイを入れる。 */
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			delayTime = TIME_CONNECTIVITY_CHANGE_DELAY;
		}

		// Posting lets the 5 s delay apply; even with delay 0 the service starts only after the
		// current message, including this onReceive, has finished.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent serviceIntent = new Intent(context, RequestWeatherIntentService.class);
				context.startService(serviceIntent);
			}
		}, delayTime);
	}

	/**
	 * サービスを開始またはブロードキャストを送信します
	 *
	 * @param context
	 *            コンテキスト
	 * @param widgetManager
	 *            AppWidgetManager
	 * @param action
	 *            アクション
	 * @param clsWidget
	 *            Widgetクラス
	 * @param clsService
	 *            Serviceクラス
	 */
	public static void startServiceOrSendBroadcast(Context context, AppWidgetManager widgetManager,
			String action, Class<?> clsWidget, Class<?> clsService) {

		if (context == null) {
			return;
		}

		/* 画面を表示しているときは更新を行わない */
		if (CommonUtil.isForeground(context, context.getPackageName())) {
			return;
		}

		/* 連続して通信状態が変化した場合は更新を行わない */
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			UserInfoManager userInfo = UserInfoManager.getInstance(context);
			if (userInfo != null) {
				long time = userInfo.getConnectivityChangeTime();
				// Example: the last accepted change was 30 s ago, so 30,000 < 60,000 and the
				// method returns without touching the stored time; 90 s ago passes and the time is
				// saved.
				if (System.currentTimeMillis() - time < TIME_CONNECTIVITY_CHANGE_INTERVAL) {
					return;
				}
				userInfo.setConnectivityChangeTime();
			}
		}

		// 0 is only compared when the action is ACTION_HOME_APP_SELECTED.
		int homeAppWidgetId = 0;
		/* onClick時のwidgetIdの取得 */
		if (ACTION_HOME_APP_SELECTED.equals(action)) {
			// Reads the widget id stored earlier in TempPrefManager.
			homeAppWidgetId = TempPrefManager.getWidgetId(context);
		}

		ComponentName componentName = new ComponentName(context, clsWidget);
		// An empty array when no instance of this size is placed, so the loop below does nothing.
		int appWidgetIds[] = widgetManager.getAppWidgetIds(componentName);

		for (int appWidgetId : appWidgetIds) {

			// For a home-app selection, only the instance whose id matches the stored one is
			// refreshed.
			if (ACTION_HOME_APP_SELECTED.equals(action) && appWidgetId != homeAppWidgetId) {
				continue;
			}

			// A tick while the screen is off goes to the widget provider as a broadcast; every
			// other case starts the service.
			if (!CommonUtil.isScreenOn(context) && ACTION_TIME_TICK.equals(action)) {
				/* 画面OFFになっている時はBoradcastを送信 */
				sendBroadcast(context, clsWidget, action, appWidgetId);
			} else {
				startService(context, clsService, action, appWidgetId);
			}
		}
	}

	/**
	 * サービスを開始します
	 *
	 * @param context
	 *            コンテキスト
	 * @param claz
	 *            Serviceクラス
	 * @param action
	 *            アクション
	 * @param appWidgetId
	 *            appWidgetId
	 */
	public static void startService(Context context, Class<?> claz, String action, int appWidgetId) {
		// The intent is explicit, and it carries the action plus the widget id extra so the
		// service can tell the trigger and the instance apart.
		Intent serviceIntent = new Intent(context, claz);
		serviceIntent.setAction(action);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(serviceIntent);
	}

	/**
	 * ブロードキャストを送信します
	 *
	 * @param context
	 *            コンテキスト
	 * @param claz
	 *            Widgetクラス
	 * @param action
	 *            アクション
	 * @param appWidgetId
	 *            appWidgetId
	 */
	public static void sendBroadcast(Context context, Class<?> claz, String action, int appWidgetId) {
		// The broadcast is explicit to the widget provider class and carries the same action and
		// widget id as the service path.
		Intent broadcast = new Intent(context, claz);
		broadcast.setAction(action);
		broadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.sendBroadcast(broadcast);
	}

	/**
	 * PendingIntentを取得します
	 *
	 * @param context
	 *            コンテキスト
	 * @param action
	 *            アクション
	 * @return PendingIntent
	 */
	public static PendingIntent getPendingIntent(Context context, String action) {
		// Request code 0 and FLAG_UPDATE_CURRENT give one PendingIntent per action, matched by
		// action and component. This lets cancelTickAlarm and repeated set calls refer to the same
		// alarm.
		Intent alarmIntent = new Intent(context, AppWidgetAlarmReceiver.class);
		alarmIntent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 日、時間が変わった時の更新アラームを設定します。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public static synchronized void setTickAlarm(Context context) {
		// Synchronized so that concurrent callers cannot interleave the cancel and set steps.
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());

		int second = calendar.get(Calendar.SECOND);

		// Example: at 10:15:30 the alarm is set for 10:16:00.100. At 10:15:59 it is set for
		// 10:17:01.100, then trimmed to 10:16:01.100. Calendar carries across boundaries, so
		// 23:59:30 becomes 00:00:00.100 the next day.
		if (second < 59) {
			second = 0;
		} else {
			second = 1;
		}

		// 1分後にセットし、ミリ秒を100ミリ秒にする
		calendar.add(Calendar.MINUTE, 1);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 100);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = calendar.getTimeInMillis();

		PendingIntent pendingIntent = AppWidgetAlarmReceiver.getPendingIntent(context, ACTION_TIME_TICK);
		// Cancelling first leaves at most one tick alarm scheduled.
		cancelTickAlarm(context);

		// From KitKat on, set() may batch or defer delivery, so setExact keeps the timing. RTC
		// alarms do not wake the device and are delivered at the next wake-up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmMgr.setExact(AlarmManager.RTC, firstTime, pendingIntent);
		} else {
			alarmMgr.set(AlarmManager.RTC, firstTime, pendingIntent);
		}

	}

	/**
	 * 日、時間が変わった時の更新を解除します。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public static void cancelTickAlarm(Context context) {
		// Builds an equal PendingIntent so the cancel matches the alarm that setTickAlarm
		// scheduled.
		PendingIntent pendingIntent = getPendingIntent(context, ACTION_TIME_TICK);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
	}

	/**
	 * 画面ONになった時に更新を失敗した時の更新するタイマーをセットします。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public static void setUpdateRetry(Context context) {

		// Schedules a single retry 1 s from now; a new call with the same PendingIntent replaces a
		// retry that is still pending.
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, TIME_UPDATE_RETRY);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = calendar.getTimeInMillis();

		PendingIntent pendingIntent = AppWidgetAlarmReceiver.getPendingIntent(context, ACTION_UPDATE_RETRY);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmMgr.setExact(AlarmManager.RTC, firstTime, pendingIntent);
		} else {
			alarmMgr.set(AlarmManager.RTC, firstTime, pendingIntent);
		}
	}

	/**
	 * Widget更新のBroadcastを送信します。
	 *
	 * @param context コンテキスト
	 * @param action アクション
	 */
	public static void updateAppWidget(Context context, String action) {
		// Sends the action back to this receiver, so it passes the same MAP_ACTION filter and
		// throttles as a system event.
		Intent alarmIntent = new Intent(context, AppWidgetAlarmReceiver.class);
		alarmIntent.setAction(action);
		context.sendBroadcast(alarmIntent);
	}

}
