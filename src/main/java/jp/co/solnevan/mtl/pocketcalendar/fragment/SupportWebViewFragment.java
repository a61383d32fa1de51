/*
 * Shows a web page whose title and address come from the fragment arguments, loading it a short
 * moment after the view is created and only when the device is online. The WebViewClient sends
 * each link navigation through checkBeforeUrlLoading, which hands some links to in-app actions or
 * other apps, shows progress while pages load and turns load errors into a dialog. Both dialogs,
 * 1100 when offline and 1101 on a load error, return to the previous fragment from their positive
 * button.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.RatingDialogInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;


public class SupportWebViewFragment extends CommonFragment
									implements MessageFragmentDialog.onClickDialogButtonListener {
	public static final String TAG = SupportWebViewFragment.class.getSimpleName();
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL   = "url";

	private String mTitle;
	private String mUrl;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both fields are read once here; onCreateView uses mTitle for the header and the delayed
		// load uses mUrl.
		if (getArguments() != null){
			mTitle = getArguments().getString(KEY_TITLE);
			mUrl   = getArguments().getString(KEY_URL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setTitle(mTitle);

		View view = inflater.inflate(R.layout.webview_layout, container, false);
		initWebView(view);

		// The load runs 50 ms later on the main thread and is skipped if the activity is gone or
		// finishing; when offline, dialog 1100 appears instead of a page.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getParentActivity();
				if (activity != null && !activity.isFinishing()) {
					boolean connect = CommonUtil.isConnected(getParentActivity());
					if (connect) {
						mWebView.loadUrl(mUrl);

					} else {
						showFragmentDialog(1100, SupportWebViewFragment.this);
					}
				}
			}
		}, 50);
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(View view) {
		mWebView = (WebView)view.findViewById(R.id.webview);
		// The custom client is set before any load so link navigations pass through
		// checkBeforeUrlLoading.
		mWebView.setWebViewClient(createWebViewClient());

		// javascriptを有効にする
		mWebView.getSettings().setJavaScriptEnabled(true);

		// フォーカスを取得する
		mWebView.requestFocus(View.FOCUS_DOWN);
	}

	/**
	 * URL読み込み前のチェック。こちらで処理した場合はtrueを返す
	 * @param url
	 */
	private boolean checkBeforeUrlLoading(String url) {
		boolean isInterrupt = false;
        // Returns true when the link was handled here and the WebView must not load it. A null url
        // and the bundled usage page itself load in place. Only when this fragment was opened on
        // the usage page are the survey, privacy and support-mail links handed to
        // RatingDialogInfoManager.
        if (url != null && !url.equals("file:///android_asset/html/app/usage/usage_Android_ja.html")) {
            if (mUrl.equals("file:///android_asset/html/app/usage/usage_Android_ja.html")) {
                if (url.equals("https://questant.jp/q/SURVEY_ID")) {
                    // サポートリクエストタップ
                    // localyticsにタグ計測
                    LocalyticsUtil.tagEvent(getParentActivity(), "support_request_tapped");
                    RatingDialogInfoManager.getInstance(getParentActivity()).goToQuestant(getParentActivity());
                    return true;
                }
                if (url.equals("file:///android_asset/html/privacy.html")) {
                    // サポートプライバシーポリシー
                    // localyticsにタグ計測
                    LocalyticsUtil.tagEvent(getParentActivity(), "support_privacy_policy");
                    RatingDialogInfoManager.getInstance(getParentActivity()).goToPrivacyPolicy(getParentActivity());
                    return true;
                }
                if (url.startsWith("mailto:support@help.example")) {
                    // サポートレポートタップ
                    // localyticsにタグ計測
                    LocalyticsUtil.tagEvent(getParentActivity(), "support_report_tapped");
                    RatingDialogInfoManager.getInstance(getParentActivity()).sendMail(getParentActivity());
                    CloseSystemDialogsReceiver.setOtherAppsAndWaitEnd(getContext(), true);
                    return true;
                }
            }
            // The survey link outside the usage page falls through to false and loads in place.
            // The home address, with or without a trailing slash, pops this fragment; the bundled
            // terms page loads in place; anything else goes to another app through ACTION_VIEW.
            // Example: an https link tapped on the usage page matches none of the checks above and
            // is neither the home address nor the terms page, so it opens externally and the
            // method returns true.
            if (!url.equals("https://questant.jp/q/SURVEY_ID")) {
                if (url.equals("http://home.example") ||
                    url.equals("http://home.example/")) {

						prevFragment();
						isInterrupt = true;
                } else if (!url.equals("file:///android_asset/html/app/lp/terms.html")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    isInterrupt = true;
                }
            }
		}
		return isInterrupt;
	}


	/**
	 * WebViewClientを生成
	 *
	 * @return
	 */
	private WebViewClient createWebViewClient(){
		return new WebViewClient(){

			//ページロード時
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link handled here stops the load; otherwise the default decision applies.
				return checkBeforeUrlLoading(url) || super.shouldOverrideUrlLoading(view, url);
			}

            //ページ読み込み開始
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showMaterialProgress();
            }

			// Hiding the WebView doubles as a once-only marker: later errors find it INVISIBLE and
			// show no second dialog 1101.
			private void showErrorDialog() {
				if (mWebView.getVisibility() != View.INVISIBLE) {
					mWebView.setVisibility(View.INVISIBLE);
					hideMaterialProgress();
					showFragmentDialog(1101, SupportWebViewFragment.this);
				}
			}

            //ページエラー発生時(API23以上)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures count here, so a broken image or script inside a page
				// shows no dialog.
				if (request.isForMainFrame()) {
					showErrorDialog();
				}
				super.onReceivedError(view, request, error);
			}

			//ページエラー発生時(API23未満)
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// This older callback has no request to test, so each error reported through it
				// goes to showErrorDialog.
				showErrorDialog();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

            //ページ読み込み完了
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // プログレスを非表示
                hideMaterialProgress();
            }
		};
	}


	/**
	 * ダイアログのポジティブボタン押下時の処理
	 */
	@Override
	public void onClickPositiveButton(int id) {
		Activity activity = getParentActivity();
		// Both dialogs go back only while the activity is alive and not finishing; other ids do
		// nothing.
		if (activity != null && !activity.isFinishing()){
			switch (id) {
			case 1100:
			case 1101:
				prevFragment();
				break ;
			}
		}
	}

	@Override
	public void onClickNegativeButton(int id) {
	}

	@Override
	public ListView createEventOperationsList(int id, ListView listview) {
		return null;
	}

	@Override
	public void onCancel(int id) {
	}

	@Override
	public void onClickNeutralButton(int id) {
	}
}
