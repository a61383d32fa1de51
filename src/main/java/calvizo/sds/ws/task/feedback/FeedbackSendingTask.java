/*
 * Posts one feedback request as a form on a background thread and reports the outcome to a
 * FeedbackCallback. The caller supplies the form fields with addParams and then executes the task
 * with the URL as the first argument. doInBackground builds the POST, sends it synchronously with
 * OkHttp and hands the reply text to a FeedbackParser. Back on the main thread, onPostExecute
 * checks the task's own transport error first, then the parser's error code, and calls onSuccess
 * only when both are ERROR_NOTHING. Cancellation is passed straight to the callback.
 */
package calvizo.sds.ws.task.feedback;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.Buffer;

import calvizo.core.util.ConfigUtil;
import calvizo.sds.ws.callback.feedback.FeedbackCallback;
import calvizo.sds.ws.callback.feedback.FeedbackParser;
import calvizo.sds.ws.dto.feedback.FeedbackResponseDto;

/**
 * ご意見送信用のAsyncTask実装クラスです。
 */
public class FeedbackSendingTask extends AsyncTask<String, Void, FeedbackResponseDto> {

	/**
	 * 特に問題なし
	 */
	public static final int	ERROR_NOTHING		= 0;
	/**
	 * ネットワークエラ－
	 */
	public static final int	ERROR_NETWORK		= -101;
	/**
	 * 不明なエラー (WS通信以外でのエラー)
	 */
	public static final int	ERROR_UNKNOWN		= -102;
	/**
	 * タイムアウト
	 */
	public static final int	ERROR_TIMEOUT		= -105;
	
	/**
	 * コールバックオブジェクト
	 */
	private FeedbackCallback 	mCallback;

	/**
	 * パーサー
	 */
	private FeedbackParser		mParser;

	/**
	 * 送信エラーが発生した際のエラーコード
	 */
	private int 				mErrorCode = ERROR_NOTHING;

	/**
	 * 送信するリクエストパラメーター
	 */
	private List<Pair<String, String>> mParams;


	/**
	 * コンストラクタ。
	 * @param callback TaskCallback実装クラス
	 * @param parser ParseCallback実装クラス
	 */
	public FeedbackSendingTask(FeedbackCallback callback, FeedbackParser parser) {
		this.mCallback = callback;
		this.mParser = parser;
	}

	/*
	 * 通信処理を行います。
	 * @param params 0番目の要素にURLが格納されたString配列。
	 */
	@Override
	protected FeedbackResponseDto doInBackground(String... params) {
		// Only params[0] is read; any further arguments are ignored.
		String url = params[0];
		// mParams must already be set through addParams, because createRequest iterates over it.
		Request request = createRequest(url, mParams);
		String result = send(request);
		// An empty reply sets ERROR_NETWORK and replaces any code that send recorded, so a timeout
		// that left result null is reported as ERROR_NETWORK.
		if (TextUtils.isEmpty(result))
			mErrorCode = ERROR_NETWORK;
		// The parser reads the reply, and its error code decides between onSuccess and onError.
		return mParser.parse(result);
	}

	/*
	 * コールバックからonSuccess or onErrorメソッドを呼び出します。
	 */
	@Override
	protected void onPostExecute(FeedbackResponseDto result) {
		// Example: a failed connection leaves mErrorCode at -101 and the callback gets
		// onError(-101); a reply whose status is not OK leaves mErrorCode at 0 but the parser at
		// -103, giving onError(-103).
		if (mErrorCode != ERROR_NOTHING) {
			mCallback.onError(mErrorCode);
		} else if (mParser.getErrorCode() != FeedbackParser.ERROR_NOTHING) {
			mCallback.onError(mParser.getErrorCode());
		} else {
			mCallback.onSuccess(result);
		}
	}

	/**
	 * タスクがキャンセルされた際に呼び出されます。
	 */
	@Override
	protected void onCancelled() {
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so this is the only
		// callback the listener gets then.
		super.onCancelled();
		mCallback.onCancelled();
	}

