package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByGpsDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByPrefDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.parser.api.ApiParserLocation;
import jp.co.solnevan.mtl.pocketcalendar.parser.api.ApiParserWeather;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The weather service: areas by position or prefecture, and each area's weather, kept as a JSON
 * object per area code in an S3 bucket. Every call blocks, so callers run it off the main thread.
 */
public class TenkiApiManager {

	private static final String TAG = TenkiApiManager.class.getSimpleName();

	public static ApiResponseLocationDto requestLocationByGps(ApiRequestLocationByGpsDto dto) {
		return requestLocation(ApiSettings.get("location_by_gps_url"), dto);
	}

	public static ApiResponseLocationDto requestLocationByPref(ApiRequestLocationByPrefDto dto) {
		return requestLocation(ApiSettings.get("location_by_pref_url"), dto);
	}

	private static ApiResponseLocationDto requestLocation(String url, ApiRequestDto dto) {
		final String body = get(url, dto);
		return body == null ? null : ApiParserLocation.parserLocation(body);
	}

	/**
	 * GET url?query with the API key; the body, or null when the service can't be reached.
	 */
	static String get(String url, ApiRequestDto dto) {
		dto.key = ApiSettings.get("api_key");
		final OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
		try {
			final Response response = client.newCall(new Request.Builder().url(url + "?" + dto.toQueryString()).get().build()).execute();
			try {
				return response.isSuccessful() ? response.body().string() : null;
			} finally {
				response.close();
			}
		} catch (IOException e) {
			LogUtil.d(TAG, "request failed: " + e);
			return null;
		}
	}

	/**
	 * The area's weather object, or null when there is none or the service can't be reached.
	 */
	public static S3Object getS3Object(String metsCode) {
		final AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(ApiSettings.get("s3_access_key"), ApiSettings.get("s3_secret_key")));
		client.setEndpoint(ApiSettings.get("s3_endpoint"));
		client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		try {
			return client.getObject(ApiSettings.get("s3_bucket"), metsCode + ".json");
		} catch (AmazonClientException e) {
			LogUtil.d(TAG, "no weather for " + metsCode + ": " + e);
			return null;
		}
	}

	public static String getWeatherJson(S3Object object) {
		try {
			final InputStream in = object.getObjectContent();
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int len; (len = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, len);
				}
				return bytes.toString("UTF-8");
			} finally {
				object.close();
			}
		} catch (IOException e) {
			LogUtil.d(TAG, "read failed: " + e);
			return null;
		}
	}

	/**
	 * The weather from the fetched JSON, which is then kept; without JSON, the weather kept last.
	 */
	public static ApiResponseWeatherDto getApiResponseWeatherDto(Context context, String json) {
		final UserInfoManager userInfo = UserInfoManager.getInstance(context);
		if (json == null) {
			return userInfo.getWeatherInfo();
		}
		final ApiResponseWeatherDto dto = ApiParserWeather.parserWeather(json);
		if (dto == null) {
			return null;
		}
		dto.result = true;
		userInfo.setWeatherInfo(json);
		userInfo.setWeatherInfoTimeSuccess();
		return dto;
	}

	/**
	 * Fetches and keeps the area's weather; null when no new weather could be had.
	 */
	public static ApiResponseWeatherDto requestWeather(Context context, String metsCode) {
		final S3Object object = getS3Object(metsCode);
		if (object == null) {
			return null;
		}
		final String json = getWeatherJson(object);
		return json == null ? null : getApiResponseWeatherDto(context, json);
	}
}
