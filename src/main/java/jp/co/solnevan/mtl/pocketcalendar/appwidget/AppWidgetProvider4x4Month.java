/*
 * Builds and refreshes a 4x4 home-screen widget showing one month of the calendar, with month
 * navigation, a today button, a clock, weather and a background-transparency toggle. The provider
 * handles lifecycle and screen-on broadcasts and hands every redraw to the nested service by
 * starting it with an action and an "appWidgetId" extra. The service reads the widget's stored
 * month (UTC millis) from UserInfoManager, applies the action, then fills RemoteViews in a fixed
 * order: header first, then either a first-run cover or a bitmap of the month grid. Every button
 * in the header and grid is a PendingIntent, so each tap re-enters onStartCommand or sends a
 * day-click broadcast. State shared between calls lives in UserInfoManager per widget id, in the
 * static receiver fields and in the BackBitmapCache bitmap.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.WeatherEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.BackBitmapCache;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Size;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;

/**
 * Supplies the base class with this widget's static receiver slots, its provider and service
 * classes, and the actions and cleanup specific to the month layout.
 */
public class AppWidgetProvider4x4Month extends AppWidgetProviderBase {

	/**
	 * Each action is handled by AppWidgetProvider4x4MonthService.onStartCommand, which applies the
	 * matching state change for the widget id in the extra before redrawing.
	 */
	public final static String ACTION_NEXT_MONTH_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_NEXT_MONTH_44";
	public final static String ACTION_BACK_MONTH_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_BACK_MONTH_44";	
	public final static String ACTION_TODAY_MONTH_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TODAY_MONTH_44";
	public final static String ACTION_ALPHA_MONTH_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_ALPHA_MONTH_44";
	public final static String ACTION_TOP_COVER_CLICK_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TOP_COVER_CLICK_44";
	public final static String ACTION_START_SERVICE_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_START_SERVICE_44";
	public final static String ACTION_STOP_SERVICE_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_STOP_SERVICE_44";
	public final static String ACTION_SCREEN_ON_44 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_SCREEN_ON_44";
	
	/**
	 * Format patterns turned into resource names and resolved at runtime through
	 * CommonUtil.getResourceId; for example row 2, column 3 gives
	 * "appwidget_4x4_month_cover_textview_2_3", and index 6 gives "appwidget_4x4_month_row_6".
	 */
	public final static String RESOURCE_NAME_COVER_TEXTVIEW = "appwidget_4x4_month_cover_textview_%1$d_%2$d";
	public final static String RESOURCE_NAME_LAYOUT = "appwidget_4x4_month_row_%1$d";
	
	/**
	 * Static because Android creates a new provider object for each broadcast, so instance fields
	 * would lose the receivers the base class stores through the setters below.
	 */
	private static BroadcastReceiver mScreenOnReceiver;
	private static BroadcastReceiver mScreenOffReceiver;
	private static BroadcastReceiver mConfigurationChangedReceiver;
	
	@Override
	protected void setScreenOnReceiver(BroadcastReceiver raceiver) {
		mScreenOnReceiver = raceiver;
	}
	
	@Override
	protected BroadcastReceiver getScreenOnReceiver() {
		return mScreenOnReceiver;
	}

	@Override
	protected void setScreenOffReceiver(BroadcastReceiver raceiver) {
		mScreenOffReceiver = raceiver;
	}
	
	@Override
	protected BroadcastReceiver getScreenOffReceiver() {
		return mScreenOffReceiver;
	}

	@Override
	protected void setConfigurationChangedReceiver(BroadcastReceiver raceiver) {
		mConfigurationChangedReceiver = raceiver;
	}
	
	@Override
	protected BroadcastReceiver getConfigurationChangedReceiver() {
		return mConfigurationChangedReceiver;
	}	
	
	/**
	 * Hands the base class the concrete provider and service classes used by this widget.
	 */
	@Override
	Class<?> getAppWidgetProviderClass() {
		return AppWidgetProvider4x4Month.class;
	}
	
	@Override
	Class<?> getAppWidgetProviderServiceClass() {
		return AppWidgetProvider4x4MonthService.class;
	}
	
