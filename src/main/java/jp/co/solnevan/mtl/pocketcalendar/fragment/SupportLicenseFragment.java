/*
 * Reuses the web view fragment to show the license page from the app's assets, filling in title
 * and URL before the parent sets itself up.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.os.Bundle;

import jp.co.solnevan.mtl.pocketcalendar.R;

/**
 * オープンソースライセンス画面. ヘルプ・利用規約と同じくアセットのページを表示する.
 */
public class SupportLicenseFragment extends SupportWebViewFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A fresh Bundle replaces any arguments passed in, so this fragment always shows the
		// license page.
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, getString(R.string.layout_label_license));
		args.putString(KEY_URL, "file:///android_asset/html/license.html");
		setArguments(args);
		// The arguments are set first so that they are in place when
		// SupportWebViewFragment.onCreate runs.
		super.onCreate(savedInstanceState);
	}
}
