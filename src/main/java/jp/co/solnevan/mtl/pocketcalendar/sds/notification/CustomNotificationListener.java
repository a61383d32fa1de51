/*
 * Shows at most one MessageFragmentDialog per onNotify call and routes its button results. Version
 * entries come first: code "9" stop-service, then "2" forced upgrade, then "1" normal upgrade.
 * Only when no version dialog is shown does it fall back to the first notice, and the
 * OnCallAfterNotificationListener runs when nothing is shown or a dialog's flow ends. Dialog ids
 * 4000, 4100, 4101 and 4102 link each dialog to its branch in the button callbacks. The "sds"
 * preferences keep the declined version under "notified" and the confirmed notice number under
 * "info_number". The fragment manager, listener and pending version are static, so the last
 * constructor or setter call applies to all instances.
 */
package jp.co.solnevan.mtl.pocketcalendar.sds.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog.onClickDialogButtonListener;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

import calvizo.sds.notification.DefaultNotificationListener;
import calvizo.sds.util.NotificationUtil;
import calvizo.sds.util.NotificationUtil.AppNotificationInfo;
import calvizo.sds.util.NotificationUtil.AppVersionInfo;

public class CustomNotificationListener extends DefaultNotificationListener
		implements onClickDialogButtonListener {

	public static final String TAG = CustomNotificationListener.class.getSimpleName();
	/**
	 * Returned by getVersion when no declined version has been stored.
	 */
	public static final String VERSION_INIT = "0.0.0";
	/**
	 * Property key read from a notice to get its message text.
	 */
	protected static final String PROPERTY_NAME_MESSAGE = "title";
	/**
	 * Preference key that holds the number of the last notice confirmed with OK.
	 */
	protected static final String PREFS_NOTIFIED_INFO_NUMBER = "info_number";

	/**
	 * Version of the normal-upgrade entry last checked, written to preferences by saveAppVersion
	 * when the dialog is declined or cancelled.
	 */
	private static String mAppVersion;
	private static FragmentManager mFragmentManager;
	protected List<AppNotificationInfo> mNotificationInfoList = null;
	/**
	 * Number of the first notice last examined, stored on OK of dialog 4000.
	 */
	private int mInfoNumber;

	/**
	 * Callback that runs once the notification flow has nothing more to show.
	 */
	public interface OnCallAfterNotificationListener {
		void onCallAfterNotification();
	}

	private static OnCallAfterNotificationListener mListener;

	public static void setOnCallAfterNotificationListener(OnCallAfterNotificationListener listener) {
		mListener = listener;
	}

	public CustomNotificationListener(Context context, FragmentManager fragmentManager) {
		super(context);
		mFragmentManager = fragmentManager;
	}

	/**
	 * Only the Japanese label selects Locale.JAPAN; the English label and any other string both
	 * select English.
	 */
	public static void setLocale(final Context context, String locale) {
		if (locale.equals(context.getResources().getString(R.string.label_app_settings_locale_english))) {
			NotificationUtil.setLocale(Locale.ENGLISH);
		} else if (locale.equals(context.getResources().getString(R.string.label_app_settings_locale_japanese))) {
			NotificationUtil.setLocale(Locale.JAPAN);
		} else {
			NotificationUtil.setLocale(Locale.ENGLISH);
		}
	}

	@Override
	public void onNotify(List<AppVersionInfo> versionInfoList, List<AppNotificationInfo> notificationInfoList) {
		// お知らせ保持
		mNotificationInfoList = notificationInfoList;

		// バージョン通知
		boolean called = false;
		// A true result means a dialog is now showing, and its button callbacks take over the rest
		// of the flow.
		called = callVersionNotified(versionInfoList);

		// 通知
		if (!called) {
			called = procNotificationNotified(mNotificationInfoList);
		}

		// The listener runs here only when neither a version dialog nor a notice dialog was shown.
		if (!called && mListener != null) {
			mListener.onCallAfterNotification();
		}
	}

	/**
	 * バージョン通知を表示します。
	 *
	 * @param versionInfoList
	 * @return
	 */
	private boolean callVersionNotified(List<AppVersionInfo> versionInfoList) {

		// An empty list returns false, so onNotify moves on to notices.
		if (!versionInfoList.isEmpty()) {
			AppVersionInfo stopServiceAppVersionInfo = null;
			AppVersionInfo forceUpgradeAppVersionInfo = null;
			AppVersionInfo normalUpgradeAppVersionInfo = null;
            // The first "9" ends the scan at once; otherwise the first "2" and the first "1" are
            // kept. Example: codes "1","2","1" keep the second entry as forced and the first as
            // normal, and the forced one wins; codes "2","9" give stop-service.
            for (AppVersionInfo versionInfo : versionInfoList) {
                // アップデート要否
                String versionUpCd = versionInfo.versionUpCd;

                // 0:バージョンUP不要（スルー）
                // 1:アップデートお願いpu(表示後は、OKorキャンセルでアプトップに戻す)
                // 2:強制アップデート(表示後、OKでストアへ遷移、キャンセル無し)
                // 9:すぐにサービス停止(表示後、OKで終了、キャンセル無し)
            	if ("9".equals(versionUpCd)) {
                    // サービス停止
                    stopServiceAppVersionInfo = versionInfo;
	                break;
                } else if ("2".equals(versionUpCd)) {
                    // 強制アップデート
                    if (forceUpgradeAppVersionInfo == null) {
                    	forceUpgradeAppVersionInfo = versionInfo;
                    }
                } else if ("1".equals(versionUpCd)) {
                    // アップデート
                    if (normalUpgradeAppVersionInfo == null) {
                    	normalUpgradeAppVersionInfo = versionInfo;
                    }
                }
            }

			if (stopServiceAppVersionInfo != null ||
					forceUpgradeAppVersionInfo != null ||
					normalUpgradeAppVersionInfo != null) {

				// Stop-service and forced upgrade clear the check time stamp before showing their
				// dialog; a normal upgrade leaves it unchanged.
				if (stopServiceAppVersionInfo != null) {
					// サービス停止
					NotificationUtil.clearCheckTimeStamp();
					return procStopServiceNotified(versionInfoList, stopServiceAppVersionInfo);

				} else if (forceUpgradeAppVersionInfo != null) {
                    // 強制アップデート
					NotificationUtil.clearCheckTimeStamp();
					return procForceUpgradeNotified(versionInfoList, forceUpgradeAppVersionInfo);

				} else {
					// アップデート
					return procUpgradeNotified(versionInfoList, normalUpgradeAppVersionInfo);
				}

			}
		}
		// Reached when no entry has code 1, 2 or 9.
		return false;
	}

	/**
	 * バージョン保持
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		// Reads the same "sds" file and "notified" key that saveAppVersion writes.
		SharedPreferences preferences = context.getSharedPreferences("sds", Context.MODE_PRIVATE);
		if (preferences == null) {
			return VERSION_INIT;
		}

        return preferences.getString("notified", VERSION_INIT);
    }

	/**
	 * バージョン通知を行う。
	 * サービスは維持する。
	 *
	 * @param versionInfoList
	 * @param appVersionInfo
	 * @return
	 */
	private boolean procUpgradeNotified(List<AppVersionInfo> versionInfoList, AppVersionInfo appVersionInfo) {
		// The upgrade dialog appears only when the offered version differs from the declined one.
		// The default "" makes the first offer always differ. Example: stored "1.2.0" and offered
		// "1.2.0" returns false, so onNotify falls through to notices.
		boolean ret = false;

		SharedPreferences preferences = mContext.getSharedPreferences("sds", Context.MODE_PRIVATE);
        String notifiedVersion = preferences.getString("notified", "");
        // Set before the comparison, so a later decline saves the version just examined.
        mAppVersion = appVersionInfo.version;
        if (!notifiedVersion.equals(mAppVersion)) {
        	ret = true;

			final Resources res = mContext.getResources();

        	// loyticsにより表示Tag追加
        	LocalyticsUtil.tagEvent(mContext, "main_upgrade_pu_display");

            final Bundle bundle = new Bundle();
            bundle.putInt("dialog_id", 4100 /* ダイアログを判定するID */);
            bundle.putInt("dialog_buttons", 2 /* ボタンのレイアウト設定 */);
            bundle.putString("dialog_title_text", res.getString(R.string.popup_sds_update_title)); /* ダイアログのタイトル */
            bundle.putString("dialog_message_text", appVersionInfo.message);
            bundle.putString("dialog_posi_text", res.getString(R.string.popup_sds_update_button_ok)); /* ボタンの文字列 */
            bundle.putString("dialog_nega_text", res.getString(R.string.popup_sds_update_button_cancel)); /* ボタンの文字列 */
            bundle.putInt("dialog_buttons_orientation", 1); /* ボタンのレイアウト設定 */
            // This listener receives the button callbacks, and id 4100 routes them to the
            // normal-upgrade branches.
            MessageFragmentDialog.show(mFragmentManager, bundle, this);
        }

		return ret;
	}

	/**
	 * 強制アップデートを行う.<br>
	 *
	 * @param versionInfoList
	 * @param appVersionInfo
	 * @return
	 */
	private boolean procForceUpgradeNotified(List<AppVersionInfo> versionInfoList, AppVersionInfo appVersionInfo) {

		// Always shows and returns true. No negative text is given, and only the positive callback
		// has a 4101 branch.
		final Resources res = mContext.getResources();

        final Bundle bundle = new Bundle();
        bundle.putInt("dialog_id", 4101 /* ダイアログを判定するID */);
        bundle.putInt("dialog_buttons", 1 /* ボタンのレイアウト設定 */);
        bundle.putString("dialog_title_text", res.getString(R.string.popup_sds_force_update_title)); /* ダイアログのタイトル */
        bundle.putString("dialog_message_text", appVersionInfo.message);
        bundle.putString("dialog_posi_text", res.getString(R.string.popup_sds_force_update_button)); /* ボタンの文字列 */
        MessageFragmentDialog.show(mFragmentManager, bundle, this);

		return true;
	}

	/**
	 * サービス停止を行う。
	 *
	 * @param versionInfoList
	 * @param appVersionInfo
	 * @return
	 */
	private boolean procStopServiceNotified(List<AppVersionInfo> versionInfoList, AppVersionInfo appVersionInfo) {

		// Always shows and returns true; only the positive callback handles 4102.
		final Resources res = mContext.getResources();

        final Bundle bundle = new Bundle();
        bundle.putInt("dialog_id", 4102 /* ダイアログを判定するID */);
        bundle.putInt("dialog_buttons", 1 /* ボタンのレイアウト設定 */);
        bundle.putString("dialog_title_text", res.getString(R.string.popup_sds_stop_service_title)); /* ダイアログのタイトル */
        bundle.putString("dialog_message_text", appVersionInfo.message);
        bundle.putString("dialog_posi_text", res.getString(R.string.popup_sds_stop_service_button)); /* ボタンの文字列 */
        MessageFragmentDialog.show(mFragmentManager, bundle, this);

		return true;
	}

	/**
	 * 通知を行う。
	 *
	 * @param notificationInfoList
	 * @return
	 */
	private boolean procNotificationNotified(List<AppNotificationInfo> notificationInfoList) {
		boolean ret = false;
		// Only the first notice is considered. It is shown when no number is stored (-1) or its
		// number is higher than the stored one. Example: stored 5 and first notice 6 shows it; 5
		// or lower does not. An empty message shows nothing and returns false.
		if (!notificationInfoList.isEmpty() && notificationInfoList.size() > 0) {
			SharedPreferences preferences = mContext.getSharedPreferences("sds", Context.MODE_PRIVATE);
			int infoNumber = preferences.getInt(PREFS_NOTIFIED_INFO_NUMBER, -1);

            // お知らせ
            AppNotificationInfo info = notificationInfoList.get(0);
            // Updated even when the notice is not shown, so the stored value on OK is always from
            // the latest check.
            mInfoNumber = info.number;
            // 前回と異なるか最初の{@code info_number}をチェック
            if (infoNumber < 0 || mInfoNumber > infoNumber) {
                String message = info.getProperty(PROPERTY_NAME_MESSAGE);
                if (message != null && message.length() > 0) {

					final Resources res = mContext.getResources();

                    final Bundle bundle = new Bundle();
                    bundle.putInt("dialog_id", 4000 /* ダイアログを判定するID */);
                    bundle.putInt("dialog_buttons", 1 /* ボタンのレイアウト設定 */);
                    bundle.putString("dialog_title_text", res.getString(R.string.popup_sds_information_Title)); /* ダイアログのタイトル */
                    bundle.putString("dialog_message_text", message);
                    bundle.putString("dialog_posi_text", res.getString(R.string.ok)); /* ボタンの文字列 */
                    MessageFragmentDialog.show(mFragmentManager, bundle, this);

                    ret = true;
                }
            }

		}
		return ret;
	}

	/**
	 * GooglePlayストアに移動します。<br>
	 * 強制利用停止する場合は{@link #callGooglePlay(boolean)}に{@code true}を設定してください。<br>
	 *
	 */
	private void callGooglePlay() {
		// Does not end the app, so the listener runs after showGooglePlay.
		callGooglePlay(false);
	}

	/**
	 * GooglePlayストアに移動します。<br>
	 *
	 * @param killApp
	 *            {@code true}:アプリを終了する、{@code false}:アプリを終了しない
	 */
	private void callGooglePlay(boolean killApp) {
		// After showGooglePlay, either the app is killed or control passes to the listener; it is
		// never both.
		showGooglePlay();
		if (killApp) {
			killApp();
		} else if (mListener != null) {
			mListener.onCallAfterNotification();
		}
	}

	@Override
	public void onClickPositiveButton(int id) {
		switch (id) {
		// OK on the notice stores its number so that notice and any lower-numbered one are skipped
		// later; commit writes synchronously.
		case 4000:
			// 通知リスト
			// 再表示防止処理
			SharedPreferences preferences = mContext.getSharedPreferences("sds", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putInt(PREFS_NOTIFIED_INFO_NUMBER, mInfoNumber);
	        editor.commit();

	        if (mListener != null) {
				mListener.onCallAfterNotification();
			}
			break;
		// OK on the normal upgrade does not save the version, so the same offer appears again on
		// the next onNotify.
		case 4100:
			// アップデート
			// loyticsにより押下Tag追加
			LocalyticsUtil.tagEvent(mContext, "main_upgrade_tapped");

			callGooglePlay();
			break;
		// A forced upgrade opens the store and then kills the app.
		case 4101:
			// 強制アップデート
			callGooglePlay(true);
			break;
		// Stop-service only kills the app.
		case 4102:
			// サービス停止
			killApp();
			break;
		}
	}

	/**
	 * Stores mAppVersion, which the next procUpgradeNotified compares against.
	 */
	private void saveAppVersion() {
		SharedPreferences preferences = mContext.getSharedPreferences("sds", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
		editor.putString("notified", mAppVersion);
		editor.commit();
	}

	@Override
	public void onClickNegativeButton(int id) {
		// Declining the normal upgrade saves its version and then tries the notice dialog, using
		// the list from the latest onNotify; the listener runs only if no notice is shown.
		switch (id) {
		case 4100:
			// アップデート
			// loyticsにより押下Tag追加
			LocalyticsUtil.tagEvent(mContext, "main_not_upgrade_tapped");

			// 再表示防止処理
			saveAppVersion();

            // 通知
            boolean called = procNotificationNotified(mNotificationInfoList);
    		if (!called && mListener != null) {
    			mListener.onCallAfterNotification();
    		}
			break;
		}

	}

	@Override
	public void onClickNeutralButton(int id) {
	}

	@Override
	public void onCancel(int id) {
		// Cancelling saves the version like the negative button, but it goes straight to the
		// listener without checking notices.
		switch (id) {
		case 4100:
			// アップデート
			// loyticsにより押下Tag追加
			LocalyticsUtil.tagEvent(mContext, "main_not_upgrade_tapped");

			// 再表示防止処理
			saveAppVersion();

	        if (mListener != null) {
				mListener.onCallAfterNotification();
			}
			break;
		}
	}

	@Override
	public ListView createEventOperationsList(int id, ListView listView) {
		// Always null; no event-operations list is provided.
		return null;
	}

}