	@Override
	protected void onReceiveScreenOn(Context context) {
		// スクリーンオンになった時
		KeyguardManager kgm = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		// Asks for a redraw only when the lock screen is not restricting input; the super call
		// runs either way.
		if (!kgm.inKeyguardRestrictedInputMode()) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// No branch in onStartCommand matches ACTION_SCREEN_ON_44, so it leads to a plain
			// redraw of the stored month.
			AppWidgetAlarmReceiver.startServiceOrSendBroadcast(context, manager, ACTION_SCREEN_ON_44, AppWidgetProvider4x4Month.class, AppWidgetProvider4x4MonthService.class);
		}

		super.onReceiveScreenOn(context);
	}
	
	@Override
	protected void onReceiveScreenOff(Context context) {
		// スクリーンオフになった時
		super.onReceiveScreenOff(context);
	}
	
	@Override
	protected void onReceiveConfigurationChanged(Context context) {
		// 向きが変わった時など
		super.onReceiveConfigurationChanged(context);
	}
	
	@Override
	protected void unregisterBroadcastReceiver(Context context) {

		super.unregisterBroadcastReceiver(context);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager awn, int[] awi) {

		super.onUpdate(context, awn, awi);
	}	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		super.onReceive(context, intent);
	}
	
	@Override
	public void onDeleted(Context context, int[] awi) {
		
		// 利用したAppWidgetIDの表示カレンダーをリセット
		UserInfoManager umanager = UserInfoManager.getInstance(context);
		// Drops each deleted widget's stored month and transparency so their settings are not kept
		// after removal.
		for (int appWidgetId: awi) {
			umanager.clearAppWidgetSelectedMonthTimeMillis(appWidgetId);
			umanager.clearAppWidgetBackgroundAlpha(appWidgetId);
		}

		super.onDeleted(context, awi);
	}
	
	@Override
	public void onDisabled(Context context) {

		super.onDisabled(context);
	}

	/**
	 * Starts the service for one widget with ACTION_START_SERVICE_44, which onStartCommand treats
	 * as a plain redraw; a SecurityException is only printed, leaving the widget as it was.
	 */
	@Override
	protected void startService(Context context, int appWidgetId) {
		// サービスを起動
		Intent i = new Intent(context, AppWidgetProvider4x4MonthService.class);
		i.setAction(ACTION_START_SERVICE_44);
		i.putExtra("appWidgetId", appWidgetId);
		
		try {
			context.startService(i);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
	}	
		
	/**
	 * Renders one widget per start command and stops itself after each one, so it keeps no state
	 * between requests apart from what it stores in UserInfoManager.
	 */
	public static class AppWidgetProvider4x4MonthService extends AppWidgetProviderBaseService {

		@Override
		public IBinder onBind(Intent intent) {
			// Only started, never bound, so no binder is offered.
			return null;
		}
		
		@Override
		Class<?> getAppWidgetProviderClass() {
			return AppWidgetProvider4x4Month.class;
		}
		
		@Override
		String getActionTopCoverClick() {
			return ACTION_TOP_COVER_CLICK_44;
		}
		
		@Override
		public synchronized int onStartCommand(Intent intent, int flags, int startId) {

			Context context = this.getApplicationContext();
			// Every early exit calls stopSelf(startId) and returns START_NOT_STICKY, so the system
			// does not restart the service with a null intent.
			if (!(intent != null && intent.getAction() != null && context != null)) {
				// 必要なデータが無い場合終了
				stopSelf(startId);
				return START_NOT_STICKY;
			}
						
			// スクリーンオフの場合終了
			boolean isScreenOn = CommonUtil.isScreenOn(context);
			// With the screen off nothing is drawn; the screen-on path requests a fresh redraw
			// later.
			if (!isScreenOn) {
				stopSelf(startId);
				return START_NOT_STICKY;
			}
			
			String action = intent.getAction();
			if (action == null || ACTION_STOP_SERVICE_44.equals(action)) {
				stopSelf(startId);
				return START_NOT_STICKY;
			}
					
			// A missing extra reads as 0, which is treated as no widget and ends the command.
			int appWidgetId = intent.getIntExtra("appWidgetId", 0);
			intent.removeExtra("appWidgetId");
			
			if (appWidgetId == 0) {
				// AppWidgetIDが0ならば終了
				stopSelf(startId);
				return START_NOT_STICKY;
			}

			UserInfoManager umanager = UserInfoManager.getInstance(context);
			
			// Clearing the stored month makes the read below return whatever UserInfoManager
			// yields for a widget with no month set.
			if (ACTION_TODAY_MONTH_44.equals(action)) {
				// 今月の場合、現在の月情報を初期化
				umanager.clearAppWidgetSelectedMonthTimeMillis(appWidgetId);
			}

			if (ACTION_ALPHA_MONTH_44.equals(action)) {
				// アルファ値をスイッチ
				umanager.switchAppWidgetBackgroundAlphaIndex(appWidgetId);
			}
			
			// The stored month is UTC millis, so it is loaded into a UTC calendar before any month
			// arithmetic.
			long selMillis = umanager.getAppWidgetSelectedMonthTimeMillis(appWidgetId);
			Calendar selCalendar = EventEntity.getUtcCalendar();
			selCalendar.setTimeInMillis(selMillis);
			
			// Back subtracts one month and next adds one, and the result is saved before
			// setHeaderViews clamps it, so a value past the range is corrected there.
			if (ACTION_BACK_MONTH_44.equals(action) || ACTION_NEXT_MONTH_44.equals(action)) {
				// 先月か来月の処理の場合、月を戻したり進めたりする
				selCalendar.add(Calendar.MONTH, ACTION_BACK_MONTH_44.equals(action) ? -1 : 1);
				umanager.setAppWidgetSelectedMonthTimeMillis(appWidgetId, selCalendar.getTimeInMillis());
			}
			
			// The start-of-week setting drives both the grid layout from CalendarData and the
			// day-of-week labels.
			int startWeek = UserInfoManager.getInstance(context).getDisplayCalendarType();

			// Converts the UTC value into a local-time calendar, which the header and grid then
			// read year and month from.
			Calendar selectedMonth = new GregorianCalendar();
			EventEntity.convFromUtcMillis(selectedMonth, selCalendar, selCalendar.getTimeInMillis());

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x4_month_layout);
			// setHeaderViews may clamp selectedMonth to the min or max range, and setMonthViews below
			// draws from the same object, so the header must run first for the grid to show the
			// clamped month.
			setHeaderViews(context, appWidgetId, umanager, selectedMonth, rv);
			
			// A zero or negative width or height means the widget's size is not known yet, so the
			// grid cannot be drawn.
			Size size = getAppWidgetSize(intent, appWidgetId);
			if (size.getWidth() <= 0 || size.getHeight() <= 0) {
				// サイズが決定していない場合、上部カバーを表示
				Intent intentClick = new Intent(context, AppWidgetProvider4x4MonthService.class);
				intentClick.setAction(ACTION_TOP_COVER_CLICK_44);
				intentClick.putExtra("appWidgetId", appWidgetId);
				// Using the widget id as request code keeps the PendingIntents of different
				// widgets apart; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
				PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.appwidget_4x4_month_top_cover, pendingIntent);
				rv.setViewVisibility(R.id.appwidget_4x4_month_top_cover, View.VISIBLE);
				
				rv.setViewVisibility(R.id.appwidget_4x4_month_first_guide_layout, View.VISIBLE);
				
				setDaysOfWeekViews(context,
						startWeek, rv, false);
				
				rv.setViewVisibility(R.id.appwidget_4x4_month_header_alpha_layout, View.GONE);

			}
			else {
				rv.setViewVisibility(R.id.appwidget_4x4_month_header_alpha_layout, View.VISIBLE);			
				setAlphaViews(appWidgetId, umanager, rv);
				
				// 上部カバーを非表示
				rv.setViewVisibility(R.id.appwidget_4x4_month_top_cover, View.GONE);
				rv.setViewVisibility(R.id.appwidget_4x4_month_first_guide_layout, View.GONE);
				// Hides the first-run cover and guide before drawing, so a widget whose size
				// becomes known switches from the guide to the grid.
				boolean isSuccess = setMonthViews(context, appWidgetId,
						selectedMonth,
						startWeek,
						 size.getWidth(), size.getHeight(), rv);

				// A failed draw schedules a retry, but a failed retry does not schedule another,
				// which stops a loop of retries.
				if (!isSuccess && !"jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_UPDATE_RETRY".equals(action)) {
					// 描画出来なかった場合、リトライを登録
					AppWidgetAlarmReceiver.setUpdateRetry(context);
				}
				
				setDaysOfWeekViews(context,
						startWeek, rv);
			}

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(appWidgetId, rv);
			
			// Every redraw re-arms the tick alarm except one caused by the tick itself.
			if (!"jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TIME_TICK".equals(action)) {
				AppWidgetAlarmReceiver.setTickAlarm(context);
			}

			stopSelf(startId);
			return START_NOT_STICKY;
		}
	}
	
	/**
	 * Clamps selCalendar in place to the range from EventEntity.getMinRangeCalendar and
	 * getMaxRangeCalendar and hides the back or next arrow at either end. Because the caller's
	 * calendar is changed, the month grid drawn afterwards shows the clamped month. It also fills
	 * the year-month label, the clock, the transparency button, and the today button with optional
	 * weather.
	 */
	private static void setHeaderViews(Context context, int appWidgetId, UserInfoManager umanager, Calendar selCalendar, RemoteViews rv) {
		int y = selCalendar.get(Calendar.YEAR);
		int m = selCalendar.get(Calendar.MONTH) + 1;
		
		// 過去月への移動範囲を制限
		Calendar minCalendar = EventEntity.getMinRangeCalendar();
		// A first month of 1970 always counts as the lower end, even if compareTo finds it later
		// than the minimum, so the back arrow is hidden there.
		if (selCalendar.compareTo(minCalendar) <= 0 || (y == 1970 && m == 1)) {
			selCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_back_imageview, View.INVISIBLE);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_back_cover_textview, View.INVISIBLE);
			
			// Only a year before 1970 writes the clamped value back to storage; other clamps
			// change what is shown but leave the stored month as it is.
			if (y < 1970) {
				// 年を更新
				Calendar c1 = EventEntity.getUtcCalendar();
				// Converts the clamped local time back to UTC millis for storage, the reverse of
				// the conversion in onStartCommand.
				EventEntity.convToUtcMillis(minCalendar, c1, selCalendar.getTimeInMillis());
				
				umanager.setAppWidgetSelectedMonthTimeMillis(appWidgetId, c1.getTimeInMillis());
			}
		}
		else {
			Intent intentService1 = new Intent(context, AppWidgetProvider4x4MonthService.class);
			intentService1.setAction(ACTION_BACK_MONTH_44);
			intentService1.putExtra("appWidgetId", appWidgetId);
			PendingIntent pendingIntent1 = PendingIntent.getService(context, appWidgetId, intentService1, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.appwidget_4x4_month_header_back_cover_textview, pendingIntent1);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_back_imageview, View.VISIBLE);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_back_cover_textview, View.VISIBLE);
		}
		
		// 未来月への移動範囲を制限
		Calendar maxCalendar = EventEntity.getMaxRangeCalendar();
		// A last month of 2036 always counts as the upper end, mirroring the lower check, so the
		// next arrow is hidden there.
		if (selCalendar.compareTo(maxCalendar) >= 0 || (y == 2036 && m == 12)) {
			selCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_next_imageview, View.INVISIBLE);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_next_cover_textview, View.INVISIBLE);

			// Only a year after 2036 is written back; as with the lower end, other clamps change
			// only what is displayed.
			if (y > 2036) {
				// 年を更新
				Calendar c1 = EventEntity.getUtcCalendar();
				EventEntity.convToUtcMillis(maxCalendar, c1, selCalendar.getTimeInMillis());
				
				umanager.setAppWidgetSelectedMonthTimeMillis(appWidgetId, c1.getTimeInMillis());
			}
		}
		else {
			Intent intentService1 = new Intent(context, AppWidgetProvider4x4MonthService.class);
			intentService1.setAction(ACTION_NEXT_MONTH_44);
			intentService1.putExtra("appWidgetId", appWidgetId);
			PendingIntent pendingIntent1 = PendingIntent.getService(context, appWidgetId, intentService1, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.appwidget_4x4_month_header_next_cover_textview, pendingIntent1);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_next_imageview, View.VISIBLE);	
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_next_cover_textview, View.VISIBLE);
		}
		
		// Read again after clamping so the label shows the month actually drawn, as year, a dot,
		// and the month without zero padding.
		y = selCalendar.get(Calendar.YEAR);
		m = selCalendar.get(Calendar.MONTH) + 1;
		
		// 年月を表示
		rv.setTextViewText(R.id.appwidget_4x4_month_header_year_month_textview, y + "." + m);

        // 時刻を表示
        mSimpleDateFormat.setTimeZone(TimeZone.getDefault());
        String timeStr = mSimpleDateFormat.format(System.currentTimeMillis());
        rv.setTextViewText(R.id.appwidget_4x4_month_header_time_textview, timeStr);
        
		// 透明度を変更指定
		Intent intentService3 = new Intent(context, AppWidgetProvider4x4MonthService.class);
		intentService3.setAction(ACTION_ALPHA_MONTH_44);
		intentService3.putExtra("appWidgetId", appWidgetId);
		// Back, next, transparency and today all use the widget id as request code; their actions
		// differ, so their PendingIntents stay separate.
		PendingIntent pendingIntent3 = PendingIntent.getService(context, appWidgetId, intentService3, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.appwidget_4x4_month_header_alpha_cover_textview, pendingIntent3);

		// 今日の日付ボタン
		Calendar todaysCalendar = DateUtil.getCachedTodaysCalendar(true);
		int todaysY = todaysCalendar.get(Calendar.YEAR);
		int todaysM = todaysCalendar.get(Calendar.MONTH) + 1;
		int todaysD = todaysCalendar.get(Calendar.DAY_OF_MONTH);
		CalendarData cdata = new CalendarData(context);
		DayEntity entity = cdata.getDayEntity(todaysY, todaysM, todaysD);
		// With no DayEntity for today, the today button and the weather area keep whatever an
		// earlier update or the layout set.
		if (entity != null) {
			rv.setTextViewText(R.id.appwidget_4x4_month_header_today_month_textview, String.valueOf(todaysM));
			rv.setTextViewText(R.id.appwidget_4x4_month_header_today_day_textview, String.valueOf(todaysD));
			
			// 今日を表示指定
			Intent intentService3_T = new Intent(context, AppWidgetProvider4x4MonthService.class);
			intentService3_T.setAction(ACTION_TODAY_MONTH_44);
			intentService3_T.putExtra("appWidgetId", appWidgetId);
			PendingIntent pendingIntent3_T = PendingIntent.getService(context, appWidgetId, intentService3_T, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.appwidget_4x4_month_header_today_cover_textview, pendingIntent3_T);
			
			// 天気のアイコン
			boolean go = false;
			// Weather shows only when today has weather data and the user's display-weather
			// setting is on; either missing hides the weather layout.
			if (entity.hasWeatherInfo()) {
				UserInfoManager uman = UserInfoManager.getInstance(context);
				go = uman.getDisplayWeather();
			}
			
			if (go) {
				Bitmap weatherBitmap = null;
				weatherBitmap = BitmapFactory.decodeResource(context.getResources(),
						entity.weather.resourceId(context, WeatherEntity.ICON_SIZE_MEDIUM));
				rv.setImageViewBitmap(R.id.appwidget_4x4_month_header_weather_imageview, weatherBitmap);
				rv.setViewVisibility(R.id.appwidget_4x4_month_header_weather_layout, View.VISIBLE);
				
				StringBuilder sb = new StringBuilder();
				// Temperatures are shown followed by a space and the degree Celsius sign.
				sb.append(entity.weather.highestTemperature).append(" \u2103");
				rv.setTextViewText(R.id.appwidget_4x4_month_header_weather_degree_max_textview, sb.toString());
				
				sb.setLength(0);
				sb.append(entity.weather.lowestTemperature).append(" \u2103");
				rv.setTextViewText(R.id.appwidget_4x4_month_header_weather_degree_min_textview, sb.toString());			
			}	
			else {
				rv.setViewVisibility(R.id.appwidget_4x4_month_header_weather_layout, View.GONE);
			}
		}
	}

	/**
	 * Maps the stored transparency to visibilities: each of the four known levels shows exactly
	 * one of the four header indicators, and only H_FF shows the opaque background. A value that
	 * matches no level hides the background and all indicators, while a negative value leaves
	 * every view as it was.
	 */
	private static void setAlphaViews(int appWidgetId, UserInfoManager umanager, RemoteViews rv) {
        int alpha = umanager.getAppWidgetBackgroundAlpha(appWidgetId);
        
        if (alpha >= 0) {
        	
        	int backgroundVisibility;
        	int headerAlpha01Visibility = View.GONE;
        	int headerAlpha02Visibility = View.GONE;
        	int headerAlpha03Visibility = View.GONE;
        	int headerAlpha04Visibility = View.GONE;
        	
        	switch (alpha) {
    	    	case UserInfoManager.AppWidgetBackgroundAlpha.H_00: {
    	    		backgroundVisibility = View.GONE;
    	    		headerAlpha04Visibility = View.VISIBLE;
    	    	    break;
    	    	}
    	    	case UserInfoManager.AppWidgetBackgroundAlpha.H_80: {
    	    		backgroundVisibility = View.GONE;
    	    		headerAlpha03Visibility = View.VISIBLE;
    	    	    break;
    	    	}
    	    	case UserInfoManager.AppWidgetBackgroundAlpha.H_D0: {
    	    		backgroundVisibility = View.GONE;
    	    		headerAlpha02Visibility = View.VISIBLE;
    	    	    break;
    	    	}
    	    	case UserInfoManager.AppWidgetBackgroundAlpha.H_FF: {
    	    		backgroundVisibility = View.VISIBLE;
    	    		headerAlpha01Visibility = View.VISIBLE;
    	    		break;
    	    	}
    	    	default: {
    	    		backgroundVisibility = View.GONE;
    	    	    break;
    	    	}
        	}
        	
			rv.setViewVisibility(R.id.appwidget_4x4_month_background,
					backgroundVisibility);
			
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_alpha_01,
					headerAlpha01Visibility);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_alpha_02,
					headerAlpha02Visibility);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_alpha_03,
					headerAlpha03Visibility);
			rv.setViewVisibility(R.id.appwidget_4x4_month_header_alpha_04,
					headerAlpha04Visibility);
			
        }
        
	}
	
	// 月画像を生成（戻り値：生成成功した場合true、リトライが必要な場合false）
	private static boolean setMonthViews(Context context, int appWidgetId, 
			Calendar selCalendar, int startWeek, int width, int height, RemoteViews rv) {
		
		// A false return here makes onStartCommand schedule a retry unless the call was itself a
		// retry.
		if (context == null || rv == null) {
			return false;
		}
		
		if (width <= 0 || height <= 0) {
			return false;
		}

		// The full-size bitmap is shared through BackBitmapCache and is handed back with setUnused
		// at the end, so it is cleared first to remove an earlier drawing.
		BackBitmapCache.UseInfo bitmapInfo = BackBitmapCache.getInstance().getUseInfo(width, height, true);

		android.graphics.Canvas canvasBitmap = new android.graphics.Canvas(bitmapInfo.getBitmap());
		
		// 背景を透明化
		canvasBitmap.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		int y = selCalendar.get(Calendar.YEAR);
		int m = selCalendar.get(Calendar.MONTH) + 1;
		
		CalendarData cdata = new CalendarData(context);
		// The list covers whole weeks for the selected month, starting on the configured weekday,
		// so its entries fill the grid in reading order.
		List<DayEntity> listEntity = cdata.getDisplayDaysOfMonth(y, m, startWeek);
		
		CalendarMonthlyView view = new CalendarMonthlyView(context, y, m);
		view.setAppWidget(appWidgetId);
		view.setDrawFrame(true);
		view.setCalendarDisplayType(startWeek);

		view.update(listEntity, false);

		// Cell size is derived from the widget's pixel size; the positions and the per-day bitmap
		// below depend on it.
		view.initCellSizeAndMaxDisplayEventNum(width, height);
		
		float cellWidth = view.getCellWidth();
		float cellHeight = view.getCellHeight();
		
		// When the footer frame bitmap can be made it replaces the footer text view; otherwise the
		// layout's footer text stays.
		Bitmap b = AppWidgetProviderBaseService.createBitmapFooterFrame(context, width);
		if (b != null) {
			rv.setImageViewBitmap(R.id.appwidget_4x4_month_frame_footer_imageview, b);
			rv.setViewVisibility(R.id.appwidget_4x4_month_frame_footer_textview, View.GONE);
		}
		
		// Row and column count from 1 to match the resource names built from
		// RESOURCE_NAME_COVER_TEXTVIEW.
		int row = 1;
		int col = 1;
		
		// Adding one before the int cast covers the fraction lost to truncation; a cell of 45.7 by
		// 60.2 gets a 46 by 61 bitmap.
		Bitmap bitmapDay = Bitmap.createBitmap((int)(cellWidth + 1), (int)(cellHeight + 1), Bitmap.Config.ARGB_8888);
		Canvas canvasDay = new Canvas(bitmapDay);
		
		// One broadcast intent is reused for every cell; only its "appWidgetSelectYMD" extra
		// changes per day.
		Intent intentClick = new Intent("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CLICK_44");
		
		for (DayEntity entity : listEntity) {
			// The 9th entry is at row 2, column 2, so it is drawn at x = cellWidth and y1 =
			// cellHeight.
			float x = cellWidth * (col - 1);
			float y1 = cellHeight * (row - 1);
			
			// 背景を透明化
			canvasDay.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			// Each day is drawn at the origin of the small cell bitmap and then copied to its
			// place in the full bitmap.
			view.drawDay(canvasDay, entity, 0f, 0f, x);
			canvasBitmap.drawBitmap(bitmapDay, x, y1, null);
						
			String cellIdStr = String.format(RESOURCE_NAME_COVER_TEXTVIEW, row, col);
			int resId = CommonUtil.getResourceId(context, cellIdStr);
			
			// A cell whose cover view cannot be found is drawn but gets no click handler.
			if (resId > 0) {
				intentClick.putExtra("appWidgetSelectYMD", entity.ymdString());
				
				// The request code is the day's time in seconds, so each day has its own
				// PendingIntent; a shared code would let FLAG_UPDATE_CURRENT give every cell the
				// last day's extra.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)(entity.getCalendar().getTimeInMillis() / 1000), intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(resId, pendingIntent);
			}
			
			col++;
			if (col > 7) {
				col = 1;
				row++;
			}
		}
		
		// A copy goes into the RemoteViews, which lets the cached bitmap be marked unused and
		// reused by later draws.
		Bitmap bitmapAll = bitmapInfo.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		rv.setImageViewBitmap(R.id.appwidget_4x4_month_imageview, bitmapAll);
		
		// 末尾の領域を隠す
		for (int idx = 1; idx <= 6; idx++) {
			String layoutIdStr = String.format(RESOURCE_NAME_LAYOUT, idx);
			int resId = CommonUtil.getResourceId(context, layoutIdStr);
			rv.setViewVisibility(resId, (idx < row) ? View.VISIBLE : View.GONE);
		}
		
		// Frees the per-cell bitmap and returns the shared one to the cache once nothing else here
		// draws into them.
		bitmapInfo.setUnused();
		bitmapDay.recycle();

		
		// The entities and their events are cleared once the grid bitmap and click intents are
		// built, since nothing reads them afterwards.
		for (DayEntity entity : listEntity) {
			entity.recycleAndClearEvents(context);
		}
		listEntity.clear();
		
		return true;
	}
}
