/*
 * Settings screen for choosing a daily notification time value: 0 means off, rows named "the_day"
 * carry 5 to 10, and rows named "before_day" carry 19 to 23. onCreateView inflates the layout and
 * makes this fragment the click listener of all twelve rows. onResume reads the saved value from
 * UserInfoManager and shows its check mark. A tap maps the row id to its value, logs it, saves it,
 * moves the check mark, and then rebuilds the alarm: it cancels the old one and schedules a new
 * one unless the value is 0.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;

public class SettingOneDayNotificationFragment extends SettingCommonFragment implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Tagged in onCreate, so the screen view is logged once per fragment creation, not on
        // every return to the screen.
        LocalyticsUtil.tagScreen(getParentActivity(), "alarm_combine");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass result is discarded; only the layout inflated below is returned as this
		// fragment's view.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.setting_menu_one_day_notification_layout, container, false);
		init(view);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// Reloading in onResume keeps the check mark matching the saved value each time the screen
    	// reappears; getView() is already non-null here because onCreateView has returned.
    	setCheck(UserInfoManager.getInstance(getParentActivity()).getSettingOneDayNotificationTime());
		
		// タイトルをセット
		setTitle(getString(R.string.label_setting_menu_one_day_notification));
	}
	
	@Override
	public void onClick(View view) {
		// -1 acts as a sentinel: a clicked id that matches no case keeps it negative, so the block
		// below neither saves nor reschedules.
		int setTime = -1;
		switch(view.getId()){
		case R.id.one_day_notification_menu_off:
			setTime = 0;
			break;
		case R.id.one_day_notification_menu_the_day_10:
			setTime = 10;
			break;
		case R.id.one_day_notification_menu_the_day_9:
			setTime = 9;
			break;
		case R.id.one_day_notification_menu_the_day_8:
			setTime = 8;
			break;
		case R.id.one_day_notification_menu_the_day_7:
			setTime = 7;
			break;
		case R.id.one_day_notification_menu_the_day_6:
			setTime = 6;
			break;
		case R.id.one_day_notification_menu_the_day_5:
			setTime = 5;
			break;
		case R.id.one_day_notification_menu_before_day_23:
			setTime = 23;
			break;
		case R.id.one_day_notification_menu_before_day_22:
			setTime = 22;
			break;
		case R.id.one_day_notification_menu_before_day_21:
			setTime = 21;
			break;
		case R.id.one_day_notification_menu_before_day_20:
			setTime = 20;
			break;
		case R.id.one_day_notification_menu_before_day_19:
			setTime = 19;
			break;
		}
		
		// The test is >= 0 rather than > 0 so that choosing "off" (0) is still saved and still
		// cancels the alarm.
		if(setTime >= 0){
			UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
			
			Map<String, String> options = new HashMap<String, String>();
			// The analytics option carries the chosen value as text; picking the before_day_21 row
			// sends "21".
			options.put("setting", String.valueOf(setTime));
			LocalyticsUtil.tagEvent(getParentActivity(), "alarm_combine_selected", options);
			
			// The value is saved before the check mark is redrawn, so a later onResume shows the
			// same row as this tap.
			info.setSettingOneDayNotificationTime(setTime);
			setCheck(setTime);
			
			// The old alarm is always removed first, so the previous schedule is cleared before a
			// new one is set; for 0 nothing is scheduled afterward, which leaves the notification
			// off.
			NotificationUtil.removeAlarm(getParentActivity(), NotificationUtil.ONE_DAY_NOTIFICATION_ALARM_ID);
			if(setTime != 0){
				NotificationUtil.setOneDayNotification(getParentActivity(), setTime);
			}
			
		}
	}
	
	/**
	 * Each row must be registered here to reach onClick, and each id must exist in the inflated
	 * layout, because findViewById returning null would throw at setOnClickListener.
	 */
	private void init(View view){
		// クリックリスナーをセット
		view.findViewById(R.id.one_day_notification_menu_off).setOnClickListener(this);
		
		view.findViewById(R.id.one_day_notification_menu_the_day_10).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_the_day_9).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_the_day_8).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_the_day_7).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_the_day_6).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_the_day_5).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_before_day_23).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_before_day_22).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_before_day_21).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_before_day_20).setOnClickListener(this);
		view.findViewById(R.id.one_day_notification_menu_before_day_19).setOnClickListener(this);
		
	}
	
	/**
	 * 選択中の通知時刻にだけチェックを表示する
	 * @param setTime 通知時刻（0はオフ）
	 */
	private void setCheck(int setTime){
		// setCheck is only called from onResume and onClick, both after onCreateView, so the root
		// view exists.
		View parentView = getView();
		
		// Every mark is hidden before one is shown, so at most one row is checked.
		parentView.findViewById(R.id.notification_check_off).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_the_day_10).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_the_day_9).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_the_day_8).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_the_day_7).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_the_day_6).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_the_day_5).setVisibility(View.INVISIBLE);
		
		parentView.findViewById(R.id.notification_check_before_day_23).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_before_day_22).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_before_day_21).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_before_day_20).setVisibility(View.INVISIBLE);
		parentView.findViewById(R.id.notification_check_before_day_19).setVisibility(View.INVISIBLE);
		
		// A saved value outside these cases, such as 11, leaves every check mark hidden.
		switch(setTime){
		case 0:
			parentView.findViewById(R.id.notification_check_off).setVisibility(View.VISIBLE);
			break;
		case 10:
			parentView.findViewById(R.id.notification_check_the_day_10).setVisibility(View.VISIBLE);
			break;
		case 9:
			parentView.findViewById(R.id.notification_check_the_day_9).setVisibility(View.VISIBLE);
			break;
		case 8:
			parentView.findViewById(R.id.notification_check_the_day_8).setVisibility(View.VISIBLE);
			break;
		case 7:
			parentView.findViewById(R.id.notification_check_the_day_7).setVisibility(View.VISIBLE);
			break;
		case 6:
			parentView.findViewById(R.id.notification_check_the_day_6).setVisibility(View.VISIBLE);
			break;
		case 5:
			parentView.findViewById(R.id.notification_check_the_day_5).setVisibility(View.VISIBLE);
			break;
		case 19:
			parentView.findViewById(R.id.notification_check_before_day_19).setVisibility(View.VISIBLE);
			break;
		case 20:
			parentView.findViewById(R.id.notification_check_before_day_20).setVisibility(View.VISIBLE);
			break;
		case 21:
			parentView.findViewById(R.id.notification_check_before_day_21).setVisibility(View.VISIBLE);
			break;
		case 22:
			parentView.findViewById(R.id.notification_check_before_day_22).setVisibility(View.VISIBLE);
			break;
		case 23:
			parentView.findViewById(R.id.notification_check_before_day_23).setVisibility(View.VISIBLE);
			break;
		}
	}
}
