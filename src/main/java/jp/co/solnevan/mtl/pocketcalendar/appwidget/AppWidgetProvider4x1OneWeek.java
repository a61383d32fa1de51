/*
 * Keeps a 4x1 home-screen widget showing seven days from today, redrawing it as a bitmap on
 * request. The provider stores its screen-on, screen-off and configuration-changed receivers in
 * static fields for AppWidgetProviderBase, and passes lifecycle callbacks on to the base class.
 * When the screen turns on while unlocked, it passes ACTION_SCREEN_ON_41 to
 * AppWidgetAlarmReceiver.startServiceOrSendBroadcast. The nested service handles each start
 * command: it checks the screen state, action and widget id, then reads the widget size. With a
 * positive size it draws the seven days through set7DaysView; otherwise it shows a cover and guide
 * whose tap restarts the service with ACTION_TOP_COVER_CLICK_41. It then pushes the RemoteViews,
 * sets the tick alarm unless the command came from the tick, and stops itself.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.BackBitmapCache;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Size;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;

/**
 * 1週間（4x1)のウィジェットのProviderクラス.
 * 
 * @access public
 * 
 */
public class AppWidgetProvider4x1OneWeek extends AppWidgetProviderBase {

    /** スクリーンオン */
    public static final String ACTION_SCREEN_ON_41 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_SCREEN_ON_41";

    /** Service 起動 */
    public static final String ACTION_START_SERVICE_41 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_START_SERVICE_41";

    /** トップカバータップ */
    public static final String ACTION_TOP_COVER_CLICK_41 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TOP_COVER_CLICK_41";

    /** Service 停止 */
    public static final String ACTION_STOP_SERVICE_41 = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_STOP_SERVICE_41";

    /** 表示日数(固定) 1週間のみ */
    public static final int NUMBER_DAYS_DISPLAY = 7;

    /**
     * ScreenOnレシーバ(保存用)
     */
    private static BroadcastReceiver mScreenOnReceiver;

    /**
     * スクリーンオンレシーバのセット
     * 
     * @param receiver
     *            スクリーンオンレシーバ
     */
    @Override
    protected void setScreenOnReceiver(BroadcastReceiver receiver) {
        // Android builds a new provider instance for each broadcast, so the receiver is kept in a
        // static field; that lets the getter return it during a later broadcast to any instance of
        // this provider.
        mScreenOnReceiver = receiver;
    }

    /**
     * スクリーンオンレシーバの取得
     * 
     * @return スクリーンオンレシーバ
     */
    @Override
    protected BroadcastReceiver getScreenOnReceiver() {
        return mScreenOnReceiver;
    }

    /**
     * ScreenOffレシーバ(保存用)
     */
    private static BroadcastReceiver mScreenOffReceiver;

    /**
     * スクリーンオフレシーバのセット
     * 
     * @param receiver
     *            スクリーンオフレシーバ
     */
    @Override
    protected void setScreenOffReceiver(BroadcastReceiver receiver) {
        // Static for the same reason as the screen-on receiver: it must outlive the provider
        // instance that stored it.
        mScreenOffReceiver = receiver;
    }

    /**
     * スクリーンオフレシーバの取得
     * 
     * @return スクリーンオフレシーバ
     */
    @Override
    protected BroadcastReceiver getScreenOffReceiver() {
        return mScreenOffReceiver;
    }

    /**
     * 設定変更レシーバ(保存用)
     */
    private static BroadcastReceiver mConfigurationChangedReceiver;

    /**
     * 設定変更レシーバのセット
     * 
     * @param receiver
     *            設定変更レシーバ
     */
    @Override
    protected void setConfigurationChangedReceiver(BroadcastReceiver receiver) {
        // Static like the other receivers, so it is shared by every instance of this provider
        // class.
        mConfigurationChangedReceiver = receiver;
    }

    /**
     * 設定変更レシーバの取得
     * 
     * @return 設定変更レシーバ
     */
    @Override
    protected BroadcastReceiver getConfigurationChangedReceiver() {
        return mConfigurationChangedReceiver;
    }

    /**
     * AppWidgetProviderクラスを取得
     * 
     * AppWidgetProviderのクラス
     */
    @Override
    Class<?> getAppWidgetProviderClass() {
        return AppWidgetProvider4x1OneWeek.class;
    }

    /**
     * AppWidgetProviderServiceを取得
     * 
     * AppWidgetProviderのクラスのサービス
     */
    @Override
    Class<?> getAppWidgetProviderServiceClass() {
        return AppWidgetProvider4x1OneWeekService.class;
    }

