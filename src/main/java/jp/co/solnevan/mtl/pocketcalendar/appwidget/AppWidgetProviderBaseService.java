/*
 * Base widget service that finds a widget's pixel size. When the widget's top cover is clicked, it
 * records the intent's source bounds under preference keys built from a size name, the provider
 * class, the hosting launcher package and the current orientation. To choose the launcher,
 * getAppWidgetSize first uses the package stored for the widget, then the current home app when
 * canSetHomePackageName sees no ambiguity, and then a package left in temporary prefs by the
 * selection flow launched through DummyActivity. Measurements taken before the launcher is known
 * are parked under a temporary package key and copied to the real keys when the home-app-selected
 * action arrives. It also draws the calendar's footer frame bitmap.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.DummyActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.TempPrefManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Size;

import calvizo.core.util.ToastUtil;

abstract class AppWidgetProviderBaseService extends Service {

    private static final String TAG = AppWidgetProviderBaseService.class.getSimpleName();

    /**
     * Package segment for size keys recorded while the widget's launcher is still unknown.
     */
    private static final String TEMP_HOME_PACKAGE_NAME = "temp_home_package_name";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers start the service instead.
        return null;
    }

    /**
     * Orientation suffixes for size keys; AppWidgetProviderBase uses both when it cleans up after
     * deletion.
     */
    public static final String ORIENTATION_PORTRAIT = "portrait";

    public static final String ORIENTATION_LANDSCAPE = "landscape";

    abstract Class<?> getAppWidgetProviderClass();
    abstract String getActionTopCoverClick();

    /**
     * Resolves the launcher, records or copies measurements depending on the intent action, then
     * reads the stored width and height; returns 0x0 when the intent or context is null or the
     * user-info store is unavailable.
     */
    protected Size getAppWidgetSize(Intent intent, int widgetId) {
        Size widgetSize = new Size(0, 0);
        Context context = getApplicationContext();
        if (intent == null || context == null) {
            return widgetSize;
        }
        String action = intent.getAction();
        UserInfoManager manager = UserInfoManager.getInstance(context);
        String homePackageName = getHomePackageName(context, action, manager, widgetId);
        if (TextUtils.isEmpty(homePackageName)) {
            // Falls back to the package left in temporary prefs and clears it right away, so it is
            // applied to this one widget only.
            homePackageName = TempPrefManager.getHomeAppPackageName(context);
            TempPrefManager.clearPreference(
                    context, "temp_app_widget_home_package_name");
            if (manager != null) {
                if (!TextUtils.isEmpty(homePackageName)) {
                    // Stores the package for this widget, re-reads it, and clears the reset flag,
                    // just as getHomePackageName does for the current home app.
                    manager.setAppWidgetHomePackageName(widgetId, homePackageName);
                    homePackageName = manager.getAppWidgetHomePackageName(widgetId);
                    manager.setAppWidgetResetHomePackageName(widgetId, false);
                }
            }
        }
        String keyWidth = null;
        String keyHeight = null;
        if (!TextUtils.isEmpty(homePackageName)) {
            keyWidth = getKeyWidth(context, getAppWidgetProviderClass(), homePackageName);
            keyHeight = getKeyHeight(context, getAppWidgetProviderClass(), homePackageName);
        }
        String keyWidthTemp = null;
        String keyHeightTemp = null;
        if (getActionTopCoverClick().equals(action)) {
            if (TextUtils.isEmpty(homePackageName)) {
                // Remembers which widget started the launcher selection, so the later
                // home-app-selected broadcast can copy its parked measurements.
                TempPrefManager.setWidgetId(context, widgetId);
                keyWidthTemp = getKeyWidth(context,
                        getAppWidgetProviderClass(), TEMP_HOME_PACKAGE_NAME);
                keyHeightTemp = getKeyHeight(context,
                        getAppWidgetProviderClass(), TEMP_HOME_PACKAGE_NAME);
                startDummyActivity(context);
            } else {
                // A boolean resource gates a toast that shows the resolved package.
                boolean isDebug = context.getResources() != null
                        && context.getResources().getBoolean(R.bool.appwidget_home_app_package_name);
                if (isDebug) {
                    ToastUtil.showToast(context, homePackageName);
                }
            }
            // Source bounds are the tapped view's on-screen pixel rectangle; for example, a rect
            // from (0,200) to (720,520) stores width 720 and height 320, under the real keys when
            // a launcher is known and otherwise under the temporary ones.
            Rect r = intent.getSourceBounds();
            if (r != null) {
                if (manager != null) {
                    manager.setAppWidgetSize(
                            TextUtils.isEmpty(keyWidth) ? keyWidthTemp : keyWidth, r.width());
                    manager.setAppWidgetSize(
                            TextUtils.isEmpty(keyHeight) ? keyHeightTemp : keyHeight, r.height());
                }
            }
        } else if ("jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_HOME_APP_SELECTED".equals(action)) {
            int widgetIdTemp = TempPrefManager.getWidgetId(context);
            // The copy runs only when a launcher is now known and a nonzero widget id was
            // remembered by the top-cover branch.
            if (!TextUtils.isEmpty(homePackageName) && manager != null && widgetIdTemp != 0) {
                keyWidthTemp = getKeyWidth(context,
                        getAppWidgetProviderClass(), TEMP_HOME_PACKAGE_NAME);
                keyHeightTemp = getKeyHeight(context,
                        getAppWidgetProviderClass(), TEMP_HOME_PACKAGE_NAME);
                // Moves the parked measurements onto this launcher's keys for the current
                // orientation; the remembered id is then cleared so the copy is not repeated.
                manager.setAppWidgetSize(keyWidth, manager.getAppWidgetSize(keyWidthTemp));
                manager.setAppWidgetSize(keyHeight, manager.getAppWidgetSize(keyHeightTemp));
                TempPrefManager.clearPreference(context, "temp_app_widget_id");
            }
        }
        if (manager != null) {
            // The final read uses the real keys, which stay null while no launcher is known.
            int width = manager.getAppWidgetSize(keyWidth);
            int height = manager.getAppWidgetSize(keyHeight);
            widgetSize = new Size(width, height);
        }
        return widgetSize;
    }

    /**
     * Dummy起動
     */
    private void startDummyActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, DummyActivity.class);
            intent.setAction(
                    "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_HOME_APP_SELECT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private String getHomePackageName(
            Context context, String action, UserInfoManager manager, int widgetId) {
        // Reads the stored package first. Only a top-cover click, or canSetHomePackageName
        // agreeing, allows falling back to the current home app; otherwise it returns null.
        String homePackageName = manager.getAppWidgetHomePackageName(widgetId);
        if (!TextUtils.isEmpty(homePackageName)) {
            return homePackageName;
        }
        // TOPカバーのクリック時、または設定可能な場合は現在のホームアプリを設定
        if (getActionTopCoverClick().equals(action) || canSetHomePackageName(widgetId)) {
            String cPackageName = CommonUtil.getPackageNameCurrentHomeApp(context);
            if (TextUtils.isEmpty(cPackageName)) {
                // Failing to read the current home app sets the reset flag, which makes
                // canSetHomePackageName return false for this widget while the flag stays set.
                manager.setAppWidgetResetHomePackageName(widgetId, true);
            } else {
                manager.setAppWidgetHomePackageName(widgetId, cPackageName);
                homePackageName = manager.getAppWidgetHomePackageName(widgetId);
                manager.setAppWidgetResetHomePackageName(widgetId, false);
                return homePackageName;
            }
        }
        return null;
    }

    /**
     * ホームアプリのパッケージ名を設定できるか判定
     */
    private boolean canSetHomePackageName(int widgetId) {
        // Locks on a static object shared by all instances, so concurrent checks cannot interleave
        // their flag reads and writes.
        synchronized (mLock) {
            Context context = getApplicationContext();
            if (context == null) {
                return false;
            }
            ComponentName componentName = new ComponentName(context, getAppWidgetProviderClass());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            UserInfoManager manager = UserInfoManager.getInstance(context);
            if (manager == null) {
                return false;
            }
            int cnt = 0;
            for (int appWidgetId : appWidgetIds) {
                String homePackageName = manager.getAppWidgetHomePackageName(appWidgetId);
                boolean isReset = manager.getAppWidgetResetHomePackageName(appWidgetId);
                if (appWidgetId == widgetId) {
                    continue;
                }
                // Counts the other widgets of this provider that have no package and no reset
                // flag. For example, if widgets 5 and 8 are both unresolved and unflagged,
                // checking 5 gives a count of 1.
                if (TextUtils.isEmpty(homePackageName) && !isReset) {
                    cnt++;
                }
            }
            if (cnt > 0) {
                // With more than one unresolved widget, the current home app cannot be tied to a
                // single widget, so every widget, including this one, is flagged and the method
                // returns false.
                for (int appWidgetId : appWidgetIds) {
                    manager.setAppWidgetResetHomePackageName(appWidgetId, true);
                }
            }
            // With no other unresolved widgets, the result depends only on this widget's own reset
            // flag.
            return !manager.getAppWidgetResetHomePackageName(widgetId);
        }
    }

    public static String getKeyWidth(Context context, Class<?> cls, String homePackageName) {
        String key = null;
        // An empty package yields a null key; getAppWidgetSize relies on this to detect an unknown
        // launcher.
        if (TextUtils.isEmpty(homePackageName)) {
            return key;
        }
        StringBuilder sb = getSizeKey(UserInfoManager.getAppWidgetWidthKeyName(), cls, homePackageName);
        // The suffix follows the current configuration, giving for example "<width
        // name>-AppWidgetProvider4x4Month-<package>-portrait".
        sb.append(CommonUtil.isPortrait(context) ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
        return sb.toString();
    }

    public static String getKeyHeight(Context context, Class<?> cls, String homePackageName) {
        String key = null;
        // Same null rule as getKeyWidth, built on the height name.
        if (TextUtils.isEmpty(homePackageName)) {
            return key;
        }
        StringBuilder sb = getSizeKey(UserInfoManager.getAppWidgetHeightKeyName(), cls, homePackageName);
        sb.append(CommonUtil.isPortrait(context) ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
        return sb.toString();
    }

    /**
     * Returns a mutable builder ending in "-", so callers append an orientation suffix;
     * AppWidgetProviderBase builds its deletion keys with it.
     */
    public static StringBuilder getSizeKey(String nameBase, Class<?> cls, String homePackageName) {
        StringBuilder sb = new StringBuilder();
        sb.append(nameBase).append("-");
        sb.append(cls.getSimpleName()).append("-");
        sb.append(homePackageName).append("-");
        return sb;
    }

    /**
     * Guards canSetHomePackageName across every service instance.
     */
    private static final Object mLock = new Object();

    /**
     * カレンダーの枠下のBitmap生成
     * @param context
     */
    public static Bitmap createBitmapFooterFrame(Context context, int width) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        if (res == null) {
            return null;
        }
        int height = res.getDimensionPixelSize(R.dimen.appwidget_calendar_frame_footer_height);
        // 枠の角Radius
        float radius = res.getDimensionPixelSize(R.dimen.appwidget_calendar_frame_radius);
        int stroke = res.getDimensionPixelSize(R.dimen.appwidget_calendar_frame_stroke);
        // Widens the bitmap by one stroke on each side; for example, a width of 100 with a stroke
        // of 2 gives a bitmap 104 wide.
        width += stroke * 2;
        Bitmap bitmapFrame = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvasFrame = new Canvas(bitmapFrame);
        // 透明
        canvasFrame.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ContextCompat.getColor(context, R.color.actionbar_bg_color));
        // 上端を画面外にずらし、下側の角だけを丸くする
        RectF r = new RectF(0, -radius, width, height);
        canvasFrame.drawRoundRect(r, radius, radius, p);
        // A white block as wide as the original width and one stroke shorter than the footer,
        // drawn at x = stroke and y = 0.
        Bitmap frameBmp = Bitmap.createBitmap(width - stroke * 2, height - stroke,
                Bitmap.Config.ARGB_4444);
        Canvas canvasPaint = new Canvas(frameBmp);
        canvasPaint.drawColor(Color.WHITE);
        // SRC_OUT keeps the source only where the destination is transparent, so over the opaque
        // rounded rect it clears the inside. Only a stroke-wide border remains on the left, right
        // and bottom.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvasFrame.drawBitmap(frameBmp, stroke, 0, p);
        // The temporary block is recycled after it is drawn; the caller owns the returned frame
        // bitmap.
        frameBmp.recycle();
        return bitmapFrame;
    }
}
