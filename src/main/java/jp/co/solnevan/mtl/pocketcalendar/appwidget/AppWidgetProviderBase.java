/*
 * Base for the calendar home-screen widget providers. Each broadcast first re-checks whether
 * widgets of the concrete class are placed: if so it makes sure screen-on, screen-off and
 * configuration-change receivers are registered on the application context, and if not it drops
 * them. The receiver instances live in the subclasses and are reached only through the abstract
 * getter/setter pairs, so a null getter value means "not registered". Updates set the tick alarm
 * and start one service per widget. A configuration change sends a refresh through the same
 * provider/service class pair, deletion clears stored home-app and size preferences, and enabling
 * tags an analytics event after a delay.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

public abstract class AppWidgetProviderBase extends AppWidgetProvider {

    public static final String EXTRA_APPWIDGET_SELECT_YMD = "appWidgetSelectYMD";

    /**
     * Format pattern for the weekday label string resource; setDaysOfWeekViews fills the slot with
     * a day number 1..7, where 1 is Sunday under its start-day convention.
     */
    public static final String RESOURCE_STRING_NAME_DAYS_OF_WEEK = "calendar_weekday_%1$d";

    /**
     * Format pattern for the seven header TextView resource names, filled with the slot index
     * 1..7.
     */
    public static final String RESOURCE_NAME_DAYS_OF_WEEK = "appwidget_days_week_textview_%1$d";

    /**
     * Returns false and tears down any held receivers when no widget of the runtime class is
     * placed; otherwise calls all three register methods, each of which does nothing if its
     * receiver is already held, and returns true.
     */
    protected boolean registerBroadcastReceiver(Context context) {
        if (!existsAppWidget(context, getClass())) {
            unregisterBroadcastReceiver(context);
            return false;
        }
        registerScreenOnReceiver(context);
        registerScreenOffReceiver(context);
        registerConfigurationChangedReceiver(context);
        return true;
    }

    protected abstract void setScreenOnReceiver(BroadcastReceiver value);

    protected abstract BroadcastReceiver getScreenOnReceiver();

    /**
     * Creates and registers the receiver only when the subclass holds none, so the repeated calls
     * from onReceive never stack duplicate registrations.
     */
    protected void registerScreenOnReceiver(final Context context) {
        if (getScreenOnReceiver() == null) {
            setScreenOnReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveScreenOn(context);
                }
            });
            // The setter has already run, so the getter returns the new instance; the application
            // context is used because the context handed to a manifest receiver cannot register
            // receivers itself.
            context.getApplicationContext().registerReceiver(
                    getScreenOnReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

    /**
     * Hook with an empty default; subclasses override it to react to the screen turning on.
     */
    protected void onReceiveScreenOn(Context context) {
    }

    protected abstract  void setScreenOffReceiver(BroadcastReceiver value);

    protected abstract BroadcastReceiver getScreenOffReceiver();

    /**
     * Same null-guarded create-then-register pattern as the screen-on receiver, bound to
     * ACTION_SCREEN_OFF.
     */
    protected void registerScreenOffReceiver(final Context context) {
        if (getScreenOffReceiver() == null) {
            setScreenOffReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveScreenOff(context);
                }
            });
            context.getApplicationContext().registerReceiver(
                    getScreenOffReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    protected void onReceiveScreenOff(Context context) {
    }

    protected abstract void setConfigurationChangedReceiver(BroadcastReceiver value);

    protected abstract BroadcastReceiver getConfigurationChangedReceiver();

    /**
     *  画面の向きが変わった時のBroadcastReceiverを動的に生成して登録する。
     *
     *  @param context 対象のContext
     */
    protected void registerConfigurationChangedReceiver(final Context context) {
        if (getConfigurationChangedReceiver() == null) {
            setConfigurationChangedReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveConfigurationChanged(context);
                }
            });
            context.getApplicationContext().registerReceiver(
                    getConfigurationChangedReceiver(),
                    new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }
    }

    /**
     * Refreshes the widgets by passing a configuration-changed action together with this
     * provider's provider and service classes to the alarm receiver helper; a null context is
     * ignored.
     */
    protected void onReceiveConfigurationChanged(Context context) {
        if (context != null) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            AppWidgetAlarmReceiver.startServiceOrSendBroadcast(
                    context, widgetManager,
                    "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CONFIGURATION_CHANGED",
                    getAppWidgetProviderClass(), getAppWidgetProviderServiceClass());
        }
    }

    abstract Class<?> getAppWidgetProviderClass();
    
    abstract Class<?> getAppWidgetProviderServiceClass();

    /**
     * Unregisters each held receiver and nulls its reference, so a later registerBroadcastReceiver
     * builds fresh instances instead of reusing unregistered ones.
     */
    protected void unregisterBroadcastReceiver(Context context) {
        if (getScreenOnReceiver() != null) {
            context.unregisterReceiver(getScreenOnReceiver());
            setScreenOnReceiver(null);
        }
        if (getScreenOffReceiver() != null) {
            context.unregisterReceiver(getScreenOffReceiver());
            setScreenOffReceiver(null);
        }
        if (getConfigurationChangedReceiver() != null) {
            context.unregisterReceiver(getConfigurationChangedReceiver());
            setConfigurationChangedReceiver(null);
        }
    }

    /**
     * Shared 24-hour "HH:mm" formatter; Locale.US keeps the digits ASCII whatever the device
     * locale is.
     */
    protected static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);

        final Class<?> clsWidget = getClass();
        final UserInfoManager manager = UserInfoManager.getInstance(context);
        // Skips when the user-info store is unavailable or when isAppWidgetFirstTime returns true
        // for this class's simple name, the same key that setAppWidgetFirstTime records below
        // after tagging.
        if (manager == null || manager.isAppWidgetFirstTime(clsWidget.getSimpleName())) {
            return;
        }
        // Waits 7000 ms on the looper of the thread running onEnabled, then checks that widgets of
        // this class are actually placed before tagging.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ComponentName componentName = new ComponentName(context, clsWidget);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                int[] ids = widgetManager.getAppWidgetIds(componentName);
                if (ids != null && ids.length > 0) {
                    String tagEventName = null;
                    // Only the three listed provider classes map to an event name; any other
                    // subclass leaves it null, so nothing is tagged and no flag is recorded.
                    if (clsWidget == AppWidgetProvider4x1OneWeek.class) {
                        // 4x1
                        tagEventName = "widget_4x1_setting";
                    } else if (clsWidget == AppWidgetProvider4x2TwoWeeks.class) {
                        // 4x2
                        tagEventName = "widget_4x2_setting";
                    } else if (clsWidget == AppWidgetProvider4x4Month.class) {
                        // 4x4
                        tagEventName = "widget_4x4_setting";
                    }
                    if (!TextUtils.isEmpty(tagEventName)) {
                        LocalyticsUtil.tagEvent(context, tagEventName);
                        manager.setAppWidgetFirstTime(clsWidget.getSimpleName());
                    }
                }
            }
        }, 7000L);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // タイマー設定
        AppWidgetAlarmReceiver.setTickAlarm(context);

        // Service起動
        for (int id : appWidgetIds) {
            // One service start per id after the tick alarm is set; an empty id array only sets
            // the alarm.
            startService(context, id);
        }
    }

    protected abstract void startService(Context context, int appWidgetId);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before super dispatches to onUpdate, onDeleted and the other callbacks, so every
        // broadcast re-checks whether the receivers should exist.
        registerBroadcastReceiver(context);
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            // Only the first deleted id is examined, even when several are passed.
            int deleteId = appWidgetIds[0];
            UserInfoManager manager = UserInfoManager.getInstance(context);
            String homePackageName = manager == null ? null
                    : manager.getAppWidgetHomePackageName(deleteId);
            // When the deleted widget has no recorded home package, nothing is cleaned and the
            // method returns without reaching super.onDeleted.
            if (homePackageName == null) {
                return;
            }
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, getClass());
            int[] appWidgetIds2 = widgetManager.getAppWidgetIds(componentName);
            // Counts the widgets still reported for this provider that share the deleted widget's
            // home package; size keys depend only on class and package, not on widget id, so those
            // widgets use the same entries.
            int cnt = 0;
            for (int appWidgetId : appWidgetIds2) {
                String homePackage = manager.getAppWidgetHomePackageName(appWidgetId);
                if (homePackage != null && homePackageName.equals(homePackage)) {
                    cnt++;
                }
            }
            // Per-widget package and reset entries are cleared whether or not the shared size
            // entries survive.
            manager.clearAppWidgetHomePackageName(deleteId);
            manager.clearAppWidgetResetHomePackageName(deleteId);
            // If any remaining widget on the same launcher was counted, its size keys are still in
            // use and are kept.
            if (appWidgetIds2.length > 0 && cnt > 0) {
                return;
            }
            // Builds the same "<name>-<class simple name>-<package>-" prefix the service uses and
            // adds both orientation suffixes, so portrait and landscape measurements are removed
            // together.
            StringBuilder sbWidth = AppWidgetProviderBaseService.getSizeKey(
                    UserInfoManager.getAppWidgetWidthKeyName(), getClass(), homePackageName);
            String keyWidthPortrait = sbWidth.toString() + AppWidgetProviderBaseService.ORIENTATION_PORTRAIT;
            String keyWidthLandscape = sbWidth.toString() + AppWidgetProviderBaseService.ORIENTATION_LANDSCAPE;
            StringBuilder sbHeight = AppWidgetProviderBaseService.getSizeKey(
                    UserInfoManager.getAppWidgetHeightKeyName(), getClass(), homePackageName);
            String keyHeightPortrait = sbHeight.toString() + AppWidgetProviderBaseService.ORIENTATION_PORTRAIT;
            String keyHeightLandscape = sbHeight.toString() + AppWidgetProviderBaseService.ORIENTATION_LANDSCAPE;
            // Scans every stored key and clears only the four exact matches.
            Map<String, ?> prefMap = manager.getAll();
            for (String key : prefMap.keySet()) {
                if (keyWidthPortrait.equals(key)
                        || keyWidthLandscape.equals(key)
                        || keyHeightPortrait.equals(key)
                        || keyHeightLandscape.equals(key)) {
                    manager.clear(key);
                }
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this class is removed, releasing the dynamic receivers.
        unregisterBroadcastReceiver(context);
        super.onDisabled(context);
    }

    /**
     * AppWidgetが存在するか確認
     *
     * @return 存在true/未存在false
     */
    public static boolean existsAppWidget(Context context, Class<?> clsAppWidgetProvider) {
        // True when the manager reports at least one placed widget id for the given provider
        // class.
        ComponentName componentName = new ComponentName(context, clsAppWidgetProvider);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        return appWidgetIds.length > 0;
    }

    /**
     * 曜日のラベル設定
     *
     * @param context
     * @param startDayOfWeek 週の開始曜日（日曜日スタートが0、土曜日スタートが6）
     * @param remoteViews 対象のRemoteViews
     */
    public static void setDaysOfWeekViews(
            Context context, int startDayOfWeek, RemoteViews remoteViews) {
        setDaysOfWeekViews(context, startDayOfWeek, remoteViews, true);
    }

    /**
     * 曜日のラベル設定
     *
     * @param context
     * @param startDayOfWeek 週の開始曜日（日曜日スタートが0、土曜日スタートが6）
     * @param remoteViews 対象のRemoteViews
     * @param isShow 表示/非表示
     */
    public static void setDaysOfWeekViews(Context context, int startDayOfWeek,
            RemoteViews remoteViews, boolean isShow) {
        // 日～土
        int dayOfWeek = startDayOfWeek;
        // Converts the 0-based start day into the 1-based resource suffix; with a Monday start (1)
        // the suffix begins at 2, so slots 1..7 show days 2, 3, 4, 5, 6, 7, 1.
        dayOfWeek += 1;
        for (int index = 1; index <= 7; index++) {
            // リソースを生成
            String resourceName = String.format(Locale.US,
                    RESOURCE_NAME_DAYS_OF_WEEK, index);
            String resourceStringName = String.format(Locale.US,
                    RESOURCE_STRING_NAME_DAYS_OF_WEEK, dayOfWeek);
            int resId = CommonUtil.getResourceId(context, resourceName);
            int resStringId = CommonUtil.getResourceStringId(context, resourceStringName);
            // A missing view or string resource (id 0) leaves that slot untouched, but the day
            // counter still advances.
            if (resId > 0 && resStringId > 0) {
                if (isShow) {
                    // テキスト設定
                    remoteViews.setTextViewText(resId, context.getResources().getText(resStringId));
                }
                // When hidden, the existing text is left unchanged, and INVISIBLE keeps the slot's
                // layout space.
                remoteViews.setViewVisibility(resId, isShow ? View.VISIBLE : View.INVISIBLE);
            }
            dayOfWeek++;
            // Wraps after Saturday (7) back to Sunday (1).
            if (dayOfWeek > 7) {
                dayOfWeek = 1;
            }
        }
    }

}
