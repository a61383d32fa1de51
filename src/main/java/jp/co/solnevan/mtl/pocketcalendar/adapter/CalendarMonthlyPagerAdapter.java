/*
 * Supplies a ViewPager with one monthly calendar page per position, where a position counts the
 * months since January 1970, so positions 0 to 803 run from January 1970 to December 2036. Pages
 * come from a shared recycling pool, are kept in mRegisteredViews while attached, and are canceled
 * and returned to the pool when destroyed. Day data is loaded on a worker thread and applied on
 * the UI thread through Handlers. One-shot delays let the reference month and its two neighbours
 * fill in one after another. Every position calculation is relative to the reference month, so
 * setRefMonth must be called before pages are created.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.listener.CalendarDaySelectionListener;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerMonthlyPagerView;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyPagerView;
import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyView;
import jp.co.solnevan.mtl.pocketcalendar.view.ViewPagerEx;

public class CalendarMonthlyPagerAdapter extends PagerAdapter {

	// 初回更新ディレイ
	private static final long FIRST_REFRESH_DELAY_TIME = 0L;
	// 二回目更新ディレイ
	private static final long SECOND_REFRESH_DELAY_TIME = 500L;
	// 三回目更新ディレイ
	private static final long THIRD_REFRESH_DELAY_TIME = 700L;
	// ウィジェット起動による二回目更新ディレイ
	private static final long SECOND_START_WIDGET_REFRESH_DELAY_TIME = 800L;
	// ウィジェット起動による三回目更新ディレイ
	private static final long THIRD_START_WIDGET_REFRESH_DELAY_TIME = 1000L;

	/**
	 * Base offset added to each one-shot slot delay below.
	 */
	private static final long DELAY_TIME = 0L;

	private Context mContext;

	private List<CalendarMonthlyPagerView> mRegisteredViews;

	/**
	 * One-shot delay pairs in milliseconds, for the empty-grid and filled-grid updates of the
	 * reference, previous and next month pages. setDelayFirstTime copies a pair into
	 * mEmptyDelayTime and mDaysDelayTime and then zeroes it, so each pair is used at most once.
	 */
	private long mFirstEmptyDelayTime = DELAY_TIME;
	private long mFirstDaysDelayTime = DELAY_TIME + 100L;
	private long mSecondEmptyDelayTime = DELAY_TIME + 350L;
	private long mSecondDaysDelayTime = DELAY_TIME + 400L;
	private long mThirdEmptyDelayTime = DELAY_TIME + 450L;
	private long mThirdDaysDelayTime = DELAY_TIME + 500L;

	/**
	 * Delays used by the next itemUpdate; the posted runnables set them back to 0 when they run.
	 */
	private long mEmptyDelayTime = DELAY_TIME;
	private long mDaysDelayTime = DELAY_TIME;

	/**
	 * One-shot flags that make getRefreshDelayTime pick the longer widget-start delays for the
	 * previous and next month.
	 */
	private boolean mIsStartWidgetSecond = false;
	private boolean mIsStartWidgetThird = false;

	/**
	 * When true, instantiateItem starts loading day data for every new page.
	 */
	private boolean mIsItemUpdate = false;

	private CalendarDaySelectionListener mCalendarDaySelectionListener;
	private ViewPagerEx mCalendarViewPager;

	/**
	 * Reference year and 1-based month; both are 0 until setRefMonth is called.
	 */
	private int mRefYear;
	private int mRefMonth;
	/**
	 * Day to select when the page for its month next becomes primary; setPrimaryItem clears it
	 * after one use.
	 */
	private DayEntity mSelectedDay;
	private SelectedDayLateListener mSelectedDayLateListener;

	/**
	 * Page last made primary; itemUpdate and setPrimaryItem compare other pages' months against
	 * it.
	 */
	private CalendarMonthlyPagerView mPrimaryView;

	public interface SelectedDayLateListener {
		public boolean onSelectedDayLate();
	}

	/**
	 * コンストラクター
	 * 
	 * @param context
	 */
	public CalendarMonthlyPagerAdapter(Context context) {
		mContext = context;
		// Holds only the pages between instantiateItem and destroyItem.
		mRegisteredViews = Collections.synchronizedList(new ArrayList<CalendarMonthlyPagerView>());
	}

	/**
	 * ウィジェット起動の場合の設定
	 * 
	 */
	public void setIsStartWidget() {
		// The two flags are consumed separately, each the first time its neighbour month is
		// refreshed.
		mIsStartWidgetSecond = true;
		mIsStartWidgetThird = true;
	}

	public void setIsItemUpdate(boolean isUpdate) {
		this.mIsItemUpdate = isUpdate;
	}

	/**
	 * リスナの設定
	 * 
	 * @param calenderDailyCellSelectionListener
	 */
	public void setCalendarDailyCellSelectionListener(CalendarDaySelectionListener calenderDailyCellSelectionListener) {
		this.mCalendarDaySelectionListener = calenderDailyCellSelectionListener;
	}

	public void setSelectedDayLateListener(SelectedDayLateListener listener) {
		this.mSelectedDayLateListener = listener;
	}

	/**
	 * カレンダーの基準月を設定
	 * 
	 * @param inputYear
	 * @param inputMonth
	 */
	public boolean setRefMonth(int inputYear, int inputMonth) {
		// Returns true when the year or month differs from the stored values. For example, stored
		// 2024/3 with input 2024/3 gives false. Both fields start at 0, so the first call with a
		// non-zero year returns true.
		boolean beNew = true;
		if (mRefYear != inputYear || mRefMonth != inputMonth) {
			beNew = true;
		} else {
			beNew = false;
		}
		mRefYear = inputYear;
		mRefMonth = inputMonth;

		return beNew;
	}

	/**
	 * ViewPagerExの設定
	 * 
	 * @param viewPager
	 */
	public void setViewPager(ViewPagerEx viewPager) {
		mCalendarViewPager = viewPager;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Reuses a pooled view when one is available, so the view may still hold a previous month
		// until setValues runs.
		final CalendarMonthlyPagerView monthlyPagerView = RecyclerMonthlyPagerView.getInstance(mContext)
				.getOrCreateObject();

		// The page month is the reference month shifted by the distance between position and
		// initialPosition(). Starting from day 1 keeps the month right when adding months.
		GregorianCalendar cal = new GregorianCalendar(mRefYear, mRefMonth - 1, 1);
		// For example, with reference 2024/3, initialPosition() is 650. Position 651 adds one
		// month and gives April 2024.
		cal.add(GregorianCalendar.MONTH, position - initialPosition());

		// GregorianCalendar months are 0-based, so 1 is added to store a 1-based month.
		monthlyPagerView.setValues(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1);
		final CalendarMonthlyView monthlyView = monthlyPagerView.getMonthlyView();
		monthlyView.setCalendarDisplayType(UserInfoManager.getInstance(mContext).getDisplayCalendarType());
		monthlyView.setCalendarDailyCellSelectionListener(mCalendarDaySelectionListener);
		monthlyView.setViewPager(mCalendarViewPager);

		mRegisteredViews.add(monthlyPagerView);

		if (mIsItemUpdate) {
			itemUpdate(monthlyView, true);
		}

		container.addView(monthlyPagerView);

		return monthlyPagerView;
	}

	/**
	 * Picks the delay pair for this page. The reference month takes the first slot, the month
	 * before takes the second, and the month after takes the third. The third slot is only checked
	 * once the second has been used. When no slot matches, the current delays are left unchanged.
	 */
	private void setDelayFirstTime(CalendarMonthlyView monthlyView) {
		if (mFirstDaysDelayTime > 0 && monthlyView.year == mRefYear && monthlyView.month == mRefMonth) {
			mEmptyDelayTime = mFirstEmptyDelayTime;
			mDaysDelayTime = mFirstDaysDelayTime;
			mFirstDaysDelayTime = 0;
			mFirstEmptyDelayTime = 0;
		} else if (mSecondDaysDelayTime > 0) {
			// January wraps to December of the year before; for example, 2024/1 gives 2023/12.
			int month = mRefMonth == 1 ? 12 : mRefMonth - 1;
			int year = mRefMonth == 1 ? mRefYear - 1 : mRefYear;
			if (year == monthlyView.year && month == monthlyView.month) {
				mEmptyDelayTime = mSecondEmptyDelayTime;
				mDaysDelayTime = mSecondDaysDelayTime;
				mSecondDaysDelayTime = 0;
				mSecondEmptyDelayTime = 0;
			}
		} else if (mThirdDaysDelayTime > 0) {
			// December wraps to January of the next year; for example, 2024/12 gives 2025/1.
			int month = mRefMonth == 12 ? 1 : mRefMonth + 1;
			int year = mRefMonth == 12 ? mRefYear + 1 : mRefYear;
			if (year == monthlyView.year && month == monthlyView.month) {
				mEmptyDelayTime = mThirdEmptyDelayTime;
				mDaysDelayTime = mThirdDaysDelayTime;
				mThirdDaysDelayTime = 0;
				mThirdEmptyDelayTime = 0;
			}
		}
	}

	/**
	 * Two-stage fill. The empty grid is shown at once or after mEmptyDelayTime. A worker thread
	 * then loads the full day list and posts it back after mDaysDelayTime.
	 */
	private void itemUpdate(final CalendarMonthlyView monthlyView, final boolean isUpdateEmpty) {
		setDelayFirstTime(monthlyView);

		// Fetched on the calling thread, before any delay, so the posted runnable applies this
		// exact list.
		final List<DayEntity> list = monthlyView.getDisplayEmptyDaysOfMonth();
		if (mEmptyDelayTime > 0) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					mEmptyDelayTime = 0L;
					if (isUpdateEmpty) {
						monthlyView.update(list);
					}
				}
			}, mEmptyDelayTime);
		} else {
			if (isUpdateEmpty) {
				monthlyView.update(list);
			}
		}

		// Created on the calling thread so that the worker's result is posted back to that
		// thread's Looper.
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The month is captured before the slow load. If the recycled view has moved to
				// another month by the time the result arrives, the result is dropped.
				final int tempYear = monthlyView.year;
				final int tempMonth = monthlyView.month;
				final List<DayEntity> list = monthlyView.getDisplayDaysOfMonth();
				// Nothing is posted for an empty or missing list, or for a canceled view.
				if (list == null || list.isEmpty() || monthlyView.isCanceled()) {
					return;
				}
				// mDaysDelayTime is read here on the worker thread, at the moment of posting.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mDaysDelayTime = 0L;
						if (monthlyView.isCanceled() || tempYear != monthlyView.year || tempMonth != monthlyView.month) {
							return;
						}
						monthlyView.update(list);
						// The selected-day listener fires only when the filled page shows the same
						// month as the primary page.
						if (monthlyView.year == mPrimaryView.getMonthlyView().year
								&& monthlyView.month == mPrimaryView.getMonthlyView().month
								&& mSelectedDayLateListener != null) {
							mSelectedDayLateListener.onSelectedDayLate();
						}
					}
				}, mDaysDelayTime);
			}
		});
		t.start();
	}

	/**
	 * Adds the new event to the displayed day in the loaded list, but only when that day falls in
	 * this view's month. The day is marked selected and the event is appended, creating the event
	 * list when it is absent.
	 */
	private void setNewEventEntity(EventEntity newEventEntity, DayEntity detailShowingDay, CalendarMonthlyView monthlyView,
			List<DayEntity> list) {
		if (newEventEntity == null || detailShowingDay == null || detailShowingDay.year != monthlyView.year
				|| detailShowingDay.month != monthlyView.month) {
			return;
		}
		DayEntity detailShowingDayEntity = null;
		// Only the first day entry with a matching year, month and day is changed.
		for (DayEntity dayEntity : list) {
			if (dayEntity.year == detailShowingDay.year && dayEntity.month == detailShowingDay.month
					&& dayEntity.day == detailShowingDay.day) {
				detailShowingDayEntity = dayEntity;
				break;
			}
		}
		if (detailShowingDayEntity != null) {
			detailShowingDayEntity.isSelected = true;
			if (detailShowingDayEntity.events == null) {
				detailShowingDayEntity.events = Collections.synchronizedList(new ArrayList<EventEntity>());
			}
			detailShowingDayEntity.events.add(newEventEntity);
		}
	}

	/**
	 * The month shown first (the detail day's month, or else the reference month) refreshes at
	 * once. The previous month waits 500 ms, or 800 ms on the first widget-start call. The next
	 * month waits 700 ms, or 1000 ms. Any other month waits 0. For example, with detail day
	 * 2024/1, a 2023/12 view waits 500 ms.
	 */
	private long getRefreshDelayTime(CalendarMonthlyView monthlyView, DayEntity detailShowingDay) {
		long delayTime = 0L;
		int firstShowYear = detailShowingDay == null ? mRefYear : detailShowingDay.year;
		int firstShowMonth = detailShowingDay == null ? mRefMonth : detailShowingDay.month;
		if (monthlyView.year == firstShowYear && monthlyView.month == firstShowMonth) {
			return delayTime;
		}
		int beforMonth = firstShowMonth == 1 ? 12 : firstShowMonth - 1;
		int beforYear = firstShowMonth == 1 ? firstShowYear - 1 : firstShowYear;
		if (beforYear == monthlyView.year && beforMonth == monthlyView.month) {
			delayTime = mIsStartWidgetSecond ? SECOND_START_WIDGET_REFRESH_DELAY_TIME : SECOND_REFRESH_DELAY_TIME;
			mIsStartWidgetSecond = false;
		} else {
			int nextMonth = firstShowMonth == 12 ? 1 : firstShowMonth + 1;
			int nextYear = firstShowMonth == 12 ? firstShowYear + 1 : firstShowYear;
			if (nextYear == monthlyView.year && nextMonth == monthlyView.month) {
				delayTime = mIsStartWidgetThird ? THIRD_START_WIDGET_REFRESH_DELAY_TIME : THIRD_REFRESH_DELAY_TIME;
				mIsStartWidgetThird = false;
			}
		}

		return delayTime;
	}

	/**
	 * カレンダーの更新
	 * 
	 * @param newEventEntity
	 * @param detailShowingDay
	 */
	public void refreshCalendar(final EventEntity newEventEntity, final DayEntity detailShowingDay) {

		// The live registered list is iterated, not a copy.
		List<CalendarMonthlyPagerView> views = getRegisteredViews();
		for (Iterator<CalendarMonthlyPagerView> iterator = views.iterator(); iterator.hasNext();) {
			final CalendarMonthlyPagerView calendarMonthlyView = iterator.next();
			if (calendarMonthlyView.isCanceled()) {
				continue;
			}
			final CalendarMonthlyView monthlyView = calendarMonthlyView.getMonthlyView();
			if (monthlyView.isCanceled()) {
				continue;
			}
			// The delay is computed now, and doing so consumes the widget-start flags for the
			// neighbour months.
			long refreshDelayTime = getRefreshDelayTime(monthlyView, detailShowingDay);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// The display type is re-read when the runnable runs, so a setting changed
					// during the delay still applies.
					monthlyView.setCalendarDisplayType(UserInfoManager.getInstance(mContext).getDisplayCalendarType());
					List<DayEntity> list = monthlyView.getDisplayDaysOfMonth();
					if (list == null || list.isEmpty() || monthlyView.isCanceled()) {
						return;
					}
					// The event is added to the freshly loaded list before update, so it shows up
					// in the redraw.
					setNewEventEntity(newEventEntity, detailShowingDay, monthlyView, list);
					monthlyView.update(list);
					// The listener fires only for the page showing the detail day's month.
					if (detailShowingDay != null && monthlyView.year == detailShowingDay.year
							&& monthlyView.month == detailShowingDay.month && mSelectedDayLateListener != null) {
						mSelectedDayLateListener.onSelectedDayLate();
					}
				}
			}, refreshDelayTime);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		CalendarMonthlyPagerView monthlyPagerView = (CalendarMonthlyPagerView) object;
		if (monthlyPagerView != null) {
			// Marked canceled before it is pooled, so refreshCalendar skips it while it is
			// detached.
			monthlyPagerView.setCanceled(true);

			container.removeView(monthlyPagerView);

			mRegisteredViews.remove(monthlyPagerView);

			// Returned to the pool that instantiateItem draws from.
			RecyclerMonthlyPagerView.getInstance(mContext).recycle(monthlyPagerView);
		}
	}

	@Override
	public int getCount() {
		// 67 × 12 = 804 monthly positions.
		return 804; // 67 years
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 表示しているタブのカレンダーの日付を選択する
	 * 
	 * @param container
	 * @param position
	 * @param object
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		CalendarMonthlyPagerView pagerView = (CalendarMonthlyPagerView) object;

		// 同じつきの場合は何も処理しない
		if (mPrimaryView != null) {
			// The ViewPager calls this repeatedly for the same page. Returning early for an
			// unchanged month keeps the day from being reselected.
			if (mPrimaryView.getMonthlyView().year == pagerView.getMonthlyView().year
					&& mPrimaryView.getMonthlyView().month == pagerView.getMonthlyView().month) {
				super.setPrimaryItem(container, position, object);
				return;
			}
		}

		// The saved day is used only if it lies in this page's month; otherwise the first day of
		// the month is selected. mSelectedDay is cleared either way. The listener must be set
		// before a page becomes primary.
		mPrimaryView = (CalendarMonthlyPagerView) object;
		CalendarMonthlyView monthlyView = mPrimaryView.getMonthlyView();
		monthlyView.setCalendarDisplayType(UserInfoManager.getInstance(mContext).getDisplayCalendarType());

		DayEntity dayEntity = null;
		// もし直前に選択された日付があるなら表示月を合わせる
		if (mSelectedDay != null && mSelectedDay.year == monthlyView.year && mSelectedDay.month == monthlyView.month) {
			dayEntity = mSelectedDay;
		} else {
			// 無ければ1日を選択する
			dayEntity = monthlyView.firstDayOfMonthEntity();
		}
		// 一度選択すれば直前の選択を消す
		mSelectedDay = null;
		
		// 日付を選択した通知
		mCalendarDaySelectionListener.onCalendarDaySelected(dayEntity, false);
		
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The position is mapped to a month the same way as in instantiateItem.
		Calendar cal = new GregorianCalendar(mRefYear, mRefMonth - 1, 1);

		cal.add(GregorianCalendar.MONTH, position - initialPosition());

		int year = cal.get(GregorianCalendar.YEAR);
		int month = cal.get(GregorianCalendar.MONTH) + 1;

		// The month is not zero-padded; for example, "2024.3".
		return year + "." + month;
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
	 */
	@Override
	public int getItemPosition(Object object) {
		// Because every page reports POSITION_NONE, notifyDataSetChanged makes the ViewPager
		// destroy and recreate all pages.
		return POSITION_NONE;
	}

	/**
	 * 
	 * @return
	 */
	public CalendarMonthlyPagerView getPrimaryView() {
		return mPrimaryView;
	}

	/**
	 * 基準月のポジション（1970年1月からの月数）を返す
	 * 
	 * @return
	 */
	public int initialPosition() {
		// Counts the months from January 1970 to the reference month. For example, 2024/3 gives
		// (2024 − 1970) × 12 + 2 = 650.
		Calendar cal = new GregorianCalendar(mRefYear, mRefMonth - 1, 1);

		int month = cal.get(GregorianCalendar.YEAR);
		month -= 1970; // for Android Epoch
		month *= 12;

		month += cal.get(GregorianCalendar.MONTH);

		return month;
	}

	/**
	 * 表示中の全てのカレンダーを再取得させるようViewPagerに伝える
	 */
	public void resetAllViews() {
		// Works through getItemPosition returning POSITION_NONE.
		notifyDataSetChanged();
	}

	/**
	 * 年月からアイテムポジションを取得する
	 * 
	 * @param year
	 * @param month
	 * @return
	 */
	public int getItemPosition(int year, int month) {

		// 取得した値と基準日付とのズレ月数
		int offSetMonth = (year - mRefYear) * 12 + month - mRefMonth;

		// For example, with reference 2024/3, the month 2023/12 gives 650 + (−12 + 9) = 647.
		return initialPosition() + offSetMonth;
	}

	public List<CalendarMonthlyPagerView> getRegisteredViews() {
		// Returns the adapter's own list, so callers see later additions and removals.
		return mRegisteredViews;
	}

	public void setSelectedDay(DayEntity dayEntity) {
		mSelectedDay = dayEntity;
	}

	public boolean haveItem(int year, int month) {
		boolean beReturn = false;
		// Linear scan over the attached pages; it returns false when none of them shows that
		// month.
		for (CalendarMonthlyPagerView pageView : mRegisteredViews) {
			CalendarMonthlyView monthView = pageView.getMonthlyView();
			if (monthView.year == year && monthView.month == month) {
				beReturn = true;
				break;
			}
		}
		return beReturn;
	}

	public void clear() {
		mCalendarViewPager = null;
		mPrimaryView = null;
		if (mRegisteredViews != null) {
			for (CalendarMonthlyPagerView pagerView : mRegisteredViews) {
				pagerView.clear();
			}
			mRegisteredViews.clear();
			// mRegisteredViews is null after this, so clear must be the last call made on the
			// adapter.
			mRegisteredViews = null;
		}
		mCalendarDaySelectionListener = null;
		if (mSelectedDay != null) {
			mSelectedDay.clear();
			mSelectedDay = null;
		}
		mSelectedDayLateListener = null;
		mContext = null;
	}

}
