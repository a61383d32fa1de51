/*
 * Runs the main monthly calendar screen: a paged month view, a detail panel for the selected day,
 * an icon history pager and icon tray whose icons can be dragged onto a day to start a new event,
 * and a left drawer of settings rows. onCreateView builds the views, and onResume refreshes the
 * drawer labels and then posts afterOnResume. On first show, afterOnResume attaches the adapters,
 * then picks a day in this order: widget date, previously shown day, today. It then posts
 * registerReceiverAll, which starts the content observer and broadcast receivers. Day selection
 * goes through onCalendarDaySelected, which either updates the visible page or moves the pager.
 * The static flags in Exclusive keep taps, drags, back presses and dialog buttons from
 * overlapping, and several static fields (the new-event dialog, the temporary event, the shown
 * day) are shared by every instance of the class.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.DetailActivity;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.adapter.CalendarMonthlyPagerAdapter;
import jp.co.solnevan.mtl.pocketcalendar.adapter.EventIconsHistoryPagerAdapter;
import jp.co.solnevan.mtl.pocketcalendar.listener.CalendarDaySelectionListener;
import jp.co.solnevan.mtl.pocketcalendar.listener.EventModificationListener;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.OshareTenkiIntentManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.RatingDialogInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventIconData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.WeatherData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseRecommendAppDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.RecommendAppDto;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.sds.notification.CustomNotificationListener;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestWeatherTask;
import jp.co.solnevan.mtl.pocketcalendar.task.BackupImportTask;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerDayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerMonthlyPagerView;
import jp.co.solnevan.mtl.pocketcalendar.util.TabletUtil;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarDetailView;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyPagerView;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;
import jp.co.solnevan.mtl.pocketcalendar.view.DateView;
import jp.co.solnevan.mtl.pocketcalendar.view.DisablableViewPager;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconTrayView;
import jp.co.solnevan.mtl.pocketcalendar.view.ViewPagerEx;

import calvizo.core.util.ConfigUtil;
import calvizo.core.util.DisplayUtil;
import calvizo.core.util.ToastUtil;

/**
 * Implements the listener interfaces it registers on its own children: touch events from icon
 * views, clicks from drawer and recommended-app rows, day selection from the month pager adapter,
 * dialog button callbacks, and event save, cancel and delete callbacks from the new-event dialog
 * and detail view.
 */
