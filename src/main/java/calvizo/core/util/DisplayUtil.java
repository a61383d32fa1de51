/*
 * Converts dip to pixels and reads the default display's size. Every size query goes through
 * getDisplay, and getMetrics fills a fresh DisplayMetrics on each call.
 */
package calvizo.core.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtil {

    private DisplayUtil() {
        // do nothing.
    }

    public static int dipToPx(Context context, int dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dip at
        // density 1.5 gives 4.5 + 0.5, which is 5. Negative values are truncated toward zero, so
        // -3 dip gives -4.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * These sizes come from Display.getMetrics, which can leave out system decoration, so they may
     * be smaller than getDisplayRealHeight.
     */
    public static int getDisplayWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * The whole screen, the navigation bar included.
     */
    public static int getDisplayRealHeight(Context context) {
        final Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size.y;
    }

    private static DisplayMetrics getMetrics(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getMetrics(metrics);
        return metrics;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
