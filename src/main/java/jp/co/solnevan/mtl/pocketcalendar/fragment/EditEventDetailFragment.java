/*
 * Edits, copies or deletes one calendar event in a popup that scales open from the point it was
 * requested at. Changes go to the app's event store through EventData and, for synced events
 * (calendar_type 0), to the Google calendar through GoogleCalendarManager. onCreate takes the
 * event from the arguments and keeps a clone as the pre-edit state, and the widgets built in
 * setEntityValues write straight into mEventEntity as the user types and picks. Save and delete go
 * through saveEvent and deleteEvent; a recurring event, or an instance with an original, is handed
 * to setRecurrenceEvent, which splits the series with splitEvent or rewrites it whole with
 * notSplitEvent. Dialog state and the counting flags live in static fields shared by every
 * instance, and closing plays a scale-down animation before it sets the activity result and calls
 * finish().
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.IconTrayActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.OshareTenkiDialogInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventIconData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.AlarmEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerDayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.CircleView;
import jp.co.solnevan.mtl.pocketcalendar.view.DateSelectView;
import jp.co.solnevan.mtl.pocketcalendar.view.SelectSubMenuView;
import jp.co.solnevan.mtl.pocketcalendar.view.SoftwareKeyboardDetectionFrameLayout;
import jp.co.solnevan.mtl.pocketcalendar.view.SyncCalendarView;

import calvizo.core.util.DisplayUtil;
import calvizo.core.util.ToastUtil;

/**
 * The fragment is its own dialog-button listener, its own item listener for the recurrence choice
 * lists, and its own keyboard-visibility listener. The keyboard callbacks set mShowKeyboard, which
 * decides whether a close or a sub-view waits KEYBOARD_WAIT_TIME ms for the keyboard to go away.
 */
