/*
 * Turns the feedback service's JSON reply into a FeedbackResponseDto and records an error code
 * that FeedbackSendingTask reads after parse to choose between success and error. The reply must
 * hold a results object with api_version, results_available, results_returned, results_start and
 * status. A status other than OK marks an API error while still returning the filled DTO.
 */
package calvizo.sds.ws.callback.feedback;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import calvizo.core.util.ConfigUtil;
import calvizo.core.util.StringUtil;
import calvizo.sds.ws.callback.ParseCallback;
import calvizo.sds.ws.dto.feedback.FeedbackResponseDto;

/**
 * ご意見収集ＷＳ用ParseCallbackです。<br>
 * ＷＳのレスポンスを解析し、エラーコードをセットします。
 */
public class FeedbackParser implements ParseCallback<FeedbackResponseDto> {

	/**
	 * エラーなし
	 */
	public static final int	ERROR_NOTHING = 0;
	/**
	 * 不明なエラー (WS通信以外でのエラー)
	 */
	public static final int	ERROR_UNKNOWN = -102;
	/**
	 * API経由でのWS内部エラー
	 */
	public static final int ERROR_API	  = -103;
	/**
	 * パースエラー
	 */
	public static final int ERROR_PARSE		= -104;

	/**
	 * 解析結果から判断したエラーコード
	 */
	private int	errorCode = ERROR_NOTHING;

	@Override
	public FeedbackResponseDto parse(String response) {
		FeedbackResponseDto result = null;

		// An empty or null reply gives ERROR_UNKNOWN and a null result; the task has already
		// flagged ERROR_NETWORK in that case and checks its own code first.
		if (StringUtil.isEmpty(response)) {
			errorCode = ERROR_UNKNOWN;
		} else {
			try {
				JSONObject resultObject = new JSONObject(response).getJSONObject("results");
				result = new FeedbackResponseDto();

				result.apiVersion = resultObject.getString("api_version");
				result.resultsAvailable = resultObject.getInt("results_available");
				result.resultsReturned = resultObject.getInt("results_returned");
				result.resultsStart = resultObject.getInt("results_start");
				result.status = resultObject.getString("status");

				if (!StringUtil.equals(result.status, "OK")) {
					// ステータスがOKでなければエラーコードをセット
					errorCode = ERROR_API;
				}

				// isNull is true both when message is absent and when it is JSON null, so message
				// stays unset in either case.
				if (!resultObject.isNull("message")) {
					result.message = resultObject.getString("message");
					if (ConfigUtil.isDebug()) {
						Log.d("r2core", "ご意見送信エラーメッセージあり : " + result.message);
					}
				}

			} catch (JSONException e) {
				if (ConfigUtil.isDebug()) {
					Log.e("r2core", "レスポンスjsonのパースに失敗しました。 ", e);
				}
				// A missing key or wrong type in any required field lands here, and the partly
				// filled DTO is discarded.
				errorCode = ERROR_PARSE;
				result = null;
			}
		}
		return result;
	}

	@Override
	public int getErrorCode() {
		// parse only ever sets error values and never resets to ERROR_NOTHING, so an instance used
		// again keeps an earlier error.
		return errorCode;
	}
}
