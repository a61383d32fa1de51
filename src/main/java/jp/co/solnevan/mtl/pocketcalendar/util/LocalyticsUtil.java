/*
 * Sends event and screen tags to Localytics through one LocalyticsSession held in a static field,
 * with every call logged through LogUtil first. The overloads that take a map clear that map after
 * tagging, so a map passed in comes back empty and cannot be reused for another event.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.content.Context;

import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsUtil {

    private static final boolean Debug = false;

    private static final String TAG = LocalyticsUtil.class.getSimpleName();

    public static void tagEvent(Context context, String code) {
        LogUtil.d(TAG, "tagEvent:" + code);
        getLocalyticsSession(context).tagEvent(code);
    }

    public static void tagEvent(Context context, String code, String key, String data) {
        LogUtil.d(TAG, "tagEvent:" + code);
        Map<String, String> option = new HashMap<String, String>();
        option.put(key, data);
        LocalyticsUtil.tagEvent(context, code, option);
        // The one-entry map is emptied here after the call, which has already cleared it.
        if (option != null) {
            option.clear();
        }
    }

    public static void tagEvent(Context context, String code, Map<String, String> options) {
        LogUtil.d(TAG, "tagEvent:" + code);
        getLocalyticsSession(context).tagEvent(code, options);
        // Clears the caller's map once the event has been handed to the session.
        if (options != null) {
            options.clear();
        }
    }

    public static void tagScreen(Context context, String screen) {
        LogUtil.d(TAG, "screen:" + screen);
        getLocalyticsSession(context).tagScreen(screen);
    }


    private static LocalyticsSession localyticsSession;

    public static LocalyticsSession getLocalyticsSession(Context context){
        // The session is created from the first context passed in and kept for the process; later
        // contexts are ignored.
        localyticsSession = localyticsSession == null ? new LocalyticsSession(context) : localyticsSession;
        return localyticsSession;
    }
}
