/*
 * Asks a server for app upgrade notices and timed notifications, then hands both to a listener on
 * the main thread. check throttles calls against a shared timestamp and starts a SendTask. The
 * task reads the local versionName and calls updateNotificationInfoSet, which fetches JSON through
 * getContentAsJSON, createRequest and send, then fills two lists. These lists are posted to the
 * listener through the main Looper. Any failure resets the shared timestamp to 0, so the next
 * check is not throttled. init works separately: it compares a termination time saved in the "sds"
 * preferences against the kill window.
 */
package calvizo.sds.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvizo.core.exception.R2SystemException;
import calvizo.core.task.AsyncTaskRunner;
import calvizo.core.task.AsyncTaskRunnerFactory;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.IdUtil;
import calvizo.core.util.StringUtil;
import calvizo.core.util.UrlBuilderUtil;
import calvizo.sds.notification.DefaultNotificationListener;

public class NotificationUtil {

	protected NotificationUtil() {
		// do nothing.
	}

	private static final String JSON_TAG_LOCALE = "locale";
	private static final String JSON_TAG_NOTIFICATION = "notification";
	private static final String JSON_TAG_VERSION = "version";
	private static final String JSON_TAG_TERM_TO = "term_to";
	private static final String JSON_TAG_TERM_FROM = "term_from";
	private static final String JSON_TAG_VERSION_TO = "version_to";
	private static final String JSON_TAG_VERSION_FROM = "version_from";
	private static final String JSON_TAG_NAME = "name";
	private static final String JSON_TAG_VALUE = "value";
	private static final String JSON_TAG_DATA = "data";
	private static final String JSON_TAG_APP_VERSION = "app_version";
	private static final String JSON_TAG_APPLICATION = "application";
	private static final String JSON_TAG_NUMBER = "number";
	private static final String ISO601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Computes delta = now minus the saved termination time and accepts values from -1000 up to
	 * sKillAppTimeLimit ms. With the default limit, a time saved 10000 ms ago gives delta 10000,
	 * which is inside the window: below API 17 the process kills itself, otherwise the key is
	 * removed. When the key is absent the saved value is 0, so delta equals the current epoch
	 * millis, which is far past the limit, and nothing happens.
	 */
	public static void init(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("sds", Context.MODE_PRIVATE);
		final long terminationTime = sharedPref.getLong("sds_termination_time", 0);
		final long delta = System.currentTimeMillis() - terminationTime;
		if (delta >= -1000 && delta <= sKillAppTimeLimit) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (ConfigUtil.isDebug()) Log.d("r2core", "R2ExceptionHandler init called");
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				if (ConfigUtil.isDebug()) Log.d("r2core", "R2ExceptionHandler.init prefkey remove");
				// commit() writes synchronously, so the key is already gone when init returns.
				sharedPref.edit().remove("sds_termination_time").commit();
			}
		} else {
			if (terminationTime > 0) {
				if (ConfigUtil.isDebug()) Log.d("r2core", "R2ExceptionHandler.init prefkey remove");
				sharedPref.edit().remove("sds_termination_time").commit();
			}
		}
	}

	/**
	 * One upgrade entry from the server; versionUpCd carries one of the codes below as a string.
	 */
	public static class AppVersionInfo {
		/* 続行 */
		public static final String NORMAL_UPGRADE = "1";
		/* 強制アップグレード */
		public static final String FORCE_UPGRADE = "2";
		/* 推奨アップグレード */
		public static final String CUSTOM_A = "3";
		/**
		 * Kept as an alias with the same value "3" as CUSTOM_A.
		 */
		@Deprecated
		public static final String PROMOTING_UPGRADE = CUSTOM_A;
		/* カスタムB */
		public static final String CUSTOM_B = "4";
		/* カスタムC */
		public static final String CUSTOM_C = "5";
		/* アプリのサービス停止 */
		public static final String STOP_SERVICE = "9";

		public String message;
		public String version;
		public String versionUpCd;
		public String locale;

		@Override
		public String toString() {
			return "AppVersionInfo [message=" + message + ", version=" + version + ", versionUpCd=" + versionUpCd + ", locale=" + locale + "]";
		}
	}

	/**
	 * One server notification. Its propertyMap is filled from the "data" name/value pairs, so a
	 * repeated name keeps only its last value.
	 */
	public static class AppNotificationInfo {
		public Date termTo;
		public Date termFrom;
		public String versionTo;
		public String versionFrom;
		public int number;
		private final HashMap<String, String> propertyMap = new HashMap<String, String>();
		public String locale;

		void setProperty(String key, String value) {
			propertyMap.put(key, value);
		}

		public String getProperty(String name) {
			return this.propertyMap.get(name);
		}

		@Override
		public String toString() {
			return "AppNotificationInfo [termTo=" + termTo + ", termFrom=" + termFrom + ", versionTo=" + versionTo + ", versionFrom=" + versionFrom + ", number=" + number + ", propertyMap=" + propertyMap + ", locale=" + locale + "]";
		}

	}

	/**
	 * Called on the main thread with the lists built by updateNotificationInfoSet; either list may
	 * be empty.
	 */
	public static interface OnNotificationListener {
		public void onNotify(List<AppVersionInfo> versionInfoList, List<AppNotificationInfo> notificationInfoList);
	}

	// チェック間隔
	private static volatile long sCheckInterval = 300000;
	// 前回の送信時間
	private static volatile long sCheckTimestamp = 0;
	// kill 30秒以内に制限
	private static long sKillAppTimeLimit = 30000;

	/**
	 * @param context
	 *            アプリケーションコンテキスト
	 * @return チェックを開始したかどうか
	 */
	public static boolean check(Context context) {
		// Delegates to the two-argument form with a DefaultNotificationListener built from the
		// same context.
		return check(context, new DefaultNotificationListener(context));
	}

	/**
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param listener
	 *            通知用のリスナー
	 * @return チェックを開始したかどうか
	 */
	public static boolean check(Context context, OnNotificationListener listener) {
		boolean res = false;
		if (ConfigUtil.isDebug()) Log.d("r2core", "Checking timestamps. Prev : " + sCheckTimestamp + " / Now : " + System.currentTimeMillis() + " / Interval : " + sCheckInterval);
		// 時間が開く前に通信し続けないようにする
		if (System.currentTimeMillis() - sCheckTimestamp < sCheckInterval) {
			if (ConfigUtil.isDebug()) Log.d("r2core", "Checking was canceled.");
		} else {
			// The timestamp is set before the task starts, so another call inside the interval is
			// refused even while this one is still running. With the default 300000 ms: a call at
			// 0 runs, one at 200000 is refused, and one at 300000 runs. If building or starting
			// the task throws, the timestamp stays set and false is returned.
			sCheckTimestamp = System.currentTimeMillis();
			try {
				final AsyncTask<Void, Void, Void> task = new SendTask<Void, Void, Void>(context, listener);
				final AsyncTaskRunner<Void, Void, Void> taskRunner = AsyncTaskRunnerFactory.newAsyncTaskRunner(task);
				taskRunner.start();
				res = true;
			} catch (Exception ignore) {
			}
		}
		return res;
	}

	/**
	 * Blank content leaves both lists untouched. A "results.status" other than "OK"
	 * (case-insensitive) throws. The application object is read only when results_returned is
	 * exactly 1 and the object is present; otherwise the raw content is only logged.
	 */
	private static void updateNotificationInfoSet(PackageManager pm, String packageName, String versionName, int osVersion, String locale, List<AppVersionInfo> versionInfoList, List<AppNotificationInfo> notificationInfoList, String uuId) throws R2SystemException, JSONException,
			PackageManager.NameNotFoundException, IOException {
		String content = getContentAsJSON(pm, packageName, versionName, String.valueOf(osVersion), locale, uuId);

		if (!StringUtil.isBlank(content)) {
			JSONObject jsonObject = new JSONObject(content);
			jsonObject = jsonObject.getJSONObject("results");
			String status = jsonObject.getString("status");
			if (!"OK".equalsIgnoreCase(status)) {
				throw new R2SystemException("Server status is " + status);
			}
			int resultsReturned = jsonObject.getInt("results_returned");
			if (resultsReturned == 1 && jsonObject.has(JSON_TAG_APPLICATION)) {
				JSONObject appObject = jsonObject.getJSONObject(JSON_TAG_APPLICATION);

				if (appObject.has(JSON_TAG_VERSION)) {
					JSONArray appVersionArray = appObject.getJSONArray(JSON_TAG_VERSION);
					final int versionListSize = appVersionArray.length();
					for (int i = 0; i < versionListSize; i++) {
						// The outer jsonObject variable is reused for each entry; this is harmless
						// because appObject was already taken from it.
						jsonObject = appVersionArray.getJSONObject(i);
						if (jsonObject.has(JSON_TAG_APP_VERSION)) {
							String version = jsonObject.getString(JSON_TAG_APP_VERSION);
							// Keeps an entry only when VersionUtil.compareVersion(local, server)
							// is positive. The entry also needs both versionup_cd and
							// versionup_message, or it is dropped. A JSON error in this loop is
							// not caught here and ends the whole fetch.
							if (VersionUtil.compareVersion(versionName, version) > 0) {
								AppVersionInfo appVersionInfo = new AppVersionInfo();
								appVersionInfo.version = version;
								if (jsonObject.has("versionup_cd") && jsonObject.has("versionup_message")) {
									appVersionInfo.versionUpCd = jsonObject.getString("versionup_cd");
									appVersionInfo.message = jsonObject.getString("versionup_message");
									if (jsonObject.has(JSON_TAG_LOCALE)) {
										appVersionInfo.locale = jsonObject.getString(JSON_TAG_LOCALE);
									}
									versionInfoList.add(appVersionInfo);
								}
							}
						}
					}
				}
				// アプリバージョンアップ通知オブジェクトの取得
				if (appObject.has(JSON_TAG_NOTIFICATION)) {
					JSONArray appNotificationArray = appObject.getJSONArray(JSON_TAG_NOTIFICATION);
					final int notificationListSize = appNotificationArray.length();
					for (int i = 0; i < notificationListSize; i++) {
						// Each notification is parsed in its own try block. An entry with a
						// missing or non-integer number, unparsable dates or no data array is
						// skipped, and the other entries are still kept.
						try {
							jsonObject = appNotificationArray.getJSONObject(i);
							AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
							appNotificationInfo.number = Integer.parseInt(jsonObject.getString(JSON_TAG_NUMBER));
							if (jsonObject.has(JSON_TAG_VERSION_FROM)) {
								appNotificationInfo.versionFrom = jsonObject.getString(JSON_TAG_VERSION_FROM);
							}
							if (jsonObject.has(JSON_TAG_VERSION_TO)) {
								appNotificationInfo.versionTo = jsonObject.getString(JSON_TAG_VERSION_TO);
							}
							// The trailing Z in the pattern expects an RFC 822 offset such as
							// +0900. A new formatter is built for each entry, using the default
							// locale.
							SimpleDateFormat sdf = new SimpleDateFormat(ISO601_FORMAT);
							appNotificationInfo.termFrom = sdf.parse(jsonObject.getString(JSON_TAG_TERM_FROM));
							appNotificationInfo.termTo = sdf.parse(jsonObject.getString(JSON_TAG_TERM_TO));
							JSONArray dataList = jsonObject.getJSONArray(JSON_TAG_DATA);
							int sz = dataList.length();
							for (int j = 0; j < sz; j++) {
								JSONObject object = dataList.getJSONObject(j);
								String key = object.getString(JSON_TAG_NAME);
								String value = object.getString(JSON_TAG_VALUE);
								appNotificationInfo.setProperty(key, value);
							}
							if (jsonObject.has(JSON_TAG_LOCALE)) {
								appNotificationInfo.locale = jsonObject.getString(JSON_TAG_LOCALE);
							}
							notificationInfoList.add(appNotificationInfo);
						} catch (Exception e) {
							if (ConfigUtil.isDebug()) Log.w("r2core", e);
						}
					}
				}
			} else {
				if (ConfigUtil.isDebug()) Log.d("r2core", content);
			}
		}
	}

	/**
	 * The server base comes from the manifest meta-data R2_SDS_SERVER_URL, falling back to the
	 * built-in address. Throws NameNotFoundException if the package is unknown.
	 */
	private static String getContentAsJSON(PackageManager pm, String packageName, String versionName, String osVersion, String locale, String uuId) throws PackageManager.NameNotFoundException, IOException, R2SystemException {
		ApplicationInfo info;
		info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		String address = info.metaData != null ? info.metaData.getString("R2_SDS_SERVER_URL") : null;
		if (ConfigUtil.isDebug()) Log.d("r2core", "address:" + address);
		if (address == null) {
			address = "https://dev.sds.example/sds-api";
		}
		// Uri.withAppendedPath adds the "application/" segment after the base address. The query
		// carries the package, version, a time-based appKey from ReportUtil.createAppKey, the OS
		// level, the locale and the device id.
		final String url = UrlBuilderUtil.build(Uri.withAppendedPath(Uri.parse(address), "application/").toString()).append("appIdText", packageName).append("versionName", versionName)
				.append("appKey", ReportUtil.createAppKey(packageName)).append("osVersion", osVersion).append("locale", locale).append("deviceId", uuId).append("apiVersion", "1.0")
				.append("sdkVersion", "1.0.22").toUrlString();
		// The whole body is read as text whatever the HTTP status. A body that is not the expected
		// JSON then fails while updateNotificationInfoSet parses it.
		return send(createRequest(url)).body().string();
	}

	/**
	 * Builds a GET request for the full query URL.
	 */
	private static Request createRequest(String url) {
		final Request request = new Request.Builder()
		.url(url)
		.get()
		.addHeader("content-type" ,"application/json")
		.build();

		return request;
	}

	/**
	 * Builds a new client for each call, with a 30-second read timeout. The caller reads the
	 * returned response's body.
	 */
	private static Response send(Request request) throws IOException {
		if(ConfigUtil.isDebug()) Log.d("r2core", "送信先: " + request.url().toString());
		final OkHttpClient client = new OkHttpClient();
		final OkHttpClient clientWith30sTimeout = client.newBuilder().readTimeout(30, TimeUnit.SECONDS).build();
		final Response response = clientWith30sTimeout.newCall(request).execute();
		if(ConfigUtil.isDebug()) {
			Log.d("r2core", "レスポンスを受信しました。");
			final Headers headers = response.headers();
			for (int i = 0, size = headers.size(); i < size; i ++) {
				Log.d("r2core", "レスポンスヘッダ : " + headers.name(i) + "=" + headers.value(i));
			}
		}
		return response;
	}

	/**
	 * Returns PackageInfo.versionName, which is then compared against the server versions.
	 */
	private static String getLocalVersion(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
		PackageInfo pi;
		pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		String versionName = pi.versionName;
		if (ConfigUtil.isDebug()) Log.d("r2core", packageName);
		return versionName;
	}

	/**
	 * With 0 the throttle never refuses a call, because the elapsed time is not below 0.
	 */
	public static void setCheckInterval(long checkInterval) {
		sCheckInterval = checkInterval;
	}

	/**
	 * Sets the window that init checks against the saved termination time.
	 */
	public static void setKillAppTimeLimit(long limit) {
		sKillAppTimeLimit = limit;
	}

	/**
	 * The next check call runs at once, whatever the interval.
	 */
	public static void clearCheckTimeStamp() {
		sCheckTimestamp = 0;
	}

	/**
	 * Runs the fetch off the main thread and returns no result; delivery happens through a Handler
	 * post instead.
	 */
	private static class SendTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		private final Context mContext;
		private final OnNotificationListener mListener;
		private String mLocaleString;

		public SendTask(Context context, OnNotificationListener listener) {
			super();
			this.mContext = context;
			this.mListener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captures the locale before doInBackground, so the background work uses a value fixed
			// when the task starts.
			mLocaleString = getLocale(mContext).toString();
		}

		@Override
		protected Result doInBackground(Params... params) {
			try {
				PackageManager pm = this.mContext.getPackageManager();
				String pkg = this.mContext.getPackageName();
				String localVersion = getLocalVersion(pm, pkg);
				int osVersion = Build.VERSION.SDK_INT;
				final List<AppVersionInfo> versionInfoList = new ArrayList<AppVersionInfo>();
				final List<AppNotificationInfo> notificationInfoList = new ArrayList<AppNotificationInfo>();
				updateNotificationInfoSet(pm, pkg, localVersion, osVersion, mLocaleString, versionInfoList, notificationInfoList, IdUtil.getUUID(this.mContext));
				if (ConfigUtil.isDebug()) Log.d("r2core", "versionInfoList:" + versionInfoList);
				if (ConfigUtil.isDebug()) Log.d("r2core", "notificationInfoList:" + notificationInfoList);
				// The listener is posted to the main Looper; the lists are not touched after the
				// post.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (mListener != null) {
								mListener.onNotify(versionInfoList, notificationInfoList);
							}
						} catch (Exception e) {
							if (ConfigUtil.isDebug()) Log.d("r2core", e.getMessage(), e);
							// An exception from the listener also clears the throttle, so the next
							// check runs at once.
							sCheckTimestamp = 0;
						}
					}
				});
			} catch (Exception ignore) {
				if (ConfigUtil.isDebug()) Log.d("r2core", "Failed to send data.", ignore);
				// Any failure in the fetch or parse clears the throttle, so the next check retries
				// without waiting.
				sCheckTimestamp = 0;
			}
			return null;
		}
	}

	/**
	 * When set, this overrides the device locale sent to the server; it is read and written under
	 * the class lock.
	 */
	private static Locale sLocale;

	public synchronized static void setLocale(Locale locale) {
		sLocale = locale;
	}

	public synchronized static Locale getLocale(Context context) {
		// When no override is set, falls back to the locale of the current resource Configuration.
		return (sLocale == null) ? context.getResources().getConfiguration().locale : sLocale;
	}

}
