/*
 * Reacts to the outcome of sending one feedback request and keeps a queue of pending requests
 * moving. The task calls onSuccess or onError, and both go through sendNext. sendNext removes the
 * finished request from the shared list mParams and hands the rest to FeedbackUtil.sendFirstParam,
 * so requests go out one after another. Only timeout, network and unknown failures are appended to
 * mFeedbackFile. Once the list is empty and that file still needs resending, an activity lifecycle
 * listener is registered to retry the saved requests.
 */
package calvizo.sds.ws.callback.feedback;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.List;

import calvizo.core.util.ConfigUtil;
import calvizo.sds.util.FeedbackUtil;
import calvizo.sds.ws.callback.TaskCallback;
import calvizo.sds.ws.dto.feedback.FeedbackRequestDto;
import calvizo.sds.ws.dto.feedback.FeedbackResponseDto;
import calvizo.sds.ws.task.feedback.FeedbackSendingTask;

/**
 * ご意見送信のTaskCallback実装クラスです。<br>
 * 送信成功時処理、送信失敗時処理を実装しています。
 */
public class FeedbackCallback implements TaskCallback<FeedbackResponseDto> {

	/**
	 * アプリケーションコンテキスト
	 */
	private final Application mApplication;

	/**
	 * 送信できなかった場合に履歴を保存するファイルオブジェクト
	 */
	private final File mFeedbackFile;

	/**
	 * 送信したパラメーター
	 */
	private final FeedbackRequestDto mParam;

	/**
	 * 送信予定だったパラメーターのリスト
	 */
	private final List<FeedbackRequestDto> mParams;

	/**
	 * URL
	 */
	private final String mUrl;

	/**
	 * コンストラクタ。
	 * @param application アプリケーションコンテキスト
	 * @param feedbackFile 送信できなかった場合に履歴を保存するファイルオブジェクト
	 * @param param 送信するパラメーター
	 * @param params 送信予定だったパラメーターのリスト
	 * @param url URL
	 */
	public FeedbackCallback(Application application, File feedbackFile, FeedbackRequestDto param, List<FeedbackRequestDto> params, String url) {
		this.mApplication = application;
		this.mFeedbackFile = feedbackFile;
		this.mParam = param;
		// Held by reference and shrunk by sendNext, so the caller's list sees every removal.
		this.mParams = params;
		this.mUrl = url;
	}

	/**
	 * 送信成功時処理
	 */
	@Override
	public void onSuccess(FeedbackResponseDto result) {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "ご意見送信成功");
		}
		sendNext();
	}

	/**
	 * 送信失敗時処理
	 */
	@Override
	public void onError(int errorCode) {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "ご意見送信エラー");
		}
		// 通信起因のエラーのみ次回送信のために保存する
		if (errorCode == FeedbackSendingTask.ERROR_TIMEOUT
				|| errorCode == FeedbackSendingTask.ERROR_NETWORK
				|| errorCode == FeedbackSendingTask.ERROR_UNKNOWN) {
			// Other codes, such as the parser's ERROR_API (-103) or ERROR_PARSE (-104), match none
			// of these, so the request is dropped rather than saved.
			appendFailedParam();
			if (ConfigUtil.isDebug()) {
				Log.d("r2core", "データ不正ではないので次回送信のためにローカルに保存");
			}
		}
		sendNext();
	}

	/**
	 * キャンセル時はなにもしない
	 */
	@Override
	public void onCancelled() {
		// do nothing.
	}

	/**
	 * 送信できなかったパラメーターをファイルに保存します。
	 */
	private void appendFailedParam() {
		// With no file the failed request is simply not kept.
		if (mFeedbackFile != null)
			FeedbackUtil.appendFeedback(mFeedbackFile, mParam);
	}

	/**
	 * 送信するべき次のパラメーターがあった場合は次のパラメーターを送信を行います。<br>
	 * 次のパラメーターがなく、送信に失敗したパラメーターがある場合はその送信を試みるActivityLifecycleCallbacksを作成し、Applicationに登録します。
	 */
	@SuppressLint("NewApi")
	private void sendNext() {
		// Removing first means the request just handled is not sent again, and the list then holds
		// only requests still to go.
		mParams.remove(mParam);
		if (mParams != null && mParams.size() > 0) {
			FeedbackUtil.sendFirstParam(mApplication, mParams, mFeedbackFile, mUrl);
		} else {
			// registerActivityLifecycleCallbacks exists only from API level 14, hence the version
			// check; on older devices nothing is registered here.
			if (FeedbackUtil.isRequiredResending(mFeedbackFile) && Build.VERSION.SDK_INT >= 14)
				mApplication.registerActivityLifecycleCallbacks(new FeedbackResendingActivityLifecycleCallbacks(mFeedbackFile));
		}
	}
}