public class CalendarMainFragment extends CommonFragment
implements View.OnTouchListener, CalendarDaySelectionListener,
View.OnClickListener, AdapterView.OnItemClickListener,
MessageFragmentDialog.onClickDialogButtonListener, EventModificationListener,
CalendarDetailView.OnEventActionListener, CommonFragment.OnBackPressedListener,
CalendarMonthlyPagerAdapter.SelectedDayLateListener {

	/**
	 * ブロードキャスト：カレンダー編集画面の立ち上げがキャンセルされた
	 */
	public static final String ACTION_CANCEL_EVENT = "jp.co.solnevan.mtl.pocketcalendar.CANCEL_EVENT";
	/**
	 * ブロードキャスト：おしゃれ天気タスクの終了
	 */
	public static final String ACTION_WEATHER_TASK_FINISH = "jp.co.solnevan.mtl.pocketcalendar.WEATHER_TASK_FINISH";

	/**
	 * Delay in milliseconds before refreshCalendarAnddismissProgress dismisses the progress
	 * dialog; the calendar refresh itself is posted with no delay.
	 */
	private static final long DELAY_TIME_REFRESH_CALENDAR = 700;
	/**
	 * Delay in milliseconds before registerReceiverAll runs when afterOnResume was started from an
	 * app widget date; otherwise it is posted with a delay of 0.
	 */
	private static final long DELAY_TIME_REGISTER_RECEIVER_ALL = 1000;
	/**
	 * onResume から afterOnResume を実行するまでの遅延時間
	 */
	private static final long DELAY_TIME_AFTER_ON_RESUME = 100;
	/**
	 * メニューのドロワーマージン
	 */
	private static final int MIN_DRAWER_MARGIN = 64;

	/**
	 * Actionbar の DateView に Menu の OnClickMenuItem を渡すためのメニューID
	 */
	public static final int SHOW_TODAY_ITEM_ID = 1;
	/**
	 * 初回起動フラグの引数キー
	 */
	public static final String FIRST_BOOT = "first_boot";

	/** メニュー処理クラス群 **/
	private static NewEventDialogFragment mNewEventDialogFragment = null;
	/**
	 * Progress messages are cached from resources in onCreateView and shown by the delete, load
	 * and save paths; they are static, so every instance shares the most recently loaded strings.
	 */
	private static String mMsgDeleting = null;
	private static String mMsgLoading = null;
	private static String mMsgSaving = null;
	private DrawerLayout mDrawer;
	/**
	 * Created in initMenu and set as the drawer listener; onResume and onConfigurationChanged call
	 * into it, so they assume onCreateView has already run.
	 */
	private ActionBarDrawerToggleEx mDrawerToggle;

	/** メニュー日付表示 **/
	private static DateView mDateView = null;
	/**
	 * Row chosen in the event operations list while dialog 1007 is up; the positive button
	 * compares it with MessageFragmentDialog.ListPos.ONLY_THIS to choose the delete path.
	 */
	private static int mListPos = -1;
	/**
	 * Event that a later delete confirmation (dialog 1005 or 1007) acts on; the positive button
	 * clears it after use, and createEventOperationsList also passes it when building the list.
	 */
	private EventEntity mDeleteEventEntity;
	private BroadcastReceiver mWeatherTaskFinishReceiver;
	private BroadcastReceiver mSettingRefreshReceiver;
	/**
	 * Static, so only the first registerReceiverAll call registers it; onDestroy unregisters it
	 * and sets it back to null.
	 */
	private static BroadcastReceiver mCancelEventReceiver;
	/**
	 * Minimum time in milliseconds between ACTION_DOWN and ACTION_MOVE before onTouch starts an
	 * icon drag.
	 */
	private final long LONG_CLICK_TIME = 200;//200ms
	/**
	 * When true, afterOnResume skips the full refreshCalendarAnddismissProgress; afterOnResume
	 * resets it to false at its end. onCreateView sets it so the first resume does not refresh,
	 * and onActivityResult sets it according to the result code.
	 */
	private boolean mRefreshCancel = false;
	/**
	 * registerReceiverAll asks GoogleCalendarManager to refresh calendars only while this is true,
	 * then sets it back to true; onActivityResult clears it, so the first registration after
	 * returning from a started activity skips that refresh once.
	 */
	private boolean mSyncCalendar = false;
	/**
	 * Set by the result of request 10080; afterOnResume then redraws every page once instead of
	 * running a refresh, and clears it.
	 */
	private boolean mInvalidateAll = false;
	/**
	 * Each delayed Runnable is kept in a field so a pending post can be removed before a new one
	 * is made; this way repeated resumes run registerReceiverAll and afterOnResume only once.
	 */
	private Handler mRegisterReceiverHandler = new Handler();
	private Runnable mRegisterReceiverRunnable = null;
	private Handler mProgressHandler = new Handler();
	private Handler mAfterOnResumeHandler = new Handler();
	private Runnable mAfterOnResumeRunnable = null;

	/**
	 * 日付変更チェック用
	 */
	private static final Calendar mDateChangeCalendar = new GregorianCalendar();
	/**
	 * Day of the month last seen by the TIME_TICK receiver; a different value means the date has
	 * changed, and the receiver then updates the action bar date and redraws everything.
	 */
	private static int mOldDay = 0;

	/** カレンダー表示処理 **/
	private CalendarMonthlyPagerAdapter mCalendarPagerAdapter;
	/**
	 * Holds one CalendarMonthlyPagerView per month; swiping can be turned off through
	 * setSwipeEnabled.
	 */
	private ViewPagerEx mCalendarViewPager;

	/** DetailView処理 **/
	private static DayEntity mDetailShowingDay;
	/**
	 * Panel under the month grid that shows the selected day's events and weather; it is told
	 * about this fragment so it can call back into it.
	 */
	private CalendarDetailView mDetailView;
	/**
	 * Recomputes the weather for mDetailShowingDay whenever invalidateCalendarAll runs.
	 */
	private WeatherData mWeatherData;
	private ApiRequestWeatherTask mWeatherTask;
	/**
	 * These views start invisible and are shown only on the first afterOnResume, so nothing in the
	 * icon area can be tapped before the adapters are attached.
	 */
	private ImageButton mIconTrayButton = null;
	private DisablableViewPager mEventIconsHistoryPager = null;
	private EventIconsHistoryPagerAdapter mEventIconsHistoryPagerAdapter;
	private EventIconTrayView mEventIconTrayView = null;
	private View mCalendarDetailDayInfo = null;

	/**
	 * 設定メニューのスクロールビュー
	 */
	private ScrollView mScrollView;
	/**
	 * Drag Icon
	 */
	private EventIconImageView mTouchIconView;
	/**
	 * Floating copy of the touched icon, added to view_front while a drag is in progress; it is
	 * non-null exactly while a drag is running.
	 */
	private EventIconImageView mDragView;
	/**
	 * Day cell under the dragged icon. If it is null at drop time, the drop is ignored. While it
	 * is set, the TIME_TICK receiver skips its redraw.
	 */
	private DayEntity mDraggingOnDayEntity;
	/**
	 * Vertical offset, the sum of the drag offset and the status bar height, taken away from raw
	 * touch coordinates to turn them into positions inside the layout.
	 */
	private int mOffsetY;
	/**
	 * New Event Dialog
	 */
	private boolean mIsCanceledNewEventDialog = false;
	/**
	 * Temporary event placed into the target day's event list while the new-event dialog is open;
	 * it is static so it outlives fragment re-creation, and it is cleared on save or cancel.
	 */
	private static EventEntity mNewEventEntity;
	/**
	 * Week layout: 0 starts the week with weekday_1 and shows the Sunday label, 1 starts one day
	 * later and shows the Monday label; the drawer row toggles between the two values.
	 */
	private int mDisplayCalendarType;
	/**
	 * Set when DetailActivity is started, so onPause skips its calendar refresh; onResume and the
	 * result for request 10020 clear it.
	 */
	private boolean mStartDetailActivity = false;
	private boolean mFirstBoot;
	/**
	 * Arms mCalendarEventsObserver for a single refresh; registerReceiverAll sets it, and the
	 * first change notification after that clears it.
	 */
	private boolean mOneTimeRefresh = false;
	private long mActionDownTime;
	private BroadcastReceiver mActionTimeTickReceiver;

	/**
	 * Calendar Events のオブザーバ (カレンダーの更新監視用)
	 */
	private final ContentObserver mCalendarEventsObserver = new ContentObserver(
			new Handler()) {
		// Returning true means changes written by this app's own resolver calls also reach
		// onChange.
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			Activity activity = getParentActivity();
			// Only the first notification after registerReceiverAll armed the flag causes a
			// refresh, so a burst of provider changes produces one refresh rather than many.
			if (mOneTimeRefresh && activity != null && !activity.isFinishing()) {
				mOneTimeRefresh = false;
				refreshCalendarAnddismissProgress();
			}
		}

		// The two-argument form is forwarded so that both callback variants are handled the same
		// way.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}
	};
	/**
	 * While non-null, a notification check has already started, so onStart skips starting another;
	 * it is cleared when the check returns false or when the notification callback fires.
	 */
	private CustomNotificationListener.OnCallAfterNotificationListener mOnCallAfterNotificationListener;

	/**
	 * Stores the event that dialog 1005 or 1007 will delete when its positive button is pressed.
	 */
	public void setDeleteEvent(EventEntity eventEntity){
		mDeleteEventEntity=eventEntity;
	}

	/**
	 * Drawer toggle that also releases the main click lock on open and close, and can run one
	 * queued task once the drawer becomes idle.
	 */
	private class ActionBarDrawerToggleEx extends ActionBarDrawerToggle {

		/**
		 * Pending one-shot task; onDrawerStateChanged runs it on the next STATE_IDLE and then
		 * drops it.
		 */
		private Runnable runnable;

		public ActionBarDrawerToggleEx(Activity activity,
				DrawerLayout drawerLayout, int openDrawerContentDescRes,
				int closeDrawerContentDescRes) {
			super(activity, drawerLayout, openDrawerContentDescRes,
					closeDrawerContentDescRes);
		}

		public ActionBarDrawerToggleEx(Activity activity,
				DrawerLayout drawerLayout, Toolbar toolbar,
				int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
					closeDrawerContentDescRes);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			// Rebuilding the options menu calls onCreateOptionsMenu again, which creates a fresh
			// DateView; the main flag is released because the tap that opened the drawer has
			// finished.
			mParentActivity.invalidateOptionsMenu();
			Exclusive.mOnClickExclusiveMainFlag = false;
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
			Exclusive.mOnClickExclusiveMainFlag = false;
			mParentActivity.invalidateOptionsMenu();
			// Posted so the scroll runs after the close has been handled; the settings list then
			// opens at its top next time.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (mScrollView != null) {
						mScrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				}
			});
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			super.onDrawerStateChanged(newState);
			// The task runs only on STATE_IDLE and is then cleared, so it runs at most once per
			// runWhenIdle call.
			if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
				runnable.run();
				runnable = null;
			}
		}

		/**
		 * ドロワーがアイドル状態になった時に一度だけ実行する処理を設定
		 *
		 * @param runnable
		 */
		public void runWhenIdle(Runnable runnable) {
			// Replaces any task still pending, so only the most recent request runs.
			this.runnable = runnable;
		}
	}

	/**
	 * Called when the new-event dialog closes: it releases the main lock taken at drag start,
	 * unlocks the pager and drawer, and drops the static dialog so onResume does not try to
	 * dismiss it again.
	 */
	public void onDismissNewEventDialog() {
		Exclusive.mOnClickExclusiveMainFlag = false;
		setSwipeEnabled(true);
		mNewEventDialogFragment = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sends one analytics event for the screen: synchronize is on when at least one calendar
		// is syncable and editable, and weather_status is on when a weather code is stored.
		Map<String, String> map = new HashMap<String, String>();
		CalendarListData calendarListData = new CalendarListData(getParentActivity());
		List<CalendarEntity> list = calendarListData.getCalendarListSyncableAndEditable();
		String synchronize = (list.size() > 0) ? "on" : "off";
		list.clear();
		map.put("synchronize", synchronize);
		map.put("weather_status", UserInfoManager.getInstance(getParentActivity()).isMetsCodeSet() ? "on" : "off");
		LocalyticsUtil.tagEvent(getParentActivity(), "main_display", map);

		// オプションメニューを使用
		setHasOptionsMenu(true);

		// 起動引数
		if (null != getArguments()) {
			// The key is removed after it is read so that re-creating the fragment with the same
			// arguments does not show the first-boot sync dialog again.
			mFirstBoot = getArguments().getBoolean(FIRST_BOOT, false);
			getArguments().remove(FIRST_BOOT);
		}

		// 評価ダイアログ情報のログイン処理
		RatingDialogInfoManager ratingMgr = RatingDialogInfoManager
				.getInstance(getParentActivity());
		// Records the login for the rating logic, which may then show the survey dialog through
		// the child fragment manager, with this fragment receiving its buttons.
		ratingMgr.login();
		ratingMgr.showEnqueteDialogIfDue(getParentActivity(), getChildFragmentManager(), this);

		// Set Notification alert
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationUtil.setNotificationIntervalTimer(getParentActivity()
						.getApplicationContext());
			}
		}).start();

		// 今日の日付を取得
		mOldDay = mDateChangeCalendar.get(Calendar.DAY_OF_MONTH);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The three progress strings are read here, before any delete, load or save path can use
		// them.
		super.onCreateView(inflater, container, savedInstanceState);

		// 画面表示実施
		mMsgDeleting = getResources().getString(R.string.msg_deleting);
		mMsgLoading = getResources().getString(R.string.msg_loading);
		mMsgSaving = getResources().getString(R.string.msg_saving);
		View rootView = inflater.inflate(R.layout.activity_calendar, container,
				false);
		LinearLayout leftDrawer = (LinearLayout) rootView
				.findViewById(R.id.left_drawer);

		// Drawer width is the screen width minus a 64dp margin, capped at drawer_width. For
		// example, 1080px at density 3.0 gives 1080 - 192 = 888px, which is used unless
		// drawer_width is smaller. A result of 0 or less leaves the layout width unchanged.
		DisplayMetrics metrics = new DisplayMetrics();
		getParentActivity().getWindowManager().getDefaultDisplay()
		.getMetrics(metrics);
		int maxW = getResources().getDimensionPixelSize(R.dimen.drawer_width);
		int minDrawerMargin = (int) (MIN_DRAWER_MARGIN * metrics.density);
		int w = metrics.widthPixels - minDrawerMargin;
		if (w > maxW) {
			w = maxW;
		}
		if (w > 0) {
			leftDrawer.getLayoutParams().width = w;
		}

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) getParentActivity();
		// The toolbar becomes the support action bar with the home button enabled, which the
		// drawer toggle needs to show and handle its indicator.
		if ( activity != null && !activity.isFinishing()) {
			activity.setSupportActionBar(toolbar);
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				activity.getSupportActionBar().setHomeButtonEnabled(true);
			}
		}
		// ビューの初期化
		initViews(rootView);
		// mRefreshCancel stops the first afterOnResume from posting a refresh, since the adapter
		// loads data when it is attached; mSyncCalendar makes the first registerReceiverAll ask
		// for a calendar sync.
		mRefreshCancel = true;
		mSyncCalendar = true;
		return rootView;
	}

	/**
	 * スワイプの有効・無効変更
	 *
	 * <p>
	 * CalendarViewPager の ページスワイプと、ドロワーの制御の有効・無効を同時に実施する
	 * </p>
	 */
	private void setSwipeEnabled(boolean enabled) {
		// Pager swiping, touch on the current month grid and the drawer are turned on or off
		// together; nothing changes until both the drawer and the pager exist.
		if (mDrawer != null && mCalendarViewPager != null) {
			mCalendarViewPager.setSwipeEnabled(enabled);
			CalendarMonthlyView V = getCurrentCalendarMonthlyView();
			if (V != null) {
				V.setIsTouchEnabled(enabled);
			}
			mDrawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
					: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	private void initViews(View view) {
		Activity activity = getParentActivity();
		if ( activity != null && !activity.isFinishing()) {
			// The adapter reports both normal day taps and late selections (after a page change
			// settles) back to this fragment.
			mCalendarPagerAdapter = new CalendarMonthlyPagerAdapter( getParentActivity());
			mCalendarPagerAdapter.setCalendarDailyCellSelectionListener(this);
			mCalendarPagerAdapter.setSelectedDayLateListener(this);
			mCalendarViewPager = (ViewPagerEx) view.findViewById(R.id.calendar_pager);
			mCalendarPagerAdapter.setViewPager(mCalendarViewPager);
			mCalendarViewPager
			.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if (mCalendarPagerAdapter != null) {
						String yearMonthString = mCalendarPagerAdapter
								.getPageTitle(position).toString();
						setTitle(yearMonthString);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

				@Override
				public void onPageScrollStateChanged(int state) { }
			});

			// Icon touches from both the history pager and the tray are sent to this fragment's
			// onTouch, which handles dragging.
			mEventIconsHistoryPagerAdapter = new EventIconsHistoryPagerAdapter( getParentActivity());
			mEventIconsHistoryPagerAdapter
			.setEventIconTouchListener(this);
			mEventIconsHistoryPager = (DisablableViewPager) view
					.findViewById(R.id.icons_history_pager);
			mIconTrayButton = (ImageButton) view.findViewById(R.id.icon_tray_open);
			mEventIconTrayView = (EventIconTrayView) view.findViewById(R.id.icon_tray);
			mEventIconTrayView.setVisibility(View.INVISIBLE);
			// Opening the tray hides the history pager and the tray button; the tray's onClose
			// listener shows both again.
			mIconTrayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEventIconTrayView.show(false);
					mEventIconsHistoryPager.setVisibility(View.INVISIBLE);
					mIconTrayButton.setVisibility(View.INVISIBLE);
				}
			});
			mEventIconTrayView.setEventIconTrayListener(new EventIconTrayView.EventIconTrayListener() {
				@Override
				public void onClose() {
					mEventIconsHistoryPager.setVisibility(View.VISIBLE);
					mIconTrayButton.setVisibility(View.VISIBLE);
				}
			});
			mEventIconTrayView.setEventIconTouchListener(this);
			mIconTrayButton.setVisibility(View.INVISIBLE);
			mEventIconsHistoryPager.setVisibility(View.INVISIBLE);
			mEventIconTrayView.setVisibility(View.INVISIBLE);

			// The detail view receives this fragment so it can call openEditEventDialog and the
			// delete callbacks.
			mWeatherData = new WeatherData(getContext());
			mDetailView = (CalendarDetailView) view.findViewById(R.id.calendar_detail);
			mDetailView.setCalendarMainFragment(this);
			mDetailView.setEventListener(this);
			// On tablets the detail panel and the icon history strip take their heights from
			// TabletUtil instead of the layout.
			if (TabletUtil.isTablet(getParentActivity())) {
				ViewGroup.LayoutParams lp = mDetailView.getLayoutParams();
				lp.height = TabletUtil.getFooterDetailViewHeight(getParentActivity());
				mDetailView.setLayoutParams(lp);
				View parent = view.findViewById(R.id.icons_history);
				lp = parent.getLayoutParams();
				lp.height = TabletUtil.getFooterHistoryViewHeight(getParentActivity());
				parent.setLayoutParams(lp);
			}

			mCalendarDetailDayInfo = view.findViewById(R.id.calendar_detail_day_info);
			mCalendarDetailDayInfo
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The day info tap runs only while no other main action holds the flag.
					// onClickDetailDayInfo clears the flag itself, except on paths that leave the
					// screen, where onResume clears it instead.
					synchronized (Exclusive.mOnClickExclusiveLock) {
						if (!Exclusive.mOnClickExclusiveMainFlag) {
							Exclusive.mOnClickExclusiveMainFlag = true;
							onClickDetailDayInfo();
						}
					}
				}
			});
			mCalendarDetailDayInfo.setVisibility( View.INVISIBLE);
			// The drag offset and the status bar height are combined once here, and onTouch and
			// startDrag use the result.
			mOffsetY = getResources().getDimensionPixelSize(
					R.dimen.event_icon_drag_offset_y);
			mOffsetY += getResources().getDimensionPixelSize(
					R.dimen.status_bar_height);

			// ここから先メニュー系処理
			initMenu(view);
			// show for first boot.
			if (mFirstBoot) {
				mFirstBoot = false;
				if (CommonUtil.hasCalendarPermissions(getContext())) {
					showFragmentDialog(1008, this);
				}
			}
		}
	}

	/**
	 * Handles a tap on the day info: it reloads the weather when the detail view asks for it,
	 * opens the weather area setting when no weather code exists, or launches the linked app when
	 * liaison is on and the weather image is shown.
	 */
	private void onClickDetailDayInfo() {
		final ImageView imageWeather = (ImageView) mDetailView
				.findViewById(R.id.image_weather);
		if (mDetailView.shouldReloadWeather()) {
			final String metsCode = UserInfoManager.getInstance(
					getParentActivity()).getMetsCode();
			// Without a stored code there is nothing to request. The method returns with the main
			// flag still set, and onResume clears it when the settings screen closes.
			if (metsCode == null) {
				startSettingActivity(R.id.setting_menu_area_weather);
				return;
			}
			mDetailView.startReloadWeatherAnimation();
			mWeatherTask = new ApiRequestWeatherTask(getParentActivity(),
					metsCode, new ApiRequestWeatherTask.TaskCallback() {
				@Override
				public void onFinishTask(ApiResponseWeatherDto result) {
					mDetailView.stopReloadWeatherAnimation();
					// After the weather request finishes, every page and the detail panel are
					// redrawn so the new weather data appears.
					invalidateCalendarAll();
				}
			});
			mWeatherTask.executeCompatPararel();
		} else if (UserInfoManager.getInstance(getParentActivity())
				.getLiaisonOshareTenki()
				&& imageWeather.getVisibility() == View.VISIBLE) {
			LocalyticsUtil.tagEvent(getParentActivity(),
					"schedule_weather_tapped");
			// Leaves the screen with the flag still held; onResume clears it when this screen
			// comes back.
			startApp("jp.co.solnevan.mtl.osharetenki");
			return;
		}
		Exclusive.mOnClickExclusiveMainFlag = false;
	}

	private void initMenu(View view) {
		// メニュー設定
		mDrawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		// The toggle receives drawer open, close, slide and state callbacks; the same string
		// resource is used for both descriptions.
		mDrawerToggle = new ActionBarDrawerToggleEx(getParentActivity(), mDrawer,
				R.string.desc, R.string.desc);
		mDrawer.setDrawerListener(mDrawerToggle);
		mScrollView = (ScrollView) view
				.findViewById(R.id.setting_menu_scrollview);

		// Every drawer row shares this fragment's onClick, which chooses the action by view id.
		view.findViewById(R.id.setting_menu_area_weather).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_liaison_osharetenki).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_notification).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_all_notification).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_sync_calendar).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_first_setting).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_calendar_display_type).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_event_text_size).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_passcode_lock).setOnClickListener(this);
		view.findViewById(R.id.setting_menu_support).setOnClickListener(this);

		View rokuyouView = view.findViewById(R.id.setting_menu_rokuyou);
		rokuyouView.setOnClickListener(this);
		// The rokuyou row is shown or hidden by a boolean resource, so builds without it hide the
		// row but still register its click listener.
		boolean rokuyou = getResources().getBoolean( R.bool.setting_menu_rokuyou);
		rokuyouView.setVisibility( (rokuyou)?View.VISIBLE:View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears state that actions which left the screen may have left behind: the
		// detail-activity flag, both click locks and the swipe lock.
		mStartDetailActivity = false;
		mDrawerToggle.syncState();
		Exclusive.mOnClickExclusiveDrawerFlag = false;
		Exclusive.mOnClickExclusiveMainFlag = false;
		setSwipeEnabled(true);

		Activity activity = getParentActivity();
		if ( activity != null && !activity.isFinishing()) {
			Context context = activity.getApplicationContext();
			// If the cancel broadcast arrived while the screen was away, the pending new-event
			// dialog is dismissed and invalidateCalendarMonth removes the temporary event. The
			// cancel flag must still be true during that call, so it is reset only afterwards.
			if (mNewEventDialogFragment != null && mIsCanceledNewEventDialog) {
				mNewEventDialogFragment.dismiss();
				mNewEventDialogFragment = null;
				if(mDetailShowingDay!=null) invalidateCalendarMonth(mDetailShowingDay);
				mNewEventEntity = null;
			}
			mIsCanceledNewEventDialog = false;
			// NewEventDialogFragment
			if (mNewEventDialogFragment != null) {
				mNewEventDialogFragment.setEventModificationListener(this);
				mNewEventDialogFragment.setCalendarMainFragment(this);
			}

			// Set Menu
			final UserInfoManager info = UserInfoManager.getInstance(context);
			setRokuyouSwitch(info.getDisplayRokuyou());
			setPasscodeLockedSwitch(info.isLockedPasscode());
			mDisplayCalendarType = info.getDisplayCalendarType();
			setWeekText(getView(), mDisplayCalendarType);

			// The analytics screen name depends on whether the settings drawer is open.
			if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
				LocalyticsUtil.tagScreen(getParentActivity(), "setting");
			} else {
				LocalyticsUtil.tagScreen(getParentActivity(), "main");
			}

			// Any pending afterOnResume is removed before a new one is posted, so quick pause and
			// resume cycles run it once, 100ms after the latest resume.
			if (mAfterOnResumeRunnable != null) {
				mAfterOnResumeHandler.removeCallbacks(mAfterOnResumeRunnable);
				mAfterOnResumeRunnable = null;
			}
			mAfterOnResumeRunnable = new Runnable() {
				@Override
				public void run() {
					mAfterOnResumeRunnable = null;
					afterOnResume();
				}
			};
			mAfterOnResumeHandler.postDelayed(mAfterOnResumeRunnable, DELAY_TIME_AFTER_ON_RESUME);

		}

	}

	/**
	 * Turns liaison on automatically when the user has not set it by hand, a weather code exists
	 * and the linked package is installed; this method never turns liaison off.
	 */
	private void haveOshareTenki(Context context) {
		if (context != null) {
			UserInfoManager info = UserInfoManager.getInstance(context);
			if ( info != null) {
				boolean manualSetting = info.getLiaisonOshareTenkiManualSetting();
				if (!manualSetting) {
					boolean haveOshareTenki = CommonUtil.isAppInstalled(context, "jp.co.solnevan.mtl.osharetenki");
					if (info.getMetsCode() != null && haveOshareTenki) {
						info.setLiaisonOshareTenki(true);
					}
				}
			}
		}
	}

	/**
	 * 主にonResume後に呼び出すことにより、画面表示後に問い合わせ・更新等の処理を実行する。
	 */
	private void registerReceiverAll(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			// Runs only while mSyncCalendar is true, so the first registration after
			// onActivityResult skips this refresh.
			if (mSyncCalendar) {
				GoogleCalendarManager.refreshCalendars(activity
						.getApplicationContext());
			}
			// Register to observe Calendar changes.
			getParentActivity().getContentResolver().registerContentObserver(
					CalendarContract.Events.CONTENT_URI, true,
					mCalendarEventsObserver);

			mSyncCalendar = true;
			mOneTimeRefresh = true;

			// Created once and left registered across pauses until onDestroy. When any package is
			// installed, it recomputes the liaison setting and its switch label.
			if (mSettingRefreshReceiver == null) { // Register setting page receiver.
				mSettingRefreshReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						UserInfoManager info = UserInfoManager.getInstance(context);
						boolean value = info.getLiaisonOshareTenki();
						if (!value) {
							// The value becomes true only when the linked app is installed, a
							// weather area is set and weather display is on; if liaison was
							// already on, it stays on.
							value = haveOshareTenki() && haveWeatherArea() && info.getDisplayWeather() ? true : false;
						}
						setMenuSwitch(getView(), value);
						info.setLiaisonOshareTenki(value);
					}
				};
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				filter.addDataScheme("package");
				activity.registerReceiver(mSettingRefreshReceiver, filter);
			}

			// onPause unregisters and clears this receiver, so it is created and registered again
			// after each resume.
			if (mWeatherTaskFinishReceiver == null) {
				mWeatherTaskFinishReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context, Intent intent) {
						Activity activity = getParentActivity();
						if ( activity != null && !activity.isFinishing()) {
							// Moved onto the UI thread because it updates drawer labels and
							// redraws the calendar.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UserInfoManager info = UserInfoManager.getInstance(context);
									setMenuWeatherArea(getView(), info.getState(), info.getCity());
									haveOshareTenki(context);
									setMenuSwitch(getView(), info.getLiaisonOshareTenki() );
									invalidateCalendarAll();
								}
							});
						}
					}
				};
				IntentFilter filter = new IntentFilter(ACTION_WEATHER_TASK_FINISH);
				activity.registerReceiver(mWeatherTaskFinishReceiver, filter);
			}

			// Static and shared by instances. It only records the cancellation when a new-event
			// dialog exists; onResume dismisses the dialog and removes the temporary event.
			if (mCancelEventReceiver == null) {
				mCancelEventReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (mNewEventDialogFragment != null) {
							mIsCanceledNewEventDialog = true;
						}
					}
				};
				IntentFilter filter = new IntentFilter(ACTION_CANCEL_EVENT);
				activity.registerReceiver(mCancelEventReceiver, filter);
			}
		}
	}

	/**
	 * onResume終了後処理開始
	 */
	private void afterOnResume() {
		// Runs 100ms after onResume and only while the activity and the fragment view both exist.
		final Activity activity = getParentActivity();
		if ( activity != null && !activity.isFinishing()) {
			final Context context = activity.getApplicationContext();
			if (context != null) {
				if (getView() != null) {
					final UserInfoManager info = UserInfoManager.getInstance(context);
					// When liaison was never set by hand and is off, it is turned on if the linked
					// app, a weather area and weather display are all present.
					if ( !info.getLiaisonOshareTenkiManualSetting() && !info.getLiaisonOshareTenki()) {
						boolean value = haveOshareTenki() && haveWeatherArea() && info.getDisplayWeather() ? true : false;
						info.setLiaisonOshareTenki(value);
					}
					// Without the linked app, liaison is forced off even if the user turned it on
					// by hand.
					if (!haveOshareTenki()) {
						info.setLiaisonOshareTenki(false);
					}
					setMenuWeatherArea(getView(), info.getState(), info.getCity());
					haveOshareTenki(context);
					setMenuSwitch(getView(), info.getLiaisonOshareTenki());
					setMenuNotificationTime(getView(), info.getSettingNotificationTime());
					setMenuOneDayNotification(getView(),info.getSettingOneDayNotificationTime());
					setMenuDisplayCalendarType(mDisplayCalendarType);
					setMenuEventTextSize(info.getEventTextSize());

					// for app widget.
					int y = 0, m = 0, d = 0;
					String ymd = info.getAppWidgetSelectedYmd();
					if (ymd != null) {
						String[] tbl = ymd.split("/");
						if (tbl.length == 3) {
							y = Integer.valueOf(tbl[0]);
							m = Integer.valueOf(tbl[1]);
							d = Integer.valueOf(tbl[2]);
						}
						info.clearAppWidgetSelectedYmd();
					}

					// App widget start.
					boolean isStartWidget = false;
					// Counts as a widget start only when a day is already shown, meaning the
					// screen was shown before; the adapter is told so it can handle the selection
					// differently.
					if (mDetailShowingDay != null && y > 0 && m > 0 && d > 0) {
						isStartWidget = true;
						mCalendarPagerAdapter.setIsStartWidget();
					}

					Calendar todaysCal = DateUtil.getCachedTodaysCalendar(true);
					int Y = todaysCal.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, so 1 is added to give the 1 to 12 months that
					// CalendarData and the adapter expect.
					int M = 1 + todaysCal.get(Calendar.MONTH);//allow increment(+1)
					int D = todaysCal.get(Calendar.DATE);

					// 今日の日付のEntityを取得
					DayEntity selectedDayEntity = new CalendarData(context).getDayEntity(Y, M, D);
					// setRefMonth returns whether the reference month changed; if so, resumes
					// after the first one reset every page view below.
					boolean isDifferent = mCalendarPagerAdapter.setRefMonth(Y, M);

					mCalendarPagerAdapter.setIsItemUpdate(false);

					boolean shouldAnimate = false;
					boolean isFirstShow = false;
					// An adapter that is not yet attached means this is the first show: adapters
					// are attached, the pager jumps to its initial position, and the icon area is
					// made visible.
					if (mCalendarViewPager.getAdapter() == null) { // First Show
						isFirstShow = true;
						mCalendarPagerAdapter.setSelectedDay(selectedDayEntity);
						mCalendarViewPager.setAdapter(mCalendarPagerAdapter);
						mCalendarViewPager.setCurrentItem(mCalendarPagerAdapter.initialPosition());

						mEventIconsHistoryPager.setAdapter(mEventIconsHistoryPagerAdapter);
						// 履歴のスクロール位置をセンターに
						int historyMidPosition = mEventIconsHistoryPagerAdapter.getCount() / 2;
						while ((historyMidPosition % mEventIconsHistoryPagerAdapter.getPageCount()) != 0) {
							historyMidPosition++;
						}
						mEventIconsHistoryPager.setCurrentItem(historyMidPosition);

						mEventIconTrayView.setup();
						mIconTrayButton.setVisibility(View.VISIBLE);
						mEventIconsHistoryPager.setVisibility(View.VISIBLE);
						mCalendarDetailDayInfo.setVisibility(View.VISIBLE);
						ApiResponseRecommendAppDto recommendApps = UserInfoManager.getInstance( getParentActivity()).getRecommendApps();
						setRecommendApp(getView(), recommendApps);
					} else if (y > 0 && m > 0 && d > 0) {
						shouldAnimate = true;
					}

					// 選択する日付のEntityを決定 (ウィジェット指定日 > 前回選択日 > 今日)
					if (y > 0 && m > 0 && d > 0) {
						selectedDayEntity = new CalendarData(context).getDayEntity(y, m, d);
					} else if (!isFirstShow) {
						if (mDetailShowingDay == null) {
							selectedDayEntity = null;
						} else {
							// A copy of the previously shown day is selected again, so the
							// selection survives leaving the screen.
							selectedDayEntity = RecyclerDayEntity.getInstance(context).cloneObject(mDetailShowingDay);
						}
						if (isDifferent) {
							mCalendarPagerAdapter.setIsItemUpdate(true);
							mCalendarPagerAdapter.resetAllViews();
						}
					}

					// 選択
					final DayEntity tempDayEntity = selectedDayEntity;
					final boolean tempShouldAnimate = shouldAnimate;
					final boolean tempIsStartWidget = isStartWidget;
					// Nothing is selected when no previous day exists on a later resume; when a
					// day is chosen, selection is queued on the UI thread behind the pending
					// adapter work.
					if (tempDayEntity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCalendarDaySelected(tempDayEntity, tempShouldAnimate, tempIsStartWidget);
							}
						});
					}

					//日付が変わった時に今日セルが動く対応
					if (mActionTimeTickReceiver == null) {
						IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
						mActionTimeTickReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								if (mDateView != null) {
									// ドラッグ中の場合は更新実行しない
									if (mDraggingOnDayEntity == null) {
										mDateChangeCalendar.setTimeInMillis(System.currentTimeMillis());
										int curDay = mDateChangeCalendar.get(Calendar.DAY_OF_MONTH);
										if (curDay != mOldDay) {
											mOldDay = curDay;
											// update actionbar today string.
											mDateView.update();
											invalidateCalendarAll();
										}
									}
								}
							}
						};
						activity.registerReceiver(mActionTimeTickReceiver, filter);
					}

					if (mDateView != null) {
						mDateView.update();
					}
					if (mNewEventDialogFragment != null) {
						mNewEventDialogFragment.onResume();
					}

					// Item updates were held off while the adapter and selection were set up; they
					// are enabled again here.
					mCalendarPagerAdapter.setIsItemUpdate(true);

					// With no cancel request the calendar reloads fully; otherwise it redraws only
					// if the weather area result asked for it.
					if (!mRefreshCancel) {
						refreshCalendarAnddismissProgress();
					} else {
						if (mInvalidateAll) {
							invalidateCalendarAll();
							mInvalidateAll = false;
						}
					}
					mRefreshCancel = false;

					// 中断処理
					if ( mRegisterReceiverRunnable != null) {
						mRegisterReceiverHandler.removeCallbacks(mRegisterReceiverRunnable);
						mRegisterReceiverRunnable = null;
					}
					mRegisterReceiverRunnable = new Runnable() {
						@Override
						public void run() {
							mRegisterReceiverRunnable = null;
							registerReceiverAll(activity);
						}
					};
					mRegisterReceiverHandler.postDelayed(mRegisterReceiverRunnable,
							(isStartWidget) ? DELAY_TIME_REGISTER_RECEIVER_ALL : 0);

					// Notifications from this app are cleared because the user is now looking at
					// the calendar.
					NotificationUtil.cancelAllNotification(getParentActivity()
							.getApplicationContext());
				}
			}
		}
	}

	/**
	 * 現在表示状態のカレンダー再描画実施
	 */
	private void invalidateCalendarAll() {
		// Each registered page applies the current week layout and weather and redraws; the detail
		// panel then gets freshly computed weather for the shown day.
		if (getParentActivity() != null && !getParentActivity().isFinishing()
				&& mCalendarPagerAdapter != null) {
			List<CalendarMonthlyPagerView> views = mCalendarPagerAdapter.getRegisteredViews();
			if (views != null) {
				for (CalendarMonthlyPagerView pagerView : views) {
					if (pagerView != null) {
						CalendarMonthlyView monthlyView = pagerView.getMonthlyView();
						if (monthlyView != null) {
							monthlyView.setCalendarDisplayType(mDisplayCalendarType);
							monthlyView.setWeather();
							monthlyView.invalidateAll();
						}
					}
				}
				if (mDetailView != null && mDetailShowingDay != null) {
					if (mWeatherData != null) {
						mWeatherData.setup();
						mDetailShowingDay.weather = mWeatherData.getWeatherEntity(getContext(), mDetailShowingDay);
					}
					mDetailView.update(mDetailShowingDay);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Registration that has not run yet is cancelled, so observers and receivers are never
		// registered after the screen pauses.
		if (mRegisterReceiverRunnable != null) {
			mRegisterReceiverHandler.removeCallbacks(mRegisterReceiverRunnable);
			mRegisterReceiverRunnable = null;
		}

		// ContentObserver の unregister 実施
		getParentActivity().getContentResolver().unregisterContentObserver(
				mCalendarEventsObserver);

		// TIME_TICKのレシーバーの解除実施
		if (mActionTimeTickReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that is ignored, and the field is cleared either way so afterOnResume
			// creates it again.
			try {
				getParentActivity().unregisterReceiver(mActionTimeTickReceiver);
			} catch (IllegalArgumentException e) {
				/* no-op */
			}
		}
		mActionTimeTickReceiver = null;

		// Weather Task Finish Receiver 解除実施
		if (null != mWeatherTaskFinishReceiver) {
			try {
				getParentActivity().unregisterReceiver(mWeatherTaskFinishReceiver);
			} catch (IllegalArgumentException e) {
				/* no-op */
			}
		}
		mWeatherTaskFinishReceiver = null;
		if (mNewEventDialogFragment != null) {
			mNewEventDialogFragment.onPause();
		}
		if (mDetailView != null) {
			// Closes any open panels in the detail view before the screen goes away.
			mDetailView.dismissAll( true, false);
		}
		// Skipped when DetailActivity is being opened, since returning from it goes through
		// onActivityResult instead.
		if ( !mStartDetailActivity) {
			GoogleCalendarManager.refreshCalendars(getContext());
		}
	}

	/**
	 * Sets the seven weekday headers. Type 0 shows weekday_1 to weekday_7 in order; any other type
	 * shifts by one, so header n shows weekday n+1 and the last header shows weekday_1.
	 */
	private void setWeekText(View view, int displayType) {
		if (view != null) {
			TextView textWD = (TextView) view.findViewById(R.id.text_weekday_1);
			int w1 = (displayType == 0) ? R.string.calendar_weekday_1
					: R.string.calendar_weekday_2;
			textWD.setText(w1);
			textWD = (TextView) view.findViewById(R.id.text_weekday_2);
			int w2 = (displayType == 0) ? R.string.calendar_weekday_2
					: R.string.calendar_weekday_3;
			textWD.setText(w2);
			textWD = (TextView) view.findViewById(R.id.text_weekday_3);
			int w3 = (displayType == 0) ? R.string.calendar_weekday_3
					: R.string.calendar_weekday_4;
			textWD.setText(w3);
			textWD = (TextView) view.findViewById(R.id.text_weekday_4);
			int w4 = (displayType == 0) ? R.string.calendar_weekday_4
					: R.string.calendar_weekday_5;
			textWD.setText(w4);
			textWD = (TextView) view.findViewById(R.id.text_weekday_5);
			int w5 = (displayType == 0) ? R.string.calendar_weekday_5
					: R.string.calendar_weekday_6;
			textWD.setText(w5);
			textWD = (TextView) view.findViewById(R.id.text_weekday_6);
			int w6 = (displayType == 0) ? R.string.calendar_weekday_6
					: R.string.calendar_weekday_7;
			textWD.setText(w6);
			textWD = (TextView) view.findViewById(R.id.text_weekday_7);
			int w7 = (displayType == 0) ? R.string.calendar_weekday_7
					: R.string.calendar_weekday_1;
			textWD.setText(w7);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Returning null means no custom animation for fragment transitions.
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// 通知処理の初期化実行
		if (mOnCallAfterNotificationListener == null) {
			mOnCallAfterNotificationListener = new CustomNotificationListener.OnCallAfterNotificationListener() {
				@Override
				public void onCallAfterNotification() {
					mOnCallAfterNotificationListener = null;
				}
			};
			ConfigUtil.setDebug(getParentActivity());
			CustomNotificationListener
					.setOnCallAfterNotificationListener(mOnCallAfterNotificationListener);
			boolean result = calvizo.sds.util.NotificationUtil.check(getParentActivity(),
					new CustomNotificationListener(getParentActivity(), getChildFragmentManager()));
			if (!result) {
				mOnCallAfterNotificationListener = null;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private int getActionBarSize() {
		// Reads the theme's action bar height, or 0 if it is not defined; the TypedArray is
		// recycled because it is borrowed from a shared pool.
		TypedArray styledAttributes = getContext().getTheme()
				.obtainStyledAttributes(
						new int[] { android.R.attr.actionBarSize });
		int actionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		return actionBarSize;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared first so each rebuild leaves a single always-visible item whose
		// action view is a new DateView.
		menu.clear();
		final MenuItem menuItem = menu.add( Menu.NONE, SHOW_TODAY_ITEM_ID, 1,
				"show_today");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// アクションバーダミービューの設定
		mDateView = new DateView(getParentActivity());
		// Taps on an action view do not reach onOptionsItemSelected by themselves, so the click is
		// forwarded with the menu item.
		mDateView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(menuItem);
			}
		});
		menuItem.setActionView(mDateView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Exclusive
		synchronized (Exclusive.mOnClickExclusiveLock) {
			// A tap that arrives while another main action holds the flag is consumed and ignored.
			if (Exclusive.mOnClickExclusiveMainFlag) {
				return true;
			}
			Exclusive.mOnClickExclusiveMainFlag = true;

			// ドロワーのクリック処理
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				closeIconTray();
				Exclusive.mOnClickExclusiveMainFlag = false;
				return true;
			}

			// Today表示ボタン
			if (item.getItemId() == SHOW_TODAY_ITEM_ID && getView() != null) {
				if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
					mDrawer.closeDrawer(Gravity.LEFT);
				}
				Calendar calendar = new GregorianCalendar();
				int Y = calendar.get(Calendar.YEAR);
				int M = calendar.get(Calendar.MONTH) + 1;
				// If the visible page is already this month, today is selected in place with
				// changePage set; otherwise today is preset in the adapter and the pager moves,
				// scrolling smoothly only when the adapter already has that month's item.
				int pos = mCalendarPagerAdapter.getItemPosition(Y, M);
				int current_pos = -1;
				CalendarMonthlyView calendarView = getCurrentCalendarMonthlyView();
				if (calendarView == null) {
					current_pos = -1;
				} else {
					current_pos = mCalendarPagerAdapter.getItemPosition(calendarView.year, calendarView.month);
				}
				if (calendarView != null && pos == current_pos) {
					onCalendarDaySelected(calendarView.todayEntity(), true);
				} else {
					mCalendarPagerAdapter
							.setSelectedDay(new CalendarData(getParentActivity()).getDayEntity(Y, M,
									calendar.get(Calendar.DAY_OF_MONTH)));
					boolean smoothScroll = mCalendarPagerAdapter.haveItem(Y, M);
					mCalendarViewPager.setCurrentItem(pos, smoothScroll);
				}
				closeIconTray();
			}

			Exclusive.mOnClickExclusiveMainFlag = false;
		}

		return (super.onOptionsItemSelected(item));
	}

	@Override
	public void onDestroy() {

		// Static receivers are unregistered and cleared so the next instance registers its own; an
		// IllegalArgumentException for one that is not registered is ignored.
		if (mCancelEventReceiver != null) {
			try {
				getParentActivity().unregisterReceiver(mCancelEventReceiver);
			} catch (IllegalArgumentException e) {
				/* no-op */
			}
			mCancelEventReceiver = null;
		}
		if (mSettingRefreshReceiver != null) {
			try {
				getParentActivity().unregisterReceiver(mSettingRefreshReceiver);
			} catch (IllegalArgumentException e) {
				/* no-op */
			}
			mSettingRefreshReceiver = null;
		}

		// Clearing the static shown day stops a new instance from reselecting a day from this one.
		mDetailShowingDay = null;
		if (mEventIconTrayView != null) {
			mEventIconTrayView.clear();
			mEventIconTrayView = null;
		}
		if (mCalendarViewPager != null) {
			mCalendarViewPager.removeAllViews();
			mCalendarViewPager.setAdapter(null);
			mCalendarViewPager = null;
		}
		if (mCalendarPagerAdapter != null) {
			mCalendarPagerAdapter.clear();
			mCalendarPagerAdapter = null;
		}
		if (mDetailView != null) {
			mDetailView.clear();
			mDetailView = null;
		}
		// Releases the shared pool of recycled month page views.
		RecyclerMonthlyPagerView.getInstance(getContext()).clear();

		System.gc();
		super.onDestroy();
	}

	/**
	 * カレンダービューが選択されたとき呼び出し (mListener 経由)
	 */

	@Override
	public boolean onSelectedDayLate() {
		// Called after a page change settles. It selects the shown day again on the now-current
		// view, using that view's own entity, and reports whether the pager moved once more.
		boolean changePage = false;
		CalendarMonthlyView v = getCurrentCalendarMonthlyView();
		if (v != null && mDetailShowingDay != null) {
			DayEntity dayEntity = v.entityOfDay(mDetailShowingDay);
			changePage = onCalendarDaySelected(dayEntity, false);
		}
		return changePage;
	}

	@Override
	public boolean onCalendarDaySelected(DayEntity dayEntity,
			boolean changePage) {
		return onCalendarDaySelected(dayEntity, changePage, false);
	}

	@Override
	public boolean onCalendarDaySelected(DayEntity dayEntity,
			boolean changePage, boolean isStartWidget) {
		// Returns false without any change when the view is gone or no day is given.
		if (getView() == null || dayEntity == null) {
			return false;
		}
		boolean changePage2 = false;

		final Context context = getParentActivity().getApplicationContext();

		// Years outside 1970 to 2036 are clamped: a year of 1969 becomes the first day of 1970,
		// and a year of 2040 becomes the last day of 2036. Days inside the range are copied so
		// that later changes do not affect the caller's entity.
		if (dayEntity.year < 1970) {
			mDetailShowingDay = new CalendarData(context).getDayEntity(1970, 1,
					1);
		} else if (dayEntity.year > 2036) {
			mDetailShowingDay = new CalendarData(context).getDayEntity(2036, 12,
					31);
		} else {
			mDetailShowingDay = RecyclerDayEntity.getInstance(context).cloneObject(
					dayEntity);
		}

		// Without a current month view the day is stored but nothing is shown, and the method
		// returns false.
		CalendarMonthlyView calendarMonthlyView = getCurrentCalendarMonthlyView();
		if (calendarMonthlyView == null) {
			return false;
		}

		int pos = mCalendarPagerAdapter.getItemPosition(
				mDetailShowingDay.year, mDetailShowingDay.month);
		int current_pos = mCalendarPagerAdapter.getItemPosition(
				calendarMonthlyView.year, calendarMonthlyView.month);

		// If the day is on the visible month, it is selected there; the temporary event is
		// attached only when the call did not come with changePage. Otherwise the day is preset
		// and the pager moves, and the method returns true because a page change is under way.
		if ( pos == current_pos ) {
			if (!changePage) {
				setNewEventEntity(mDetailShowingDay);
			}
			mDetailView.update(mDetailShowingDay);
			mCalendarPagerAdapter.getPrimaryView().selectDay(
					mDetailShowingDay, changePage, isStartWidget);
		} else {
			mCalendarPagerAdapter.setSelectedDay(mDetailShowingDay);
			boolean smoothScroll = mCalendarPagerAdapter.haveItem(
					mDetailShowingDay.year, mDetailShowingDay.month);
			mCalendarViewPager.setCurrentItem(pos, smoothScroll);
			changePage2 = true;
		}

		return changePage2;
	}

	/**
	 * NewEventDialogFragment でダイアログ上で表示される EventEditFragment 保存ボタンが押された際の
	 * コールバックとなる
	 */
	@Override
	public void onEventSaved(EventEntity eventEntity, boolean showProgress) {
		// The static dialog and the temporary event are cleared before anything else, so later
		// cleanup never touches the saved event.
		mNewEventDialogFragment = null;
		mNewEventEntity = null;
		if (eventEntity == null) {
			return;
		}
		// 保存
		if (showProgress) {
			Activity activity = getParentActivity();
			if ( activity == null || activity.isFinishing()) {
				return;
			}
			showProgressDialog(getParentActivity(), mMsgSaving);
		}
		EditEventDetailFragment.saveEvent(getParentActivity().getApplication(), eventEntity, eventEntity, !showProgress);
		if (showProgress) {
			refreshCalendarAnddismissProgress();
		}
	}

	@Override
	public void onEventTitleChanged(EventEntity eventEntity) {
		// Redraws only the shown day's cell so the new title appears.
		invalidateCalendarMonth(mDetailShowingDay);
	}

	@Override
	public void onEventEditCanceled(EventEntity eventEntity) {
		// Removes the temporary event from the current view's entity for the shown day and redraws
		// that cell. If that entity or its list is missing, it falls back to a full refresh.
		mNewEventDialogFragment = null;
		mNewEventEntity = null;
		CalendarMonthlyView calendarMonthlyView = getCurrentCalendarMonthlyView();
		if (calendarMonthlyView != null) {
			DayEntity dayEntity = calendarMonthlyView
					.entityOfDay(mDetailShowingDay);
			if (dayEntity == null || dayEntity.events == null) {
				refreshCalendarAnddismissProgress();
				return;
			}
			dayEntity.events.remove(eventEntity);
			dayEntity.isSelected = false;
			invalidateCalendarMonth(dayEntity);
			if (mDetailView != null) {
				mDetailView.update(mDetailShowingDay);
			}
		}
	}

	@Override
	public void onClick(View view) {
		synchronized (Exclusive.mOnClickExclusiveLock) {
			// Drawer rows use their own flag, so a tap while another drawer action runs is
			// ignored; each inline branch releases the flag before returning.
			if (Exclusive.mOnClickExclusiveDrawerFlag) {
				return;
			}
			Activity activity = getParentActivity();
			Context context = activity.getApplicationContext();
			if (activity.isFinishing() || context == null) {
				return;
			}
			Exclusive.mOnClickExclusiveDrawerFlag = true;
			switch (view.getId()) {
			// These rows only open the settings screen through startSettingActivity at the end of
			// the switch.
			case R.id.setting_menu_area_weather:
			case R.id.setting_menu_notification:
			case R.id.setting_menu_all_notification:
			case R.id.setting_menu_sync_calendar:
			case R.id.setting_menu_first_setting:
			case R.id.setting_menu_support:
				break;
			case R.id.setting_menu_liaison_osharetenki:
				// Toggles liaison, marks the setting as manual, and, when turning it on, explains
				// anything missing: area not set (1001), weather display off (1009), app missing
				// (1002), or otherwise how to launch the app (1000).
				UserInfoManager info = UserInfoManager.getInstance(activity);
				boolean value = info.getLiaisonOshareTenki();
				setMenuSwitch(getView(), !value);
				info.setLiaisonOshareTenki(!value);
				info.setLiaisonOshareTenkiManualSetting(true);
				boolean have = haveOshareTenki();
				if (!value) {
					if (haveWeatherArea()) {
						if (info.getDisplayWeather()) {
							if (have) {
								showFragmentDialog( 1000, this);
							} else {
								showFragmentDialog( 1002, this);
							}
						} else {
							showFragmentDialog( 1009, this);
						}
					} else {
						showFragmentDialog( 1001, this);
					}
				}
				Map<String, String> options = new HashMap<String, String>();
				options.put("app_status", (have) ? "installed" : "none");
				LocalyticsUtil.tagEvent(context, "setting_osharetenki", options);
				Exclusive.mOnClickExclusiveDrawerFlag = false;
				return;
			case R.id.setting_menu_calendar_display_type:
				UserInfoManager info2 = UserInfoManager.getInstance(activity);
				// Switches between the two week layouts, saves the choice, relabels the row and
				// headers, and reloads the calendar with the new layout.
				mDisplayCalendarType = (mDisplayCalendarType == 0) ? 1 : 0;
				info2.setDisplayCalendarType(mDisplayCalendarType);
				setMenuDisplayCalendarType(mDisplayCalendarType, true);
				setWeekText(getView(), mDisplayCalendarType);
				refreshCalendarAnddismissProgress();
				Exclusive.mOnClickExclusiveDrawerFlag = false;
				return;
			case R.id.setting_menu_event_text_size:
				UserInfoManager info3 = UserInfoManager.getInstance(activity);
				int size = info3.getEventTextSize();
				// Text size cycles 1, 2, 3 and then back to 1; a stored 3 becomes 1.
				if (++size > 3) {
					size = 1;
				}
				info3.setEventTextSize(size);
				setMenuEventTextSize(info3.getEventTextSize(), true);
				invalidateCalendarAll();
				Exclusive.mOnClickExclusiveDrawerFlag = false;
				return;
			case R.id.setting_menu_rokuyou:
				UserInfoManager info4 = UserInfoManager.getInstance(getParentActivity());
				// The rokuyou display is toggled and saved, and both the grid and the detail panel
				// are redrawn.
				info4.setDisplayRokuyou(!info4.getDisplayRokuyou());
				setRokuyouSwitch(info4.getDisplayRokuyou());

				invalidateCalendarAll();
				if (mDetailView != null) {
					mDetailView.update(mDetailShowingDay);
				}
				Exclusive.mOnClickExclusiveDrawerFlag = false;
				return;
			case R.id.setting_menu_passcode_lock:
				UserInfoManager info5 = UserInfoManager.getInstance(getParentActivity());
				Map<String, String> optionsPass = new HashMap<String, String>();
				String passcodeLocked;
				// When the passcode lock is on, it is turned off right here with a toast; when it
				// is off, the switch breaks to open the passcode settings screen.
				if( info5.isLockedPasscode()){
					passcodeLocked="on";
				}else{
					passcodeLocked="off";
				}
				optionsPass.put("setting", passcodeLocked);
				LocalyticsUtil.tagEvent(context, "setting_pass_tapped", optionsPass);
				if (info5.isLockedPasscode()) {
					info5.setPasscodeLocked(false);
					setPasscodeLockedSwitch(info5.isLockedPasscode());
					ToastUtil.showToast(context, R.string.label_toast_message_passcode_lock_off);
					Exclusive.mOnClickExclusiveDrawerFlag = false;
					return;
				}
				break;
			default:
				// Recommended-app rows are tagged with their package name in setRecommendApp, so
				// any other id is treated as one of those rows.
				String pacageName = (String) view.getTag();
				Map<String, String> option = new HashMap<String, String>();
				option.put("app_package_name", pacageName);
				LocalyticsUtil.tagEvent(getParentActivity(), "setting_reward_app_tapped", option);
				startApp( pacageName);
				Exclusive.mOnClickExclusiveDrawerFlag = false;
				return;
			}
			int menuListId = view.getId();
			startSettingActivity(menuListId);
		}
	}

	private void setRokuyouSwitch(boolean value) {
		View view = getView();
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_switch_rokuyou);
			textView.setText((value) ? getString(R.string.on) : getString(R.string.off));
		}
	}

	private void setPasscodeLockedSwitch(boolean value) {
		View view = getView();
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_switch_passcode_lock);
			textView.setText((value) ? getString(R.string.on) : getString(R.string.off));
		}
	}

	/**
	 * Deletes one event with a refresh and a progress dialog; a null event is ignored.
	 */
	public void onDeleteEventDelete(final EventEntity eventEntity) {
		if (eventEntity != null) {
			List<EventEntity> eventList = new ArrayList<EventEntity>();
			eventList.add(eventEntity);
			onDeleteEventDelete(eventList, true, true);
		}
	}

	@Override
	public void onDeleteEventDelete(final List<EventEntity> eventList,
			final boolean isRefresh, boolean isShowDialog) {
		// An empty or null list does nothing, not even show the dialog.
		if (eventList == null || eventList.size() <= 0) {
			return;
		}
		if (isShowDialog) {
			showProgressDialog(getParentActivity(), mMsgDeleting);
		}
		// Deletions run on a background thread. The refresh posts to a Handler created with the
		// fragment, so the UI work still runs on that Handler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (EventEntity eventEntity : eventList) {
					EditEventDetailFragment.deleteEvent(getContext(), eventEntity, eventEntity);
				}
				if (isRefresh) {
					refreshCalendarAnddismissProgress();
				}
			}
		}).start();
	}

	/**
	 * カレンダーを更新し、 ProgressDialog をキャンセルさせる
	 */
	private void refreshCalendarAnddismissProgress() {
		// Two posts on one handler: the adapter reload runs first, and the progress dialog closes
		// 700ms later whether or not the reload has finished. The reload passes the temporary
		// event and the shown day so both survive it.
		mProgressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getParentActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mCalendarPagerAdapter != null) {
								mCalendarPagerAdapter.refreshCalendar(
										mNewEventEntity, mDetailShowingDay);
							}
						}
					});
				}
			}
		}, 0);
		mProgressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isShowingProgressDialog()) {
					dismissProgressDialog(getParentActivity());
				}
			}
		}, DELAY_TIME_REFRESH_CALENDAR);
	}

	/**
	 * 指定された時間以上タッチされているかどうかを判定
	 *
	 * @return true は 指定された時間以上
	 */
	private boolean isLongClickIcon() {
		// Example: a move 150ms after ACTION_DOWN returns false, one at 250ms returns true; the
		// 200ms threshold decides.
		long delayTime = System.currentTimeMillis() - mActionDownTime;
		return delayTime >= LONG_CLICK_TIME ? true : false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (getView() == null) {
			return false;
		}

		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		boolean handled = true;
		// Drag copies are added to view_front so they float above the pager and panels.
		ViewGroup parent = (ViewGroup) getView().findViewById(R.id.view_front);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN only records the start time and the touched icon; the drag starts on a
			// later move.
			mActionDownTime = System.currentTimeMillis();
			mTouchIconView = (EventIconImageView) v;

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragView != null) {
				// Keep a reference before clearing mDragView.
				EventIconImageView iconView = mDragView;
				parent.removeView(mDragView);
				onEventIconDropped(iconView);
			}
			mDragView = null;
			// The history pager can swipe again once any touch ends, whether or not a drag
			// happened.
			mEventIconsHistoryPager.setSwipeable(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// The drag starts once the long-press time has passed. It takes the main flag and
			// locks swiping and the drawer until onEventIconDropped or onDismissNewEventDialog
			// releases them.
			if (isLongClickIcon() && mDragView == null) {// ドラッグ開始の処理
				synchronized (Exclusive.mOnClickExclusiveLock) {
					if (Exclusive.mOnClickExclusiveMainFlag) {
						return true;
					}
					Exclusive.mOnClickExclusiveMainFlag = true;
					setSwipeEnabled(false);
					startDrag(parent);
				}
			} else {// ルート直下に配置したDragViewを動かす
				if (mDragView != null) {
					// The copy is centered horizontally on the finger and placed one to two
					// heights above it. Example: x=500, y=1200, mOffsetY=100 and an 80px icon give
					// left 460, top 940, right 540, bottom 1020, and the hover check uses point
					// (500, 1100).
					mDragView.layout(x - mDragView.getWidth() / 2, y
							- mOffsetY - mDragView.getHeight() * 2, x
							+ mDragView.getWidth() / 2, y - mOffsetY
							- mDragView.getHeight());
					onEventIconDragged(x, y - mOffsetY);
				}
			}
			break;
		}
		return handled;
	}

	/**
	 * {@link #onTouch(View, MotionEvent)} で呼び出されるメソッド
	 *
	 * @param parent
	 */
	private void startDrag(ViewGroup parent) {
		// スナップショットビューにDrawableを設定
		EventIconImageView iconView = new EventIconImageView(
				getParentActivity(), mTouchIconView.iconEntity, EventIconImageView.ParentType.NONE);
		iconView.setImageDrawable(mTouchIconView.getDrawable());

		// スナップショットビュー追加後、位置調整
		parent.addView(iconView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mTouchIconView.getLayoutParams());

		Rect globalVisibleRect = new Rect();
		mTouchIconView.getGlobalVisibleRect(globalVisibleRect);

		int actionBarSize = getActionBarSize();
		// The copy starts exactly over the original: the global left and top, with the offset and
		// action bar height taken away to place it inside view_front.
		params.setMargins(globalVisibleRect.left, globalVisibleRect.top
				- mOffsetY - actionBarSize, 0, 0);
		params.width = globalVisibleRect.width();
		params.height = globalVisibleRect.height();
		iconView.setLayoutParams(params);

		// 履歴ページャーのSwipe操作の無効化
		mDragView = iconView;
		mEventIconsHistoryPager.setSwipeable(false);

		// Analytics
		if (mTouchIconView.isFromHistory()) {
			LocalyticsUtil.tagEvent(getParentActivity(),
					"shortcut_shortcut_icon_dd");
		} else if (mTouchIconView.isFromTray()) {
			LocalyticsUtil.tagEvent(getParentActivity(), "tray_tray_tapped");
		}

	}

	/**
	 * DialogFragment で表示されるボタンのクリック時
	 */
	@Override
	public void onClickPositiveButton(int dialog_id) {
		// Exclusive
		synchronized (Exclusive.mOnClickExclusiveLock) {
			// Dialog buttons share their own flag; a second press while it is set is ignored.
			if (Exclusive.mOnClickExclusiveDialogFlag) {
				return;
			}
			Exclusive.mOnClickExclusiveDialogFlag = true;
			Activity activity = getParentActivity();
			if ( activity == null || activity.isFinishing()) {
				return;
			}
			final Context context = activity.getApplicationContext();
			switch (dialog_id) {
			// Liaison Oshare-Tenki
			case 1001:
				startSettingActivity(R.id.setting_menu_area_weather);
				break;
			case 1009:
				startSettingActivity(R.id.setting_menu_area_weather);
				break;
			case 1002:
				LocalyticsUtil.tagEvent(context,
						"schedule_install_tapped");
				startApp("jp.co.solnevan.mtl.osharetenki");
				break;
			case 1008:
				// Sync dialog: on a background thread every calendar is marked as syncing and
				// event ids are updated, then the calendar reloads and the progress dialog closes.
				showProgressDialog(getParentActivity(), mMsgLoading);
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<CalendarEntity> list = new CalendarListData(context).getCalendarList();
						CalendarListData calendarListData = new CalendarListData(context);
						for (CalendarEntity entity : list) {
							entity.mSyncFlg = true;
							calendarListData.updateCalendarList(entity);
						}
						list.clear();
						BackupImportTask.updateEventDataIds(context);
						refreshCalendarAnddismissProgress();
					}
				}).start();
				break;
			case 1005:
				if (mDeleteEventEntity != null) {
					onDeleteEventDelete(mDeleteEventEntity);
					mDeleteEventEntity = null;
				}
				break;
			case 1007:
				if (mDeleteEventEntity != null) {
					// When the chosen row is ONLY_THIS, deletion runs here on the calling thread
					// with a progress dialog; any other row deletes through onDeleteEventDelete on
					// a background thread.
					if (mListPos == MessageFragmentDialog.ListPos.ONLY_THIS) {
						showProgressDialog(getParentActivity(), mMsgDeleting);
						EditEventDetailFragment.deleteEvent(context,
								mDeleteEventEntity, mDeleteEventEntity, true);
						refreshCalendarAnddismissProgress();
					} else {
						onDeleteEventDelete(mDeleteEventEntity);
					}
					mDeleteEventEntity = null;
				}
				break;

			// レビュー・アンケートダイアログ
			case 1011:// アンケート表示
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_enquete_yes_tapped");
				RatingDialogInfoManager.getInstance(getParentActivity())
				.showRatingsDialog(getParentActivity(),
						getChildFragmentManager(), this);
				break;
			case 1012:// レビュー表示
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_review_rate_tapped");
				RatingDialogInfoManager.getInstance(getParentActivity())
				.goToMarket(getParentActivity());
				UserInfoManager.getInstance(context)
				.setShowRatingDialog(false);
				break;
			case 1013:
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_feedback_request_tapped");
				RatingDialogInfoManager.getInstance(getParentActivity())
				.goToQuestant(getParentActivity());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * DialogFragment で表示されるボタンのクリック時
	 */
	@Override
	public void onClickNegativeButton(int dialog_id) {
		// Exclusive
		synchronized (Exclusive.mOnClickExclusiveLock) {
			if (Exclusive.mOnClickExclusiveDialogFlag) {
				return;
			}
			Exclusive.mOnClickExclusiveDialogFlag = true;
			switch (dialog_id) {
			// 1002 sends its analytics event and then falls through to 1001's handling, turning
			// liaison off.
			case 1002:
				LocalyticsUtil.tagEvent(getParentActivity(),
						"schedule_cancel_tapped");
			case 1001:
				setMenuSwitch(getView(), false);
				UserInfoManager.getInstance(getParentActivity())
				.setLiaisonOshareTenki(false);
				break;
			// レビュー・アンケートダイアログ
			case 1011: // アンケートダイアログ
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_enquete_no_tapped");
				RatingDialogInfoManager.getInstance(getParentActivity())
				.showOpinionsRequestsDialog(getParentActivity(),
						getChildFragmentManager(), this);
				break;
			case 1012: // レビューダイアログ
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_review_no_tapped");
				break;
			case 1013:
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_feedback_cancel_tapped");

				break;

			default:
				break;
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only dialog 1007 uses list taps: the chosen row is stored and the positive button is
		// enabled once a row has been chosen.
		Activity activity = getParentActivity();
		if ( activity == null || activity.isFinishing()) {
			return;
		}
		int dialog_id = EditEventDetailFragment.getDialogId();
		switch (dialog_id) {
		// イベント操作リスト選択時の処理
		case 1007:
			mListPos = position;
			MessageFragmentDialog dialog = EditEventDetailFragment.getDialog();
			if (dialog != null) {
				dialog.setPosiBtnEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ListView createEventOperationsList(int dialog_id, ListView parent) {
		// The operations list is built by EditEventDetailFragment around the stored delete target,
		// with this fragment handling its item clicks.
		return EditEventDetailFragment.createOperationsList(parent,
				getParentActivity(), this, dialog_id, mDeleteEventEntity);
	}

	/**
	 * DialogFragment で表示されるボタンのクリック時
	 */
	@Override
	public void onClickNeutralButton(int dialog_id) {
		// Exclusive
		synchronized (Exclusive.mOnClickExclusiveLock) {
			if (Exclusive.mOnClickExclusiveDialogFlag) {
				return;
			}
			Exclusive.mOnClickExclusiveDialogFlag = true;
			switch (dialog_id) {
			// レビュー・アンケートダイアログ
			case 1013:
				LocalyticsUtil.tagEvent(getParentActivity(),
						"main_feedback_faq_tapped");
				RatingDialogInfoManager.getInstance(getParentActivity())
				.goToHelp(getParentActivity());
				break;

			default:
				break;
			}
		}

	}

	@Override
	public void onCancel(int dialog_id) {
		// Cancelling with the back key or outside touch is handled like the negative button for
		// 1001 and 1002, including the fall-through from 1002.
		switch (dialog_id) {
		case 1002:
			LocalyticsUtil.tagEvent(getParentActivity(),
					"schedule_cancel_tapped");
		case 1001:
			setMenuSwitch(getView(), false);
			UserInfoManager.getInstance(getParentActivity())
			.setLiaisonOshareTenki(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 日付が有効期間チェック
	 */
	private boolean isWithinRange(DayEntity dayEntity) {
		// Only years are compared, so every day of the minimum and maximum years counts as in
		// range.
		Calendar minCalendar = EventEntity.getMinRangeCalendar();
		final int minY = minCalendar.get(Calendar.YEAR);
		Calendar maxCalendar = EventEntity.getMaxRangeCalendar();
		final int maxY = maxCalendar.get(Calendar.YEAR);
		return dayEntity.year >= minY && dayEntity.year <= maxY;
	}

	public void onEventIconDragged(int x, int y) {
		// The previous hover cell is cleared first, then the cell under the point is looked up.
		// Only cells whose state changed are redrawn, and nothing is redrawn while the point stays
		// on the same cell.
		DayEntity previousSelectDay = mDraggingOnDayEntity;
		DayEntity nextSelectDay = null;
		if (mDraggingOnDayEntity != null) {
			mDraggingOnDayEntity.isSelected = false;
			mDraggingOnDayEntity = null;
		}

		CalendarMonthlyView calendarMonthlyView = getCurrentCalendarMonthlyView();
		if (calendarMonthlyView == null) {
			return;
		}
		// 指定領域外だった時の例外処理
		nextSelectDay = calendarMonthlyView.getTouchedDayEntity(x, y);
		HashMap<String, DayEntity> selectedCellMap = null;
		if (nextSelectDay != null || previousSelectDay != null) {
			selectedCellMap = new HashMap<String, DayEntity>();
			// A cell outside the allowed year range is treated like empty space, so it cannot
			// become a drop target.
			if (nextSelectDay != null && isWithinRange(nextSelectDay)) {
				selectedCellMap.put(nextSelectDay.ymdString(), nextSelectDay);
			} else {
				nextSelectDay = null;
			}
			if (previousSelectDay != null) {
				selectedCellMap.put(previousSelectDay.ymdString(),
						previousSelectDay);
			}
		}
		if (nextSelectDay == null) {
			// カレンダーの範囲外、有効期間外の場合は前回選択されていたセルを選択解除
			if (previousSelectDay != null) {
				calendarMonthlyView.invalidateAll(selectedCellMap);
			}
		} else {
			// 選択状態更新
			nextSelectDay.isSelected = true;
			mDraggingOnDayEntity = nextSelectDay;
			if (nextSelectDay != previousSelectDay) {
				calendarMonthlyView.invalidateAll(selectedCellMap);
			}
		}
	}

	public void onEventIconDropped(EventIconImageView imageView) {
		// Drop icon on calendar cell which is not within range will be ignored.
		if (mDraggingOnDayEntity == null) {
			Exclusive.mOnClickExclusiveMainFlag = false;
			setSwipeEnabled(true);
			return;
		}

		FragmentManager fm = getChildFragmentManager();
		if (fm == null || getActivity() == null
				|| getActivity().isFinishing()) {
			Exclusive.mOnClickExclusiveMainFlag = false;
			setSwipeEnabled(true);
			return;
		}
		CalendarMonthlyView dropMonthlyView = getCurrentCalendarMonthlyView();
		if (dropMonthlyView == null) {
			return;
		}
		// The hover highlight is cleared, and the day is selected with changePage set. If that
		// moves the pager, the day's entity is looked up again on the new view from the same cell
		// position.
		mDraggingOnDayEntity.isSelected = false;
		HashMap<String, DayEntity> selectedCellMap = new HashMap<String, DayEntity>();
		selectedCellMap.put(mDraggingOnDayEntity.ymdString(),
				mDraggingOnDayEntity);
		DayEntity dayEntity = mDraggingOnDayEntity;
		dropMonthlyView.invalidateAll(selectedCellMap);
		boolean changePage = onCalendarDaySelected(dayEntity, true);
		CalendarMonthlyView calendarMonthlyView = getCurrentCalendarMonthlyView();
		if (calendarMonthlyView == null) {
			return;
		}

		Rect currentRect = calendarMonthlyView.getDailyCellRect(dayEntity);
		int x = currentRect.left;
		int cellW = currentRect.width();

		if (changePage) {// page変更が出た時の新しくdayEntityを取得処理
			dayEntity = calendarMonthlyView.getTouchedDayEntity(currentRect
					.centerX(), currentRect.centerY());
			mDetailShowingDay = dayEntity;
		}
		// Dialog balloon data設定
		dayEntity.isSelected = true;
		mDraggingOnDayEntity = null;
		mNewEventDialogFragment = new NewEventDialogFragment();
		mNewEventDialogFragment.setEventModificationListener(this);
		mNewEventDialogFragment.setCalendarMainFragment(this);
		// 日付ダイアログのイベントデータ描画処理
		Bundle args = new Bundle();

		Calendar nowCalendar = new GregorianCalendar();
		// Times are converted from milliseconds to seconds and cast to int; the new event starts
		// at the day's calendar time and records the current time as its creation time.
		int nowT = (int) (nowCalendar.getTimeInMillis() / 1000);
		int ts = (int) (dayEntity.getCalendar().getTimeInMillis() / 1000);
		final Context context = getParentActivity().getApplicationContext();
		mNewEventEntity = RecyclerEventEntity.getInstance(context).getOrCreateObject();
		mNewEventEntity.setValues("", ts, imageView.iconEntity.id, nowT, context);
		mNewEventEntity.isTemporary = true;
		mNewEventEntity.eventIcon = imageView.iconEntity;
		args.putSerializable("EVENT_ENTITY", mNewEventEntity);
		args.putSerializable("DAY_ENTITY", dayEntity);
		args.putInt("POSITION_X", x + cellW / 2);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenH = metrics.heightPixels;
		// The balloon points up from the top of the cell when the cell top is below 40% of the
		// screen height, and down from its bottom otherwise. Example: height 2000 and top 900 give
		// direction 1 at y=900; top 600 gives direction 2 at y=600 plus the cell height.
		int balloonDirection = (currentRect.top > screenH * 0.4) ? 1 : 2;
		int y = (balloonDirection == 1) ? currentRect.top
				: currentRect.top + currentRect.height();
		args.putInt("POSITION_Y", y);
		args.putInt("BALLOON_DIRECTION", balloonDirection);

		// Create and show the dialog.
		mNewEventDialogFragment.setArguments(args);
		if (getActivity() != null && !getActivity().isFinishing()) {
			mNewEventDialogFragment.show(fm, "new_event_dialog");

			// Update EventIconsHistory
			EventIconData eventIconData = EventIconData
					.getInstance(getParentActivity());
			// The dropped icon is pushed into the history, and the history pager is reattached and
			// centered as in afterOnResume. When the push adds a history page, the tray uses its
			// paging refresh.
			boolean addPage = eventIconData.pushEventIconHistory(imageView.iconEntity);
			mEventIconsHistoryPagerAdapter.refreshHistory();
			mEventIconsHistoryPager.setAdapter(mEventIconsHistoryPagerAdapter);

			// 履歴のスクロール位置をセンターに
			int historyMidPosition = mEventIconsHistoryPagerAdapter.getCount() / 2;
			while ((historyMidPosition % mEventIconsHistoryPagerAdapter.getPageCount()) != 0) {
				historyMidPosition++;
			}
			mEventIconsHistoryPager.setCurrentItem(historyMidPosition);

			mEventIconTrayView.setup();
			if (addPage) {
				mEventIconTrayView.pageingRefresh();
			} else {
				mEventIconTrayView.refresh();
			}

			// The temporary event is added to the target day right away so the cell shows it while
			// the balloon is open.
			setNewEventEntity(dayEntity);
			LocalyticsUtil.tagEvent(getParentActivity(),
					"main_balloon_display");
		} else {
			// If the activity is going away, no dialog is shown, and the lock and swipe state are
			// released here instead.
			Exclusive.mOnClickExclusiveMainFlag = false;
			setSwipeEnabled(true);
		}
	}

	private void setNewEventEntity(DayEntity dayEntity) {
		// Dialog balloon data設定
		if( mNewEventDialogFragment != null && mNewEventEntity != null && dayEntity != null) {
			final CalendarMonthlyView monthlyView = getCurrentCalendarMonthlyView();
			if (monthlyView == null) {
				return;
			}

			final DayEntity entityOfDay = monthlyView.entityOfDay(dayEntity);
			if (entityOfDay == null) {
				return;
			}
			entityOfDay.isSelected = true;
			if (entityOfDay.events == null) {
				// A day with no events gets a synchronized list, since the same lists are also
				// read by redraws.
				entityOfDay.events = Collections.synchronizedList(new ArrayList<EventEntity>());
			} else {
				if (entityOfDay.events.contains(mNewEventEntity)) {
					return;
				}
			}
			entityOfDay.events.add(mNewEventEntity);

			// 日付ダイアログのイベントデータ描画処理
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					HashMap<String, DayEntity> selectedCellMap = new HashMap<String, DayEntity>();
					selectedCellMap.put(entityOfDay.ymdString(), entityOfDay);
					monthlyView.invalidateAll(selectedCellMap);
				}
			}, 0);
		}
	}

	/**
	 * Called on category selected for start Activity
	 *
	 * @param idx
	 */
	private void startSettingActivity(int idx) {
		final Intent intent = new Intent(getParentActivity(),
				SettingActivity.class);
		intent.putExtra("menu", idx);
		int reqCode;
		// Each settings row maps to a fixed request code that onActivityResult uses to decide how
		// to refresh. Any other id, such as the rokuyou row, starts the screen without waiting for
		// a result.
		switch (idx) {
		case R.id.setting_menu_area_weather:
			reqCode = 10080;
			break;
		case R.id.setting_menu_notification:
			reqCode = 10040;
			break;
		case R.id.setting_menu_all_notification:
			reqCode = 10050;
			break;
		case R.id.setting_menu_sync_calendar:
			reqCode = 10010;
			break;
		case R.id.setting_menu_first_setting:
			reqCode = 10060;
			break;
		case R.id.setting_menu_support:
			reqCode = 10070;
			break;
		case R.id.setting_menu_passcode_lock:
			reqCode = 10110;
			break;
		default:
			startActivity(intent);
			return;
		}
		startActivityForResult(intent, reqCode);
		getParentActivity().overridePendingTransition(0, 0);
	}

	private void setMenuWeatherArea(View view, String state, String city) {
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_menu_weather_pos_text);
			if (state != null && city != null) {
				// The area label is state followed by city with no separator; if either is
				// missing, the not-set label is shown.
				String areaName = state + city;
				textView.setText(areaName);
			} else {
				textView.setText(R.string.label_menu_area_not_set);
			}
		}
	}

	private void setMenuSwitch(View view, boolean value) {
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_switch_osharetenki_liaison);
			textView.setText((value) ? getString(R.string.on) : getString(R.string.off));
		}
	}

	private void setMenuNotificationTime(View view, int idx) {
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_notification_time);
			int text_id;
			// Stored values 0, 1, 3, 4 and 5 have their own labels; 2 and any unknown value show
			// the ten-minutes-before label.
			switch (idx) {
			case 0:
				text_id = R.string.label_notification_off;
				break;
			case 1:
				text_id = R.string.label_notification_ontime;
				break;
			case 3:
				text_id = R.string.label_notification_before30min;
				break;
			case 4:
				text_id = R.string.label_notification_before1hour;
				break;
			case 5:
				text_id = R.string.label_notification_daybefore;
				break;
			default:
				text_id = R.string.label_notification_before10min;
				break;
			}
			textView.setText(text_id);
		}
	}

	private void setMenuOneDayNotification(View view, int idx) {
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_one_day_notification_time);
			int text_id;
			// Values 0, 5 to 10 and 19 to 23 have their own labels; any other value shows the
			// label for 20.
			switch (idx) {
			case 0:
				text_id = R.string.label_setting_one_day_notification_not_set;
				break;
			case 5:
				text_id = R.string.label_setting_one_day_notification_the_day_5;
				break;
			case 6:
				text_id = R.string.label_setting_one_day_notification_the_day_6;
				break;
			case 7:
				text_id = R.string.label_setting_one_day_notification_the_day_7;
				break;
			case 8:
				text_id = R.string.label_setting_one_day_notification_the_day_8;
				break;
			case 9:
				text_id = R.string.label_setting_one_day_notification_the_day_9;
				break;
			case 10:
				text_id = R.string.label_setting_one_day_notification_the_day_10;
				break;
			case 19:// 前日
				text_id = R.string.label_setting_one_day_notification_before_day_19;
				break;
			case 20:
				text_id = R.string.label_setting_one_day_notification_before_day_20;
				break;
			case 21:
				text_id = R.string.label_setting_one_day_notification_before_day_21;
				break;
			case 22:
				text_id = R.string.label_setting_one_day_notification_before_day_22;
				break;
			case 23:
				text_id = R.string.label_setting_one_day_notification_before_day_23;
				break;
			default:
				text_id = R.string.label_setting_one_day_notification_before_day_20;
				break;
			}
			textView.setText(text_id);
		}
	}

	private void setMenuDisplayCalendarType(int type) {
		setMenuDisplayCalendarType(type, false);
	}

	private void setMenuDisplayCalendarType(int type, boolean isClickedMenu) {
		View view = getView();
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_menu_calendar_display_type_text);
			int text_id;
			// Type 1 shows the Monday label and every other value the Sunday label; the analytics
			// event is sent only when the call comes from a tap on the row.
			switch (type) {
			case 0:
				text_id = R.string.label_setting_menu_calendar_display_sunday;
				if (isClickedMenu) {
					LocalyticsUtil.tagEvent(getParentActivity(),
							"start_week_sunday_tapped");
				}
				break;
			case 1:
				text_id = R.string.label_setting_menu_calendar_display_monday;
				if (isClickedMenu) {
					LocalyticsUtil.tagEvent(getParentActivity(),
							"start_week_monday_tapped");
				}
				break;
			default:
				text_id = R.string.label_setting_menu_calendar_display_sunday;
				if (isClickedMenu) {
					LocalyticsUtil.tagEvent(getParentActivity(),
							"start_week_sunday_tapped");
				}
				break;
			}
			textView.setText(text_id);
		}
	}

	private void setMenuEventTextSize(int eventTextSize) {
		setMenuEventTextSize(eventTextSize, false);
	}

	private void setMenuEventTextSize(int eventTextSize, boolean isClickedMenu) {
		View view = getView();
		if (view != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.setting_menu_event_text_size_text);
			int text_id;
			// Sizes 1 to 3 map to small, normal and large, anything else to small; the selection
			// is sent to analytics only when it comes from a tap.
			switch (eventTextSize) {
			case 1:
				text_id = R.string.label_setting_event_text_size_small;
				break;
			case 2:
				text_id = R.string.label_setting_event_text_size_normal;
				break;
			case 3:
				text_id = R.string.label_setting_event_text_size_large;
				break;
			default:
				text_id = R.string.label_setting_event_text_size_small;
				break;
			}
			textView.setText(text_id);
			if (isClickedMenu) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("setting", String.valueOf(eventTextSize));
				LocalyticsUtil.tagEvent(getParentActivity(), "font_size_selected", options);
			}
		}
	}

	private void setRecommendApp(View view, ApiResponseRecommendAppDto recommendApps) {
		if (view != null && recommendApps != null) {
			final LinearLayout recommendAppLayout = (LinearLayout) view.findViewById(R.id.setting_menu_recommend_app_container);
			// The image loader is initialised with the default configuration and icons get corners
			// rounded by 8dp. Each row is tagged with its package name so onClick can launch it,
			// and a row whose icon fails to load is removed from the list.
			ImageLoader imageLoder = ImageLoader.getInstance();
			DisplayImageOptions option = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(DisplayUtil.dipToPx(getParentActivity(), 8)))
			.build();
			imageLoder.init(ImageLoaderConfiguration.createDefault(getParentActivity()));
			for (final RecommendAppDto recommendApp : recommendApps.apps) {
				final View rowView = getParentActivity().getLayoutInflater().inflate(
										R.layout.recommend_app_row, null);
				rowView.setOnClickListener(this);
				rowView.setTag(recommendApp.package_name);
				TextView linkTitle = (TextView) rowView.findViewById(R.id.recommend_app_link_title);
				TextView linkDescription = (TextView) rowView.findViewById(R.id.recommend_app_link_description);
				ImageView iconImageView = (ImageView) rowView.findViewById(R.id.recomend_app_icon);
				imageLoder.displayImage(recommendApp.icon_image, iconImageView, option, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						recommendAppLayout.removeView(rowView);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedBitmap) {
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				linkTitle.setText(recommendApp.app_name);
				linkDescription.setText(recommendApp.description);
				recommendAppLayout.addView(rowView);
			}
		}
	}

	/**
	 * Start Activity
	 *
	 * <p>
	 * 指定したパッケージ名のPackageManagerが取得できる場合はその画面、取得できない場合はGooglePlayの画面を表示する
	 * </p>
	 *
	 * @param packageName
	 */
	private void startApp(String packageName) {

		// Looks for an activity in the given package. If none resolves, a market details page for
		// that package opens instead. The linked weather app gets an intent built from the stored
		// weather code, and any other app is started at the activity found.
		Intent intent = new Intent();
		intent.setPackage(packageName);
		String className = null;
		String packegeName = null;
		PackageManager pm = getParentActivity().getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfos) {
			if (packageName.equals(info.activityInfo.packageName)) {
				className = info.activityInfo.name;
				packegeName = info.activityInfo.packageName;
				break;
			}
		}
		resolveInfos.clear();
		final String CLASS_NAME = className;
		final String PACKAGE_NAME = packegeName;

		if (TextUtils.isEmpty(CLASS_NAME) || TextUtils.isEmpty(PACKAGE_NAME)) {
			Uri uri = Uri.parse(String.format("market://details?id=%s", packageName));
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			if ("jp.co.solnevan.mtl.osharetenki".equals(packageName)) {
				intent = OshareTenkiIntentManager.getOshareTenkiIntent(UserInfoManager.getInstance(getParentActivity()).getMetsCode());
			} else {
				intent.setClassName(PACKAGE_NAME, CLASS_NAME);
			}
		}
		// NEW_TASK makes the other app open in its own task rather than on top of this screen's
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private boolean haveOshareTenki() {
		// Returns true only when at least one activity resolves inside the linked package.
		String packageName = "jp.co.solnevan.mtl.osharetenki";
		String className = null;
		String packegeName = null;

		Intent intent = new Intent();
		intent.setPackage(packageName);
		PackageManager pm = getParentActivity().getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfos) {
			if (packageName.equals(info.activityInfo.packageName)) {
				className = info.activityInfo.name;
				packegeName = info.activityInfo.packageName;
				break;
			}
		}
		resolveInfos.clear();
		return (TextUtils.isEmpty(className) || TextUtils.isEmpty(packegeName)) ? false
				: true;
	}

	private boolean haveWeatherArea() {
		UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
		String city = info.getCity();
		String state = info.getState();
		// An area counts as set only when both city and state are stored.
		return city != null && state != null ? true : false;
	}

	@Override
	public MessageFragmentDialog showFragmentDialog(int dialog_id, MessageFragmentDialog.onClickDialogButtonListener listener) {
		// Builds the arguments for each known dialog id and shows the dialog through the child
		// fragment manager. Unknown ids return null without showing anything, and an
		// IllegalStateException raised while showing also leaves the result null.
		Bundle b = null;
		MessageFragmentDialog dialog = null;
		try {
			switch (dialog_id) {
			// 有効な地方天気がない場合
			case 1001:
				b = new Bundle();
				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 2);
				b.putString("dialog_title_text",
						getString(R.string.label_dialog_not_set_weather_area_title));
				b.putString("dialog_message_text",
						getString(R.string.label_dialog_not_set_weather_area_msg));
				b.putString("dialog_posi_text",
						getString(R.string.label_dialog_title_not_set_weather_area_posi_text));
				b.putString("dialog_nega_text",
						getString(R.string.cancel));
				break;
			// おしゃれ天気がインストールされていない場合
			case 1002: {
				b = new Bundle();
				UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
				// The count before this popup is sent to analytics, and the stored count goes up
				// by one each time this dialog is built.
				int popupCnt = info.getRequestOshareTenkiPopupCnt();
				info.addRequestOshareTenkiPopupCnt();
				HashMap<String, String> options = new HashMap<String, String>();
				options.put("count", String.valueOf(popupCnt));
				LocalyticsUtil.tagEvent(getParentActivity(),
						"schedule_osharetenki_pu_display", options);

				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 2);
				b.putString("dialog_title_text",
						getString(R.string.label_dialog_not_have_oshare_tenki_area_title));
				b.putString("dialog_message_text",
						getString(R.string.label_dialog_not_have_oshare_tenki_area_msg));
				b.putString("dialog_posi_text",
						getString(R.string.label_dialog_title_not_have_oshare_tenki_area_posi_text));
				b.putString("dialog_nega_text",
						getString(R.string.cancel));
				break;
			}
			// おしゃれ天気の起動方法
			case 1000:
				b = new Bundle();
				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 1);
				b.putString("dialog_title_text",
						getString(R.string.label_dialog_how_to_launch_title));
				b.putString("dialog_message_text",
						getString(R.string.label_dialog_how_to_launch_msg));
				b.putString("dialog_posi_text",
						getString(R.string.ok));
				break;
			case 1004:
				b = new Bundle();
				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 2);
				b.putString("dialog_title_text",
						getString(R.string.label_dialog_title_copy_event));
				b.putString(
						"dialog_message_text",
						getString(R.string.label_dialog_message_confirm_copy_event));
				b.putString("dialog_posi_text",
						getString(R.string.label_dialog_copy));
				b.putString("dialog_nega_text",
						getString(R.string.cancel));
				break;
			case 1005:
				b = new Bundle();
				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 2);
				b.putString("dialog_title_text",
						getString(R.string.label_dialog_title_delete_event));
				b.putString(
						"dialog_message_text",
						getString(R.string.label_dialog_message_confirm_delete_event));
				b.putString("dialog_posi_text",
						getString(R.string.label_dialog_delete));
				b.putString("dialog_nega_text",
						getString(R.string.cancel));
				break;
			case 1008:
				b = new Bundle();
				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 2);
				b.putString("dialog_title_text",
						getString(R.string.label_dialog_title_sync_cal));
				b.putString("dialog_message_text",
						getString(R.string.label_dialog_message_sync_cal));
				b.putString("dialog_posi_text",
						getString(R.string.label_dialog_sync_cal_posi));
				b.putString("dialog_nega_text",
						getString(R.string.label_dialog_sync_cal_nega));
				break;
			case 1009:
				b = new Bundle();
				b.putInt("dialog_id", dialog_id);
				b.putInt("dialog_buttons", 2);
				b.putString("dialog_title_text",
						getString(R.string.msg_display_weather_on_title));
				b.putString("dialog_message_text",
						getString(R.string.msg_display_weather_on_msg));
				b.putString("dialog_posi_text",
						getString(R.string.label_dialog_title_not_set_weather_area_posi_text));
				b.putString("dialog_nega_text",
						getString(R.string.cancel));
				break;
			default:
				return dialog;
			}
			dialog = MessageFragmentDialog.show( getChildFragmentManager(), b,
					listener);
		} catch (IllegalStateException e) {
			// no-op
		}

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every result, so the next registerReceiverAll skips its calendar sync once.
		mSyncCalendar = false;
		switch (requestCode) {
		case 10020:
			mStartDetailActivity = false;
			// When DetailActivity returns an event with RESULT_OK, it is opened again as a copy
			// with recurrence and ids removed; the break skips the history refresh and refresh
			// decision below.
			if( resultCode == Activity.RESULT_OK && data != null){
				if( data.hasExtra("EVENT_ENTITY")){
					EventEntity eventEntity = (EventEntity) data.getSerializableExtra("EVENT_ENTITY");
					if ( eventEntity != null) {
						// 繰り返し設定を外してコピーとして編集画面を開く
						eventEntity.recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
						eventEntity.isCopyForRecurrence = false;
						eventEntity.google_event_id = 0;
						eventEntity.id = 0;
						openEditEventDialog( eventEntity, false, true);
						break;
					}
				}
				// Otherwise a saving or deleting progress dialog is posted; afterOnResume's
				// refresh closes it 700ms after reloading.
				final boolean isDelete = data.getBooleanExtra( "is_delete", false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showProgressDialog( getParentActivity(), (isDelete)? mMsgDeleting:mMsgSaving);
					}
				}, 0);
			}
			// The icon history may have changed while editing, so the pager is reattached and
			// centered on a page boundary, and the tray is rebuilt.
			mEventIconsHistoryPagerAdapter.refreshHistory();
			mEventIconsHistoryPager.setAdapter(mEventIconsHistoryPagerAdapter);
			// 履歴のスクロール位置をセンターに
			int historyMidPosition = mEventIconsHistoryPagerAdapter.getCount() / 2;
			while ((historyMidPosition % mEventIconsHistoryPagerAdapter.getPageCount()) != 0) {
				historyMidPosition++;
			}
			mEventIconsHistoryPager.setCurrentItem(historyMidPosition);
			mEventIconTrayView.setup();
			mEventIconTrayView.refresh();

			// Only RESULT_OK lets the next afterOnResume run a full refresh.
			mRefreshCancel = (resultCode == Activity.RESULT_OK) ? false : true;
			break;
		case 10010:
			mRefreshCancel = (resultCode == Activity.RESULT_OK) ? false : true;
			break;

		case 10040:// 通知（開始前）の変更後
		case 10050:// 通知（全てのイベント）の変更後
		case 10060:
		case 10070:
		case 10110:
			mRefreshCancel = true;
			break;

		case 10080:
			// After a weather area change, the next resume redraws everything instead of
			// reloading.
			mInvalidateAll = true;
			mRefreshCancel = true;
			break;
		default:
			break;
		}
	}

	public void openEditEventDialog(EventEntity eventEntity, boolean isAnimation, boolean isCopy) {
		final Intent intent = new Intent(getParentActivity(), DetailActivity.class);
		// A copy is saved as a new event: id 0, no recurrence and no recurrence end date.
		if (isCopy) {
			eventEntity.id = 0;
			eventEntity.recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
			eventEntity.recurrenceEndDate = 0;
		}
		intent.putExtra("EVENT_ENTITY", eventEntity);
		// With animation, the center of the shown day's cell is passed as the start point. If no
		// month view is available, nothing is launched.
		if ( isAnimation && mDetailShowingDay != null) {
            CalendarMonthlyView cal = getCurrentCalendarMonthlyView();
            if(cal==null) return;
			Rect out = cal.getDailyCellRect(mDetailShowingDay);
			intent.putExtra("_X", out.left + out.width()/2);
			intent.putExtra("_Y", out.bottom - out.height()/2);
		}
		intent.putExtra( "is_copy", isCopy);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request 10020 leads to onActivityResult's detail handling; the flag stops onPause from
		// refreshing calendars while the detail screen opens.
		startActivityForResult(intent, 10020);
		getParentActivity().overridePendingTransition(0, 0);
		mStartDetailActivity = true;
	}

	public void openEditEventDialog( EventEntity eventEntity, boolean isAnimation)
	{
		// Swiping is locked before the detail screen opens, and onResume unlocks it on return.
		setSwipeEnabled(false);
		openEditEventDialog( eventEntity, isAnimation, false);
	}

	@Override
	public boolean onBackPressed() {
		// Back first closes the drawer, then the icon tray. If a main action holds the flag, back
		// is consumed; otherwise the flag is taken and false lets the activity handle back.
		if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
			mDrawer.closeDrawer(Gravity.LEFT);
			return true;
		}
		if (closeIconTray()) {
			return true;
		}
		synchronized (Exclusive.mOnClickExclusiveLock) {
			if (Exclusive.mOnClickExclusiveMainFlag) {
				return true;
			} else {
				Exclusive.mOnClickExclusiveMainFlag = true;
				return false;
			}
		}
	}

	private boolean closeIconTray() {
		boolean closed = false;
		// Returns whether the tray was visible and has now been hidden.
		if (mEventIconTrayView.getVisibility() == View.VISIBLE) {
			mEventIconTrayView.hide();
			closed = true;
		}
		return closed;
	}

	/**
	 * ページャーで現在表示中のカレンダーモンスリービューを取得
	 */
	private CalendarMonthlyView getCurrentCalendarMonthlyView() {
		CalendarMonthlyView v = null;
		// Returns null when the activity is finishing, no adapter exists, or the primary page is
		// missing or canceled, so callers must handle null.
		if (getParentActivity() != null && !getParentActivity().isFinishing()
				&& mCalendarPagerAdapter != null) {
			CalendarMonthlyPagerView view = mCalendarPagerAdapter.getPrimaryView();
			if (view != null && !view.isCanceled()) {
				v = view.getMonthlyView();
			}
		}
		return v;
	}

	/**
	 * 選択されたDayEntityを再描画させる
	 *
	 * @param dayEntity
	 */
	private void invalidateCalendarMonth(DayEntity dayEntity) {
		final CalendarMonthlyView v = getCurrentCalendarMonthlyView();
		if (v != null) {
			v.setCalendarDisplayType(mDisplayCalendarType);

			// When the new-event dialog was cancelled, the temporary event is removed from both
			// the view's entity and the given entity, an emptied list becomes null, and the event
			// is no longer marked temporary before the cell is redrawn.
			if (mIsCanceledNewEventDialog) {
				final DayEntity entityOfDay = v.entityOfDay(dayEntity);
				if (entityOfDay != null) {
					entityOfDay.isSelected = false;
					entityOfDay.events.remove(mNewEventEntity);
					if (entityOfDay.events.size() <= 0) {
						entityOfDay.events = null;
					}
				}
				dayEntity.isSelected = false;
				if (dayEntity.events != null) {
					dayEntity.events.remove(mNewEventEntity);
					if (dayEntity.events.size() <= 0) {
						dayEntity.events = null;
					}
				}
				mNewEventEntity.isTemporary = false;
			}

			HashMap<String, DayEntity> invalidatedCellMap = new HashMap<String, DayEntity>();
			invalidatedCellMap.put(dayEntity.ymdString(), dayEntity);
			v.invalidateAll(invalidatedCellMap);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,	@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Request code 2 is accepted with no action; other codes go to the default handling.
			case 2: {
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
