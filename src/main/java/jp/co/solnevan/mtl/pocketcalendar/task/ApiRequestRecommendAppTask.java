/*
 * Fetches recommended-app information, including download page URLs, through ApiManager on a
 * background thread and reports it to a TaskCallback. The context given to the constructor is kept
 * in a field and used for the request in doInBackground, so the task holds that context until it
 * finishes. A null response becomes a DTO with result false before the callback runs, and a null
 * callback skips the report.
 */
package jp.co.solnevan.mtl.pocketcalendar.task;

import android.content.Context;

import jp.co.solnevan.mtl.pocketcalendar.manager.ApiManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseRecommendAppDto;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * おすすめアプリ情報、DLページURL取得Taskクラス.
 */
public class ApiRequestRecommendAppTask extends
		CommonUtil.AsyncTaskCompat<ApiRequestDto,
		Integer, ApiResponseRecommendAppDto> {

    /** コールバックインターフェース. */
    private TaskCallback mCallback;

    /** コンテキスト. */
    private Context mContext;


    /**
     * コールバックインターフェース.
     */
    public interface TaskCallback {

        /**
         * task終了時コールバックメソッド.
         *
         * @param response レスポンスDTO
         */
        public void onFinishTask(ApiResponseRecommendAppDto response);

    }

    /**
     * Instantiates a new api request recommend app task.
     *
     * @param context 呼び出し元コンテキスト
     * @param callback コールバックインターフェース
     */
    public ApiRequestRecommendAppTask(
    		final Context context,
    		final TaskCallback callback) {
        mCallback = callback;
        mContext = context;
    }

    @Override
    protected ApiResponseRecommendAppDto doInBackground(
    		final ApiRequestDto... params) {

    	// Only the first request DTO in params is used, so execute must be given at least one.
    	ApiResponseRecommendAppDto result = ApiManager.getRecommendApps(
    			mContext, params[0]);
        return result;
    }

    @Override
    protected void onPostExecute(final ApiResponseRecommendAppDto result) {
    	ApiResponseRecommendAppDto ret = result;
        if (null == ret) {
            ret = new ApiResponseRecommendAppDto();
            ret.result = false;
        }
        if (null != mCallback) {
            mCallback.onFinishTask(ret);
        }
    }
}
