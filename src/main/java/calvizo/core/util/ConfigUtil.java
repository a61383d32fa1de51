/*
 * Holds a process-wide debug flag, taken from the app's debuggable build flag. It stays false
 * until setDebug is called.
 */
package calvizo.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class ConfigUtil {

    /**
     * Volatile, so a value set on one thread is seen at once by code that logs on other threads.
     */
    private static volatile boolean sDebug = false;

    private ConfigUtil() {
        // do nothing.
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * Debug output is on when the app is built debuggable.
     */
    public static void setDebug(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
