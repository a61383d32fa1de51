/*
 * Reads the app's own version name from the package manager. A lookup failure is wrapped in
 * R2SystemException, so callers handle a single checked type.
 */
package calvizo.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

import calvizo.core.exception.R2SystemException;

public final class ApplicationUtil {

    private ApplicationUtil() {
        // do nothing.
    }

    public static String getVersionName(Context context) throws R2SystemException {
        try {
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package with no versionName set reports null here, which is returned as "" so
            // callers never receive null.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new R2SystemException(e);
        }
    }
}
