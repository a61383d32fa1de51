/*
 * Loads the forecast for one region code. With a network connection it fetches an S3 object for
 * the code and reads its JSON; otherwise it builds the DTO with no JSON. The S3 object is kept in
 * a field shared by doInBackground and onCancelled, so a cancel can close it. On completion the
 * callback gets a non-null DTO, and the app widget is told to show weather only when result is
 * true.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;

import jp.co.solnevan.mtl.pocketcalendar.appwidget.AppWidgetAlarmReceiver;
import jp.co.solnevan.mtl.pocketcalendar.manager.TenkiApiManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * 天気予報取得タスク.
 */
public class ApiRequestWeatherTask
	extends CommonUtil.AsyncTaskCompat<Void,
	Integer, ApiResponseWeatherDto> {

	/** コンテキスト. */
	private Context mContext;

	/** 地域コード. */
	private String mMetsCode;

	/** コールバックインターフェース. */
	private TaskCallback mCallback;

	/** S3Object. */
	private S3Object mS3Object = null;


	/**
	 * コンストラクタ.
	 *
	 * @param context コンテキスト
	 * @param met_code 地域コード
	 * @param callback task終了時コールバック
	 */
	public ApiRequestWeatherTask(final Context context,
			final String met_code,
			final TaskCallback callback) {
		mContext = context;
		mMetsCode = met_code;
		this.mCallback = callback;
	}


	/**
	 * コールバックインターフェース.
	 */
	public interface TaskCallback {
		/**
		 * task終了時コールバックメソッド.
		 *
		 * @param response レスポンスDTO
		 */
		public void onFinishTask(ApiResponseWeatherDto response);
	}

	@Override
	protected void onCancelled() {

		// Closes the S3 object opened by doInBackground, if there is one; an IOException on close
		// is swallowed and cancellation continues.
		if (mS3Object != null) {
			try {
				mS3Object.close();
			} catch (IOException e) {
			}
		}

		super.onCancelled();

	}

	@Override
	protected ApiResponseWeatherDto doInBackground(
			final Void... params) {
		ApiResponseWeatherDto dto = null;

		// A null context or a null or empty region code skips every request and returns null,
		// which onPostExecute turns into result false.
		if (mContext != null
				&& !TextUtils.isEmpty(mMetsCode)) {

			String weatherJson = null;
			// When offline, or when getS3Object returns null, the DTO is built from a null JSON
			// string; what that produces is decided by getApiResponseWeatherDto.
			if (CommonUtil.isConnected(mContext) == false) {
				dto =
						TenkiApiManager.getApiResponseWeatherDto(
								mContext, weatherJson);

			} else {


				mS3Object =
						TenkiApiManager.getS3Object(mMetsCode);
				if (mS3Object == null) {
					dto =
							TenkiApiManager.getApiResponseWeatherDto(
									mContext, weatherJson);
				} else {
					weatherJson =
							TenkiApiManager.getWeatherJson(mS3Object);

					dto =
							TenkiApiManager.getApiResponseWeatherDto(
									mContext, weatherJson);
				}
			}

		}

		return dto;

	}

	@Override
	protected void onPostExecute(
			final ApiResponseWeatherDto result) {
		ApiResponseWeatherDto ret = result;
		if (ret == null) {
			ret = new ApiResponseWeatherDto();
			ret.result = false;
		}

		if (mCallback != null) {
			mCallback.onFinishTask(ret);
		}

		if (ret.result) {
			AppWidgetAlarmReceiver.updateAppWidget(
					mContext,
					"jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CHANGE_DISPLAY_WEATHER");
		}
	}


}