public class EditEventDetailFragment extends CommonFragment implements MessageFragmentDialog.onClickDialogButtonListener,
		AdapterView.OnItemClickListener, SoftwareKeyboardDetectionFrameLayout.SoftwareKeyboardVisibilityListener {

	/**
	 * Keys into the arguments Bundle and the result Intent. ARGUMENT_KEY_EVENT_ENTITY holds the
	 * event on the way in and is also put into the result after a confirmed copy. ARGUMENT_KEY_X
	 * and ARGUMENT_KEY_Y default to -1 when absent.
	 */
	public static final String ARGUMENT_KEY_EVENT_ENTITY = "EVENT_ENTITY";
	public static final String ARGUMENT_KEY_REFRESH_ICON_FLG = "refresh_icon_flg";
	public static final String ARGUMENT_IS_DELETE = "is_delete";
	public static final String ARGUMENT_KEY_IS_COPY = "is_copy";
	public static final String ARGUMENT_KEY_X = "_X";
	public static final String ARGUMENT_KEY_Y = "_Y";

	/**
	 * Static so that the deferred alarm-type lookup can reach them. finish() nulls both, and the
	 * lookup returns early when either is null, so a lookup that fires after the popup closed
	 * changes no view.
	 */
	private static RelativeLayout mAalarmButton = null;
	private static TextView mAlarmText = null;
	/**
	 * Counting flags shared by the static save and delete paths. mIsProvisional marks a
	 * provisional save, and mInsertedEvent marks that saveEvent inserted a new row; finish()
	 * counts up once when both are still set and then clears them.
	 */
	private static boolean mIsProvisional = false;
	private static boolean mInsertedEvent = false;
	/**
	 * Last dialog opened by showFragmentDialog and its id. Both are static, so onItemClick,
	 * onClickPositiveButton and callers of getDialog and getDialogId read the same values
	 * whichever instance opened the dialog.
	 */
	private static MessageFragmentDialog mDialog = null;
	private static int mDialogId = -1;
	/** リスト選択位置(繰り返し編集,削除ダイアログ) */
	private static int mListPos = -1;
	/**
	 * Registered in onCreateView only while null, then unregistered and nulled in onDestroy. Its
	 * onReceive calls finish() on the instance that created it.
	 */
	private static BroadcastReceiver mCancelEventReceiver;

	/**
	 * Set when the icon tray returns a chosen icon, and passed back under
	 * ARGUMENT_KEY_REFRESH_ICON_FLG so the caller knows to refresh icons.
	 */
	public boolean mSelectIconFlg = false;
	/**
	 * Sub-menu kinds passed to openSubMenuView and on to SelectSubMenuView.setSelectList.
	 */
	public static final int TYPE_RECURRENCE = 0;
	public static final int TYPE_ALARM = 1;
	/**
	 * Delay in milliseconds between hideKeyboard and the next step (a close or a sub-view). It
	 * applies only while mShowKeyboard is true; otherwise the step runs at once.
	 */
	public static final int KEYBOARD_WAIT_TIME = 500;
	public static final int ANIMATION_DURATION = 300;
	public static final int SUB_MENU_ANIMATION_DURATION = 200;
	/** 表示要求時の中心X座標 */
	private int parentX;
	/** 表示要求時の中心Y座標 */
	private int parentY;
	/** 変更前の繰り返しタイプ */
	private int mPrevRecurrenceType;
	/** イベント(個別) */
	private EventEntity mEventEntity;
	/** イベント(個別)クローン */
	private EventEntity mOldEventEntity;
	/** イベントはコピーかどうか */
	private boolean isCopy;
	/** センターポップアップを閉じ始めたか */
	private boolean mIsClose;
	/** 編集可能か */
	private boolean mEditable;
	/** 繰り返しの編集が可能か */
	private boolean mRecurrenceEditable;
	private DateSelectView mDateSelectView;
	private SelectSubMenuView mSelectSubMenuView;
	/**
	 * Inflated once and reused by both kinds of sub-view. It is added to the animation layout on
	 * open and removed from it on close.
	 */
	private View mSubPopupAnimationView;
	private boolean mShowKeyboard;

	/**
	 * Posts the deferred alarm-type lookup. mRunnableAlarmType is kept so the lookup can be
	 * removed when setEntityValues runs again or the popup closes first.
	 */
	private Handler mHandlerAlarmType = new Handler();
	private Runnable mRunnableAlarmType = null;

	public static MessageFragmentDialog getDialog(){
		return mDialog;
	}

	public static int getDialogId(){
		return mDialogId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The entity from the arguments is edited in place. The clone from RecyclerEventEntity
		// keeps the state at open for later comparison.
		mEventEntity = (EventEntity) getArguments().get(ARGUMENT_KEY_EVENT_ENTITY);
		mOldEventEntity = RecyclerEventEntity.getInstance(getParentActivity()).cloneObject(mEventEntity);

		// Defaults to editable. Only a synced event whose calendar is found can switch it off, so
		// a calendar that cannot be looked up leaves the event editable.
		mEditable = true;
		mPrevRecurrenceType = mEventEntity.recurrenceType;

		// イベントが編集可能か チェック
		if (mEventEntity.calendar_type == 0) {
			CalendarEntity calendarEntity = GoogleCalendarManager.getCalendar(getParentActivity(), mEventEntity.calendar_id);
			if(calendarEntity!=null){
				mEditable =calendarEntity.isEditable();
			}
		}

		// mRecurrenceEditable keeps its default false when the event is read-only.
		if(mEditable){
			mRecurrenceEditable = !mEventEntity.hasOriginal();
		}

		// Localytics計測(イベント詳細編集画面リスト表示)
		if (mEditable) {
			LocalyticsUtil.tagEvent(getParentActivity(), "schedule_full_display");
		} else {
			LocalyticsUtil.tagEvent(getParentActivity(), "schedule_full_readout_pu_display");
		}

		// -1 when the caller passed no point; the show and dismiss animations then pivot on the
		// centre.
		parentX = getArguments().getInt(ARGUMENT_KEY_X, -1);
		parentY = getArguments().getInt(ARGUMENT_KEY_Y, -1);
		isCopy = getArguments().getBoolean(ARGUMENT_KEY_IS_COPY, false);

		if(isCopy){
			LocalyticsUtil.tagScreen(getParentActivity(), "copy");
		}else{
			LocalyticsUtil.tagScreen(getParentActivity(), "schedule_full");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// The layout root must be a SoftwareKeyboardDetectionFrameLayout, because it is cast to
		// one below.
		View view = inflater.inflate(R.layout.event_edit_dialog, container, false);
		init(view);

		// Only the ACTION_UP of the back key is consumed, and every other key returns false. Back
		// closes an open sub-view first; otherwise it hides the keyboard and cancels after the
		// keyboard delay.
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View relayout, int keyCode, KeyEvent event) {

				boolean result= false;

				// 端末のバックキーが押された場合
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					if(isShowingSubMenuView()){
						closeSubMenuView();
					}else{
						hideKeyboard();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								animationDismiss(Activity.RESULT_CANCELED, false);
							}
						}, mShowKeyboard ? KEYBOARD_WAIT_TIME : 0);
					}
					result = true;
				}

				return result;
			}
		});

		// Because the field is static and set only while null, later instances reuse the receiver,
		// and its finish() call acts on the instance that first registered it.
		if(mCancelEventReceiver == null){
			mCancelEventReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				};
			};

			IntentFilter filter = new IntentFilter("jp.co.solnevan.mtl.pocketcalendar.CANCEL_EVENT");
			getParentActivity().registerReceiver(mCancelEventReceiver, filter);
		}

		SoftwareKeyboardDetectionFrameLayout frameLayout = (SoftwareKeyboardDetectionFrameLayout) view;
		frameLayout.setActivity(getParentActivity());
		frameLayout.setSoftwareKeyboardVisibilityListener(this);

		// Lets the root view take focus in touch mode, so the back key listener above receives key
		// events.
		view.setFocusableInTouchMode(true);

		// Reset so that a freshly created view can be dismissed again.
		mIsClose = false;

		return view;
	}

	/** リスト選択,ダイアログボタン押下時の処理 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {

		//画面がない場合は何もしない
		Activity activity = getParentActivity();

		if (activity != null && !activity.isFinishing()) {
			// mDialogId is static and set by showFragmentDialog, so it names the dialog whose list
			// row was tapped.
			switch (mDialogId) {
			// Position 0 is "only this" and position 1 is "all", in the order that
			// createOperationsList builds.
			case 1006:
				//繰り返しイベントの編集ONLY 繰り返しイベントの編集ALL
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Saves with the edited and pre-edit copies. The last argument is true
						// only for the "only this" row; any other row applies the change to this
						// and later occurrences.
						saveEvent(getContext(), mOldEventEntity, mEventEntity, false, (position == MessageFragmentDialog.ListPos.ONLY_THIS));

					}
				}, 0);

				 // Posted separately from the save. Both go to the main looper, so the zero-delay
				 // save runs first, and the close waits KEYBOARD_WAIT_TIME ms when the keyboard is
				 // up.
				 new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						animationDismiss(Activity.RESULT_OK, false);
					}
				}, mShowKeyboard ? KEYBOARD_WAIT_TIME : 0);

				break;
			// Delete choice: the tapped row is only remembered and the positive button enabled.
			// The delete itself waits for onClickPositiveButton, which reads mListPos.
			case 1007:
				//リスト位置保存
				mListPos = position;

				if(mDialog != null){
					mDialog.setPosiBtnEnabled(true);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public ListView createEventOperationsList(int dialogId, ListView listView) {
		// Hook through which the dialog asks for its list. The result is null for dialog ids other
		// than 1006 and 1007, or when the activity is gone.
		return createOperationsList(listView, getParentActivity(), this, dialogId, mOldEventEntity);
	}

	/** リストの創設
	 *
	 * @param listView ListView
	 * @param activity Activity
	 * @param listener リストクリックリスナー
	 * @param dialogId ダイアログID
	 * @param entity イベント(個別)
	 * @return ListView
	 */
	public static ListView createOperationsList(ListView listView, final Activity activity, AdapterView.OnItemClickListener listener, int dialogId,
				EventEntity entity) {

		// A missing or finishing activity, or any dialog id other than 1006 and 1007, makes this
		// return null without setting an adapter.
		if (activity != null && !activity.isFinishing()) {

			Context context = activity.getApplicationContext();
			Resources res = context.getResources();

			// Cleared first so that a reused ListView never shows rows from an earlier dialog.
			listView.setAdapter(null);

			ArrayAdapter<String> adapter = null;

			switch (dialogId) {
			case 1006:
				//繰り返しイベントの編集ONLY 繰り返しイベントの編集ALL
				//編集確認ダイアログ表示
				String[] strList = {
						res.getString(R.string.label_dialog_message_edit_only_this),
						res.getString(R.string.label_dialog_message_edit_all_this_later),
				};

				// Edit choices use plain rows, so a tap acts at once in onItemClick.
				adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item_1_ex, strList);
				break;
			case 1007:
				//繰り返しイベントの削除確認ダイアログ表示
				String[] strDeleteList = {
						res.getString(R.string.label_dialog_message_delete_only_this),
						res.getString(R.string.label_dialog_message_delete_all_this_later),
				};

				// Delete choices use single-choice rows, so a tap only marks a row; the delete
				// happens on the positive button.
				adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item_single_choice_ex, strDeleteList);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				break;
			default:
				listView = null;
				return listView;
			}

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(listener);

		} else {
			listView = null;
		}

		return listView;
	}


	@Override
	public void onClickPositiveButton(int dialogId) {

		// The delayed runnables below use the application context, which outlives this fragment
		// after finish().
		final Context context =	getParentActivity().getApplicationContext();

		// ダイアログIDでボタンの分岐処理
		switch (dialogId) {
		// Plain delete: the result with ARGUMENT_IS_DELETE is set and the popup finished at once,
		// without the dismiss animation, and the delete runs 100 ms later.
		case 1005:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					deleteEvent(context, mOldEventEntity, mEventEntity);
				}
			}, 100);

			// 戻り値生成
			Intent intent = new Intent();
			intent.putExtra(ARGUMENT_IS_DELETE, true);
			getParentActivity().setResult(Activity.RESULT_OK, intent);

			finish();
			break;
		// Copy confirmed: closes with RESULT_OK and isCopy true, so animationDismiss puts the
		// event from the arguments into the result.
		case 1004:
			hideKeyboard();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					animationDismiss(Activity.RESULT_OK, true);
				}
			}, mShowKeyboard ? KEYBOARD_WAIT_TIME : 0);
			break;

		// Series delete: works like 1005, but runs 200 ms later and uses the remembered list row
		// to choose between this occurrence only and this and later ones.
		case 1007:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					deleteEvent(context, mOldEventEntity, mEventEntity, (mListPos == MessageFragmentDialog.ListPos.ONLY_THIS));
				}
			}, 200);

			// 戻り値生成
			Intent i = new Intent();
			i.putExtra(ARGUMENT_IS_DELETE, true);
			getParentActivity().setResult(Activity.RESULT_OK, i);

			finish();

			break;
		default:
			break;
		}
	}


	@Override
	public void onClickNegativeButton(int dialogId) {
		// 処理なし
	}

	/*(非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog.onClickDialogButtonListener#onClickNeutralButton(int)
	 */
	@Override
	public void onClickNeutralButton(int dialogId) {
		// 処理なし
	}

	/*(非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog.onClickDialogButtonListener#onCancel(int)
	 */
	@Override
	public void onCancel(int dialogId) {
		// 処理なし
	}

	/*(非 Javadoc)
	  * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	  */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 選択されたアイコンを反映する
		switch (requestCode) {
		// Icon tray result: the resultCode carries the chosen icon id, so any positive code is
		// taken as an id, and zero or negative codes leave the icon unchanged.
		case 10030:
			if (resultCode > 0) {
				setEventIcon(resultCode);
				mSelectIconFlg = true;
			}
			break;
		default:
			break;
		}
	}

	/** 内容設定処理
	 *
	 * @param view View
	 */
	private void init(View view) {

		// 基本レイアウト
		final View baseView = view.findViewById(R.id.event_edit_dialog_base);

		TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
		//	タイトル
		titleView.setText(isCopy ? R.string.calendar_event_edit_dialog_copy_title : R.string.calendar_event_edit_dialog_title);

		//	保存ボタン
		View saveButton = view.findViewById(R.id.edit_dialog_save);
		if (mEditable) {
			// Save checks only that the start is not after the end; equal times pass. For example,
			// start 1000 and end 900 (seconds) tag an analytics event, show the error toast, and
			// leave the popup open.
			saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						hideKeyboard();
						//エラーチェックをする
						//開始日が終了日より後の場合
						if(mEventEntity.startDate>mEventEntity.endDate){
							//エラー表示
							LocalyticsUtil.tagEvent(getParentActivity(), "schedule_full_date_error_pu_display");
							ToastUtil.showToast(getParentActivity(), R.string.msg_error_end_date_invalid_error);
						}
						else {
							// Asks "this only or all" when the event was recurring at open; dialog
							// 1006 continues in onItemClick. Otherwise it saves as a
							// non-provisional event and closes after the keyboard delay.
							if (shouldConfirmForRecurrence()) {
								showFragmentDialog(EditEventDetailFragment.this, 1006, EditEventDetailFragment.this);
							} else {
								hideKeyboard();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										saveEvent(getParentActivity().getApplicationContext(), mOldEventEntity, mEventEntity, false);
									}
								}, 0);

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										animationDismiss(Activity.RESULT_OK, false);
									}
								}, mShowKeyboard ? KEYBOARD_WAIT_TIME : 0);

							}
						}
					}
				}
			);
		} else {
			// A read-only event has no save button, so cancel or back are the only ways out.
			saveButton.setVisibility(View.GONE);
		}

		//キャンセルボタン
		View cancelButton = view.findViewById(R.id.edit_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							animationDismiss(Activity.RESULT_CANCELED, false);
						}
					}, mShowKeyboard ? KEYBOARD_WAIT_TIME : 0);
				}
			}
		);

		//コピーボタン
		View copyButton = view.findViewById(R.id.edit_dialog_copy_button);
		// Copy and delete exist only for editable events that are not themselves a copy being
		// edited.
		if (mEditable && !isCopy) {

			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Localytics計測(イベント詳細編集画面リストコピー押下)
					LocalyticsUtil.tagEvent(getParentActivity(), "schedule_full_copy_pu_display");

					hideKeyboard();
					showFragmentDialog(EditEventDetailFragment.this, 1004, EditEventDetailFragment.this);
				}
			});
		} else {
			copyButton.setVisibility(View.GONE);
		}

		//削除ボタン
		View deleteButton = view.findViewById(R.id.edit_dialog_delete_button);
		if (mEditable && !isCopy) {
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Localytics計測(イベント詳細編集画面リスト削除ボタン)
					LocalyticsUtil.tagEvent(getParentActivity(), "schedule_full_delete_pu_display");

					hideKeyboard();

					// An event that was recurring at open gets list dialog 1007, which needs a row
					// choice before delete is enabled; any other event gets the plain confirmation
					// 1005.
					int dialogId = shouldConfirmForRecurrence()
							? 1007 : 1005;
					showFragmentDialog(EditEventDetailFragment.this, dialogId, EditEventDetailFragment.this);
				}
			});
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		// Fields are filled before the show animation is attached. The content stays invisible
		// while the popup grows and becomes visible when the settle step ends.
		setEntityValues(view);
		// setAnimation with the default start time begins on the view's first drawn frame.
		baseView.setAnimation(getShowAnimation(baseView, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// 未処理
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				baseView.findViewById(R.id.edit_dialog_content).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// 未処理
			}
		}));
	}

	/** 項目値設定処理
	 *
	 * @param view View
	 */
	private void setEntityValues(View view) {
		// Every listener below writes into this same object, so edits reach mEventEntity without a
		// separate collect step at save.
		final EventEntity entity = mEventEntity;

		ImageButton iconImageView = (ImageButton)view.findViewById(R.id.edit_dialog_icon_button);
		 if (entity.eventIcon != null) {
			 iconImageView.setImageDrawable(entity.eventIcon.drawable(getParentActivity(), EventIconEntity.ICON_SIZE_LARGE));
		 }
		 iconImageView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Intent intent = new Intent(getParentActivity(), IconTrayActivity.class);
				 // The chosen icon comes back in onActivityResult under request code 10030.
				 startActivityForResult(intent, 10030);
				 getParentActivity().overridePendingTransition(R.anim.icon_tray_up_enter, 0);
			 }
		 });
		 //Calendar or Iconが編集不可の場合 アイコンボタンは非表示
		 if(!mEditable){
			 // INVISIBLE keeps the button's space in the layout, so the title row does not shift
			 // for read-only events.
			 iconImageView.setVisibility(View.INVISIBLE);
		 }

		final EditText eventNameEditText = (EditText)view.findViewById(R.id.edit_dialog_event_name);
		final ImageButton eventNameDeleteButton = (ImageButton) view.findViewById(R.id.edit_dialog_delete_event_name_button);
		eventNameEditText.setText(entity.title);
		eventNameEditText.setTextColor(entity.titleColor);
		eventNameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// 未処理
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// 未処理
				}

				// When editable, the text is copied into entity.title and the clear button shows
				// only for a non-empty title. When read-only, any change is undone by restoring
				// entity.title; the equals check stops that setText from retriggering the watcher
				// endlessly.
				@Override
				public void afterTextChanged(Editable s) {
					if (mEditable) {
						entity.title = eventNameEditText.getText().toString();

						// TEXTによる表示制御
						if(entity.title.equals("")){
							eventNameDeleteButton.setVisibility(View.INVISIBLE);
						}else{
							eventNameDeleteButton.setVisibility(View.VISIBLE);
						}
					} else {
						if(!entity.title.equals(s.toString())){
							eventNameEditText.setText(entity.title);
						}
					}
				}
			}
		);
		// A read-only field cannot take focus, and the watcher above reverts any text that still
		// arrives.
		eventNameEditText.setFocusable(mEditable);

		// TEXTによる表示制御
		if(entity.title == null || entity.title.equals("")){
			eventNameDeleteButton.setVisibility(View.INVISIBLE);
		}else{
			eventNameDeleteButton.setVisibility(View.VISIBLE);
		}

		eventNameDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing the text also fires the watcher, which hides this button again.
				eventNameEditText.setText("");
				entity.title = "";
			}
		});

		// テキストエディットが編集不可の場合 削除ボタンは非表示
		if(!mEditable){
			eventNameDeleteButton.setVisibility(View.INVISIBLE);
		}

		// Both lists are filled as the views are created. Each click listener uses them to
		// unselect all the others, so after a click only the clicked circle or chip shows as
		// selected.
		final List<CircleView> circleViews = new ArrayList<CircleView>();
		final List<SyncCalendarView> calendarViews = new ArrayList<SyncCalendarView>();
		LinearLayout calendarColorSelection = (LinearLayout) view.findViewById(R.id.edit_dialog_calendar_color_select);
		// Empties the container and, for local (type 1) or temporary events, adds colour circles
		// first; the calendar chips follow in the same container.
		setColorSelectionCircleViews(entity, circleViews, calendarViews, calendarColorSelection, eventNameEditText);

		List<CalendarEntity> calendars;

		// An editable event may move to any syncable and editable calendar; a read-only event
		// shows only its own calendar.
		if (mEditable) {
			CalendarListData cldata = new CalendarListData(getParentActivity());
			calendars = cldata.getCalendarListSyncableAndEditable();
		} else {
			calendars = new ArrayList<CalendarEntity>();
			calendars.add(GoogleCalendarManager.getCalendar(getParentActivity(), entity.calendar_id));
		}

		for (final CalendarEntity calendarEntity : calendars) {
			SyncCalendarView syncCalendarView = new SyncCalendarView(getParentActivity(), null);
			syncCalendarView.setCalendarEntity(calendarEntity);
			// Starts selected only when the event is synced (type 0) to this calendar.
			if (entity.calendar_type == 0 && entity.calendar_id == calendarEntity.mId) {
				syncCalendarView.setIsSelected(true);
			}
			syncCalendarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Picking a calendar makes the event synced (type 0) and gives the title
						// that calendar's colour.
						entity.titleColor = calendarEntity.mColor;
						entity.calendar_type = 0;
						entity.calendar_id = calendarEntity.mId;

						for (SyncCalendarView cv : calendarViews) {
							cv.setIsSelected(cv == view ? true : false);
						}
						for (CircleView cv : circleViews) {
							cv.setIsSelected(false);
						}
						eventNameEditText.setTextColor(entity.titleColor);
					}
				}
			);
			calendarColorSelection.addView(syncCalendarView);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) syncCalendarView.getLayoutParams();
			// Each chip is 102 by 28 dp with 15 dp margins on every side. The params are read
			// after addView, which is what gives the chip LinearLayout params.
			params.width = DisplayUtil.dipToPx(getParentActivity(), 102);
			params.height = DisplayUtil.dipToPx(getParentActivity(), 28);
			int margin = DisplayUtil.dipToPx(getParentActivity(), 15);
			params.setMargins(margin, margin, margin, margin);
			params.gravity = Gravity.CENTER_VERTICAL;
			syncCalendarView.setLayoutParams(params);

			calendarViews.add(syncCalendarView);
		}
		// Only the local list is cleared; each chip keeps its own calendar reference for its click
		// listener.
		calendars.clear();

		// A red read-only label follows the single calendar chip.
		if (!mEditable) {
			TextView textView = new TextView(getParentActivity());
			textView.setTextColor(Color.RED);
			textView.setText(R.string.label_read_only);
			calendarColorSelection.addView(textView);
		}

		final Button dateFromButton = (Button) view.findViewById(R.id.edit_dialog_date_from_button);
		final Button dateToButton = (Button) view.findViewById(R.id.edit_dialog_date_until_button);
		dateFromButton.setText(entity.startDateString(getParentActivity()));
		dateFromButton.setBackgroundResource(mEditable ? R.drawable.selector_date_from_btn : R.drawable.date_from_press);
		dateFromButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// With the keyboard up, the picker opens KEYBOARD_WAIT_TIME ms after
					// hideKeyboard, once the keyboard has had time to close; without it, the
					// picker opens at once.
					if (mShowKeyboard) {
						hideKeyboard();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								openSettingDateView(true);
							}
						}, KEYBOARD_WAIT_TIME);
					} else {
						openSettingDateView(true);
					}
				}
			}
		);
		dateFromButton.setEnabled(mEditable);

		dateToButton.setText(entity.endDateString(getParentActivity()));
		dateToButton.setBackgroundResource(mEditable ? R.drawable.selector_date_end_btn : R.drawable.date_end_press);
		dateToButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (mShowKeyboard) {
						hideKeyboard();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								openSettingDateView(false);
							}
						}, KEYBOARD_WAIT_TIME);
					} else {
						openSettingDateView(false);
					}

				}
			}
		);
		dateToButton.setEnabled(mEditable);

		final Button allDayButton = (Button) view.findViewById(R.id.edit_dialog_all_day_button);
		allDayButton.setText(entity.allDay ? R.string.calendar_all_day_on : R.string.calendar_all_day_off);
		final Context context = 	getParentActivity().getApplicationContext();
		if(mEditable){
			if (entity.allDay) {
				allDayButton.setTextColor(ContextCompat.getColor(context, R.color.dialog_all_day_on_text_color));
			} else {
				allDayButton.setTextColor(ContextCompat.getColor(context, R.color.dialog_all_day_off_text_color));
			}
		}else{
			allDayButton.setTextColor(ContextCompat.getColor(context, R.color.dialog_all_day_off_text_color));
		}
		dateToButton.setEnabled(mEditable);
		if (!mEditable) {
			allDayButton.setBackgroundResource(R.drawable.button_press);
		} else {
			allDayButton.setBackgroundResource(entity.allDay ? R.drawable.button_active : R.drawable.button);
			allDayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Toggling all-day rebuilds both ends from the current start and end days,
						// then refreshes the date buttons and restyles the toggle itself.
						entity.allDay = !entity.allDay;

						Calendar startCal = entity.startDateCalendar();
						DayEntity dayFrom = RecyclerDayEntity.getInstance(getContext()).getOrCreateObject();
						dayFrom.setValues(entity.startDateCalendar());
						Calendar endCal = entity.endDateCalendar();
						// When switching to all-day, an end at exactly 00:00 counts as the end of
						// the previous day, unless that would put the end before the start. For
						// example, 10:00 Monday to 00:00 Wednesday becomes Monday to Tuesday;
						// 10:00 Monday to 00:00 Tuesday stays on Tuesday, because Monday 00:00 is
						// before the start.
						if( entity.allDay && (endCal.get(Calendar.HOUR_OF_DAY) == 0) && (endCal.get(Calendar.MINUTE) == 0) ){
							endCal.add(Calendar.DATE, -1);
							if(startCal.compareTo(endCal) > 0){
								endCal.add(Calendar.DATE, +1);
							}
						}
						DayEntity dayUntil = RecyclerDayEntity.getInstance(getContext()).getOrCreateObject();
						dayUntil.setValues(endCal);
						Calendar c = new GregorianCalendar();

						// All-day runs from the start of the first day to the end of the last day.
						// Timed events are rebuilt at the current hour of day, with the end the
						// default period (one hour) later.
						if (entity.allDay) {
							// Milliseconds are divided by 1000L and cast to int, so both ends are
							// stored as seconds.
							entity.startDate = (int) (dayFrom.getCalendar().getTimeInMillis() / 1000L);
							entity.endDate = (int) (dayUntil.getEndOfDayCalendar().getTimeInMillis() / 1000L);
						} else {
							// Both ends take the current hour of day. For example, toggling off at
							// 14:25 builds the start from dayFrom at hour 14 and the end from
							// dayUntil at hour 14, then adds DEFAULT_EVENT_PERIOD seconds to the
							// end.
							entity.startDate = (int) (dayFrom.getCalendar(c.get(Calendar.HOUR_OF_DAY)).getTimeInMillis() / 1000L);
							entity.endDate = (int) (dayUntil.getCalendar(c.get(Calendar.HOUR_OF_DAY)).getTimeInMillis() / 1000L) + EventEntity.DEFAULT_EVENT_PERIOD;
						}

						dateFromButton.setText(entity.startDateString(getParentActivity()));
						dateToButton.setText(entity.endDateString(getParentActivity()));

						allDayButton.setBackgroundResource(entity.allDay ? R.drawable.button_active : R.drawable.button);
						allDayButton.setText(entity.allDay ? R.string.calendar_all_day_on : R.string.calendar_all_day_off);
						allDayButton.setTextColor(ContextCompat.getColor(context,
								entity.allDay ? R.color.dialog_all_day_on_text_color : R.color.dialog_all_day_off_text_color));

						dateFromButton.setText(entity.startDateString(getParentActivity()));
						dateToButton.setText(entity.endDateString(getParentActivity()));
					}
				}
			);
		}
		RelativeLayout recurrenceButton = (RelativeLayout) view.findViewById(R.id.edit_dialog_recurrence_button);
		// The recurrence button works only when mRecurrenceEditable is true; otherwise it shows
		// the pressed background and is disabled.
		recurrenceButton.setBackgroundResource(mRecurrenceEditable ? R.drawable.selector_dialog_empty_btn : R.drawable.button_press);
		recurrenceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Localytics計測(イベント詳細編集画面リスト繰り返し編集ボタン)
				LocalyticsUtil.tagEvent(getParentActivity(), "schedule_full_repeat_edit_pu_display");

				if (mShowKeyboard) {
					hideKeyboard();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openSubMenuView(TYPE_RECURRENCE);
						}
					}, KEYBOARD_WAIT_TIME);
				} else {
					openSubMenuView(TYPE_RECURRENCE);
				}
			}
		});
		recurrenceButton.setEnabled(mRecurrenceEditable);
		final TextView recurrenceText = (TextView) view.findViewById(R.id.edit_dialog_recurrence_text);
		recurrenceText.setText(RecurrenceEntity.recurrenceTypeString(getParentActivity(), entity.recurrenceType));

		// Stored in static fields so that the deferred alarm lookup and finish() can reach them.
		mAalarmButton = (RelativeLayout) view.findViewById(R.id.edit_dialog_alarm_button);
		mAalarmButton.setBackgroundResource(mEditable ? R.drawable.selector_dialog_empty_btn : R.drawable.button_press);
		mAalarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mShowKeyboard) {
					hideKeyboard();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openSubMenuView(TYPE_ALARM);
						}
					}, KEYBOARD_WAIT_TIME);
				} else {
					openSubMenuView(TYPE_ALARM);
				}
			}
		});
		mAlarmText = (TextView) view.findViewById(R.id.edit_dialog_alarm_text);
		// アラーム種別が未取得の場合は後から取得する
		if (entity.alarmType == -1){
			// While the alarm type is unknown (-1), the button is disabled and its text blank. Any
			// earlier pending lookup is removed before a new one is posted.
			mAalarmButton.setEnabled(false);
			mAlarmText.setText("");
			if (mRunnableAlarmType != null) {
				mHandlerAlarmType.removeCallbacks(mRunnableAlarmType);
				mRunnableAlarmType= null;
			}
			mRunnableAlarmType =new Runnable() {
				public void run() {
					if (mAlarmText == null || mAalarmButton == null) {
						return;
					}
					// Runs on a later main-loop turn, after the view is built. It reads the
					// reminder type from the Google calendar for this event at its start time,
					// shows it, and enables the button only for editable events.
					entity.alarmType = GoogleCalendarManager.getAlarmType(getActivity().getApplicationContext(), entity.google_event_id, entity.startDate);
					// 比較用オブジェクトの設定値も更新しておく
					mOldEventEntity.alarmType = entity.alarmType;
					mAlarmText.setText(AlarmEntity.alarmTypeString(getParentActivity(), entity.alarmType));
					mAalarmButton.setEnabled(mEditable);
				}
			};
			mHandlerAlarmType.postDelayed(mRunnableAlarmType, 0);
		}else{
			mAlarmText.setText(AlarmEntity.alarmTypeString(getParentActivity(), entity.alarmType));
			mAalarmButton.setEnabled(mEditable);
		}

		final EditText locationText = (EditText) view.findViewById(R.id.edit_dialog_location);
		locationText.setText(entity.location);
		locationText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// 未処理
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// 未処理
				}

				// Uses the same scheme as the title: an editable event takes the typed text, and a
				// read-only event restores entity.location unless the text already equals it.
				@Override
				public void afterTextChanged(Editable s) {
					if (mEditable) {
						entity.location = locationText.getText().toString();
					} else {

						if(!s.toString().equals(entity.location)){
							locationText.setText(entity.location);
						}

					}
				}
			}
		);
		locationText.setFocusable(mEditable);

		final EditText noteText = (EditText) view.findViewById(R.id.edit_dialog_note);
		noteText.setText(entity.notes);
		noteText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// 未処理
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// 未処理
				}

				// Notes follow the title and location scheme: they are copied when editable and
				// reverted when read-only.
				@Override
				public void afterTextChanged(Editable s) {
					if (mEditable) {
						entity.notes = noteText.getText().toString();
					} else {
						if(!s.toString().equals(entity.notes)){
							noteText.setText(entity.notes);
						}
					}
				}
			}
		);
		noteText.setFocusable(mEditable);

	}

	/*(非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.fragment.CommonFragment#finish()
	 */
	@Override
	protected void finish() {
		// Cleared on every close path that reaches finish().
		Exclusive.mOnClickExclusiveMainFlag = false;
		// カウントアップされていないけど実際には挿入されている場合はカウントアップ処理をする
		if (mInsertedEvent && mIsProvisional) {
			countUpNew(getParentActivity().getApplicationContext());
		}

		// カウントアップ用フラグ管理変数をクリア
		mInsertedEvent = false;
		mIsProvisional = false;

		// The views are dropped and any pending alarm lookup is removed before the base finish(),
		// so nothing writes to the closed popup.
		mAlarmText = null;
		mAalarmButton = null;
		if (mRunnableAlarmType != null) {
			mHandlerAlarmType.removeCallbacks(mRunnableAlarmType);
			mRunnableAlarmType = null;
		}

		super.finish();
	}

	/** 色配置設定処理
	 *
	 * @param entity イベント(個別)
	 * @param circleViews 丸型Viewリスト
	 * @param calendarViews カレンダーViewリスト
	 * @param calendarColorSelection 親Layout
	 * @param eventNameEditText イベント名
	 */
	private void setColorSelectionCircleViews(final EventEntity entity, final List<CircleView> circleViews,
			final List<SyncCalendarView> calendarViews,
			LinearLayout calendarColorSelection, final EditText eventNameEditText) {

		// Empties the container without requesting a layout pass, before any circle or chip is
		// added.
		calendarColorSelection.removeAllViewsInLayout();
		// Colour circles appear only for local events (type 1) or temporary ones; a synced event
		// chooses its colour through its calendar.
		if (entity.calendar_type == 1 || entity.isTemporary) {
			List<ColorEntity> colors = ColorEntity.createColorItemList(getParentActivity());
			for (final ColorEntity color : colors) {
				CircleView circleView = new CircleView(getParentActivity(), null);
				circleView.setColor(color.color);
				// A circle starts selected when its colour equals the current title colour.
				if (entity.titleColor == color.color) {
					circleView.setIsSelected(true);
				}
				circleView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Picking a colour makes the event local: type 1 with calendar_id 0.
							entity.titleColor = color.color;
							entity.calendar_type = 1;
							entity.calendar_id = 0;

							for (CircleView cv : circleViews) {
								cv.setIsSelected(cv == view ? true : false);
							}
							for (SyncCalendarView cv : calendarViews) {
								cv.setIsSelected(false);
							}
							eventNameEditText.setTextColor(entity.titleColor);
						}
					}
				);
				calendarColorSelection.addView(circleView);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) circleView.getLayoutParams();
				// Each circle is a 28 dp square with 15 dp margins.
				params.width = DisplayUtil.dipToPx(getParentActivity(), 28);
				params.height = DisplayUtil.dipToPx(getParentActivity(), 28);
				int margin = DisplayUtil.dipToPx(getParentActivity(), 15);
				params.setMargins(margin, margin, margin, margin);
				params.gravity = Gravity.CENTER_VERTICAL;
				circleView.setLayoutParams(params);
				circleViews.add(circleView);
			}
			colors.clear();
		}
	}

	/** 繰り返しイベントダイアログ表示判定処理
	 *
	 * @return boolean
	 */
	private boolean shouldConfirmForRecurrence() {

		// True when the event was recurring at open; a recurrence picked in the sub-menu does not
		// change the answer.
		return mPrevRecurrenceType != RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
	}


	/** ダイアログフラグメント表示処理
	 *
	 * @param frag Fragment
	 * @param dialogId ダイアログID
	 * @param dbListener リスナ
	 */
	public static void showFragmentDialog(Fragment frag, int dialogId, MessageFragmentDialog.onClickDialogButtonListener dbListener) {

		// Returns silently when the fragment is being removed or its activity is gone or
		// finishing, and then leaves mDialogId unchanged.
		if (frag != null && !frag.isRemoving()) {
			Activity activity = frag.getActivity();

			if (activity != null && !activity.isFinishing()) {

				Context context = activity.getApplicationContext();
				Resources res = context.getResources();
				if (res == null) {
					return;
				}

				// Set before the dialog is built, so the list and button callbacks of the new
				// dialog read this id.
				mDialogId = dialogId;

				try {
					Bundle args = new Bundle();
					args.putInt("dialog_id", mDialogId);
					// Ids 1004 and 1005 are two-button confirmations, 1006 is a list with a single
					// cancel button, and 1007 is a list with delete and cancel buttons.
					switch (mDialogId) {
					case 1004:
						//コピーダイアログ
						args.putInt("dialog_buttons", 2);
						args.putString("dialog_title_text", res.getString(R.string.label_dialog_title_copy_event));
						args.putString("dialog_message_text", res.getString(R.string.label_dialog_message_confirm_copy_event));
						args.putString("dialog_posi_text", res.getString(R.string.label_dialog_copy));
						args.putString("dialog_nega_text", res.getString(R.string.cancel));
						break;
					case 1005:
						//削除ダイアログ
						args.putInt("dialog_buttons", 2);
						args.putString("dialog_title_text", res.getString(R.string.label_dialog_title_delete_event));
						args.putString("dialog_message_text", res.getString(R.string.label_dialog_message_confirm_delete_event));
						args.putString("dialog_posi_text", res.getString(R.string.label_dialog_delete));
						args.putString("dialog_nega_text", res.getString(R.string.cancel));
						break;
					case 1006:
						//繰り返しイベントの編集ONLY 繰り返しイベントの編集ALL
						//編集確認ダイアログ表示
						args.putInt("dialog_buttons", 1);
						args.putString("dialog_title_text", res.getString(R.string.label_dialog_title_edit_event));
						args.putBoolean("dialog_have_list", true);
						args.putString("dialog_posi_text", res.getString(R.string.cancel));
						break;
					case 1007:
						// Localytics計測(イベント詳細編集画面リスト繰り返し削除ボタン)
						LocalyticsUtil.tagEvent(context, "schedule_full_repeat_delete_pu_display");

						//繰り返しイベントの削除確認ダイアログ表示
						args.putInt("dialog_buttons", 2);
						args.putString("dialog_title_text", res.getString(R.string.label_dialog_title_delete_event));
						args.putBoolean("dialog_have_list", true);
						args.putString("dialog_posi_text", res.getString(R.string.label_dialog_delete));
						args.putString("dialog_nega_text", res.getString(R.string.cancel));
						break;
					default :
						// An unknown id returns without showing a dialog, although mDialogId
						// already holds that id.
						return;
					}

					// The dialog is shown through the child fragment manager. An
					// IllegalStateException from showing it is caught, and then no dialog appears.
					mDialog = MessageFragmentDialog.show(frag.getChildFragmentManager(), args, dbListener);

					// Delete stays disabled until a row is picked; onItemClick for 1007 enables
					// it.
					if (mDialogId == 1007 && mDialog != null) {
						mDialog.setPosiBtnEnabled(false);
					}
				} catch (IllegalStateException e) {
					// do nothing
				}
			}
		}
	}

	/** イベント削除処理
	 *
	 * @param context Context
	 * @param oldEventEntity 押した時のイベント(個別)
	 * @param eventEntity イベント(個別)
	 */
	public static void deleteEvent(Context context, EventEntity oldEventEntity, EventEntity eventEntity) {
		// Uses false for isOnlyThis, so a recurring event without an original is deleted as this
		// and later occurrences.
		deleteEvent(context, oldEventEntity, eventEntity, false);
	}

	/** イベント削除処理(繰り返し考慮)
	 *
	 * @param context Context
	 * @param oldEventEntity 押した時のイベント(個別)
	 * @param eventEntity イベント(個別)
	 * @param isOnlyThis 繰り返しイベント時の選択状況 true:このイベントのみ false:すべてのイベント
	 */
	public static void deleteEvent(Context context, EventEntity oldEventEntity, EventEntity eventEntity, boolean isOnlyThis) {

		// Clears the counting flags first, so finish() after a delete never counts up.
		mIsProvisional = false;
		mInsertedEvent = false;

		// A null context or event does nothing. oldEventEntity must not be null, because it is
		// read without a check.
		if (context == null || eventEntity == null) {
			return;
		}

		// A single event (no recurrence at open and no original) has any Google copy removed and
		// is then deleted locally. Any other event goes through the recurrence path with isDelete
		// true.
		if (oldEventEntity.recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING && !oldEventEntity.hasOriginal()) {

			// Both branches remove the Google copy when a Google id exists; for a non-synced event
			// the id is also reset to 0.
			if (eventEntity.calendar_type == 0 && eventEntity.google_event_id > 0) {

				GoogleCalendarManager.deleteEvent(context, eventEntity);
			}else if(eventEntity.google_event_id > 0){

				//同期対象外のイベントはGoogleカレンダーから削除しておく
				GoogleCalendarManager.deleteEvent(context, eventEntity);
				eventEntity.google_event_id = 0;
			}

			EventData eventData = new EventData(context);
			eventData.deleteEvent(context, eventEntity);
		} else {

			setRecurrenceEvent(context, oldEventEntity, eventEntity, true, isOnlyThis);
		}
	}

	/** イベント保存処理
	 *
	 * @param context Context
	 * @param oldEventEntity 押した時のイベント(個別)
	 * @param eventEntity イベント(個別)
	 * @param isProvisional 仮イベントかどうか(plusFlg)
	 */
	public static void saveEvent(Context context, EventEntity oldEventEntity, EventEntity eventEntity, boolean isProvisional) {
		// Uses false for isOnlyThis, so a recurring event without an original is saved as this and
		// later occurrences.
		saveEvent(context, oldEventEntity, eventEntity, isProvisional, false);
	}

	/** イベント修正処理(繰り返し考慮)
	 *
	 * @param context Context
	 * @param oldEventEntity 押した時のイベント(個別)
	 * @param eventEntity イベント(個別)
	 * @param isProvisional 仮イベントかどうか(plusFlg)
	 * @param isOnlyThis 繰り返しイベント時の選択状況 true:このイベントのみ false:すべてのイベント
	 */
	public static void saveEvent(Context context, EventEntity oldEventEntity, EventEntity eventEntity, boolean isProvisional, boolean isOnlyThis) {

		if (context == null) {
			return;
		}

		if (eventEntity == null) {
			return;
		}

		// This only ever sets the flag. A provisional mark lasts until an update here, a delete,
		// animationDismiss or finish clears it.
		if (isProvisional) {
			mIsProvisional = isProvisional;
		}

		EventData eventData = new EventData(context);
		// Uses the same split as deleteEvent: single events are handled here, and recurring events
		// or instances with an original go to setRecurrenceEvent with isDelete false.
		if (oldEventEntity.recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING && !oldEventEntity.hasOriginal()) {

			// カレンダーに同期する場合
			if (eventEntity.calendar_type == 0) {

				// A synced event already in Google is recreated when isOriginalDeletedNeed reports
				// a changed calendar, recurrence or location, and updated otherwise. An event not
				// yet in Google is inserted with its reminder.
				if (eventEntity.google_event_id > 0) {
					if (isOriginalDeletedNeed(oldEventEntity, eventEntity)) {
						// カレンダーや場所などが変更された場合は削除して再登録する
						GoogleCalendarManager.deleteEvent(context, eventEntity);
						eventEntity.google_event_id = 0;
						GoogleCalendarManager.insertEventAndReminder(context, eventEntity);
					} else {
						GoogleCalendarManager.updateEvent(context, eventEntity);
					}

				} else {
					GoogleCalendarManager.insertEventAndReminder(context, eventEntity);
				}
			}else if(eventEntity.google_event_id > 0){

				//同期対象外のイベントはGoogleカレンダーから削除しておく
				GoogleCalendarManager.deleteEvent(context, eventEntity);
				// A non-synced event that still has a Google id loses both its Google copy and the
				// id.
				eventEntity.google_event_id = 0;
			}

			// For a new row, mInsertedEvent is set before the insert. The event is counted here
			// only when the save is not provisional.
			if(eventEntity.isNew()){
				// カウントアップ用フラグを更新
				mInsertedEvent = true;
				eventData.insertEvent(context,eventEntity);

				if (!mIsProvisional) {
					countUpNew(context);
				}
			}else{
				// For an existing row, an update of a provisional event is counted, and the
				// provisional flag is then cleared.
				eventData.updateEvent(context,eventEntity);

				//仮イベントの編集時はカウントアップ
				if (mIsProvisional) {
					countUpNew(context);
				}
				mIsProvisional = false;
			}
		} else {

			setRecurrenceEvent(context, oldEventEntity, eventEntity, false, isOnlyThis);
		}
	}

	/**
	 * Finds the master of the series. An instance with an original is looked up by original_id;
	 * any other event by its pre-edit Google id and local row. The Google copy wins when found,
	 * with its alarm type read at its original start and its icon id taken from the local row.
	 * Otherwise the local copy is returned, which may be null.
	 */
	private static EventEntity getOriginalEvent(Context context, EventEntity oldEventEntity, EventEntity eventEntity) {

		int originalId = 0;
		EventEntity eventEntityGoogle = null;
		if (eventEntity.hasOriginal()) {
			originalId = eventEntity.original_id;
			eventEntityGoogle = EventData.getGoogleEventEntity(context, eventEntity.original_id);
		} else {
			originalId = oldEventEntity.google_event_id;
			eventEntityGoogle = EventData.getEventEntity(context, oldEventEntity.id);
		}

		EventEntity googleCalEventEntity = null;
		if (originalId > 0) {
			googleCalEventEntity = GoogleCalendarManager.getEventEntity(context, originalId);

			if (googleCalEventEntity != null) {
				// The original start in milliseconds is divided by 1000 so the alarm lookup gets
				// seconds.
				long originalTime = GoogleCalendarManager.getOriginalStartTimeInMillis(googleCalEventEntity);
				googleCalEventEntity.alarmType = GoogleCalendarManager.getAlarmType(context,
						googleCalEventEntity.google_event_id, (int) (originalTime / 1000));
			}
		}

		EventEntity originalEventEntity = googleCalEventEntity == null ? eventEntityGoogle : googleCalEventEntity;

		// アイコンはDB内情報を優先に使用する
		if(googleCalEventEntity != null && eventEntityGoogle != null){
			originalEventEntity.iconId = eventEntityGoogle.iconId;
		}

		return originalEventEntity;
	}

	/** 繰り返しイベント処理
	 *
	 * @param context Context
	 * @param oldEventEntity 押した時のイベント(個別)
	 * @param eventEntity イベント(個別)
	 * @param isDelete 削除かどうか
	 * @param isOnlyThis 繰り返しイベント時の選択状況
	 */
	private static void setRecurrenceEvent(Context context, EventEntity oldEventEntity, EventEntity eventEntity, boolean isDelete, boolean isOnlyThis) {

		// Any null argument makes this return without writing anything.
		if (context == null || oldEventEntity == null || eventEntity == null) {
			return;
		}

		// An instance that already has an original is always handled as "this occurrence only".
		boolean isOnlyThisFinal = oldEventEntity.hasOriginal() ? true : isOnlyThis;

		EventEntity originalEventEntity = getOriginalEvent(context, oldEventEntity, eventEntity);

		// When no master is found, nothing is written.
		if (originalEventEntity != null) {

			// The map collects occurrences that are handled on their own, keyed by Google event id
			// followed by original start in milliseconds. Exception-date entries from the master's
			// recurrenceExceptions are merged in.
			Map<String, EventEntity> thisEventOnlyMap = GoogleCalendarManager.getThisEventOnlyMap(context, originalEventEntity);
			if (!TextUtils.isEmpty(originalEventEntity.recurrenceExceptions)) {
				Map<String, EventEntity> exdateEventMap = originalEventEntity.getExdateEventEntityMap(context);
				thisEventOnlyMap.putAll(exdateEventMap);
			}

			// Marks the edited event with status 2 for a delete and 1 otherwise, before any split.
			eventEntity.status = isDelete ? 2 : 1;
			if (isOnlyThisFinal) {
				// The key's id is original_id when positive, else the old Google id, else the
				// edited event's Google id. For example, id 55 with original start 86400000 ms
				// gives key "5586400000".
				Integer googleEventId = oldEventEntity.original_id != null && oldEventEntity.original_id > 0 ? oldEventEntity.original_id : oldEventEntity.google_event_id;
				if (googleEventId <= 0) {
					googleEventId = eventEntity.google_event_id;
				}

				// The default original start is the old start in seconds times 1000L; the long
				// multiplication avoids int overflow. A positive original_instance_time replaces
				// it with the Google original start.
				long originalDate = oldEventEntity.startDate * 1000L;
				if (oldEventEntity.original_instance_time != null && oldEventEntity.original_instance_time > 0L) {
					originalDate = GoogleCalendarManager.getOriginalStartTimeInMillis(oldEventEntity);
				}
				eventEntity.originalStartDate = originalDate;
				String key = googleEventId + String.valueOf(eventEntity.originalStartDate);

				thisEventOnlyMap.put(key, eventEntity);
			}

			// A non-empty map means some occurrences must be split out of the series. An empty map
			// (no standalone occurrences and "all" chosen) rewrites the series as a whole.
			if (thisEventOnlyMap.size() > 0) {
				splitEvent(context, thisEventOnlyMap, originalEventEntity, oldEventEntity, eventEntity, isOnlyThisFinal);

				thisEventOnlyMap.clear();

			} else {
				notSplitEvent(context, originalEventEntity, oldEventEntity, eventEntity);
			}
		}
	}

	/**
	 * Expands the master into concrete occurrences and walks them in order. Each occurrence found
	 * in the map is written as a standalone event, and each run of plain occurrences between those
	 * is written as a shorter series by insertBeforeEventEntity.
	 */
	private static void splitEvent(Context context, Map<String, EventEntity> thisEventOnlyMap, EventEntity originalEventEntity, EventEntity oldEventEntity, EventEntity eventEntity, boolean isOnlyThis) {
		long fromMillis = originalEventEntity.getStartTimeInMillisForGoogleCalendar();
		long toMillis = 0;
		// A daily series is expanded only up to two days past the latest original start in the
		// map; other types, or an empty result, expand to the maximum range. For example, a latest
		// original start at day 10, 00:00 gives toMillis at day 12, 00:00.
		if (originalEventEntity.recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_EVERY_DAY) {
			for (String key : thisEventOnlyMap.keySet()) {
				EventEntity tempThisEvent = thisEventOnlyMap.get(key);
				if (tempThisEvent.originalStartDate > toMillis) {
					toMillis = tempThisEvent.originalStartDate;
				}
			}

			if (toMillis > 0L) {
				long tempTime = DateUtils.DAY_IN_MILLIS * 2; //2日分の時間を足す
				toMillis += tempTime;
			}
		}

		if (toMillis <= 0L) {
			toMillis = EventEntity.getMaxRangeCalendar().getTimeInMillis();
		}

		originalEventEntity.recurrenceExceptions = null;
		ArrayList<EventEntity> entities = originalEventEntity.getRecurrenceEventEntity(context, fromMillis, toMillis);

		EventEntity eventBeforeEntity = null;
		EventEntity eventBeforeOldEntity = null;
		EventData eventData = new EventData(context);
		EventEntity insertOldEvent;
		// When the edited occurrence is the first of the series and it is deleted or needs
		// recreation, the master itself is marked with status 2.
		if (originalEventEntity.startDate == oldEventEntity.startDate) {
			if (eventEntity.isDeleted() || isOriginalDeletedNeed(oldEventEntity, eventEntity)) {
				originalEventEntity.status = 2;
            }
		}

		int cnt = 0;
		for(EventEntity entity : entities){
			// For "all" edits, a clone of the pre-edit event is made when its occurrence is
			// reached. insertBeforeEventEntity later uses it to end the previous run there and
			// continue with the edited event.
			if (!isOnlyThis && oldEventEntity.startDate == entity.startDate) {
				// オールイベントの編集の場合のみイベント時間帯初回を確認のために保持
				insertOldEvent = RecyclerEventEntity.getInstance(context).cloneObject(oldEventEntity);
				eventBeforeOldEntity = insertOldEvent;
			}

			// The occurrence key is built like the one in setRecurrenceEvent: Google id followed
			// by the start in milliseconds.
			String thisEventOnlyKey = entity.google_event_id + String.valueOf(entity.startDate * 1000L);
			EventEntity thisEventOnlyEntity = thisEventOnlyMap.get(thisEventOnlyKey);
			if (thisEventOnlyEntity != null) {

				// A deleted standalone occurrence is not written. If it is the master's first
				// occurrence and has an original, the master is marked with status 2.
				if (thisEventOnlyEntity.isDeleted()) {
					// GoogleカレンダーからexDateを見つけたときStatusをDELETEDにする
					if (entity.startDate == originalEventEntity.startDate && thisEventOnlyEntity.original_id !=null && thisEventOnlyEntity.original_id > 0) {
						originalEventEntity.status = 2;
					}
				} else {
					EventEntity insertEntity = thisEventOnlyEntity;
					// The occurrence being edited is written from the edited event; any other
					// occurrence from its map entry.
					if (entity.startDate == oldEventEntity.startDate) {
						insertEntity = eventEntity;
					}

					// Any other synced occurrence takes its icon from the local row and its alarm
					// type from Google.
					if (insertEntity.calendar_type == 0 && entity.startDate != oldEventEntity.startDate) {
						EventEntity googleEventEntity = EventData.getGoogleEventEntity(context, insertEntity.google_event_id);
						if (googleEventEntity != null) {
							insertEntity.iconId = googleEventEntity.iconId;
						}

						insertEntity.alarmType = GoogleCalendarManager.getAlarmType(context, insertEntity.google_event_id, insertEntity.startDate);
					}

					if (entity.startDate == originalEventEntity.startDate && insertEntity.original_id !=null && insertEntity.original_id > 0) {
						originalEventEntity.status = 2;
					}

					// Each split-out occurrence becomes a plain one-off event, with no original,
					// no recurrence and no end date.
					insertEntity.original_id = null;
					insertEntity.recurrenceType = RecurrenceEntity.RECURRENCE_TYPE_NOTHING;
					insertEntity.recurrenceEndDate = 0;
					insertEntity.isCopyForRecurrence = false;

					// The master's first occurrence updates in place when the master is kept.
					// Every other occurrence is inserted as a new row (id 0) with its reminders
					// copied.
					if (entity.startDate == originalEventEntity.startDate && !originalEventEntity.isDeleted()) {
						insertOrUpdateEvent(context, eventData, insertEntity);
					} else {
						insertEntity.id = 0;
						insertOrUpdateEvent(context, eventData, insertEntity, true, true);
					}
				}

				// Reaching a split-out occurrence closes the run of plain occurrences before it,
				// ending that run at this occurrence.
				if (eventBeforeEntity != null) {
					insertBeforeEventEntity(context, originalEventEntity, entity, eventEntity, eventBeforeEntity, eventBeforeOldEntity);
					eventBeforeEntity = null;
					eventBeforeOldEntity = null;
				}

				thisEventOnlyMap.remove(thisEventOnlyKey);
			}

			// The first plain occurrence after a split point starts the next run.
			if (++cnt > 0 && eventBeforeEntity == null && thisEventOnlyEntity == null) {
				eventBeforeEntity = RecyclerEventEntity.getInstance(context).cloneObject(entity);
			}
		}

		// 残りのイベントを登録する
		if (eventBeforeEntity != null) {
			insertBeforeEventEntity(context, originalEventEntity, null, eventEntity, eventBeforeEntity, eventBeforeOldEntity);
		}

		// A master marked with status 2 is removed from Google when synced, and then locally.
		if (originalEventEntity.isDeleted()) {
			deleteEvent(context, eventData, originalEventEntity);
		}

		// For a synced master, deleteChildEvent is called on Google once all occurrences are
		// written.
		if (originalEventEntity.calendar_type == 0) {
			GoogleCalendarManager.deleteChildEvent(context, originalEventEntity);
		}
	}

	/**
	 * Writes one run of plain occurrences as a series ending at beforeEntity, or with no such end
	 * when beforeEntity is null. When an "all" edit reached the edited occurrence, the part before
	 * it is written first, ending at the old occurrence, and the edited event then continues the
	 * series.
	 */
	private static void insertBeforeEventEntity(Context context, EventEntity originalEventEntity, EventEntity beforeEntity, EventEntity eventEntity, EventEntity eventBeforeEntity, EventEntity eventBeforeOldEntity) {
		EventData eventData = new EventData(context);
		EventEntity insertBeforeEntity = eventBeforeEntity;
		if (eventBeforeOldEntity != null) {
			if (insertBeforeEntity.startDate != eventBeforeOldEntity.startDate) {
				// The run ends where the pre-edit occurrence started, converted from milliseconds
				// to seconds.
				insertBeforeEntity.recurrenceEndDate = (int) (eventBeforeOldEntity.getRecurrenceEndDateTimeMillis(insertBeforeEntity) / 1000);
				if (insertBeforeEntity.startDate == originalEventEntity.startDate && !originalEventEntity.isDeleted()) {
					insertOrUpdateEvent(context, eventData, insertBeforeEntity);
				} else {
					insertBeforeEntity.isCopyForRecurrence = false;
					insertBeforeEntity.id = 0;
					insertOrUpdateEvent(context, eventData, insertBeforeEntity, true, true);
				}
			}

			insertBeforeEntity = eventEntity;
		}

		if (!insertBeforeEntity.isDeleted()) {

			if (beforeEntity != null) {
				insertBeforeEntity.recurrenceEndDate = (int) (beforeEntity.getRecurrenceEndDateTimeMillis(insertBeforeEntity) / 1000);
			}

			// The run keeps the master's row only when it starts where the master starts and the
			// master is kept; otherwise it is inserted as a new row with reminders copied.
			if ((eventBeforeOldEntity != null && eventBeforeOldEntity.startDate == originalEventEntity.startDate || insertBeforeEntity.startDate == originalEventEntity.startDate) && !originalEventEntity.isDeleted()) {
				insertOrUpdateEvent(context, eventData, insertBeforeEntity);
			} else {
				insertBeforeEntity.isCopyForRecurrence = false;
				insertBeforeEntity.id = 0;
				insertBeforeEntity.setNearDate(originalEventEntity.creationDate);
				insertOrUpdateEvent(context, eventData, insertBeforeEntity, true, true);
			}
		}
	}

	/**
	 * Handles the case where no occurrence is split out. A copy made for recurrence cuts the
	 * master off at the old occurrence and, unless this is a delete, inserts the edited event as a
	 * new series. Otherwise the event is deleted, recreated when isOriginalDeletedNeed says so, or
	 * updated in place.
	 */
	private static void notSplitEvent(Context context, EventEntity originalEventEntity, EventEntity oldEventEntity, EventEntity eventEntity) {
		EventData eventData = new EventData(context);
		if (eventEntity.isCopyForRecurrence) {
			originalEventEntity.recurrenceEndDate = (int) (oldEventEntity.getRecurrenceEndDateTimeMillis(originalEventEntity) / 1000);
			insertOrUpdateEvent(context, eventData, originalEventEntity);

			if (!eventEntity.isDeleted()) {
				eventEntity.isCopyForRecurrence = false;
				eventEntity.id = 0;
				insertOrUpdateEvent(context, eventData, eventEntity, true, true);
			}
		} else {

			if (eventEntity.isDeleted()) {
				deleteEvent(context, eventData, eventEntity);
			} else if (isOriginalDeletedNeed(oldEventEntity, eventEntity)) {
				eventEntity.id = 0;
				insertOrUpdateEvent(context, eventData, eventEntity, true, true);

				deleteEvent(context, eventData, oldEventEntity);
			} else {
				insertOrUpdateEvent(context, eventData, eventEntity);
			}
		}
	}

	/** 元イベント削除要否判断処理
	 *
	 * @param oldEventEntity 押した時のイベント(個別)
	 * @param eventEntity イベント(個別)
	 * @return true:削除が必要 false:不要
	 */
	private static boolean isOriginalDeletedNeed(EventEntity oldEventEntity, EventEntity eventEntity) {
		// Only a synced original (old type 0) can need recreation. The location check treats null
		// against a value as a change and two nulls as equal; for example, old "A" and new null
		// give true.
		boolean onOriginalDeleted = false;
		if (oldEventEntity.calendar_type == 0) {

			// カレンダーのIDが違っている
			if (oldEventEntity.calendar_id != eventEntity.calendar_id) {
				onOriginalDeleted = true;
			}

			// 繰り返しが解除された場合
			if (oldEventEntity.recurrenceType != RecurrenceEntity.RECURRENCE_TYPE_NOTHING && eventEntity.recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING) {
				onOriginalDeleted = true;
			}

			// 場所の変更がある
			if ((oldEventEntity.location == null && eventEntity.location != null)
					|| (oldEventEntity.location != null && eventEntity.location == null)
					||(oldEventEntity.location != null && !oldEventEntity.location.equals(eventEntity.location))) {
				onOriginalDeleted = true;
			}
		}
		return onOriginalDeleted;
	}

	/** イベント削除処理
	 *
	 * @param context Context
	 * @param eventData イベントデータ
	 * @param eventEntity イベント(個別)
	 */
	private static void deleteEvent(Context context, EventData eventData, EventEntity eventEntity) {

		if (eventEntity.calendar_type == 0) {
			GoogleCalendarManager.deleteEvent(context, eventEntity);
		}

		eventData.deleteEvent(context, eventEntity);
	}

	/** イベント保存(追加・変更)処理
	 *
	 * @param context Context
	 * @param eventData イベントデータ
	 * @param eventEntity イベント(個別)
	 */
	private static void insertOrUpdateEvent(Context context, EventData eventData, EventEntity eventEntity) {

		insertOrUpdateEvent(context, eventData, eventEntity, false, false);
	}

	/** イベント保存(追加・変更)処理
	 *
	 * @param context Context
	 * @param eventData イベントデータ
	 * @param eventEntity イベント(個別)
	 * @param isInsert 挿入かどうか
	 * @param isCopyReminder リマインダをコピーするかどうか
	 */
	private static void insertOrUpdateEvent(Context context, EventData eventData, EventEntity eventEntity, boolean isInsert, boolean isCopyReminder) {

		// The Google side applies only to synced events: it inserts when forced or when there is
		// no Google id yet, and updates otherwise. The local store then inserts a new entity and
		// updates any other.
		if (eventEntity.calendar_type == 0) {

			if (isInsert || eventEntity.google_event_id <= 0) {
				GoogleCalendarManager.insertEventAndReminder(context, eventEntity, isCopyReminder);
			} else {
				GoogleCalendarManager.updateEvent(context, eventEntity);
			}
		}

		if (eventEntity.isNew()) {
			eventData.insertEvent(context, eventEntity);
		} else {
			eventData.updateEvent(context, eventEntity);
		}
	}

	/** カウントUPロジック
	 *
	 * @param context Context
	 *
	 */
	private static void countUpNew(Context context){

		if (context != null) {
			OshareTenkiDialogInfoManager tenkiInfo = OshareTenkiDialogInfoManager.getInstance(context);
			tenkiInfo.cntUp();
		}

	}


	/** アニメーション設定処理(アニメーションリスナ有)
	 *
	 * @param view View
	 * @param listener リスナ
	 * @return ScaleAnimation
	 */
	private Animation getShowAnimation(final View view, final Animation.AnimationListener listener) {

		// The pivot is the requested point as a fraction of the screen, with the 48 dp action bar
		// taken off the vertical. For example, a 1080×1920 screen with 48 dp = 144 px and point
		// (540, 1032) gives pivots 0.5 and (1032−144)/(1920−144) = 0.5.
		int displayWidth = DisplayUtil.getDisplayWidth(getParentActivity());
		int displayHeight = DisplayUtil.getDisplayHeight(getParentActivity());
		int actionbarHeight = DisplayUtil.dipToPx(getParentActivity(), 48);
		float pivotX = 0.5f;
		float pivotY = 0.5f;
		if (parentX == -1) {
			pivotX = 0.5f;
			pivotY = 0.5f;
		} else {
			pivotX = (float) parentX / displayWidth;
			pivotY = (float) (parentY - actionbarHeight) / (displayHeight - actionbarHeight);
		}
		// The popup grows from 0 to 103% in ANIMATION_DURATION ms, then the settle step shrinks it
		// to 100% about the centre in 100 ms. The caller's listener is attached to the settle
		// step.
		final ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.03f, 0.0f, 1.03f, Animation.RELATIVE_TO_PARENT, pivotX, Animation.RELATIVE_TO_PARENT, pivotY);
		scaleAnimation.setDuration(ANIMATION_DURATION);
		// 表示時はバウンド処理をする
		final ScaleAnimation settleAnimation = new ScaleAnimation(1.03f, 1.0f, 1.03f, 1.0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		settleAnimation.setDuration(100);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.findViewById(R.id.edit_dialog_content).setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(settleAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// 未処理
			}
		});
		settleAnimation.setAnimationListener(listener);
		return scaleAnimation;
	}

	/** アニメーション設定処理(アニメーションリスナ無)
	 *
	 * @return ScaleAnimation
	 */
	private Animation getDismissAnimation() {

		int displayWidth = DisplayUtil.getDisplayWidth(getParentActivity());
		int displayHeight = DisplayUtil.getDisplayHeight(getParentActivity());
		int actionbarHeight = DisplayUtil.dipToPx(getParentActivity(), 48);
		float pivotX = 0.5f;
		float pivotY = 0.5f;
		if (parentX == -1) {
			pivotX = 0.5f;
			pivotY = 0.5f;
		} else {
			pivotX = (float) parentX / displayWidth;
			pivotY = (float) (parentY - actionbarHeight) / (displayHeight - actionbarHeight);
		}
		// Shrinks to nothing toward the same pivot as the show animation, accelerating, over
		// ANIMATION_DURATION ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_PARENT, pivotX, Animation.RELATIVE_TO_PARENT, pivotY);
		scaleAnimation.setInterpolator(new AccelerateInterpolator());
		scaleAnimation.setDuration(ANIMATION_DURATION);

		return scaleAnimation;
	}

	/** ダイアログがけし処理(消す前にアニメーション)
	 *
	 * @param result Activityresult
	 * @param isCopy コピーかどうか
	 */
	private void animationDismiss(final int result, final boolean isCopy) {

		// Back, cancel, save and copy can all reach this method; only the first call proceeds.
		if (!mIsClose) {
			mIsClose = true;
		} else {
			return;
		}

		int resultTmp = result;
		// 仮イベントの場合はキャンセルで閉じてもOKを返す
		if (mIsProvisional) {
			if (result == Activity.RESULT_CANCELED) {
				resultTmp = Activity.RESULT_OK;
			}

			mIsProvisional = false;
		}

		final int tempResult = resultTmp;
		Animation anim = getDismissAnimation();
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(getView()!=null){
					getView().findViewById(R.id.edit_dialog_content).setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if(getView()!=null){
					getView().setVisibility(View.GONE);
				}

				// The result always carries the icon-refresh flag. For a copy it also carries the
				// event from the arguments, and it is set with OK or CANCELED as adjusted above.
				Intent intent = new Intent();
				intent.putExtra(ARGUMENT_KEY_REFRESH_ICON_FLG, mSelectIconFlg);

				if(isCopy) {
					intent.putExtra(ARGUMENT_KEY_EVENT_ENTITY, (EventEntity) getArguments().get(ARGUMENT_KEY_EVENT_ENTITY));
				}
				getParentActivity().setResult(tempResult, intent);
				finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// 未処理
			}
		});

		// When the view is gone, the animation is not started, so this call sets no result and
		// calls no finish().
		if (getView() != null) {
			getView().findViewById(R.id.event_edit_dialog_base).startAnimation(anim);
		}
	}

	/**
	 * イベントアイコンを設定する(アイコン選択画面で選択されたもの)
	 * @param eventIconId イベントアイコンID
	 */
	private void setEventIcon(int eventIconId) {

		// Stores the icon id and entity on the event, adds the icon to the history, and updates
		// the button when the view still exists.
		EventIconData eventIconData = EventIconData.getInstance(getActivity());
		EventIconEntity eventIcon = eventIconData.getEventIconEntity(eventIconId);

		mEventEntity.iconId = eventIconId;
		mEventEntity.eventIcon = eventIcon;

		// アイコン履歴にもいれておく
		eventIconData.pushEventIconHistory(eventIcon);

		if(getView()!=null){
			ImageButton iconImageView = (ImageButton)getView().findViewById(R.id.edit_dialog_icon_button);
			 iconImageView.setImageDrawable(eventIcon.drawable(getActivity(), EventIconEntity.ICON_SIZE_LARGE));
		}
	}

	/** 小画面表示処理(アニメーション有)
	 *
	 * @param isStartDate 開始時間かどうか
	 */
	private void openSettingDateView(boolean isStartDate) {

		// Only one sub-view is shown at a time; a tap while one is open is ignored.
		if (isShowingSubMenuView()) {
			return;
		}

		if(isStartDate){
			LocalyticsUtil.tagScreen(getParentActivity(), isCopy ? "copy_timestart_pu_display" : "timestart_pu_display");
		}else{
			LocalyticsUtil.tagScreen(getParentActivity(), isCopy ? "copy_timeend_pu_display" : "timeend_pu_display");
		}

		if(getView() == null){
			return;
		}

		View subMenuLayout = getView().findViewById(R.id.sub_menu_popup_layout);
		final View baseView = getView().findViewById(R.id.event_edit_dialog_base);

		// The overlay takes the popup's current measured size.
		ViewGroup.LayoutParams params = subMenuLayout.getLayoutParams();
		params.width = baseView.getWidth();
		params.height = baseView.getHeight();
		subMenuLayout.setLayoutParams(params);
		subMenuLayout.setVisibility(View.VISIBLE);

		final RelativeLayout animationView = (RelativeLayout) getView().findViewById(R.id.sub_menu_animation_layout);
		final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.sub_menu_content_layout);

		// Adding the shared animation view here, together with the content added below, is what
		// makes isShowingSubMenuView return true.
		animationView.addView(getSubAnimationView());

		if(mDateSelectView == null){
			mDateSelectView = new DateSelectView(getParentActivity());
		}

		mDateSelectView.setEventEntity(mEventEntity);
		mDateSelectView.setAllDay(mEventEntity.allDay);
		mDateSelectView.setTitle(isStartDate ? R.string.select_dialog_title_start_date : R.string.select_dialog_title_end_date);
		mDateSelectView.setOnSaveDateListener(new DateSelectView.OnSelectDateListener() {

			@Override
			public void onSave(EventEntity tempEventEntity) {

				if(isStartDate){

					// Moving the start shifts the end by the same amount, and the end is then
					// clamped to the min–max range. For example, moving the start from 10:00 to
					// 12:00 adds 7200 seconds, so an end of 11:00 becomes 13:00.
					mEventEntity.endDate += tempEventEntity.startDate - mEventEntity.startDate;

					int min = (int) (EventEntity.getMinRangeCalendar().getTimeInMillis() / 1000L);
					int max = (int) (EventEntity.getMaxRangeCalendar().getTimeInMillis() / 1000L);

					if(mEventEntity.endDate < min){
						mEventEntity.endDate = min;
					}

					if(mEventEntity.endDate > max){
						mEventEntity.endDate = max;
					}

					mEventEntity.startDate = tempEventEntity.startDate;
				}else{
					// Changing the end sets only the end; a start after the end is caught when
					// saving.
					mEventEntity.endDate = tempEventEntity.endDate;
				}

				Button dateFromButton = (Button) getView().findViewById(R.id.edit_dialog_date_from_button);
				Button dateToButton = (Button) getView().findViewById(R.id.edit_dialog_date_until_button);

				dateFromButton.setText(mEventEntity.startDateString(getParentActivity()));
				dateToButton.setText(mEventEntity.endDateString(getParentActivity()));

				closeSubMenuView();
			}

			@Override
			public void onCancel() {
				closeSubMenuView();
			}
		});

		Calendar startDate;
		if(isStartDate){
			startDate = mEventEntity.startDateCalendar();
		}else{
			startDate = mEventEntity.endDateCalendar();
		}

		mDateSelectView.init(startDate.get(Calendar.YEAR),
				startDate.get(Calendar.MONTH),
				startDate.get(Calendar.DATE),
				startDate.get(Calendar.HOUR_OF_DAY),
				startDate.get(Calendar.MINUTE));
		mDateSelectView.setIsStart(isStartDate);
		contentView.addView(mDateSelectView);

		final View header = baseView.findViewById(R.id.select_dialog_header);
		final View footer = baseView.findViewById(R.id.edit_dialog_footer);

		//時間指定View高さ設定
		int pickerHeight = mDateSelectView.getPickerHeight();

		// Scales the animation layer from the real screen height minus 10 dp to header plus footer
		// plus picker height. For example, 1920 px real height, 10 dp = 30 px and a 900 px target
		// give a Y scale from 1 to 900/1890 ≈ 0.48.
		animationView.startAnimation(getSubMenuOpenAnimation(DisplayUtil.getDisplayRealHeight(getParentActivity()) - DisplayUtil.dipToPx(getParentActivity(), 10), header.getHeight() + footer.getHeight() + pickerHeight, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				baseView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// none
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationView.setVisibility(View.GONE);

				contentView.setVisibility(View.VISIBLE);
			}
		}));
	}

	/** サブメニュー表示処理
	 *
	 * @param type サブメニュータイプ (TYPE_RECURRENCE : 繰り返し TYPE_ALARM : アラーム)
	 */
	private void openSubMenuView(int type) {
		if (isShowingSubMenuView()) {
			return;
		}

		// Localytics計測
		if (type == TYPE_RECURRENCE) {
			LocalyticsUtil.tagScreen(getParentActivity(), isCopy ? "copy_repeat" : "repeat");
		} else if (type == TYPE_ALARM) {
			LocalyticsUtil.tagScreen(getParentActivity(), isCopy ? "copy_alarm" : "alarm");
		}

		if(getView() == null){
			return;
		}
		final View subMenuLayout = getView().findViewById(R.id.sub_menu_popup_layout);
		final View baseView = getView().findViewById(R.id.event_edit_dialog_base);

		ViewGroup.LayoutParams params = subMenuLayout.getLayoutParams();
		params.width = baseView.getWidth();
		params.height = baseView.getHeight();
		subMenuLayout.setLayoutParams(params);
		subMenuLayout.setVisibility(View.VISIBLE);

		final RelativeLayout animationView = (RelativeLayout) getView().findViewById(R.id.sub_menu_animation_layout);
		final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.sub_menu_content_layout);
		animationView.addView(getSubAnimationView());

		if(mSelectSubMenuView == null){
			mSelectSubMenuView = new SelectSubMenuView(getParentActivity());
		}
		mSelectSubMenuView.setTitle(type == TYPE_RECURRENCE ? R.string.select_dialog_title_recurrence : R.string.select_dialog_title_alarm);
		mSelectSubMenuView.setSelectList(type);
		// Preselects the event's current recurrence type or alarm type.
		mSelectSubMenuView.setSelect(type == TYPE_RECURRENCE ? mEventEntity.recurrenceType : mEventEntity.alarmType);
		mSelectSubMenuView.setSelectSubMenuListener(new SelectSubMenuView.SelectSubMenuEventListener() {

			@Override
			public void onSelect(int select) {
				if (type == TYPE_RECURRENCE) {
					// The recurrence picked here is stored on the entity but does not change
					// shouldConfirmForRecurrence.
					mEventEntity.recurrenceType = select;
					final TextView recurrenceText = (TextView) getView().findViewById(R.id.edit_dialog_recurrence_text);
					recurrenceText.setText(RecurrenceEntity.recurrenceTypeString(getParentActivity(), mEventEntity.recurrenceType));

				} else {
					mEventEntity.alarmType = select;
					final TextView alarmText = (TextView) getView().findViewById(R.id.edit_dialog_alarm_text);
					alarmText.setText(AlarmEntity.alarmTypeString(getParentActivity(), mEventEntity.alarmType));
				}

				closeSubMenuView();
			}

			@Override
			public void onCancel() {
				closeSubMenuView();
			}
		});
		contentView.addView(mSelectSubMenuView);

		final View header = baseView.findViewById(R.id.select_dialog_header);
		final View footer = baseView.findViewById(R.id.edit_dialog_footer);

		//選択エリア高さ設定
		int pickerHeight = mSelectSubMenuView.getSelectionAreaHeight();

		animationView.startAnimation(getSubMenuOpenAnimation(DisplayUtil.getDisplayRealHeight(getParentActivity()) - DisplayUtil.dipToPx(getParentActivity(), 10), header.getHeight() + footer.getHeight() + pickerHeight, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				baseView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// none
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationView.setVisibility(View.GONE);

				contentView.setVisibility(View.VISIBLE);
			}
		}));
	}

	/** サブメニュー非表示処理
	 *
	 */
	private void closeSubMenuView() {
		if(getView()==null){
			return;
		}
		final View subMenuLayout = getView().findViewById(R.id.sub_menu_popup_layout);
		final View baseView = getView().findViewById(R.id.event_edit_dialog_base);
		final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.sub_menu_content_layout);
		final RelativeLayout animationView = (RelativeLayout) getView().findViewById(R.id.sub_menu_animation_layout);

		// Scales the animation layer back from content height to full popup height. For example,
		// 900 px of content in a 1200 px popup scales Y from 0.75 to 1.
		animationView.startAnimation(getSubMenuCloseAnimation(contentView.getHeight(), baseView.getHeight(), new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				contentView.setVisibility(View.GONE);
				// Emptying the content layer makes isShowingSubMenuView false as soon as the close
				// starts.
				contentView.removeAllViews();

				animationView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// 未処理
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				baseView.setVisibility(View.VISIBLE);

				animationView.setVisibility(View.GONE);
				animationView.removeAllViews();
				subMenuLayout.setVisibility(View.GONE);

				// 小画面を終了すると常に大画面に戻すのでここで送る
				LocalyticsUtil.tagScreen(getParentActivity(), isCopy ? "copy" : "schedule_full");
			}
		}));
	}

	/** サブメニュー表示アニメーション設定処理(アニメーションリスナ有)
	 *
	 * @param fromHeight viewの高さ
	 * @param toHeight 移動先の高さ
	 * @param listener リスナ
	 * @return ScaleAnimation
	 */
	private Animation getSubMenuOpenAnimation(int fromHeight, int toHeight, Animation.AnimationListener listener) {
		// The heights are cast to float before dividing, so the Y scale keeps its fraction.
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, (float) toHeight / fromHeight, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		anim.setDuration(SUB_MENU_ANIMATION_DURATION);
		anim.setAnimationListener(listener);
		return anim;
	}

	/** サブメニュー非表示アニメーション設定処理(アニメーションリスナ有)
	 *
	 * @param fromHeight viewの高さ
	 * @param toHeight 移動先の高さ
	 * @param listener リスナ
	 * @return ScaleAnimation
	 */
	private Animation getSubMenuCloseAnimation(int fromHeight, int toHeight, Animation.AnimationListener listener) {
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, (float) fromHeight / toHeight, 1.0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		anim.setDuration(SUB_MENU_ANIMATION_DURATION);
		anim.setAnimationListener(listener);
		return anim;
	}

	/** 小画面表示状態取得処理
	 *
	 * @return boolean
	 */
	private boolean isShowingSubMenuView() {
		if(getView()==null){
			return false;
		}
		final RelativeLayout animationView = (RelativeLayout) getView().findViewById(R.id.sub_menu_animation_layout);
		final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.sub_menu_content_layout);
		// True only when both layers have children. The open methods add one to each, and
		// closeSubMenuView empties both.
		return animationView.getChildCount() != 0 && contentView.getChildCount() != 0;
	}

	/** アニメーション画面取得処理(インスタンス生成)
	 *
	 * @return View
	 */
	private View getSubAnimationView() {
		if (mSubPopupAnimationView == null) {
			mSubPopupAnimationView = getParentActivity().getLayoutInflater().inflate(R.layout.sub_menu_animation_view, null);
		}
		return mSubPopupAnimationView;
	}

	/** キーボード非表示処理
	 *
	 */
	private void hideKeyboard() {
		if(getView()==null){
			return;
		}

		InputMethodManager imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard open that was shown with an explicit request.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/*(非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.view.SoftwareKeyboardDetectionFrameLayout.SoftwareKeyboardVisibilityListener#onSoftwareKeyboardShown(int)
	 */
	@Override
	public void onSoftwareKeyboardShown(int height) {
		// Read by every delayed close and sub-view open to choose between waiting and acting at
		// once.
		mShowKeyboard = true;
	}

	/*(非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.view.SoftwareKeyboardDetectionFrameLayout.SoftwareKeyboardVisibilityListener#onSoftwareKeyboardHidden(int)
	 */
	@Override
	public void onSoftwareKeyboardHidden(int height) {
		mShowKeyboard = false;
	}

	/*(非 Javadoc)
	 * @see jp.co.solnevan.mtl.pocketcalendar.view.SoftwareKeyboardDetectionFrameLayout.SoftwareKeyboardVisibilityListener#onSoftwareKeyboardSizeChanged(int)
	 */
	@Override
	public void onSoftwareKeyboardSizeChanged(int height) {
		// 未使用
	}

	/**
	 * ブロードキャストレシーバを解除する
	 */
	@Override
	public void onDestroy() {

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is caught. The static field is nulled either way, so the next onCreateView registers a
		// new receiver.
		if(mCancelEventReceiver != null) {
			// ブロードキャストの解除
			try{
				getParentActivity().unregisterReceiver(mCancelEventReceiver);
			}catch(IllegalArgumentException e){
				// 未処理
			}
		}

		mCancelEventReceiver = null;

		super.onDestroy();
	}
}
