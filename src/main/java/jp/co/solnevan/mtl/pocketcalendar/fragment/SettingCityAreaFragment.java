/*
 * Shows the cities of one prefecture, fetched from the server for the prefecture code passed in
 * the arguments, and saves the city the user taps. The request is started from onCreateView when
 * the device is connected; otherwise dialog 1100 opens at once. onFinishTask fills the adapter,
 * marking the saved city when the saved state is this prefecture, or opens dialog 1101 when the
 * response failed. mTask is set only while a request is running, so onResume can show the progress
 * indicator. A tap, whether on a row or on a view inside it, saves the prefecture name, city name
 * and metsCode and goes back two screens.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.CityListAdapter;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByPrefDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.LocationItemDto;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestLocationByPrefTask;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;


public class SettingCityAreaFragment extends CommonFragment implements AdapterView.OnItemClickListener,
        ApiRequestLocationByPrefTask.TaskCallback, View.OnClickListener,
        MessageFragmentDialog.onClickDialogButtonListener {

    /**
     * Argument keys: a missing code sends the user straight back, while the name is used as the
     * title and matched against the saved state.
     */
    public static final String KEY_PREF_CODE = "pref_code";
    public static final String KEY_PREF_NAME = "pref_name";

    private CityListAdapter mAdapter;
    private String mPrefCode;
    private String mPrefName;

    /**
     * Non-null only from startGetCitiesTask until onFinishTask clears it, so it shows whether a
     * request is running.
     */
    private ApiRequestLocationByPrefTask mTask;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments or a prefecture code there is nothing to query, so the screen leaves
        // at once and is only tagged for analytics when a code is present.
        if (null == getArguments()) {
            prevFragment();
        } else {
            mPrefCode = getArguments().getString(KEY_PREF_CODE);
            mPrefName = getArguments().getString(KEY_PREF_NAME);
            if (null == mPrefCode) {
                prevFragment();
            } else {
                LocalyticsUtil.tagScreen(getParentActivity(), "location_area");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.setting_choice_area_layout, container, false);
        // 表示情報の初期化
        initViews(root);

        //ネットワークに接続している場合、APIをコール  未接続の場合、エラーダイアログを表示
        if (CommonUtil.isConnected(getParentActivity())) {
            // No progress is shown here; onResume runs after the view is created, sees mTask set
            // and shows it then.
            startGetCitiesTask();
        } else {
            // Dialog id 1100 is one of the ids onClickPositiveButton handles by going back.
            showFragmentDialog(1100, SettingCityAreaFragment.this);
        }

        return root;
    }

    /**
     * 表示情報の初期化
     *
     * @param root
     */
    private void initViews(View root) {
        ListView locationList = (ListView) root.findViewById(R.id.setting_area_listview);
        locationList.setOnItemClickListener(this);

        // The adapter starts empty and gets this fragment as its click listener, so onClick
        // receives taps on views inside the rows.
        mAdapter = new CityListAdapter(getParentActivity(), 0, this);
        locationList.setAdapter(mAdapter);
        // タイトルの初期化
        setTitle(mPrefName);
    }

    /**
     * APIコールを開始
     */
    private void startGetCitiesTask() {
        ApiRequestLocationByPrefDto data = new ApiRequestLocationByPrefDto();
        data.pref = mPrefCode;
        mTask = new ApiRequestLocationByPrefTask(this);
        // The task reports back through onFinishTask, which is where mTask is cleared.
        mTask.executeCompatPararel(data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserInfoManager userInfo = new UserInfoManager(getParentActivity());
        // Saves the prefecture name with the tapped city's name and metsCode, the same data
        // onClick saves.
        userInfo.seAreaInfo(mPrefName, mAdapter.getItem(position).name, mAdapter.getItem(position).metsCode);
        mAdapter.setCheckPos(position);
        Map<String, String> datas = new HashMap<String, String>();
        datas.put("setting", mAdapter.getItem(position).name);
        LocalyticsUtil.tagEvent(getParentActivity(), "location_area_selected", datas);

        // 都道府県選択画面；二つ前の画面に戻す
        prevFragment();
        prevFragment();
    }

    @Override
    public void onFinishTask(ApiResponseLocationDto result) {
        try {
            // A null response and a response whose result flag is false are both shown as dialog
            // 1101.
            if (null != result && result.result) {
                UserInfoManager userInfo = new UserInfoManager(getParentActivity());
                String city = userInfo.getCity();
                // Pre-checking is only worth doing when the saved state equals this prefecture and
                // a city is saved; otherwise every item is added with no check mark.
                if (null == mPrefName || !mPrefName.equals(userInfo.getState()) || TextUtils.isEmpty(city)) {
                    mAdapter.addAll(result.itemList);
                } else {
                    for (int index = 0; index < result.itemList.size(); index++) {
                        LocationItemDto data = result.itemList.get(index);
                        mAdapter.add(result.itemList.get(index));
                        // Example: with saved city "A" and items [B, A, C], index 1 is checked; if
                        // the name appears twice, the later index wins because setCheckPos is
                        // called again.
                        if (city.equals(data.name)) {
                            mAdapter.setCheckPos(index);
                        }
                    }
                }
            } else {
                showFragmentDialog(1101, SettingCityAreaFragment.this);
            }
        } finally {
            hideMaterialProgress();
            mTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 通信中の場合、ProgressBarを表示
        if (null != mTask) {
            showMaterialProgress();
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view must carry its list position as an Integer tag; that position picks the
        // item just as in onItemClick.
        Integer position = (Integer) view.getTag();
        UserInfoManager userInfo = new UserInfoManager(getParentActivity());
        userInfo.seAreaInfo(mPrefName, mAdapter.getItem(position).name, mAdapter.getItem(position).metsCode);
        mAdapter.setCheckPos(position);
        Map<String, String> datas = new HashMap<String, String>();
        datas.put("setting", mAdapter.getItem(position).name);
        LocalyticsUtil.tagEvent(getParentActivity(), "location_area_selected", datas);
        // 都道府県選択画面；二つ前の画面に戻す
        prevFragment();
        prevFragment();
    }

    @Override
    public void onClickPositiveButton(int id) {
        Activity activity = getParentActivity();
        // The dialog callback can arrive while the activity is finishing or gone, and navigation
        // is skipped then.
        if (null != activity && !activity.isFinishing()) {
            switch (id) {
                // Both the connection error and the server error take the user back one screen,
                // since the list can't be shown.
                case 1100: // 接続エラー
                case 1101: // サーバーエラー
                    prevFragment();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Only the positive button has an effect for these dialogs; the negative, neutral and cancel
     * callbacks do nothing.
     */
    @Override
    public void onClickNegativeButton(int id) {
    }

    @Override
    public void onClickNeutralButton(int id) {
    }

    @Override
    public void onCancel(int id) {
    }

    /**
     * Returns null instead of building an operations list.
     */
    @Override
    public ListView createEventOperationsList(int id, ListView listView) {
        return null;
    }
}
