/*
 * Keeps values in a separate "temp" preferences file so they can be removed one by one once the
 * widget setup that needs them is done. Every setter uses commit, so the value is on disk when the
 * call returns.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept only until the widget work that needs them is done: the home app's package name
 * and the id of the widget waiting for its size.
 */
public class TempPrefManager {

	private static final String PREFS_NAME_TEMP = "temp";
	private static final String KEY_HOME_APP_PACKAGE_NAME = "temp_app_widget_home_package_name";
	private static final String KEY_WIDGET_ID = "temp_app_widget_id";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME_TEMP, Context.MODE_PRIVATE);
	}

	public static String getHomeAppPackageName(Context context) {
		// null when no home app has been recorded.
		return getPrefs(context).getString(KEY_HOME_APP_PACKAGE_NAME, null);
	}

	public static void setHomeAppPackageName(Context context, String packageName) {
		getPrefs(context).edit().putString(KEY_HOME_APP_PACKAGE_NAME, packageName).commit();
	}

	/**
	 * 0 when no widget is waiting.
	 */
	public static int getWidgetId(Context context) {
		// 0 matches AppWidgetManager.INVALID_APPWIDGET_ID, so it can never be a real widget id.
		return getPrefs(context).getInt(KEY_WIDGET_ID, 0);
	}

	public static void setWidgetId(Context context, int widgetId) {
		getPrefs(context).edit().putInt(KEY_WIDGET_ID, widgetId).commit();
	}

	/**
	 * Takes the raw key string; because the key constants are private, a caller must pass the same
	 * literal text.
	 */
	public static void clearPreference(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}
}
