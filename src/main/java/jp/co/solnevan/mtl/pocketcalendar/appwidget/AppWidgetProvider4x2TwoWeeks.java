/*
 * Draws and refreshes a home-screen widget that shows two weeks of a calendar, with a header for
 * navigation, the month, a clock, today's date and weather. The provider reacts to system events
 * and starts the nested service with a widget id. The service reads the widget's stored start week
 * from UserInfoManager and aligns it to the first day of the week. It then applies any today,
 * alpha or two-week step request and builds one RemoteViews. setHeaderViews clamps the selected
 * date to the event database range in place, and that same calendar object is then passed to
 * setTwoWeeksView, which paints fourteen day cells into one bitmap. Header buttons send
 * PendingIntents back to the service, while day cells send a broadcast.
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
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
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

public class AppWidgetProvider4x2TwoWeeks extends AppWidgetProviderBase {

    /**
     * Number of day entities requested and drawn; the drawing loop wraps every 7 cells, so 14
     * fills two rows.
     */
    public static final int NUMBER_DAYS_DISPLAY = 14;
    /**
     * Days moved by one back or next tap; half of it (7) is also the threshold in setHeaderViews
     * for showing today's month instead of the selected date's month.
     */
    public static final int NUMBER_DAYS_INC_OR_DEC = 14;

    /**
     * Format for the per-cell click overlay resource name, filled with the row (week) and then the
     * column (day), both starting at 1; for example row 2, column 3 gives
     * appwidget_4x2_two_weeks_cover_textview_2_3.
     */
    public static final String RESOURCE_NAME_COVER_TEXTVIEW = "appwidget_4x2_two_weeks_cover_textview_%1$d_%2$d";

    /**
     * Action handed to AppWidgetAlarmReceiver when the screen turns on while the keyguard is not
     * restricting input.
     */
    public static final String ACTION_SCREEN_ON_42                = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_SCREEN_ON_42";

    /**
     * Actions carried by service intents and PendingIntents; onStartCommand compares against them
     * to decide what to change before redrawing, and the stop action ends the command without
     * drawing.
     */
    public static final String ACTION_START_SERVICE_42            = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_START_SERVICE_42";
    public static final String ACTION_STOP_SERVICE_42             = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_STOP_SERVICE_42";
    public static final String ACTION_TOP_COVER_CLICK_42          = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TOP_COVER_CLICK_42";
    public static final String ACTION_BACK_TWO_WEEKS_42           = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_BACK_TWO_WEEKS_42";
    public static final String ACTION_NEXT_TWO_WEEKS_42           = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_NEXT_TWO_WEEKS_42";
    public static final String ACTION_TODAY_TWO_WEEKS_42          = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TODAY_TWO_WEEKS_42";
    public static final String ACTION_ALPHA_TWO_WEEKS_42          = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_ALPHA_TWO_WEEKS_42";

    /**
     * Kept static because Android creates a new provider instance for each broadcast, so a
     * receiver stored through this setter would otherwise be lost before it could be looked up
     * again.
     */
    private static BroadcastReceiver mScreenOnReceiver = null;
    @Override
    protected void setScreenOnReceiver(BroadcastReceiver raceiver) {
        mScreenOnReceiver = raceiver;
    }
    @Override
    protected BroadcastReceiver getScreenOnReceiver() {
        return mScreenOnReceiver;
    }

    /**
     * Held statically for the same reason as the screen-on receiver.
     */
    private static BroadcastReceiver mScreenOffReceiver = null;
    @Override
    protected void setScreenOffReceiver(BroadcastReceiver raceiver) {
        mScreenOffReceiver = raceiver;
    }
    @Override
    protected BroadcastReceiver getScreenOffReceiver() {
        return mScreenOffReceiver;
    }

    /**
     * Held statically for the same reason as the screen-on receiver.
     */
    private static BroadcastReceiver mConfigurationChangedReceiver = null;
    @Override
    protected void setConfigurationChangedReceiver(BroadcastReceiver raceiver) {
        mConfigurationChangedReceiver = raceiver;
    }
    @Override
    protected BroadcastReceiver getConfigurationChangedReceiver() {
        return mConfigurationChangedReceiver;
    }

    /**
     * Class objects returned so shared code can address this provider and its nested service.
     */
    @Override
    Class<?> getAppWidgetProviderClass() {
        return AppWidgetProvider4x2TwoWeeks.class;
    }
    @Override
    Class<?> getAppWidgetProviderServiceClass() {
        return AppWidgetProvider4x2TwoWeeksService.class;
    }

    /**
     * Refreshes the widget when the screen comes on, but only if the keyguard is not restricting
     * input; the inherited handling runs in either case.
     */
    @Override
    protected void onReceiveScreenOn(Context context) {
        // ロック画面の判定
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode() == false) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetAlarmReceiver.startServiceOrSendBroadcast(context,
                                                               appWidgetManager,
                                                               ACTION_SCREEN_ON_42,
                                                               getAppWidgetProviderClass(),
                                                               getAppWidgetProviderServiceClass());
        }
        super.onReceiveScreenOn(context);
   }
    @Override
    protected void onReceiveScreenOff(Context context){
        super.onReceiveScreenOff(context);
    }
    @Override
    protected void onReceiveConfigurationChanged(Context context) {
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
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
    /**
     * Removes the per-widget selected week and background alpha settings for each deleted id
     * before the inherited cleanup, so no settings stay stored for ids that no longer exist.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        UserInfoManager userInfoMgr = UserInfoManager.getInstance(context);
        for (int widgetId : appWidgetIds) {
            userInfoMgr.clearAppWidgetSelectedWeekTimeMillis(widgetId);
            userInfoMgr.clearAppWidgetBackgroundAlpha(widgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Asks the nested service to draw one widget. A SecurityException from startService is printed
     * and swallowed, so that widget is simply not refreshed on this call.
     */
    @Override
    protected void startService(Context context, int widgetId) {
        Intent service = new Intent(context,AppWidgetProvider4x2TwoWeeksService.class);
        service.setAction(ACTION_START_SERVICE_42);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // NOTE: SecurityException - Permission Denial
        try {
            context.startService(service);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one background or header alpha view for the widget's stored alpha level: H_FF shows
     * the background and header_alpha_01, H_D0 shows 02, H_80 shows 03 and H_00 shows 04. A
     * negative stored value returns early and leaves the layout's visibilities as they are, while
     * any other non-negative value hides all five.
     */
    private static void setAlphaViews(int widgetId, UserInfoManager userInfoMgr, RemoteViews rv) {
        // 背景透過の状態
        int alpha = userInfoMgr.getAppWidgetBackgroundAlpha(widgetId);
        if (alpha < 0) return;
        int visibilityType1 = View.GONE;
        int visibilityType2 = View.GONE;
        int visibilityType3 = View.GONE;
        int visibilityType4 = View.GONE;
        int visibilityType5 = View.GONE;
        switch (alpha) {
            case UserInfoManager.AppWidgetBackgroundAlpha.H_00:
                visibilityType5 = View.VISIBLE;
                break;
            case UserInfoManager.AppWidgetBackgroundAlpha.H_80:
                visibilityType4 = View.VISIBLE;
                break;
            case UserInfoManager.AppWidgetBackgroundAlpha.H_D0:
                visibilityType3 = View.VISIBLE;
                break;
            case UserInfoManager.AppWidgetBackgroundAlpha.H_FF:
                visibilityType1 = View.VISIBLE;
                visibilityType2 = View.VISIBLE;
                break;
            default:break;
        }
        rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_background, visibilityType1);
        rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_alpha_01, visibilityType2);
        rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_alpha_02, visibilityType3);
        rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_alpha_03, visibilityType4);
        rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_alpha_04, visibilityType5);
    }

    /**
     * 週の開始日までの差(ウィジェット上での振る舞い)を返す
     * @param cal 開始日
     * @param startDayWeek 0=日曜, 1=月曜, etc
     */
    private static int getDiffFromStartDayWeek(Calendar cal,
                                               int startDayWeek) {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so startDayWeek + 1 is the
        // target day on the same scale and the result is 0 to 6 days back. Example: Monday start
        // (1, target 2) with a Sunday (1) gives -(7 - (2 - 1)) = -6, the preceding Monday; a
        // Wednesday (4) gives -2.
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
        int diffDays;
        if (dayWeek == (startDayWeek + 1)) {
            diffDays = 0;
        } else if (dayWeek > (startDayWeek + 1)) {
            diffDays = -(dayWeek - (startDayWeek + 1));
        } else {
            diffDays = -(7 - ((startDayWeek + 1) - dayWeek));
        }
        return diffDays;
    }
    /**
     * 週の最終日までの差(ウィジェット上での振る舞い)を返す
     * @param cal 開始日
     * @param startDayWeek 0=日曜, 1=月曜, etc
     */
    private static int getDiffFromLastDayWeek(Calendar cal,
                                              int startDayWeek) {
        // Returns 0 to 6 days forward to the last day of the week containing cal. Example with
        // Monday start (target 2): Wednesday (4) gives 6 - 2 = 4, reaching Sunday; Sunday (1)
        // takes the last branch, (2 - 1) - 1 = 0, because Sunday already ends that week.
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
        int diffDays;
        if (dayWeek == (startDayWeek + 1)) {
            diffDays = 6;
        } else if (dayWeek > (startDayWeek + 1)) {
            diffDays = 6 - (dayWeek - (startDayWeek + 1));
        } else {
            diffDays = ((startDayWeek + 1) - 1) - dayWeek;
        }
        return diffDays;
    }

    /**
     * Fills the header and clamps selCal to the event database range, changing the caller's
     * calendar in place so later drawing uses the clamped week. If selCal is at or before the
     * minimum, it becomes the week start of the minimum, that week is stored as the widget's
     * selection in UTC millis, and back is hidden; otherwise back gets its click. Forward is
     * tested with the last day of selCal's week against the maximum, clamping the same way to the
     * maximum's week start. It then sets the month label, clock, alpha button and, when today has
     * a DayEntity, the today button and weather.
     */
    private static void setHeaderViews(Context context,
                                       int widgetId,
                                       UserInfoManager userInfoMgr,
                                       Calendar selCal,
                                       int disType,
                                       RemoteViews rv) {
        // DB範囲から後退できるか
        Calendar minCal = EventEntity.getMinRangeCalendar();
        if (selCal.compareTo(minCal) <= 0) {
            // 後退できない状態
            int diffDays = getDiffFromStartDayWeek(minCal, disType);
            if (diffDays != 0) {
                minCal.add(Calendar.DAY_OF_MONTH, diffDays);
            }

            // selCal is overwritten so the caller sees the clamped date; convToUtcMillis turns it
            // into the UTC form used for the stored selection, the same form onStartCommand reads
            // back.
            selCal.setTimeInMillis(minCal.getTimeInMillis());
            Calendar dbUtcCal = EventEntity.getUtcCalendar();
            EventEntity.convToUtcMillis(minCal,
                                        dbUtcCal,
                                        selCal.getTimeInMillis());
            userInfoMgr.setAppWidgetSelectedWeekTimeMillis(widgetId,
                                                           dbUtcCal.getTimeInMillis());

            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_back_imageview,
                             View.INVISIBLE);
            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_back_cover_textview,
                             View.INVISIBLE);
        } else {
            // 後退できる状態
            Intent clickIntent = new Intent(context, AppWidgetProvider4x2TwoWeeksService.class);
            clickIntent.setAction(ACTION_BACK_TWO_WEEKS_42);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pendingIntent = PendingIntent.getService(context,
                                                                   widgetId,
                                                                   clickIntent,
                                                                   PendingIntent.FLAG_UPDATE_CURRENT );
            rv.setOnClickPendingIntent(R.id.appwidget_4x2_two_weeks_header_back_cover_textview,
                                       pendingIntent);

            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_back_imageview,
                                 View.VISIBLE);
            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_back_cover_textview,
                                 View.VISIBLE);
        }

        // DB範囲から前進できるか
        Calendar maxCal = EventEntity.getMaxRangeCalendar();
        // A clone is shifted to the end of the week so selCal itself stays on its start day; for
        // example, a Wednesday selection with a Monday start is checked as the following Sunday.
        Calendar selectCal = (Calendar)selCal.clone();
        int diffDays = getDiffFromLastDayWeek(selectCal, disType);
        if (diffDays != 0) {
            selectCal.add(Calendar.DAY_OF_MONTH, diffDays);
        }
        if (selectCal.compareTo(maxCal) >= 0) {
            // 前進できない状態
            diffDays = getDiffFromStartDayWeek(maxCal, disType);
            if (diffDays != 0) {
                maxCal.add(Calendar.DAY_OF_MONTH, diffDays);
            }

            // Same in-place clamp as the back case, but to the start of the week that holds the
            // maximum, so the last reachable view begins on that week.
            selCal.setTimeInMillis(maxCal.getTimeInMillis());
            Calendar dbUtcCal = EventEntity.getUtcCalendar();
            EventEntity.convToUtcMillis(maxCal,
                                        dbUtcCal,
                                        selCal.getTimeInMillis());
            userInfoMgr.setAppWidgetSelectedWeekTimeMillis(widgetId,
                                                           dbUtcCal.getTimeInMillis());

            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_next_imageview,
                             View.INVISIBLE);
            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_next_cover_textview,
                             View.INVISIBLE);
        } else {
            // 前進できる状態
            Intent clickIntent = new Intent(context, AppWidgetProvider4x2TwoWeeksService.class);
            clickIntent.setAction(ACTION_NEXT_TWO_WEEKS_42);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pendingIntent = PendingIntent.getService(context,
                                                                   widgetId,
                                                                   clickIntent,
                                                                   PendingIntent.FLAG_UPDATE_CURRENT );
            rv.setOnClickPendingIntent(R.id.appwidget_4x2_two_weeks_header_next_cover_textview,
                                       pendingIntent);

            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_next_imageview,
                                 View.VISIBLE);
            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_next_cover_textview,
                                 View.VISIBLE);
        }

        // Zero marks that no month has been chosen yet; the fallback below then takes the month
        // from selCal.
        int dispYear = 0;
        int dispMonth = 0;

        // 選択日が本日より前で7日未満なら当日の月を設置
        Calendar todayCal = DateUtil.getCachedTodaysCalendar();
        // When the shown range starts fewer than 7 days before today, the header shows today's
        // year and month instead of the start date's; for example, a range starting on the 30th of
        // one month, viewed on the 2nd of the next, shows the later month if getElapsedDays gives
        // 3.
        if (selCal.compareTo(todayCal) < 0) {
            int diffDay = getElapsedDays(selCal, todayCal);
            if (diffDay < NUMBER_DAYS_INC_OR_DEC / 2) {
                dispYear = todayCal.get(Calendar.YEAR);
                dispMonth = todayCal.get(Calendar.MONTH)+1;
            }
        }
        if (dispYear <= 0) {
            dispYear = selCal.get(Calendar.YEAR);
            dispMonth = selCal.get(Calendar.MONTH)+1;
        }

        // 年月
        rv.setTextViewText(R.id.appwidget_4x2_two_weeks_header_year_month_textview,
                           new StringBuilder().append(dispYear).append(".").append(dispMonth).toString());

        // 時刻
        mSimpleDateFormat.setTimeZone(TimeZone.getDefault());
        String currentTime = mSimpleDateFormat.format(System.currentTimeMillis());
        rv.setTextViewText(R.id.appwidget_4x2_two_weeks_header_time_textview, currentTime);

        // 背景透過ボタンにアクションを設定
        Intent clickIntent = new Intent(context, AppWidgetProvider4x2TwoWeeksService.class);
        clickIntent.setAction(ACTION_ALPHA_TWO_WEEKS_42);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // All header PendingIntents use widgetId as their request code; Android matches
        // PendingIntents by request code and by intent action, component and data, but not by
        // extras, so the different actions keep them apart while FLAG_UPDATE_CURRENT refreshes the
        // widget id extra.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                                                               widgetId,
                                                               clickIntent,
                                                               PendingIntent.FLAG_UPDATE_CURRENT );
        rv.setOnClickPendingIntent(R.id.appwidget_4x2_two_weeks_header_alpha_cover_textview,
                                   pendingIntent);

        // 本日
        Calendar todayCalendar = DateUtil.getCachedTodaysCalendar(true);
        int todayYear = todayCalendar.get(Calendar.YEAR);
        int todayMonth = todayCalendar.get(Calendar.MONTH)+1;
        int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
        CalendarData calendarData = new CalendarData(context);
        DayEntity todayDayEntity = calendarData.getDayEntity(todayYear, todayMonth, todayDay);
        if (todayDayEntity != null) {
            rv.setTextViewText(R.id.appwidget_4x2_two_weeks_header_today_month_textview,
                               String.valueOf(todayMonth));
            rv.setTextViewText(R.id.appwidget_4x2_two_weeks_header_today_day_textview,
                               String.valueOf(todayDay));

            Intent clickIntent2 = new Intent(context, AppWidgetProvider4x2TwoWeeksService.class);
            clickIntent2.setAction(ACTION_TODAY_TWO_WEEKS_42);
            clickIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pendingIntent2 = PendingIntent.getService(context,
                                                                    widgetId,
                                                                    clickIntent2,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT );
            rv.setOnClickPendingIntent(R.id.appwidget_4x2_two_weeks_header_today_cover_textview,
                                       pendingIntent2);

            // Weather is shown only when today's entity has weather data and the user setting
            // allows it; otherwise the whole weather layout is removed.
            if (todayDayEntity.hasWeatherInfo() && UserInfoManager.getInstance(context).getDisplayWeather()) {
                // 天気を設置
                Bitmap weatherBmp = BitmapFactory.decodeResource(context.getResources(),
                                                                 todayDayEntity.weather.resourceId(context, WeatherEntity.ICON_SIZE_MEDIUM));
                rv.setImageViewBitmap(R.id.appwidget_4x2_two_weeks_header_weather_imageview, weatherBmp);
                rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_weather_layout, View.VISIBLE);
                StringBuilder buff = new StringBuilder();
                buff.append(todayDayEntity.weather.highestTemperature).append(" ℃");
                rv.setTextViewText(R.id.appwidget_4x2_two_weeks_header_weather_degree_max_textview,
                                   buff.toString());
                buff.setLength(0);
                buff.append(todayDayEntity.weather.lowestTemperature).append(" ℃");
                rv.setTextViewText(R.id.appwidget_4x2_two_weeks_header_weather_degree_min_textview,
                                   buff.toString());
            } else {
                rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_weather_layout, View.GONE);
            }
        }
    }

    /**
     * 指定期間の経過日数を返す
     * @param cal1 期間の起点
     * @param cal2 期間の終点
     * @return 起点と終点の差(日数)
     */
    private static int getElapsedDays(Calendar cal1, Calendar cal2) {
        // Only the date fields of each calendar, read in its own time zone, are passed on, so the
        // time of day does not affect the count.
        int ymd1 = DateUtil.convDate(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
        int ymd2 = DateUtil.convDate(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
        return DateUtil.calcElapsedDays(ymd1, ymd2, false);
    }

    /**
     * ウィジェット上に2週間表示カレンダービューを設置する
     */
    private static boolean setTwoWeeksView(Context context,
                                           int widgetId,
                                           Calendar startCalendar,
                                           int disType,
                                           int width,
                                           int height,
                                           RemoteViews rv) {
        // Returns false without drawing when the context or RemoteViews is missing or the size is
        // not above zero; onStartCommand then schedules a retry.
        if ((context == null)
        ||  (rv == null)
        ||  (width <= 0)
        ||  (height <= 0)) {
            return false;
        }

        // Draws into a shared bitmap from BackBitmapCache sized to the widget, clearing it to
        // transparent first so nothing from an earlier use shows through.
        BackBitmapCache.UseInfo useInfo = BackBitmapCache.getInstance().getUseInfo(width, height, true);
        Canvas canvas = new Canvas(useInfo.getBitmap());
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // データ
        int year = startCalendar.get(Calendar.YEAR);
        int month = startCalendar.get(Calendar.MONTH) + 1;
        int day = startCalendar.get(Calendar.DAY_OF_MONTH);
        CalendarData calendarData = new CalendarData(context);
        ArrayList<DayEntity> displayDayList;
        // Fetches NUMBER_DAYS_DISPLAY consecutive days starting at startCalendar's date; the
        // monthly view built below is used here only for its cell sizes and per-day drawing.
        displayDayList = calendarData.getDisplaySpecifiedNumDays(year, month, day, NUMBER_DAYS_DISPLAY);
        // カレンダー
        CalendarMonthlyView view = new CalendarMonthlyView(context, year, month);
        view.setAppWidget(widgetId);
        view.setIsNotFilledGray(true);
        view.setDrawFrame(true);
        view.setCalendarDisplayType(disType);
        view.update(displayDayList,
                    false);
        // The cell size is derived from the full widget size and is reused for every position in
        // the loop.
        view.initCellSizeAndMaxDisplayEventNum(width, height);
        final float cellWidth = view.getCellWidth();
        final float cellHeight = view.getCellHeight();

        Bitmap bmp = AppWidgetProviderBaseService.createBitmapFooterFrame(context,
                                                                          width);
        // The footer frame bitmap replaces the text placeholder only when it could be created.
        if (bmp != null) {
            rv.setImageViewBitmap(R.id.appwidget_4x2_two_weeks_frame_footer_imageview, bmp);
            rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_frame_footer_textview,
                                 View.GONE);
        }

        // dayPos is the 1-based column and weekPos the 1-based row; together they give the drawing
        // offset and the cover resource name.
        int dayPos = 1;
        int weekPos = 1;
        // One scratch bitmap, one pixel larger than the truncated cell size, is cleared and
        // redrawn for each day and then copied onto the main canvas.
        Bitmap cellBmp = Bitmap.createBitmap((int)cellWidth+1,
                                             (int)cellHeight+1,
                                             Bitmap.Config.ARGB_8888);
        Canvas cellCanvas = new Canvas(cellBmp);
        // A single Intent is reused for all cells; each PendingIntent keeps the extras present
        // when it is created, so overwriting the date extra for the next cell does not change the
        // earlier cells.
        Intent baseClickIntet = new Intent("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CLICK_42");
        for (DayEntity dayEntity : displayDayList) {
            // Example: the 8th entry has dayPos 1 and weekPos 2, so it lands at left 0 and top one
            // cell height.
            float left = cellWidth * (dayPos - 1);
            float top = cellHeight * (weekPos - 1);

            cellCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            view.drawDay(cellCanvas,
                         dayEntity,
                         0,
                         0,
                         left);

            // 背景
            canvas.drawBitmap(cellBmp, left, top, null);
            // クリックの設定
            String resName = String.format(AppWidgetProvider4x2TwoWeeks.RESOURCE_NAME_COVER_TEXTVIEW,
                                           weekPos,
                                           dayPos);
            // A cell without a matching layout id is still drawn but gets no click.
            int id = CommonUtil.getResourceId(context, resName);
            if (id > 0) {
                baseClickIntet.putExtra("appWidgetSelectYMD",
                                        dayEntity.ymdString());
                // The request code is the day's time in seconds, so each day gets its own
                // PendingIntent; with one shared request code, FLAG_UPDATE_CURRENT would rewrite
                // every cell to the last day, because extras are not part of PendingIntent
                // matching.
                PendingIntent pi = PendingIntent.getBroadcast(context,
                                                              (int)(dayEntity.getCalendar().getTimeInMillis() / 1000L),
                                                              baseClickIntet,
                                                              PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(id, pi);
            }

            dayPos++;
            if (dayPos > 7) {
                dayPos = 1;
                weekPos++;
            }
        }
        // An immutable copy goes to RemoteViews so the cached bitmap can be handed back with
        // setUnused right afterwards.
        Bitmap newBmp = useInfo.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        rv.setImageViewBitmap(R.id.appwidget_4x2_two_weeks_imageview, newBmp);
        useInfo.setUnused();
        cellBmp.recycle();

        // Events loaded for the shown days are released once the picture has been handed over, and
        // the list is then emptied.
        for (DayEntity dayEntity : displayDayList) {
            dayEntity.recycleAndClearEvents(context);
        }
        displayDayList.clear();

        return true;
    }

	/**
	 * Started service that does all the drawing for this widget: each command checks the screen,
	 * the action and the widget id, updates the stored week or alpha setting as the action
	 * requires, then builds and pushes a RemoteViews and stops itself. It cannot be bound, and
	 * every path returns START_NOT_STICKY, so a killed command is not redelivered.
	 */
	public static class AppWidgetProvider4x2TwoWeeksService extends AppWidgetProviderBaseService {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public synchronized int onStartCommand(Intent intent, int flags, int startId) {
            Context context = this.getApplicationContext();
            if ((intent != null)
            &&  (intent.getAction() != null)
            &&  (context != null)) {
                // Nothing is drawn while the screen is off; the command stops at once.
                if (!CommonUtil.isScreenOn(context)) {
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }

                String action = intent.getAction();
                if ((action == null)
                ||  ACTION_STOP_SERVICE_42.equals(action)) {
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }

                // Zero is taken to mean no widget id, and the command ends without drawing.
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                intent.removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
                if (widgetId == 0) {
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
                UserInfoManager userInfoMgr = UserInfoManager.getInstance(context);

                // 本日
                if (ACTION_TODAY_TWO_WEEKS_42.equals(action)) {
                    // Clearing the stored week makes the read below return the manager's value for
                    // a widget with no selection.
                    userInfoMgr.clearAppWidgetSelectedWeekTimeMillis(widgetId);
                }
                // 背景透過
                if (ACTION_ALPHA_TWO_WEEKS_42.equals(action)) {
                    // Moves the stored alpha level on; setAlphaViews then shows the matching view.
                    userInfoMgr.switchAppWidgetBackgroundAlphaIndex(widgetId);
                }

                // 開始日時
                long startTimeMillis = userInfoMgr.getAppWidgetSelectedWeekTimeMillis(widgetId);
                int disType = UserInfoManager.getInstance(context).getDisplayCalendarType();
                // The stored value is in UTC millis, so it is loaded into the UTC calendar used
                // for stored selections.
                Calendar selCal = EventEntity.getUtcCalendar();
                selCal.setTimeInMillis(startTimeMillis);

                // The start is moved back to the first day of its week before any step, so a step
                // lands on a week start. Example: with a Sunday start, a stored Wednesday becomes
                // the Sunday 3 days earlier, and next then adds 14 days.
                int diffDays = getDiffFromStartDayWeek(selCal,
                                                       disType);
                if (diffDays != 0) {
                    selCal.add(Calendar.DAY_OF_MONTH, diffDays);
                }

                // 前進・後退
                if (ACTION_BACK_TWO_WEEKS_42.equals(action)
                ||  ACTION_NEXT_TWO_WEEKS_42.equals(action)) {
                    int diffDay = NUMBER_DAYS_INC_OR_DEC;
                    if (ACTION_BACK_TWO_WEEKS_42.equals(action)) {
                        diffDay = -diffDay;
                    }
                    selCal.add(Calendar.DAY_OF_MONTH, diffDay);
                    // Only back and next store the new week here; the header clamp may overwrite
                    // it afterwards.
                    userInfoMgr.setAppWidgetSelectedWeekTimeMillis(widgetId,
                                                                   selCal.getTimeInMillis());
                }

                // DB日時に戻す
                Calendar dbCalendar = new GregorianCalendar();
                // dbCalendar is the object that setHeaderViews may clamp in place and that
                // setTwoWeeksView then draws from.
                EventEntity.convFromUtcMillis(dbCalendar,
                                              selCal,
                                              selCal.getTimeInMillis());

                // RemoteViews
                RemoteViews rv = new RemoteViews(context.getPackageName(),
                                                 R.layout.appwidget_4x2_two_weeks_layout);

                setHeaderViews(context,
                               widgetId,
                               userInfoMgr,
                               dbCalendar,
                               disType,
                               rv);

                // このウィジェットのサイズ
                Size size = getAppWidgetSize(intent, widgetId);
                // Without a known size, the widget shows a guide and a cover instead of the
                // calendar; tapping the cover sends the top-cover action back to this service for
                // another attempt, and the alpha control is hidden.
                if ((size.getWidth() <= 0)
                ||  (size.getHeight() <= 0)) {
                    // ウィジェットのサイズが取得できない
                    Intent clickIntent = new Intent(context, AppWidgetProvider4x2TwoWeeksService.class);
                    clickIntent.setAction(getActionTopCoverClick());
                    clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    PendingIntent pendingIntent = PendingIntent.getService(context,
                                                                           widgetId,
                                                                           clickIntent,
                                                                           PendingIntent.FLAG_UPDATE_CURRENT );
                    rv.setOnClickPendingIntent(R.id.appwidget_4x2_two_weeks_top_cover, pendingIntent);

                    rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_top_cover,
                                         View.VISIBLE);
                    rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_first_guide_layout,
                    					 View.VISIBLE);
                    AppWidgetProviderBase.setDaysOfWeekViews(context, disType, rv, false);
                    rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_alpha_layout,
                                         View.GONE);
                } else {
                    // カレンダービュー
                	rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_header_alpha_layout,
                                         View.VISIBLE);
                	setAlphaViews(widgetId, userInfoMgr, rv);
                    rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_top_cover,
                                         View.GONE);
                    rv.setViewVisibility(R.id.appwidget_4x2_two_weeks_first_guide_layout,
                                         View.GONE);
                    if (!setTwoWeeksView(context,
                                         widgetId,
                                         dbCalendar,
                                         disType,
                                         size.getWidth(),
                                         size.getHeight(),
                                         rv)) {

                        // A failed draw schedules a retry, except when this command is already the
                        // retry, so repeated failures do not keep rescheduling.
                        if (!"jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_UPDATE_RETRY".equals(action)) {
                            AppWidgetAlarmReceiver.setUpdateRetry(context);
                        }
                    }
                    AppWidgetProviderBase.setDaysOfWeekViews(context, disType, rv);
                }
                // The RemoteViews are pushed in both branches, so header changes show even when
                // the calendar could not be drawn.
                AppWidgetManager m = AppWidgetManager.getInstance(context);
                m.updateAppWidget(widgetId, rv);

                // The clock alarm is set on every update except one triggered by the tick action
                // itself.
                if (!"jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TIME_TICK".equals(action)) {
                    // 時刻更新のアラームを設定
                    AppWidgetAlarmReceiver.setTickAlarm(context);
                }

                // サービス停止.
                stopSelf(startId);
            } else {
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            return START_NOT_STICKY;
        }

        /**
         * Tells shared code which provider this service serves and which action the top cover
         * sends.
         */
        @Override
        Class<?> getAppWidgetProviderClass() {
            return AppWidgetProvider4x2TwoWeeks.class;
        }

        @Override
        String getActionTopCoverClick() {
            return ACTION_TOP_COVER_CLICK_42;
        }
    }
}
