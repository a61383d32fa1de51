/*
 * Shows one list that holds both calendars and color categories, and stores which one the user
 * picks. View creation posts work to a Handler that syncs the calendar list, or clears it when
 * calendar permissions are missing, and then builds the list. Tapping a calendar stores type 0
 * with its mId, and tapping a category stores type 1 with its id. Both values go to
 * UserInfoManager, and the adapter moves the check mark to the tapped item.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.SettingFirstCalendarAdapter;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.ColorListData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

public class SettingFirstCalendarFragment extends SettingCommonFragment implements
        AdapterView.OnItemClickListener {

    private SettingFirstCalendarAdapter mAdapter;

    /**
     * Created in onCreateView and used only to defer syncCalendar's work.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalyticsUtil.tagScreen(getParentActivity(), "default");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHandler = new Handler();
        View root =
                inflater.inflate(R.layout.setting_first_calendar_layout, container, false);
        // The work is posted rather than run here because initViews reads getView(), which only
        // returns the root once onCreateView has returned.
        syncCalendar();
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // ユーザ情報のインスタンスを取得
        UserInfoManager userInfo = UserInfoManager.getInstance(getParentActivity());
        // リストから選択された情報を取得
        Object data = mAdapter.getItem(position);
        // なお、カレンダー、カテゴリーに関わらず、
        // 1つのリストが返っているので、instanceofで条件分岐
        int type;
        // Holds the calendar's mId or the category's id, depending on which branch matches.
        int dataId;
        Map<String, String> datas = new HashMap<String, String>();
        // The adapter returns items of both kinds from one list, so the item's class decides
        // whether a calendar (type 0) or a category (type 1) was tapped.
        if (data instanceof CalendarEntity) {
            // カレンダーの選択
            type = 0;
            dataId = ((CalendarEntity) data).mId;
            datas.put("setting", "0");
        } else if (data instanceof ColorEntity) {
            // カテゴリーの選択
            type = 1;
            dataId = ((ColorEntity) data).id;
            datas.put("setting", "1");
        } else {
            // Any other item type returns without logging or saving.
            return;
        }
        // The analytics value is the type as a string: "0" for a calendar, "1" for a category.
        LocalyticsUtil.tagEvent(getParentActivity(), "setting_default_selected", datas);

        // 選択された情報を保存
        userInfo.setFirstCalendarType(type);
        // Type and id are stored together because the id only makes sense with its type.
        userInfo.setFirstCalendarId(dataId);
        // 表示更新
        mAdapter.setCheckPos(type, dataId);
    }

    /**
     * 表示情報の初期化
     *
     * @param view
     */
    private void initViews(View view) {
        ListView lvList = (ListView) view.findViewById(R.id.listview);
        lvList.setOnItemClickListener(this);

        // Categories go in through the constructor and calendars are added afterwards; only
        // calendars that are both syncable and editable are listed.
        mAdapter =
                new SettingFirstCalendarAdapter(getParentActivity(), new ColorListData(
                        getParentActivity()).getColorList());
        mAdapter.setCalendarItemList(new CalendarListData(getParentActivity())
        .getCalendarListSyncableAndEditable());
        lvList.setAdapter(mAdapter);

        // タイトルの初期化
        setTitle(getString(R.string.label_setting_menu_init_setting_calendar));
    }

    private void syncCalendar() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without calendar permissions the stored calendar list is cleared instead of
                // synced, so the list built next has no calendars from the device.
                if (CommonUtil.hasCalendarPermissions(SettingFirstCalendarFragment.this.getContext())) {
                    GoogleCalendarManager.syncCalendarList(SettingFirstCalendarFragment.this.getContext());
                } else {
                    GoogleCalendarManager.clearCalendarList(SettingFirstCalendarFragment.this.getContext());
                }
                // Runs after the sync or clear, so the adapter reads the updated calendar list.
                initViews(SettingFirstCalendarFragment.this.getView());
            }
        }, 0);
    }

}
