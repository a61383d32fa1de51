/*
 * Runs a settings screen where the user sets the weather area, either from the device position or
 * by moving to SettingPrefAreaFragment, and turns the weather display on or off. In the position
 * path, onClick checks the network and location permission, and startGpsSearch shows a spinner and
 * asks AsatokeiLocationManager for a fix. onLocationManagerSuccess then sends the coordinates to
 * ApiRequestLocationByGpsTask, and its Japanese results are either applied at once or offered in a
 * list dialog whose item click calls setArea. setArea stores the area and starts a forecast fetch.
 * mInitMetsCode holds the area code from creation and drives changeArea, which picks the activity
 * result. A non-null mTask or mWeatherTask blocks a second request.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.appwidget.AppWidgetAlarmReceiver;
import jp.co.solnevan.mtl.pocketcalendar.manager.AsatokeiLocationManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByGpsDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.LocationItemDto;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestLocationByGpsTask;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestWeatherTask;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.view.MaterialProgressDrawableEx;

import calvizo.core.util.ToastUtil;

public class SettingWeatherAreaFragment extends SettingCommonFragment implements View.OnClickListener, AsatokeiLocationManager.OnAsatokeiLocationListener, MessageFragmentDialog.onClickDialogButtonListener,
        SettingActivity.OnFragmentResultListener, AdapterView.OnItemClickListener {

    public static final String TAG = SettingWeatherAreaFragment.class.getSimpleName();


    /**
     * Created on each tap of the current-position row or lazily by starLocationSearch;
     * startGpsSearch does nothing while it is null.
     */
    private AsatokeiLocationManager locationManager;
    /**
     * Non-null only while a coordinates-to-area lookup runs; onClick ignores every tap until the
     * callback, a failure callback or onPause clears it.
     */
    private ApiRequestLocationByGpsTask mTask;
    /**
     * Holds the list dialog shown when several candidates come back; onItemClick acts only while
     * it is set.
     */
    private MessageFragmentDialog mDialog;
    /**
     * Japan-only candidates from the latest lookup, cleared and refilled on each lookup; the list
     * dialog and onItemClick both index into it by position.
     */
    private ArrayList<LocationItemDto> mItemList;
    private ImageView mProgressImageView;

    private UserInfoManager mUserInfo;

    /**
     * Area code read at creation and replaced after a successful forecast fetch; null means no
     * area was ever set, so choosing the first area also switches the weather display on.
     */
    private String mInitMetsCode;
    /**
     * Last prefecture and city seen by this screen; onResume compares them with the stored values
     * to notice an area chosen on another screen.
     */
    private String mState;
    private String mCity;

    private MaterialProgressDrawableEx mMaterialProgress;

    private ApiRequestWeatherTask mWeatherTask;
    /**
     * Display flag last sent to the widget; the widget broadcast fires only when the old stored
     * value equals this field, which then follows the new value.
     */
    private boolean mIsDisplayWeather;

    /**
     * Cancelling the progress dialog cancels the forecast fetch and clears mWeatherTask, so
     * startGetWeekWeather can start a new one.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mWeatherTask != null) {
                mWeatherTask.cancelCompat(true);
                mWeatherTask = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Snapshot of the stored settings, kept so onResume and changeArea can tell later changes
        // apart from the starting state.
        mUserInfo = new UserInfoManager(getParentActivity());
        mState = mUserInfo.getState();
        mCity = mUserInfo.getCity();
        mInitMetsCode = mUserInfo.getMetsCode();
        mIsDisplayWeather = mUserInfo.getDisplayWeather();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.setting_menu_weather_area_layout, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh UserInfoManager is read so values saved while another screen was shown are
        // picked up.
        UserInfoManager info = new UserInfoManager(getParentActivity());
        String setState = info.getState();
        String setCity = info.getCity();
        // A change counts only when both values are non-null and either differs, e.g. stored
        // "X"/"Z" against a remembered "X"/"Y".
        if(setState != null && setCity != null && (!setState.equals(mState) || !setCity.equals(mCity))) {
            mState = setState;
            mCity = setCity;
            // 地点変更時に週間予報も取得
            if(changeArea()) {
                // 天気表示設定がないの場合はデフォルトの状態に設定
                if(mInitMetsCode == null) {
                    info.setDisplayWeather(true);
                    setWeatherDisplaySetting(info.getDisplayWeather());
                }
                startGetWeekWeather(info.getMetsCode());
            }
        }
        // These run on every resume, so the area text, title, display value and activity result
        // match stored state even when nothing changed.
        setSettingPos(setState, setCity);
        setTitle(getString(R.string.label_setting_menu_area_weather));
        setWeatherDisplaySetting(info.getDisplayWeather());
        // RESULT_OK tells the caller the area code now differs from mInitMetsCode; otherwise
        // RESULT_CANCELED.
        getParentActivity().setResult(changeArea() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        LocalyticsUtil.tagScreen(getParentActivity(), "location");
    }

    private void startGetWeekWeather(String mets_code) {
        Activity activity = getParentActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        if(mets_code == null) return;
        // Only one forecast request runs at a time; a call made while one is pending is dropped,
        // not queued.
        if(mWeatherTask != null) return;

        showProgressDialog(getParentActivity(), getString(R.string.msg_get_weather), mOnCancelListener);
        mWeatherTask = new ApiRequestWeatherTask(getParentActivity(), mets_code, new ApiRequestWeatherTask.TaskCallback() {
            @Override
            public void onFinishTask(ApiResponseWeatherDto result) {
                dismissProgressDialog(getParentActivity());
                mWeatherTask = null;
                // The returned area code is adopted only when the whole result chain is present;
                // after that, changeArea compares against this code.
                if(result != null && result.weather != null && result.weather.areaDto != null) {
                    mInitMetsCode = result.weather.areaDto.code;
                }
            }
        });
        mWeatherTask.executeCompatPararel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the lookup and hiding the spinner keeps a late callback from working on a
        // paused screen; clearing mTask lets taps through again.
        if(mTask != null) {
            mTask.cancelCompat(true);
            mTask = null;
        }
        dismissProgress();
    }

    @Override
    public void onLocationManagerSuccess(Location location) {
        Activity activity = getParentActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        // When offline no request is made; the user gets a toast and the spinner that
        // startGpsSearch showed is hidden.
        if (!CommonUtil.isConnected(getParentActivity())) {
            ToastUtil.showToast(getParentActivity(), "network error");
            dismissProgress();
        } else {
            ApiRequestLocationByGpsDto request = new ApiRequestLocationByGpsDto();
            request.lat = String.valueOf(location.getLatitude());
            request.lon = String.valueOf(location.getLongitude());
            // Asks the service for up to 10 candidate areas near the fix.
            request.count = String.valueOf(10);
            mTask = new ApiRequestLocationByGpsTask(new ApiRequestLocationByGpsTask.TaskCallback() {
                @Override
                public void onFinishTask(ApiResponseLocationDto result) {
                    try {
                        Activity activity = getParentActivity();
                        if(activity == null) return;
                        if(activity.isFinishing()) return;
                        // Dialog 1101 is shown when the result is missing, flagged as failed or
                        // empty, or when its first item lacks a code, name or prefecture name;
                        // only the first item is checked this way.
                        if (result == null || !result.result
                                || result.itemList == null || result.itemList.isEmpty()
                                || !(result.itemList.get(0) != null
                                && !TextUtils.isEmpty(result.itemList.get(0).metsCode)
                                && !TextUtils.isEmpty(result.itemList.get(0).name)
                                && !TextUtils.isEmpty(result.itemList.get(0).prefName))) {
                            showFragmentDialog(1101, SettingWeatherAreaFragment.this);
                        } else {
                            if (mItemList == null) {
                                mItemList = new ArrayList<LocationItemDto>();
                            } else {
                                mItemList.clear();
                            }
                            // Only items flagged is_japan are kept, so a non-empty reply can still
                            // give zero candidates.
                            for (LocationItemDto item : result.itemList) {
                                if (item.is_japan) {
                                    mItemList.add(item);
                                }
                            }
                            // Zero kept items shows dialog 1101, one is applied directly, and more
                            // opens dialog 1015, whose list is built by createEventOperationsList
                            // from mItemList.
                            if (mItemList.size() <= 0) {
                                showFragmentDialog(1101, SettingWeatherAreaFragment.this);
                            } else if (mItemList.size() == 1) {
                                setArea(mItemList.get(0));
                            } else {
                                mDialog = showFragmentDialog(1015, SettingWeatherAreaFragment.this);
                            }
                        }
                    } finally {
                        // Runs on every path, the early returns included, so the spinner always
                        // stops and a new search can start.
                        dismissProgress();
                        mTask = null;
                    }
                }
            });
            mTask.executeCompatPararel(request);
        }
    }

    private void setArea(LocationItemDto dto) {
        // Saves prefecture, name and code together, then updates the area text at once instead of
        // waiting for the next resume.
        UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
        info.seAreaInfo(dto.prefName, dto.name, dto.metsCode);
        setSettingPos(dto.prefName, dto.name);
        // The first area ever chosen switches weather display on by default.
        if(mInitMetsCode == null) {
            info.setDisplayWeather(true);
            setWeatherDisplaySetting(info.getDisplayWeather());
        }
        startGetWeekWeather(dto.metsCode);
    }

    @Override
    public void onLocationSearchFailed() {
        // Clearing mTask in finally unblocks onClick even if showing the dialog throws.
        try {
            showFragmentDialog(1101, this);
            dismissProgress();
        } finally {
            mTask = null;
        }
    }

    @Override
    public void onLacationSettingAlert() {
        // Handled exactly like a failed search: dialog 1101, spinner hidden, lookup guard cleared.
        try {
            showFragmentDialog(1101, this);
            dismissProgress();
        } finally {
            mTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap during a running lookup is ignored, so duplicate searches cannot start.
        if (mTask != null) {
            return;
        }
        Activity activity = getParentActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        final Context context = getParentActivity().getApplicationContext();
        switch (v.getId()) {
            case R.id.setteing_area_weather_menu_current_pos:
                // Offline shows dialog 1100. With permission and an active provider the search
                // starts; with no provider, dialog 1003 offers the system location settings.
                // Without permission, either dialog 5002 leads to the app settings or a runtime
                // permission request is made.
                if (!CommonUtil.isConnected(getParentActivity())) {
                    showFragmentDialog(1100, this);
                } else {
                    locationManager = new AsatokeiLocationManager(context, getParentActivity());
                    if (CommonUtil.hasLocationPermissions(context)) {
                        if (locationManager.hasActiveProvider()) {
                            startGpsSearch();
                        } else {
                            showFragmentDialog(1003, this);
                        }
                    } else {
                        if (CommonUtil.needsSettingsLocationPermissions(getActivity())){
                            showFragmentDialog(5002, this);
                        } else {
                            CommonUtil.requestLocationPermissions(this);
                        }
                    }
                }
                break;
            case R.id.setteing_area_weather_menu_select_pos:
                nextFragment(new SettingPrefAreaFragment());
                break;
            case R.id.setting_display_weather_menu:
                // The analytics event records the value before the toggle.
                UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
                boolean status = info.getDisplayWeather();

                Map<String, String> options = new HashMap<>();
                options.put("setting", status? "on" : "off" );
                LocalyticsUtil.tagEvent(context, "location_show_tapped", options);

                // With no area code stored, the toggle is refused and the stored flag stays
                // unchanged.
                if(info.getMetsCode() == null) {
                    ToastUtil.showToast(getParentActivity(), R.string.message_display_weather_error);
                    return;
                }
                if (getView() != null) {
                    info.setDisplayWeather(!status);
                    setWeatherDisplaySetting(!status);
                    getParentActivity().setResult(changeArea()? Activity.RESULT_OK: Activity.RESULT_CANCELED);
                    // 天気表示をOFFにした場合はおしゃれ天気連携もOFFに設定
                    if(status) {
                        info.setLiaisonOshareTenki(false);
                    }

                    // ウィジェットに反映
                    if(mIsDisplayWeather == status) {
                        mIsDisplayWeather = !status;
                        AppWidgetAlarmReceiver.updateAppWidget(context, "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_CHANGE_DISPLAY_WEATHER");
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initViews(View view) {

        view.findViewById(R.id.setteing_area_weather_menu_current_pos).setOnClickListener(this);
        view.findViewById(R.id.setteing_area_weather_menu_select_pos).setOnClickListener(this);
        view.findViewById(R.id.setting_display_weather_menu).setOnClickListener(this);

        mProgressImageView = (ImageView) view.findViewById(R.id.progress_imageview);
        mMaterialProgress = new MaterialProgressDrawableEx(getContext(), view.findViewById(R.id.setteing_area_weather_menu_current_pos));

        // Resource ids are turned into color ints because setColorSchemeColors takes actual
        // colors.
        int[] colorRes = new int[CommonFragment.TBL_MATERIAL_PROGRESS_COLORS.length];
        for(int i=0; i<CommonFragment.TBL_MATERIAL_PROGRESS_COLORS.length; i++) {
            colorRes[i] = ContextCompat.getColor(getContext(),CommonFragment.TBL_MATERIAL_PROGRESS_COLORS[i]);
        }

        mMaterialProgress.setColorSchemeColors(colorRes);
        mProgressImageView.setImageDrawable(mMaterialProgress);

        // Full opacity so the spinner is visible as soon as it starts.
        mMaterialProgress.setAlpha(255);
    }

    private void startGpsSearch() {
        Activity activity = getParentActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        if (locationManager == null) {
            return;
        }
        showProgress();
        locationManager.executeLocatioSearch(this);
    }

    private void showProgress() {
        // Swaps the GPS icon for the spinner; skipped when the view is gone, since the views come
        // from initViews.
        if (getView() != null) {
            mProgressImageView.setVisibility(View.VISIBLE);
            mMaterialProgress.start();
            getView().findViewById(R.id.setting_gps_icon).setVisibility(View.INVISIBLE);
        }
    }

    private void dismissProgress() {
        // Reverses showProgress; calling it when no spinner is showing is harmless.
        if (getView() != null) {
            mProgressImageView.setVisibility(View.GONE);
            mMaterialProgress.stop();
            getView().findViewById(R.id.setting_gps_icon).setVisibility(View.VISIBLE);
        }
    }

    private void setSettingPos(String pref, String city) {
        if(getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.setting_area_weather_pos_text);
            if(pref != null && city != null) {
                // The parts are joined with no separator, e.g. "A" and "B" give "AB"; if either is
                // null the not-set label is shown.
                String areaName = pref + city;
                textView.setText(areaName);
            } else {
                textView.setText(R.string.label_menu_area_not_set);
            }
        }
    }

    /**
     * Returns false when both codes are null or when they are equal; otherwise true, e.g. null to
     * "X" or "X" to "Y", and also "X" to null.
     */
    private boolean changeArea() {
        UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
        String mets_code = info.getMetsCode();
        if(mInitMetsCode == null) {
            if(mets_code == null) {
                return false;
            }
        } else if(mInitMetsCode.equals(mets_code)) {
            return false;
        }
        return true;
    }

    private void setWeatherDisplaySetting(boolean display) {
        if(getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.setting_display_weather_value);
            textView.setText(display? R.string.on: R.string.off);
        }
    }

    @Override
    public void onClickPositiveButton(int id) {
        switch (id) {
        case 1003:
            // Opens the system location source settings; on return, onActivityResult code 10000
            // retries the search.
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 10000);
            break;
        case 5002:
            // Dialog 5002 leads to the settings screen with request code 20002, handled in
            // onFragmentResult.
            startGoToSettings(20002);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 10000:
            // Retries whatever the result code, because starLocationSearch itself checks for an
            // active provider.
            starLocationSearch();
            break;
        default:
            break;
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10001:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        starLocationSearch();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
            case 20002:
                // Assumes locationManager is set, as onClick does before it can show dialog 5002;
                // with permission still missing, nothing happens.
                if (CommonUtil.hasLocationPermissions(getContext())) {
                    if (locationManager.hasActiveProvider()) {
                        startGpsSearch();
                    } else {
                        showFragmentDialog(1003, this);
                    }
                }
                break;
        }
    }

    private void starLocationSearch() {
        // Builds the manager if this screen was entered without a tap, then searches only when a
        // provider is active, with no message otherwise.
        if (locationManager == null) {
            locationManager = new AsatokeiLocationManager(getParentActivity().getApplicationContext(), getParentActivity());
        }
        if (locationManager.hasActiveProvider()) {
            startGpsSearch();
        }
    }

    @Override
    public ListView createEventOperationsList(int id, ListView listView) {

        switch (id) {
            case 1015:
                // Labels follow mItemList order, so a list position maps straight to the same
                // index in onItemClick.
                String[] strArray = new String[mItemList.size()];
                int index = 0;
                for (LocationItemDto item : mItemList) {
                    strArray[index] = item.prefName + item.name;
                    index++;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getParentActivity(), R.layout.simple_list_item_1_ex, strArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);

                        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from
                        // being scaled twice.
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_cell_text_size));

                        return view;
                    }
                };
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                // A one-density-unit divider, converted to pixels for this screen.
                listView.setDividerHeight((int) (1.0f * getResources().getDisplayMetrics().density));
                break;
            default:
                // Other dialog ids get no list, shown by returning null.
                listView = null;
                break;
        }

        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mDialog != null) {
            // The bounds check guards against a click arriving after mItemList has been cleared or
            // refilled.
            if (mItemList != null && position >= 0 && position < mItemList.size()) {
                setArea(mItemList.get(position));
                // Dismissing while allowing state loss avoids an exception if the click lands
                // after state has been saved.
                mDialog.dismissAllowingStateLoss();
                mDialog = null;
            }
        }
    }

    @Override
    public void onClickNegativeButton(int id) {
    }

    @Override
    public void onClickNeutralButton(int id) {
    }

    @Override
    public void onCancel(int id) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3:
                // Only a granted first permission starts the search; a denial just ends here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGpsSearch();
                }
                // The first-request flag is recorded whether or not permission was granted.
                mUserInfo.setRequestLocationPermissionsFirstTime(true);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the candidate list and the dialog reference before the fragment goes away.
        if(mItemList != null) {
            mItemList.clear();
            mItemList = null;
        }
        mDialog = null;
        super.onDestroy();
    }
}
