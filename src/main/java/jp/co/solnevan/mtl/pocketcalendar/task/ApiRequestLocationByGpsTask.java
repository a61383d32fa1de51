/*
 * Looks up region information from a latitude/longitude request DTO off the main thread and hands
 * the response to an optional TaskCallback. A missing response is replaced by a DTO with result
 * false, so the callback never receives null and only has to check that flag.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import jp.co.solnevan.mtl.pocketcalendar.manager.TenkiApiManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByGpsDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * 緯度経度からの地域情報取得タスク.
 */
public class ApiRequestLocationByGpsTask
	extends CommonUtil.AsyncTaskCompat<ApiRequestLocationByGpsDto,
	Integer, ApiResponseLocationDto> {

	/** コールバックインターフェース. */
	private TaskCallback mCallback;


	/**
	 * Instantiates a new api request location by gps task.
	 *
	 * @param callback the callback
	 */
	public ApiRequestLocationByGpsTask(
		final TaskCallback callback
		) {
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
		public void onFinishTask(ApiResponseLocationDto response);
	}



	@Override
	protected ApiResponseLocationDto doInBackground(
		final ApiRequestLocationByGpsDto... params) {
		// Only the first DTO in params is read, so execute must be given at least one request.
		ApiResponseLocationDto result = TenkiApiManager.requestLocationByGps(
				params[0]);
		// A response that arrives after the task was cancelled is discarded as null.
		if (isCancelled()) {
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(
		final ApiResponseLocationDto result) {
		ApiResponseLocationDto ret = result;
		if (result == null) {
			ret = new ApiResponseLocationDto();
			ret.result = false;
		}

		if (mCallback != null) {
			mCallback.onFinishTask(ret);
		}
	}
}
