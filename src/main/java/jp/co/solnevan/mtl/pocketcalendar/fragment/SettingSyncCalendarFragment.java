/*
 * Shows the calendars available for syncing and lets the user toggle sync for each one, saving
 * every toggle at once. onCreateView schedules syncCalendar if calendar permission is held,
 * otherwise it shows dialog 5001 or requests the permission at runtime. The dialog buttons, the
 * permission result (code 2) and the return from settings (code 20001) call syncCalendar again.
 * syncCalendar refreshes or clears the stored list on the main handler, then initViews loads two
 * copies of it. One copy is kept as a snapshot, and change() compares it with the edited copy to
 * set the activity result.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.adapter.SettingSyncCalendarAdapter;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

public class SettingSyncCalendarFragment extends SettingCommonFragment  implements AdapterView.OnItemClickListener, MessageFragmentDialog.onClickDialogButtonListener, SettingActivity.OnFragmentResultListener{

	/**
	 * The list being edited; it is compared index by index with mInitCalList.
	 */
	private List<CalendarEntity> mCalList;
	/**
	 * The sync flags as loaded in initViews, used only as the baseline for change().
	 */
	private List<CalendarEntity> mInitCalList;
	private SettingSyncCalendarAdapter mAdapter;
	private Handler mHandler;

	public static final String TAG = SettingSyncCalendarFragment.class.getSimpleName();

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//localytics計測
		LocalyticsUtil.tagScreen(getParentActivity(), "synchronize");
	}

	/* (非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.fragment.SettingCommonFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The handler must exist before syncCalendar below posts to it.
		mHandler = new Handler();

		View view = inflater.inflate(R.layout.setting_sync_calendar_fragment_layout, container, false);

		if (CommonUtil.hasCalendarPermissions(getContext())) {
			syncCalendar();
		} else {
			if (CommonUtil.needsSettingsCalendarPermissions(getActivity())) {
				showFragmentDialog(5001, this);
			} else {
				CommonUtil.requestCalendarPermissions(this);
			}
		}
		return view;
	}

	/* (非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.fragment.SettingCommonFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mCalList != null) {
			mCalList.clear();
		}
		if (mInitCalList != null) {
			mInitCalList.clear();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CalendarEntity entity = mAdapter.getItem(position);
		// The flag is flipped in place on the adapter item, which was added from mCalList in
		// initViews.
		entity.mSyncFlg = !entity.mSyncFlg;

		// When sync is turned off for the stored first calendar of type 0, the first calendar
		// falls back to type 1 with id 0. For example, with type 0 and id 7, unticking the
		// calendar with mId 7 resets it; unticking id 3 leaves it unchanged.
		if (!entity.mSyncFlg) {
			UserInfoManager userInfoManager = UserInfoManager.getInstance(getParentActivity());
			if (userInfoManager != null) {
				int type = userInfoManager.getFirstCalendarType();
				int id2 = userInfoManager.getFirstCalendarId();
				if (type == 0 && id2 == entity.mId) {
					userInfoManager.setFirstCalendarType(1);
					userInfoManager.setFirstCalendarId(0);
				}
			}
		}

		mAdapter.notifyDataSetChanged();
		updateCalendar(entity);

		// Toggling the same row twice makes change() false again, so the result goes back to
		// RESULT_CANCELED.
		if (change()) {
			getParentActivity().setResult(Activity.RESULT_OK);
		} else {
			getParentActivity().setResult(Activity.RESULT_CANCELED);
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.fragment.SettingCommonFragment#createEventOperationsList(int, android.widget.ListView)
	 */
	@Override
	public ListView createEventOperationsList(int count, ListView listView) {
		return null;
	}

	/**
	 * 画面設定
	 */
	private void initViews(View view) {
		// The list is read twice so that the snapshot keeps its loaded flags while the second list
		// is edited.
		mInitCalList = new CalendarListData(getParentActivity()).getCalendarList();
		mCalList = new CalendarListData(getParentActivity()).getCalendarList();

		ListView listview = (ListView)view.findViewById(R.id.listview);
		listview.setOnItemClickListener(this);

		mAdapter = new SettingSyncCalendarAdapter(getParentActivity(), 0);
		mAdapter.addAll(mCalList);

		listview.setAdapter(mAdapter);

		setTitle(getString(R.string.label_setting_menu_sync_calendar));

		if (mCalList.size() == 0) {
			view.findViewById(R.id.setting_sync_calendar_empty_text).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.setting_sync_calendar_empty_text).setVisibility(View.GONE);
		}
	}

	/**
	 * カレンダーの更新
	 * @param cal
	 */
	private void updateCalendar(CalendarEntity cal) {
		CalendarListData data = new CalendarListData(getParentActivity());
		data.updateCalendarList(cal);
	}

	/**
	 * カレンダーに変更があったかどうか
	 * @return boolean true:変更あり　false;変更なし
	 */
	private boolean change() {
		boolean result = false;
		// Pairs entries by index over the snapshot's length and stops at the first difference. For
		// example, a snapshot of [true, false] against a current list of [true, true] differs at
		// index 1 and returns true.
		for(int i=0; i<mInitCalList.size(); i++) {
			CalendarEntity cal1 = mInitCalList.get(i);
			CalendarEntity cal2 = mCalList.get(i);
			if (cal1.mSyncFlg != cal2.mSyncFlg) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty permissions array is ignored. Code 2 calls syncCalendar whether or not the
		// permission was granted, because syncCalendar checks the permission itself.
		if (permissions != null && permissions.length > 0) {
			switch (requestCode) {
				case 2: {
					syncCalendar();
				} break;
			}
		}
	}

	private void syncCalendar() {
		// Posting with a delay of 0 runs the work after the current callback, so after
		// onCreateView has returned the view that getView() supplies to initViews.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Skips the work if the fragment has lost its activity or context before the post
				// runs.
				if (getActivity() == null || getActivity().isFinishing()) return;

				if (getContext() == null) return;

				if (CommonUtil.hasCalendarPermissions(getContext())) {
					GoogleCalendarManager.syncCalendarList(getContext());
				} else {
					// Without permission the stored list is cleared, so initViews shows the empty
					// text.
					GoogleCalendarManager.clearCalendarList(getContext());
				}

				initViews(getView());
			}
		}, 0);
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// Request code 20001 is the one onClickPositiveButton passes to startGoToSettings; the
			// list is rebuilt after returning from settings.
			case 20001:{
				syncCalendar();
			} break;
		}
	}

	@Override
	public void onClickPositiveButton(int id) {
		switch(id) {
			// Dialog 5001 is the one onCreateView shows when the user must grant calendar access
			// in the system settings.
			case 5001:
				startGoToSettings(20001);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClickNeutralButton(int id) {
	}

	@Override
	public void onClickNegativeButton(int id) {
		switch(id) {
			case 5001:
				// Declining still runs syncCalendar, which clears the list because permission is
				// still missing.
				syncCalendar();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCancel(int id) {
		switch(id) {
			case 5001:
				// Dismissing the dialog is handled the same way as declining it.
				syncCalendar();
				break;
			default:
				break;
		}
	}
}
