/*
 * Builds the support menu screen, where five rows lead to the guide, backup, help, terms and
 * license screens, and the app version is shown. onCreateView inflates the layout and init
 * registers this fragment as the click listener for every row. onClick guards navigation with the
 * shared Exclusive lock and flag, so only one tap opens a screen until onResume clears the flag
 * again. The help and terms rows open a web view fragment, passing a title and a local asset URL
 * as arguments, and record a Localytics screen tag.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

/**
 * サポート画面
 */
public class SettingSupportFragment extends SettingCommonFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_support_layout, container, false);
		init(view);
		return view;
	}

	@Override
	public void onResume() {
		// Clearing the flag when this screen comes back re-enables the menu; without it, every tap
		// after the first navigation would be ignored.
		Exclusive.mOnClickExclusiveSupportFlag = false;
		super.onResume();
		//localytics計測
		LocalyticsUtil.tagScreen(getParentActivity(), "support");
	}

	@Override
	public void onClick(View v) {
		// A second tap that arrives before the screen changes finds the flag already true under
		// the lock and is dropped; the flag stays true until onResume.
		synchronized (Exclusive.mOnClickExclusiveLock) {
			if (!Exclusive.mOnClickExclusiveSupportFlag) {
				Exclusive.mOnClickExclusiveSupportFlag = true;
				switch (v.getId()) {
	        		case R.id.support_menu_guide:
	        			nextFragment(new SupportGuideFragment());
	        			break;
	        		case R.id.support_menu_backup:
	        			nextFragment(new SupportBackupFragment(), SupportBackupFragment.TAG);
	        			break;
	        		case R.id.support_menu_help:
						// The web view fragment receives its title and page under the keys title
						// and url.
						Fragment newfragment = new SupportWebViewFragment();
						Bundle args = new Bundle();
						args.putString("title", getString(R.string.label_support_menu_help));
						args.putString("url", "file:///android_asset/html/app/usage/usage_Android_ja.html");
						newfragment.setArguments(args);
						nextFragment(newfragment);
					  //localytics計測
					  LocalyticsUtil.tagScreen(getParentActivity(), "help");
	        			break;
	        		case R.id.support_menu_agreement:
						newfragment = new SupportWebViewFragment();
						args = new Bundle();
						args.putString("title", getString(R.string.label_support_menu_agreement));
						args.putString("url", "file:///android_asset/html/app/lp/terms.html");
						newfragment.setArguments(args);
	        			nextFragment(newfragment);
						  //localytics計測
						  LocalyticsUtil.tagScreen(getParentActivity(), "terms");
	        			break;
	        		case R.id.support_menu_license:
	        			nextFragment(new SupportLicenseFragment());
	        			break;
	        		// An unknown id clears the flag again so that it does not block later taps.
	        		default:
	        			Exclusive.mOnClickExclusiveSupportFlag = false;
					break;
	      			}
			}
		}
		
	}

	/**
	 * Must run on the inflated view before it is returned, because it looks up each row and the
	 * version text by id inside that view.
	 */
	private void init(View view) {
		view.findViewById(R.id.support_menu_guide).setOnClickListener(this);
		view.findViewById(R.id.support_menu_backup).setOnClickListener(this);
		view.findViewById(R.id.support_menu_help).setOnClickListener(this);
		view.findViewById(R.id.support_menu_agreement).setOnClickListener(this);
		view.findViewById(R.id.support_menu_license).setOnClickListener(this);
		
		TextView textView = (TextView) view.findViewById(R.id.support_menu_ver_textiew);
		textView.setText(CommonUtil.getVersionName(getParentActivity()));
		setTitle(getString(R.string.label_setting_menu_support));
	}

	/**********************************************************
	 * 以下使用していません
	 **********************************************************/
	private void sendMail() {
		// Builds an ACTION_SENDTO mail intent whose subject embeds the app version, the device
		// name and the OS release.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:support@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format("【PocketCal】 お問い合わせ(%s, %s, %s)", CommonUtil.getVersionName(getParentActivity()), Build.DEVICE, Build.VERSION.RELEASE));
		startActivity(intent);
	}

}
