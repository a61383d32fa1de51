/*
 * Posts report parameters as a form to a given URL, then deletes an optional report file once the
 * server answers with a success status. send adds an appKey derived from appIdText and the current
 * time. It then builds the POST in createRequest and runs it in sendToSDS, which throws on a
 * non-success status. Every error is caught in send and logged only in debug builds. createAppKey
 * is shared with NotificationUtil.
 */
package calvizo.sds.util;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.StringUtil;

public final class ReportUtil {

	private ReportUtil() {
		// do nothing.
	}

	/**
	 * Values for the exceptionType parameter.
	 */
	public static final String SDS_EXCEPTION_TYPE_CRASH = "0";
	public static final String SDS_EXCEPTION_TYPE_CAUGHT = "1";

	public static final String SDS_APP_ID = "appIdText";
	public static final String SDS_APP_KEY = "appKey";
	public static final String SDS_VERSION_NAME = "versionName";
	public static final String SDS_VERSION_CODE = "versionCode";
	public static final String SDS_OS_VERSION = "osVersion";
	public static final String SDS_OS_RELEASE_VERSION = "osReleaseVersion";
	public static final String SDS_VM_VERSION = "vmVersion";
	public static final String SDS_MODEL_NAME = "modelName";
	public static final String SDS_DEVICE_NAME = "deviceName";
	public static final String SDS_DATE = "date";
	public static final String SDS_ERROR_NAME = "errorName";
	public static final String SDS_ERROR_LOCATION = "errorLocation";
	public static final String SDS_STACKTRACE = "stackTrace";
	public static final String SDS_EXCEPTION_TYPE = "exceptionType";
	public static final String SDS_RATE = "rate";
	public static final String SDS_OPINION_INFO = "opinionInfo";
	public static final String SDS_DEVICE_ID = "deviceId";

	public static final String API_VERSION = "apiVersion";
	public static final String SDK_VERSION = "sdkVersion";
	public static final String DEVICE_ID = "deviceId";

	private static final String BR = System.getProperty("line.separator");

	/**
	 * Sends without any file to delete afterwards.
	 */
	public static void send(String address, Map<String, String> params) {
		send(address, params, null);
	}

	/**
	 * @param address 送信先のURL
	 * @param reportFile 送信後に削除するファイル
	 */
	public static void send(String address, Map<String, String> params, File reportFile) {
		// The appKey is put into the caller's map, so the map must be mutable. A blank or missing
		// appIdText sends nothing.
		try {
			String appId = params.get(SDS_APP_ID);
			if (!StringUtil.isBlank(appId)) {
				String appKey = createAppKey(appId);
				params.put(SDS_APP_KEY, appKey);
				final byte[] resultsBytes = sendToSDS(createRequest(address, params));
				// The report file is deleted only after sendToSDS returns without throwing,
				// which requires a successful HTTP status. When the send throws, the file is kept.
				if (reportFile != null && reportFile.exists()) {
					if (!reportFile.delete()) {
						if (ConfigUtil.isDebug()) Log.w("r2core", "Failed to delete " + reportFile.getAbsolutePath());
					}
				}
				if (ConfigUtil.isDebug()) Log.d("r2core", "response: " + new String(resultsBytes));
			}
		} catch (Exception e) {
			if (ConfigUtil.isDebug()) Log.d("r2core", "Failed to send a report.", e);
		}
	}

	/**
	 * Each map entry becomes one form field. In debug builds every parameter is logged at error
	 * level, one "key: value" line each.
	 */
	private static Request createRequest(String url, Map<String, String> params) {
		final FormBody.Builder formBuilder = new FormBody.Builder();
		final StringBuilder buf = new StringBuilder();
		final Iterator<Entry<String, String>> it = params.entrySet().iterator();
		Entry<String, String> item;
		while (it.hasNext()) {
			item = it.next();
			formBuilder.add(item.getKey(), item.getValue());
			buf.append(item.getKey()).append(": ").append(item.getValue()).append(BR);
		}
		if (ConfigUtil.isDebug()) {
			Log.e("r2core", "Send the following params to " + url);
			Log.e("r2core", buf.toString());
		}

		final Request request = new Request.Builder()
		.url(url)
		.post(formBuilder.build())
		.addHeader("content-type" ,"application/json")
		.build();

		return request;
	}

	private static byte[] sendToSDS(Request request) throws IOException {

		if (ConfigUtil.isDebug()) Log.d("r2core", "送信先: " + request.url().toString());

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
		// The response is closed before throwing, so a failed call does not keep its connection.
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("Unexpected response code: " + response.code());
		}
		// The whole body of a successful response is read into memory.
		return response.body().bytes();
	}

	/**
	 * Encodes the UTF-8 text "<currentTimeMillis>\n<pkg>" as Base64 without line wraps. For
	 * example, pkg "a.b" at millis 1000 encodes the text "1000\na.b". The key therefore changes
	 * every millisecond.
	 */
	public static String createAppKey(final String pkg) throws R2SystemException {
		try {
			return Base64.encodeToString((System.currentTimeMillis() + "\n" + pkg).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new R2SystemException(e);
		}
	}

	/**
	 * Returns the java.vm.version system property, or null if it is not set.
	 */
	public static String getVmVersion() {
		return System.getProperty("java.vm.version");
	}

	private static final String KEY_SEPARATOR = "\n";

}
