/*
 * Lets the user choose when to be notified: off, on time, 10 minutes, 30 minutes, 1 hour, or the
 * day before. These six rows map to codes 0 to 5, which are stored in UserInfoManager. onResume
 * shows the saved code and sets the title. A tap logs the code, saves it and moves the check mark.
 * Exactly one of the six check views is visible after each valid code, and the rest are INVISIBLE,
 * so each row keeps its space. Adding a row needs a listener in init, a case in onClick and a case
 * in setCheck.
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

public class SettingNotificationTimeFragment extends SettingCommonFragment implements
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both analytics calls run on each creation, before any view exists.
        super.onCreate(savedInstanceState);
        LocalyticsUtil.tagScreen(getParentActivity(), "setting_alarm");
        LocalyticsUtil.tagEvent(getParentActivity(), "setting_alarm_display");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root =
                inflater.inflate(R.layout.setting_menu_notification_time_layout, container, false);
        // init only wires the click listeners; the check marks are set later in onResume.
        init(root);
        return root;
    }

    @Override
    public void onResume() {
        // The check marks are applied here rather than in onCreateView because setCheck uses
        // getView(), which is only set after onCreateView returns.
        super.onResume();

        // 保存されている通知設定を画面に反映する
        setCheck(UserInfoManager.getInstance(getParentActivity()).getSettingNotificationTime());

        setTitle(getString(R.string.label_setting_menu_notification));
    }

    @Override
    public void onClick(View v) {
        // -1 marks "no known row", so a click from any other view id saves and logs nothing.
        int setTime = -1;

        switch (v.getId()) {
            case R.id.notification_menu_off:
                // 通知しない
                setTime = 0;
                break;
            case R.id.notification_menu_ontime:
                // 時間になったらすぐ
                setTime = 1;
                break;
            case R.id.notification_menu_10min:
                // 10分前
                setTime = 2;
                break;
            case R.id.notification_menu_30min:
                // 30分前
                setTime = 3;
                break;
            case R.id.notification_menu_1hour:
                // 1時間前
                setTime = 4;
                break;
            case R.id.notification_menu_day_before:
                // 前日
                setTime = 5;
                break;
            default:
                break;
        }

        // Only codes 0 to 5 from the switch get this far.
        if (setTime >= 0) {
            //ローカルティックス
            Map<String, String> datas = new HashMap<String, String>();
            // The analytics event carries the code as text, for example "2" when the 10 minute row
            // is tapped.
            datas.put("setting", String.valueOf(setTime));
            LocalyticsUtil.tagEvent(getParentActivity(), "setting_alarm_selected", datas);

            // Saved before setCheck, so the next onResume shows the same row that is checked now.
            UserInfoManager.getInstance(getParentActivity()).setSettingNotificationTime(setTime);

            // Updates the marks right away instead of waiting for onResume.
            setCheck(setTime);
        }
    }

    /**
     * 初期設定
     */
    private void init(View parentView) {
        // All six rows share this fragment as listener, and onClick tells them apart by view id.
        parentView.findViewById(R.id.notification_menu_off).setOnClickListener(this);
        parentView.findViewById(R.id.notification_menu_ontime).setOnClickListener(this);
        parentView.findViewById(R.id.notification_menu_10min).setOnClickListener(this);
        parentView.findViewById(R.id.notification_menu_30min).setOnClickListener(this);
        parentView.findViewById(R.id.notification_menu_1hour).setOnClickListener(this);
        parentView.findViewById(R.id.notification_menu_day_before).setOnClickListener(this);
    }

    /**
     * Shows the check for the given code and hides the other five; a code outside 0 to 5 falls to
     * default and leaves all marks as they were.
     */
    private void setCheck(int setTime) {
        // Must be called after onCreateView, because this view is the one each case searches.
        View parentView = getView();

        // The cases follow the same codes as onClick: 0 off, 1 on time, 2 ten minutes, 3 thirty
        // minutes, 4 one hour, 5 the day before.
        switch (setTime) {
            case 0: // 通知しない
                // INVISIBLE rather than GONE keeps every row's layout the same whichever row is
                // checked.
                parentView.findViewById(R.id.notification_check_off).setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.notification_check_ontime).setVisibility(
                        View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_10min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_30min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_1hour)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_daybefore).setVisibility(
                        View.INVISIBLE);
                break;
            case 1: // 時間になったらすぐ
                parentView.findViewById(R.id.notification_check_off).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_ontime).setVisibility(
                        View.VISIBLE);
                parentView.findViewById(R.id.notification_check_10min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_30min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_1hour)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_daybefore).setVisibility(
                        View.INVISIBLE);
                break;
            case 2: // 10分前
                parentView.findViewById(R.id.notification_check_off).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_ontime).setVisibility(
                        View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_10min)
                .setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.notification_check_30min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_1hour)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_daybefore).setVisibility(
                        View.INVISIBLE);
                break;
            case 3: // 30分前
                parentView.findViewById(R.id.notification_check_off).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_ontime).setVisibility(
                        View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_10min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_30min)
                .setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.notification_check_1hour)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_daybefore).setVisibility(
                        View.INVISIBLE);
                break;
            case 4: // 1時間前
                parentView.findViewById(R.id.notification_check_off).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_ontime).setVisibility(
                        View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_10min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_30min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_1hour)
                .setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.notification_check_daybefore).setVisibility(
                        View.INVISIBLE);
                break;
            // Code 5 checks the day before row, the last of the six.
            case 5: // 前日
                parentView.findViewById(R.id.notification_check_off).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_ontime).setVisibility(
                        View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_10min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_30min)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_1hour)
                .setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.notification_check_daybefore).setVisibility(
                        View.VISIBLE);
                break;
            // Unknown codes, such as a value saved outside 0 to 5, change no check mark.
            default:
                break;
        }
    }
}
