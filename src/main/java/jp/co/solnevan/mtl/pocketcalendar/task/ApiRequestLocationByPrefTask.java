/*
 * Looks up region information from a prefecture request DTO on a background thread and passes the
 * answer to the optional TaskCallback. When the manager returns null, onPostExecute substitutes an
 * ApiResponseLocationDto with result false, so a callback only needs to check that flag. If no
 * callback was given, the result is dropped.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import jp.co.solnevan.mtl.pocketcalendar.manager.TenkiApiManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByPrefDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * 都道府県情報からの地域情報取得タスク.
 */
public class ApiRequestLocationByPrefTask
	extends CommonUtil.AsyncTaskCompat<ApiRequestLocationByPrefDto,
	Integer, ApiResponseLocationDto> {

	/** コールバックインターフェース. */
	private TaskCallback mCallback;


	/**
	 * Instantiates a new api request location by pref task.
	 *
	 * @param callback the callback
	 */
	public ApiRequestLocationByPrefTask(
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
		final ApiRequestLocationByPrefDto... params) {
		// Only params[0] is read, so execute must be given at least one request DTO; no
		// cancellation check is made here.
		ApiResponseLocationDto result =
				TenkiApiManager.requestLocationByPref(
						params[0]);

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
