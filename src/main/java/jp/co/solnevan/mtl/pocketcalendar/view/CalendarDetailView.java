/*
 * Shows one day's details (date, weekday, optional rokuyou and holiday name, weather, and the list
 * of events) and handles taps, long presses and swipe deletion of those events. update takes in a
 * new day, drops temporary events, marks which events are editable, sorts the rest with
 * compareEvent, and then refreshes the text, weather and list. The list is backed by
 * CalendarDetailEventArrayAdapter wrapped in a timed undo adapter; confirmed swipes come back
 * through onDismiss and are reported to OnEventActionListener. Taps and long presses coordinate
 * through the shared Exclusive lock and flag and hand off to the CalendarMainFragment, which must
 * be set before either happens.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.CalendarDetailEventArrayAdapter;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CalendarMainFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.EditEventDetailFragment;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.WeatherEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerDayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;

public class CalendarDetailView extends FrameLayout
        implements
        OnDismissCallback,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        DismissableManager {

    /**
     * Swiped-away rows stay undoable for this many milliseconds (5 s) before the undo adapter
     * completes the dismissal.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Receives the events actually removed by a swipe dismissal, together with the two flags
     * passed through from the undo adapter.
     */
    public interface OnEventActionListener {
        void onDeleteEventDelete(List<EventEntity> eventEntities, boolean isNeedSync, boolean isRemoverEventSearchFilter);
    }

    private TimedUndoAdapter mContextUalUndoAdapter;

    private SwipeDismissAdapter mSwipeDismissAdapter;

    private OnEventActionListener mEventListener;

    private ListView mListView;
    private CalendarDetailEventArrayAdapter mAdapter;

    // Data
    private DayEntity mDayEntity;

    /**
     * Taken from the constructor's Context, which must therefore be an Activity; the cast fails
     * otherwise.
     */
    private Activity activity;

    private CalendarMainFragment mFragment;

    // 天気情報のロード中を表すアニメーション
    private ObjectAnimator mRunningObjectAnimator;

    /**
     * Passed as the second flag to the undo adapter's dismissAll when updateEvents switches to a
     * different day.
     */
    private boolean mShowProgress = true;

    public CalendarDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initLayout();
    }

    public CalendarDetailView(Context context) {
        super(context);
        activity = (Activity) context;
        initLayout();
    }

    /**
     * プログレスを表示するかセットする
     * @param showProgress
     */
    public void setShowProgress(boolean showProgress){
        mShowProgress = showProgress;
    }

    /**
     * Inflates without attaching and then adds the view explicitly. The view starts on today's
     * date so the adapter always has a day entity. The adapter gets either that day's own event
     * list or an empty synchronized list. The swipe adapter is set on the list first and then
     * replaced by the timed undo adapter, which wraps the same base adapter and is the one the
     * list finally shows.
     */
    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.calendar_detail, this, false);
        mListView = (ListView) v.findViewById(R.id.list_events);

        mListView.setOnItemLongClickListener(this);

        // デフォルト
        mDayEntity = RecyclerDayEntity.getInstance(getContext()).getOrCreateObject();
        mDayEntity.setValues(Calendar.getInstance());

        mAdapter = new CalendarDetailEventArrayAdapter(
                activity, R.layout.calendar_listcell_event,
                mDayEntity.hasEvents() ? mDayEntity.events : Collections.synchronizedList(new ArrayList<EventEntity>()),
                mDayEntity
        );

        mListView.setOnItemClickListener(this);
        addView(v);
        setSwipeDismissAdapter();
        setContextualUndoWithTimedDeleteAdapter();
    }

    /**
     * A null argument is ignored. When the new day has the same ymd string as the current one,
     * isChanged stays false, so rows in the undo state survive a refresh; a different date
     * dismisses them first.
     */
    public void update(DayEntity dayEntity) {

        if (dayEntity != null) {
            boolean isChanged = true;
            if (mDayEntity != null && mDayEntity.ymdString().equals(dayEntity.ymdString())) {
                // 同じ日の場合
                isChanged = false;
            }

            // DayEntityのセット
            mDayEntity = RecyclerDayEntity.getInstance(getContext())
                    .cloneObject(dayEntity);

            if(mDayEntity.events != null){
                // Iterator.remove lets temporary events be dropped during iteration without a
                // ConcurrentModificationException.
                Iterator<EventEntity> itr = mDayEntity.events.iterator();
                while (itr.hasNext()) {
                    EventEntity e = itr.next();
                    if(e.isTemporary){
                        itr.remove();
                    } else {
                        // 0: Googleカレンダー
                        if (e.calendar_type == 0) {
                            CalendarEntity calendarEntity = GoogleCalendarManager.getCalendar(getContext(), e.calendar_id);
                            e.isEditable = (calendarEntity == null || calendarEntity.isEditable());
                        } else {
                            e.isEditable = true;
                        }
                    }
                }

                Collections.sort(mDayEntity.events, new Comparator<EventEntity>() {
                    @Override
                    public int compare(EventEntity lhs, EventEntity rhs) {
                        return compareEvent(lhs, rhs);
                    }
                });
            }


            // Viewのアップデート
            // 日付情報
            updateDayText();
            // 天気情報
            updateWeather();
            // イベント
            updateEvents(isChanged);
        }
    }

    /**
     * Orders events by: non-temporary before temporary, earlier startDate, all-day before timed,
     * non-sync before sync, then earlier creationDate, and returns 0 only when all five tie.
     * Example: of two events with the same startDate, where only one is all-day, the all-day one
     * comes first whatever their creation times.
     */
    private int compareEvent(EventEntity lhs, EventEntity rhs) {
        boolean a = lhs.isTemporary;
        boolean b = rhs.isTemporary;

        // 片方が仮レコードの場合は後ろにする
        if (!a && b) {
            return -1;
        } else if (a && !b) {
            return 1;
        }

        a = lhs.startDate < rhs.startDate;
        b = lhs.startDate > rhs.startDate;

        if (a) {
            return -1;
        } else if (b) {
            return 1;
        }

        // 日付が同じ場合は終日を前にする
        a = lhs.allDay && !rhs.allDay;
        b = !lhs.allDay && rhs.allDay;

        if (a) {
            return -1;
        } else if (b) {
            return 1;
        }

        // 終日フラグも同じ場合は同期レコードではないものを前にする
        a = !lhs.isSyncEvent() && rhs.isSyncEvent();
        b = lhs.isSyncEvent() && !rhs.isSyncEvent();

        if (a) {
            return -1;
        } else if (b) {
            return 1;
        }

        // 同期レコード同士、または、同期レコードではない場合
        a = lhs.creationDate < rhs.creationDate;
        b = lhs.creationDate > rhs.creationDate;

        if (a) {
            return -1;
        } else if (b) {
            return 1;
        }

        return 0;
    }

    public void updateDayText() {
        TextView t = (TextView) findViewById(R.id.text_month_day);
        // Month and day are joined by a dot; for example, month 3 and day 5 give "3.5".
        String dayText = mDayEntity.month + "." + mDayEntity.day;
        t.setText(dayText);
        t.setTextColor(ContextCompat.getColor(getContext(), R.color.day_text_color));

        t = (TextView) findViewById(R.id.text_weekday);
        // Looks up a string resource by name from Calendar.DAY_OF_WEEK, which runs from 1 (Sunday)
        // to 7 (Saturday), so calendar_weekday_1 through calendar_weekday_7 must exist; a missing
        // one makes getIdentifier return 0 and getText throw.
        int weekdayResId = getResources().getIdentifier(
                "calendar_weekday_" + mDayEntity.getCalendar().get(Calendar.DAY_OF_WEEK),
                "string",
                activity.getPackageName());
        t.setText(getResources().getText(weekdayResId));
        t.setTextColor(dayTextColor());

        t = (TextView) findViewById(R.id.text_rokuyou);
        // The rokuyou label is shown only for a positive elapsedDays with the user setting on;
        // otherwise GONE removes it from the layout.
        if (mDayEntity.elapsedDays > 0 && UserInfoManager.getInstance(getContext()).getDisplayRokuyou()) {
            t.setText(CommonUtil.getRokuyou(getContext(), mDayEntity.elapsedDays));
            t.setVisibility(VISIBLE);
        } else {
            t.setVisibility(GONE);
        }

        t = (TextView) findViewById(R.id.text_holiday);
        if (mDayEntity.isHoliday()) {
            // A holiday with no holiday record shows empty text, and the colour changes only when
            // a title is set.
            if (mDayEntity.holiday == null) {
                t.setText("");
            } else {
                t.setText(mDayEntity.holiday.title);
                t.setTextColor(dayTextColor());
            }
        } else {
            t.setText("");
        }

    }

    /**
     * Holiday takes precedence over Saturday, so a Saturday holiday gets the Sunday colour; all
     * other days get the normal day colour.
     */
    private int dayTextColor() {
        return mDayEntity.isHoliday()
                ?
                ContextCompat.getColor(getContext(), R.color.sunday_text_color)
                :
                mDayEntity.isSaturday
                        ?
                        ContextCompat.getColor(getContext(), R.color.saturday_text_color)
                        :
                        ContextCompat.getColor(getContext(), R.color.day_text_color);
    }

    public void updateWeather() {
        ImageView imgWeather = (ImageView) findViewById(R.id.image_weather);
        TextView degree = (TextView) findViewById(R.id.text_degree);
        String metsCode = UserInfoManager.getInstance(activity).getMetsCode();

        // Branches are checked in order: display off with a non-null mets code hides both views;
        // stored weather is shown; a day that still qualifies for reloading shows the loading
        // icon; anything else hides both. With a null mets code, the first branch is skipped even
        // when display is off.
        if (!UserInfoManager.getInstance(getContext()).getDisplayWeather() && !(metsCode == null)) {
            // 天気の表示設定がオフの場合非表示にする
            imgWeather.setVisibility(INVISIBLE);
            degree.setVisibility(INVISIBLE);

        } else if (mDayEntity.hasWeatherInfo()) {
            // 天気情報があったら表示
            imgWeather.setVisibility(VISIBLE);
            imgWeather.setImageDrawable(mDayEntity.weather.drawable(activity, WeatherEntity.ICON_SIZE_LARGE));
            degree.setVisibility(VISIBLE);

            StringBuilder degreeBuilder = new StringBuilder();
            // The alpha byte is masked off and the RGB is written in hex for an HTML font tag, so
            // the high temperature uses colors[1] and the low uses colors[0], rendered as "high /
            // low ℃".
            String hc = Integer.toHexString(ColorEntity.colors[1] & 0x00FFFFFF);
            degreeBuilder.append("<font color=#").append(hc).append(">")
                    .append(mDayEntity.weather.highestTemperature).append("</font>")
                    .append(" / ");
            String lc = Integer.toHexString(ColorEntity.colors[0] & 0x00FFFFFF);
            degreeBuilder.append("<font color=#").append(lc).append(">")
                    .append(mDayEntity.weather.lowestTemperature).append("</font>")
                    .append(" \u2103");
            degree.setText(Html.fromHtml(degreeBuilder.toString()));

        } else if (shouldReloadWeather()) {
            // 天気情報がまだなかったらロード用のアイコンを表示
            imgWeather.setVisibility(VISIBLE);
            imgWeather.setImageResource(R.drawable.ic_load_00_l);
            degree.setVisibility(INVISIBLE);

        } else {
            imgWeather.setVisibility(INVISIBLE);
            degree.setVisibility(INVISIBLE);
        }
    }

    /**
     * When shouldDismissAll is true, rows in the undo state are dismissed before the list switches
     * to the current day's events. A day without events gets a fresh empty synchronized list
     * rather than null.
     */
    public void updateEvents(boolean shouldDismissAll) {
        if (shouldDismissAll && mContextUalUndoAdapter != null) {
            mContextUalUndoAdapter.dismissAll(true, mShowProgress);
        }

        mAdapter.setDayEntity(mDayEntity);
        mAdapter.setEventEntities(mDayEntity.hasEvents()
                ? mDayEntity.events
                : Collections.synchronizedList(new ArrayList<EventEntity>()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lets callers dismiss pending undo rows with their own flags instead of those that
     * updateEvents uses.
     */
    public void dismissAll(boolean isNeedSync,boolean isRemoverEventSearchFilter){
        if(mContextUalUndoAdapter != null){
            mContextUalUndoAdapter.dismissAll(isNeedSync, isRemoverEventSearchFilter);
        }
    }

    public boolean shouldReloadWeather() {
        // 天気情報がまだなく、今日から7日以内であれば更新とみなす
        return !mDayEntity.hasWeatherInfo() && mDayEntity.isIn7DaysFromToday();
    }

    /**
     * Spins the weather icon one full turn per second until stopReloadWeatherAnimation cancels it;
     * the animator is kept in mRunningObjectAnimator so that it can be cancelled.
     */
    public void startReloadWeatherAnimation() {
        ImageView imgWeather = (ImageView) findViewById(R.id.image_weather);

        ObjectAnimator animator = ObjectAnimator.ofFloat(imgWeather, "rotation", 0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        mRunningObjectAnimator = animator;
    }

    public void stopReloadWeatherAnimation() {
        if (mRunningObjectAnimator != null) {
            mRunningObjectAnimator.cancel();
            mRunningObjectAnimator = null;
        }
        ImageView imgWeather = (ImageView) findViewById(R.id.image_weather);
        imgWeather.clearAnimation();
        // Resets the rotation so a cancelled spin does not leave the icon tilted.
        imgWeather.setRotation(0f);
    }


    private void setSwipeDismissAdapter() {
        mSwipeDismissAdapter = new SwipeDismissAdapter(mAdapter, this);
        mSwipeDismissAdapter.setAbsListView(mListView);
        mListView.setAdapter(mSwipeDismissAdapter);
    }

    /**
     * The base adapter also receives a reference to the undo adapter, and this view serves as the
     * DismissableManager through isDismissable.
     */
    private void setContextualUndoWithTimedDeleteAdapter() {
        mContextUalUndoAdapter = new TimedUndoAdapter(mAdapter, activity.getApplicationContext(), this);
        mContextUalUndoAdapter.setTimeoutMs(TIMEOUT_MILLIS);
        mContextUalUndoAdapter.setAbsListView(mListView);
        mContextUalUndoAdapter.setDismissableManager(this);

        mListView.setAdapter(mContextUalUndoAdapter);
        mAdapter.setTimedUndoAdapter(mContextUalUndoAdapter);
    }


    @Override
    public boolean isDismissable(long itemId, int position) {
        // Rows whose view type is 1 cannot be swiped away; every other type can.
        return mAdapter.getItemViewType(position) != 1;
    }

    public void setEventListener(OnEventActionListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Events are read by position into a list before any removal, because removing while reading
     * by position would shift the later items. Only editable events are removed, and the listener
     * is called only when at least one was removed, with both flags passed on unchanged. Nothing
     * happens unless both an adapter and a listener are present.
     */
    @Override
    public void onDismiss(@NonNull final ViewGroup viewGroup, @NonNull final int[] reverseSortedPositions, boolean isNeedSync, boolean isRemoverEventSearchFilter) {
        if (mAdapter != null && mEventListener != null) {
            List<EventEntity> deleteEntityList = new ArrayList<>();

            // 一旦リストでそれぞれの消去予定ビューを取り出す
            for (final int position : reverseSortedPositions) {
                final EventEntity eventEntity = mAdapter.getItem(position);
                if (eventEntity.isEditable) {
                    // 編集可能な場合のみ
                    deleteEntityList.add(eventEntity);
                }
            }

            // リストに基づき消す
            for (EventEntity deleteEntity : deleteEntityList) {
                mAdapter.remove(deleteEntity);
            }

            if (mEventListener != null && deleteEntityList.size() > 0) {
                mEventListener.onDeleteEventDelete(deleteEntityList,isNeedSync, isRemoverEventSearchFilter);
            }
        }
    }

    /**
     * The shared Exclusive flag blocks a second tap while one is handled. It is set before the
     * edit dialog opens and is cleared here only for dummy rows, so after a real tap this method
     * leaves it set. The fragment receives the copy made by RecyclerEventEntity, and mFragment
     * must already be set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            synchronized (Exclusive.mOnClickExclusiveLock) {
                if (!Exclusive.mOnClickExclusiveMainFlag) {
                    Exclusive.mOnClickExclusiveMainFlag = true;

                    EventEntity ent = mAdapter.getItem(position);
                    if (ent.isDummy) {
                        // ダミーセルの場合は何もしない
                        Exclusive.mOnClickExclusiveMainFlag = false;
                        return;
                    }

                    EventEntity eventEntity = RecyclerEventEntity.getInstance(getContext()).cloneObject(ent);
                    mFragment.openEditEventDialog(eventEntity, true);

                    LocalyticsUtil.tagEvent(getContext(), "schedule_schedule_tapped");
                }
            }
        }
    }

    /**
     * Returns true whenever an adapter exists, so the long press is consumed and no click follows.
     * It ignores dummy rows, read-only Google events, and presses made while the Exclusive flag is
     * set. Otherwise it records the event on the fragment and opens one of two dialog codes,
     * depending on whether the event has no recurrence.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (mAdapter == null) {
            return false;
        }

        synchronized (Exclusive.mOnClickExclusiveLock) {
            EventEntity eventEntity = mAdapter.getItem(position);

            // ダミーセル、編集できないGoogleカレンダー(0)の予定、他の操作中の場合は何もしない
            if ((eventEntity.isDummy )||
                    (eventEntity.calendar_type == 0 && !eventEntity.isEditable) ||
                    (Exclusive.mOnClickExclusiveMainFlag)){

                return true;
            }

            mFragment.setDeleteEvent(eventEntity);

            if(eventEntity.recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING){
                EditEventDetailFragment.showFragmentDialog(mFragment, 1005, mFragment);
            }else{
                EditEventDetailFragment.showFragmentDialog(mFragment, 1007, mFragment);
            }

        }

        return true;

    }

    public void setCalendarMainFragment(CalendarMainFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Cancels the weather animation, detaches the list adapter, and drops every reference to
     * adapters, data, listener, activity and fragment. Methods that read mDayEntity, mListView or
     * activity without a null check must not be called afterwards.
     */
    public void clear() {
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }
        if (mRunningObjectAnimator != null) {
            mRunningObjectAnimator.cancel();
            mRunningObjectAnimator = null;
        }
        mSwipeDismissAdapter = null;
        mContextUalUndoAdapter = null;
        mEventListener = null;
        mDayEntity = null;

        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }

        activity = null;
        mFragment = null;
    }
}
