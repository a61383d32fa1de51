/*
 * Derives screen-dependent sizes: whether the device counts as a tablet, judged by its physical
 * diagonal, and footer heights as fixed fractions of the display height.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import calvizo.core.util.DisplayUtil;

public class TabletUtil {
    public static boolean isTablet(Context context) {
        return getInch(context) > 6.5f;
    }

    public static int getFooterHeight(Context context) {
        // Integer math truncates: a 1920 px display gives 3840 / 9 = 426.
        int height = DisplayUtil.getDisplayHeight(context) * 2 / 9;
        return height;
    }

    public static int getFooterHistoryViewHeight(Context context) {
        int height = getFooterHeight(context);
        // A 426 px footer gives 106 here and 319 for the detail view, so the two parts can add up
        // to a pixel less than the footer.
        return height * 1 / 4;
    }

    public static int getFooterDetailViewHeight(Context context) {
        int height = getFooterHeight(context);
        return height * 3 / 4;
    }

    /**
     * インチを取得する
     */
    private static double getInch(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Pixel counts divided by dots per inch give the physical inches per side. For example,
        // 1080 x 1920 at 480 dpi gives 2.25 and 4.0, a diagonal of about 4.59 inches, which is not
        // a tablet.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        double inch = Math.sqrt(x * x + y * y);
        LogUtil.d(TabletUtil.class.getSimpleName(), "inch:" + inch);
        return inch;
    }
}