    /**
     * 画面オンの場所のレシーバ処理
     * 
     * @param context
     *            コンテキスト
     */
    protected void onReceiveScreenOn(Context context) {

        // inKeyguardRestrictedInputMode is true while the lock screen blocks input, so the refresh
        // is requested only after the device is unlocked.
        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // スクリーンロック解除状態か
        if (km.inKeyguardRestrictedInputMode() == false) {

            // AppWidgetManagerのインスタンス get
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);

            AppWidgetAlarmReceiver.startServiceOrSendBroadcast(context,
                    appWidgetManager, ACTION_SCREEN_ON_41,
                    AppWidgetProvider4x1OneWeek.class,
                    AppWidgetProvider4x1OneWeekService.class);
        }

        // The base handling runs whether or not the device is locked; only the refresh request
        // above depends on the lock state.
        super.onReceiveScreenOn(context);
    }

    /**
     * 画面オフの場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     */
    @Override
    protected void onReceiveScreenOff(Context context) {
        super.onReceiveScreenOff(context);
    }

    /**
     * 設定変更の場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     */
    @Override
    protected void onReceiveConfigurationChanged(Context context) {
        super.onReceiveConfigurationChanged(context);
    }

    /**
     * 受信レシーバの解除
     * 
     * @param context
     *            コンテキスト
     */
    @Override
    protected void unregisterBroadcastReceiver(Context context) {
        super.unregisterBroadcastReceiver(context);
    }

    /**
     * 初回作成時の場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * 更新時の場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     * @param appWidgetManager
     *            AppWidgetManager
     * @param appWidgetIds
     *            AppWidgetIds
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * 受信時の場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     * @param intent
     *            インテント
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Without an action there is nothing to dispatch, so such broadcasts are dropped before
        // the base class sees them.
        if (context == null || intent == null || intent.getAction() == null)
            return;

        // Each time-tick broadcast calls registerScreenOnReceiver first, then lets the base class
        // handle the same intent.
        if ("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TIME_TICK".equals(intent.getAction())) {

            // スクリーンオン処理保存
            registerScreenOnReceiver(context);
        }

        super.onReceive(context, intent);
    }

    /**
     * 削除時の場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     * @param appWidgetIds
     *            AppWidgetIds
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 無効の場所のレシーバ処理
     * 
     * @param context
     *            コンテンツ
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * サービス起動
     * 
     * @param context
     *            コンテンツ
     * @param widgetId
     *            WidgetId
     */
    protected void startService(Context context, int widgetId) {
        // An explicit intent aimed at the nested service, carrying the start action and the widget
        // id that onStartCommand reads back.
        Intent startIntent = new Intent(context,
                AppWidgetProvider4x1OneWeekService.class);
        startIntent.setAction(ACTION_START_SERVICE_41);
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        try {
            // If starting the service throws SecurityException, the trace is printed and the
            // method returns, so this call does not redraw the widget.
            context.startService(startIntent);
        } catch (SecurityException e) {
            // サービスの起動の権限が無いので、何もしない
            e.printStackTrace();
        }
    }

    /**
     * 7 つのViewのセット
     * 
     * @param context
     *            コンテキスト
     * @param widgetId
     *            ウィジェットID
     * @param today
     *            今日
     * @param sizeWidth
     *            ウィジェット枠幅
     * @param sizeHeight
     *            ウィジェット枠高
     * @param views
     *            ウィジェットビュー
     * @return true: セット成功 false: セット失敗
     */
    private static boolean set7DaysView(Context context, int widgetId,
            Calendar today, int sizeWidth, int sizeHeight, RemoteViews views) {

        // A false result makes the service schedule an update retry, unless the current command is
        // already that retry.
        if (context == null || views == null)
            return false;

        // A zero or negative size gives no bitmap to draw into, so it counts as a failure.
        if (sizeWidth <= 0 || sizeHeight <= 0)
            return false;

        // ビットマップをキャッシュから取得
        BackBitmapCache.UseInfo useInfo = BackBitmapCache.getInstance()
                .getUseInfo(sizeWidth, sizeHeight, true);

        // The canvas draws straight into the cached bitmap, which is copied out further down
        // before it is released.
        Canvas canvas = new Canvas(useInfo.getBitmap());

        // 7日分の情報取得する
        int year = today.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January (0) becomes 1 here, the 1 to 12 form passed to
        // CalendarData and CalendarMonthlyView.
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Asks for NUMBER_DAYS_DISPLAY (7) days starting at today's year, month and day; the list
        // order sets the left-to-right drawing order below.
        CalendarData currentDataModel = new CalendarData(context);
        ArrayList<DayEntity> currentMonthData = currentDataModel
                .getDisplaySpecifiedNumDays(year, month, day, NUMBER_DAYS_DISPLAY);

        // Built with today's year and month, even when the seven days run into the next month.
        CalendarMonthlyView calendarDraw = new CalendarMonthlyView(context,
                year, month);

        calendarDraw.setAppWidget(widgetId);
        calendarDraw.setIsNotFilledGray(true);

        // 曜日表示の設定
        final int calendarType = today.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 to 6; a
        // Wednesday (4) gives 3. The service passes the same value to setDaysOfWeekViews.
        calendarDraw.setCalendarDisplayType(calendarType);

        // 情報をセットとサイズ設定
        calendarDraw.update(currentMonthData, false);

        // イベント表示数処理
        calendarDraw.initCellSizeAndMaxDisplayEventNum(sizeWidth, sizeHeight);

        // セルの幅取得
        float cellWidth = calendarDraw.getCellWidth();

        // Starts at 1 so that the first day's offset, cellWidth * (index - 1), is 0.
        int index = 1;
        // トップカバータップのアクションセット
        Intent intentCoverClick = new Intent("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CLICK_41");
        // The view id is used as the request code. FLAG_UPDATE_CURRENT refreshes an existing
        // matching PendingIntent instead of making another.
        PendingIntent pendingIntentCoverClick = PendingIntent.getBroadcast(
                context, R.id.appwidget_4x1_one_week_top_cover_tap,
                intentCoverClick, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.appwidget_4x1_one_week_top_cover_tap,
                pendingIntentCoverClick);

        // データセット順番にカレンダーの描画
        for (DayEntity dayEntiy : currentMonthData) {

            // Days are placed side by side in a single row at y 0. With a cell width of 100, the
            // third day (index 3) is drawn at x 200, and that value is passed as both horizontal
            // arguments.
            calendarDraw.drawDay(canvas, dayEntiy, cellWidth * (index - 1), 0.0F,
                    cellWidth * (index - 1));

            index++;
        }

        // キャッシュのビットマップからImageViewに表示
        Bitmap resultBitmap = useInfo.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // The widget gets the independent ARGB_8888 copy made just above, because the cached
        // bitmap is marked unused next and may be drawn over for another widget.
        views.setImageViewBitmap(R.id.appwidget_4x1_one_week_imageview,
                resultBitmap);

        // ビットマップを未使用状態に
        useInfo.setUnused();

        // 予定データのクリア
        for (DayEntity dayEntiy : currentMonthData) {
            // Event data is released only after the bitmap has been copied out, since drawing
            // needs it; the list is then emptied.
            dayEntiy.recycleAndClearEvents(context);
        }
        currentMonthData.clear();
        // Reaching this point means the seven days were drawn and set on the ImageView.
        return true;
    }
    /**
     * ウィジェットサービスクラス.
     */
    public static class AppWidgetProvider4x1OneWeekService extends AppWidgetProviderBaseService {

        /**
         * Points the shared base service logic at this widget's provider class.
         */
        @Override
        Class<?> getAppWidgetProviderClass() {
            return AppWidgetProvider4x1OneWeek.class;
        }

        /**
         * Supplies the cover-tap action that this service also puts into the cover's PendingIntent
         * below.
         */
        @Override
        String getActionTopCoverClick() {
            return ACTION_TOP_COVER_CLICK_41;
        }

        /**
         * Returning null refuses binding; the service is driven only through startService and
         * service PendingIntents.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * 開始コマンド処理
         * 
         * @param intent
         *            インテント
         * @param flags
         *            フラグ
         * @param startId
         *            ID
         * @return START_NOT_STICKY
         */
        public synchronized int onStartCommand(Intent intent, int flags,
                int startId) {

            // The method is synchronized, so commands are handled one at a time on this instance.
            // Every exit calls stopSelf(startId) and returns START_NOT_STICKY, so a killed service
            // is not recreated to replay a command.
            final Context context = getApplicationContext();
            if (intent == null || intent.getAction() == null || context == null) {
                stopSelf(startId);
                return Service.START_NOT_STICKY;
            }

            // With the screen off, the command ends without drawing.
            if (CommonUtil.isScreenOn(context) == false) {
                // スクリーンオフ状態の場合、処理しない
                stopSelf(startId);
                return Service.START_NOT_STICKY;
            }

            String action = intent.getAction();
            // The stop action only ends the service; nothing is drawn.
            if (action == null || ACTION_STOP_SERVICE_41.equals(action)) {
                stopSelf(startId);
                return Service.START_NOT_STICKY;
            }

            int wid = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            intent.removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);

            // Without a widget id there is no target for updateAppWidget, so the command ends.
            if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) {
                stopSelf(startId);
                return Service.START_NOT_STICKY;
            }

            // AppWidgetProviderのRemoteViews(レイアウト定義)を生成する
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_4x1_one_week_layout);

            // 現在日を取得
            Calendar today = DateUtil.getCachedTodaysCalendar(true);

            // widgetIdからappWidgetのサイズのみを取得
            Size appWidgetSize = getAppWidgetSize(intent, wid);

            // Only the branch with a known size can set this to false; the cover branch leaves it
            // true.
            boolean isSuccess = true;

            // A positive width and height lead to the full seven-day drawing; any other size shows
            // the cover and first-use guide instead.
            if (appWidgetSize.getWidth() > 0 && appWidgetSize.getHeight() > 0) {

                // In this branch the cover and guide are hidden and the tap layer is shown; the
                // else branch does the opposite.
                views.setViewVisibility(R.id.appwidget_4x1_one_week_top_cover,
                        View.GONE);

                views.setViewVisibility(
                        R.id.appwidget_4x1_one_week_first_guide_layout,
                        View.GONE);

                views.setViewVisibility(
                        R.id.appwidget_4x1_one_week_top_cover_tap,
                        View.VISIBLE);

                // 7日分の表示セット
                isSuccess = AppWidgetProvider4x1OneWeek.set7DaysView(context, wid,
                        today, appWidgetSize.getWidth(),
                        appWidgetSize.getHeight(), views);

                // A failed draw schedules a retry, but a command that is itself the retry does not
                // schedule another, so failures cannot loop.
                if (isSuccess == false) {
                    // ビットマップが取得できなかったのでリトライ
                    if ("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_UPDATE_RETRY".equals(action) == false) {
                        AppWidgetAlarmReceiver.setUpdateRetry(context);
                    }
                }

                // 日曜・土曜の色設定
                setDaysOfWeekViews(context, today.get(Calendar.DAY_OF_WEEK) - 1,
                        views);
            } else {

                // トップカバーセット
                // これはServiceをターゲットにした場合のPendingIntentの発行方法.
                Intent i = new Intent(context, AppWidgetProvider4x1OneWeekService.class);
                // The tap sends the cover-click action back to this same service with the widget
                // id, restarting the command handling for that widget.
                i.setAction(ACTION_TOP_COVER_CLICK_41);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                // Extras are not used when PendingIntents are matched, so using the widget id as
                // the request code keeps one intent, and one id extra, per widget.
                PendingIntent pendingIntent = PendingIntent.getService(
                        context, // context
                        wid, // requestCode
                        i, // intent
                        PendingIntent.FLAG_UPDATE_CURRENT); // flags
                // The tap handler is attached to the cover itself, which this branch makes visible
                // while hiding the tap layer used in the drawn state.
                views.setOnClickPendingIntent(R.id.appwidget_4x1_one_week_top_cover,
                        pendingIntent);
                views.setViewVisibility(R.id.appwidget_4x1_one_week_top_cover,
                        View.VISIBLE);
                views.setViewVisibility(
                        R.id.appwidget_4x1_one_week_first_guide_layout,
                        View.VISIBLE);
                views.setViewVisibility(
                        R.id.appwidget_4x1_one_week_top_cover_tap, View.GONE);

                // 日曜・土曜の色設定
                setDaysOfWeekViews(context, today.get(Calendar.DAY_OF_WEEK) - 1,
                        views, false);
            }

            // AppWidgetManagerのインスタンス get
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);

            // AppWidgetの画面更新をリクエストする
            appWidgetManager.updateAppWidget(wid, views);

            // 時レシーバ以外からの命令の場合は、
            // 次の時を迎えるまでの待ち時間を設定する
            if ("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_TIME_TICK".equals(action) == false) {
                // Commands other than the time tick set the next tick alarm here; a command
                // started by the tick skips this call.
                AppWidgetAlarmReceiver.setTickAlarm(context);
            }

            // Reached after the RemoteViews have been pushed, whether or not the drawing
            // succeeded.
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
    }
}