	/**
	 * ご意見送信リクエストのパラメーターを設定します。
	 */
	public FeedbackSendingTask addParams(List<Pair<String, String>> params) {
		// The first list is adopted as is, not copied, and later calls add into that same list, so
		// the caller's first list grows too; returning this lets the call be chained before
		// execute.
		if (mParams == null) {
			mParams = params;
		} else {
			mParams.addAll(params);
		}
		return this;
	}

	/**
	 * リクエストを生成します。<br>
	 * ご意見収集APIではすべてのパラメーターがPostで送信するため、form形式でのPOST送信を行うためのlistとして、そのlistをbodyにそのままセットします。
	 * @param url URL
	 * @param params 送信するパラメーター
	 * @return ご意見送信API用リクエスト
	 */
	private Request createRequest(String url, List<Pair<String, String>> params) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        StringBuilder debugLog = new StringBuilder();
		for (Pair<String, String> param : params) {
			formBuilder.add(param.first, param.second);
			// debugLog mirrors the fields as name=value pairs joined by &, and is used only for
			// logging.
			debugLog.append(param.first).append("=").append(param.second).append("&");
		}
		if (ConfigUtil.isDebug())
			Log.d("r2core", "送信するパラメータ :\n" + debugLog.substring(0, debugLog.length() - 1).toString());
		// All fields go in a form-encoded POST body; nothing is added to the URL.
		return new Request.Builder().url(url).post(formBuilder.build()).build();
	}


	/**
	 * ＨＴＴＰリクエストを送信します。
	 * @return ＨＴＴＰレスポンス
	 */
	private String send(Request request) {

		String result = null;
		try {
			// リクエスト情報のログ出力
			if (ConfigUtil.isDebug()) {
				Log.d("r2core", "ご意見収集情報を送信します。");
				Log.d("r2core", "送信先: " + request.url().uri());
				Log.d("r2core", "送信内容:\n" + bodyAsString(request.body()));
				Headers headers = request.headers();
				for (int i = 0, size = headers.size(); i < size; i++) {
					Log.d("r2core", "リクエストヘッダ : " + headers.name(i) + "=" + headers.value(i));
				}
			}

            // A fresh client is built for each send with a 30-second read timeout; execute blocks,
            // which is why this runs inside doInBackground.
            OkHttpClient client = new OkHttpClient();
            OkHttpClient.Builder newBuilder = client.newBuilder().readTimeout(30L, TimeUnit.SECONDS);
            client = newBuilder.build();
            Response response = client.newCall(request).execute();
			// The HTTP status is not checked, so a body sent with an error status is passed to the
			// parser like any other reply.
			result = response.body().string();

			// WSからのhttpレスポンス受信
			if (ConfigUtil.isDebug()) {
				Log.d("r2core", "ご意見収集情報送信のレスポンスを受信しました。");
				Headers responseHeaders = response.headers();
				for (int i = 0, size = responseHeaders.size(); i < size; i++) {
					Log.d("r2core", "レスポンスヘッダ : " + responseHeaders.name(i) + "=" + responseHeaders.value(i));
				}
				Log.d("r2core", result);
			}

		} catch (IllegalStateException e) {
			// An IllegalStateException leaves mErrorCode unchanged; the null result then makes
			// doInBackground set ERROR_NETWORK.
			if (ConfigUtil.isDebug())
				Log.e("r2core", e.getMessage(), e);
		} catch (SocketTimeoutException e) {
			mErrorCode = ERROR_TIMEOUT;
			if (ConfigUtil.isDebug())
				Log.e("r2core", e.getMessage(), e);
		} catch (Exception e) {
			// Any other failure, including an IOException from execute and the RuntimeException
			// from bodyAsString, sets ERROR_UNKNOWN; when this happens before result is read,
			// doInBackground then replaces it with ERROR_NETWORK.
			mErrorCode = ERROR_UNKNOWN;
			if (ConfigUtil.isDebug())
				Log.e("r2core", e.getMessage(), e);

		}
		return result;
	}

    /**
     * Copies the request body into an okio Buffer and reads it back as UTF-8 text for the debug
     * log; an IOException is rethrown unchecked.
     */
    private static String bodyAsString(RequestBody requestBody) {
        try {
            Buffer buffer = new Buffer();
            RequestBody copy = requestBody;
            copy.writeTo(buffer);
            return buffer.readString(Util.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
