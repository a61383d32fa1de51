/*
 * Builds the day lists a calendar screen shows: whole weeks covering a month, a run of consecutive
 * days, or a single day. Each pooled DayEntity is filled with holiday, weather and a running
 * elapsed-day count. Events from the local EventData store and from GoogleCalendarManager are then
 * merged into each day by its ymdString key. DayEntity and EventEntity objects come from recycler
 * pools, so anything not handed to a day is returned to them. A cancel flag, set through
 * setCanceled and forwarded to both event sources, lets getDisplayDaysOfMonth stop between steps
 * and return an empty list.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerDayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;

public class CalendarData {
	private Context mContext;
	private HolidayData mHolidayData;
	private EventData mEventData;
	private WeatherData mWeatherData;
	private GoogleCalendarManager mGoogleCalendarManager;
	/**
	 * Read between the slow steps of getDisplayDaysOfMonth; once true, that method recycles what
	 * it built and hands back an empty list.
	 */
	private boolean mIsCanceled = false;

	public CalendarData(Context context) {
		mIsCanceled = false;

		this.mContext = context;
		this.mHolidayData = HolidayData.getInstance(mContext);
		this.mEventData = new EventData(mContext);
		this.mWeatherData = new WeatherData(mContext);
		this.mGoogleCalendarManager = new GoogleCalendarManager();
	}

	/**
	 * Forwards the flag to EventData and GoogleCalendarManager so fetches they are running can see
	 * it too; passing false re-arms all three.
	 */
	public void setCanceled(boolean canceled) {
		mIsCanceled = canceled;
		if (mEventData != null) {
			mEventData.setCanceled(mIsCanceled);
		}
		if (mGoogleCalendarManager != null) {
			mGoogleCalendarManager.setCanceled(mIsCanceled);
		}
	}

	/**
	 * Refreshes weather on an existing list in place and returns the same list. With a null list
	 * or after cancellation it returns the input untouched. setup runs once before the per-day
	 * lookups.
	 */
	public List<DayEntity> setWeather(List<DayEntity> days) {
		if (mWeatherData != null && days != null && !mIsCanceled) {
			mWeatherData.setup();
			for (DayEntity dayEntity : days) {
				dayEntity.weather = mWeatherData.getWeatherEntity(mContext, dayEntity);
			}
		}
		return days;
	}

	/**
	 * 指定の年月・週始まりのDayEntityのリストを取得する。
	 * @param year 年
	 * @param month 月
	 * @param weekStart 週始まり日 0:日曜始まり それ以外:月曜始まり
	 * @return ソートされたDayEntityのリスト
	 */
	public List<DayEntity> getDisplayDaysOfMonth(int year, int month, int weekStart) {
		List<DayEntity> dayList = new ArrayList<DayEntity>();

		// 指定の年月・週始まり日の最古の日付から
		Calendar day = new GregorianCalendar(year, month - 1, 1);
		// day starts at the 1st, with month taken as 1 to 12 because Calendar months are
		// zero-based. The bound is the next month's 1st, and after December add rolls it into
		// January of the next year.
		Calendar firstDayOfNextMonth = (Calendar) day.clone();
		firstDayOfNextMonth.add(Calendar.MONTH, 1);
		int firstDayOfWeek;
		if (weekStart == 0) {
			firstDayOfWeek = Calendar.SUNDAY;
		} else {
			firstDayOfWeek = Calendar.MONDAY;
		}
		// Steps back to the start of the week. Example: if the 1st is a Wednesday and weekStart is
		// 0, three steps reach the previous Sunday; with Monday start, two steps are needed.
		while (day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			day.add(Calendar.DAY_OF_MONTH, -1);
		}

		// 経過日数
		int elapsedDays = CommonUtil.getElapsedDaysFromMinDate(day);

		// 翌月初日以降の週の終わりまで作成
		while (day.compareTo(firstDayOfNextMonth) < 0 || day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			// The loop runs until day is both on or past the next month's 1st and on a week start,
			// so the list is whole weeks: 35 or 42 days, or 28 when a 28-day February begins on
			// the week start. elapsedDays rises by one per day from the grid start's value.
			DayEntity e = RecyclerDayEntity.getInstance(mContext).getOrCreateObject();
			// Each entity gets its own clone because day keeps moving.
			Calendar today = (Calendar) day.clone();
			e.setValues(today);

			// 休日取得
			e.holiday = mHolidayData.getHolidayEntity(e);

			// 天気取得
			e.weather = mWeatherData.getWeatherEntity(mContext, e);

			// 経過日数
			e.elapsedDays = elapsedDays++;

			// 追加
			dayList.add(e);

			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		// イベント取得
		// 期間の開始日の0:00〜終了日の23:59のイベントを取得する。
		if (mIsCanceled) {
			// Cancelled during the day loop: neither event source is queried, the days go back to
			// the pool, and the caller gets an empty list.
			recycleAndClearDayEntities(dayList);
		} else {
			// The range runs from the first grid day's start to the last day's end. The list is
			// never empty here because the loop always yields at least one full week.
			DayEntity firstDay = dayList.get(0);
			DayEntity endDay = dayList.get(dayList.size() - 1);
			Map<String, List<EventEntity>> eventMap = mEventData.getEventsMap(firstDay, endDay);
			// Checked again after each fetch, since a cancel can arrive while it runs. Maps
			// already fetched are recycled along with the days.
			if (mIsCanceled) {
				RecyclerEventEntity.getInstance(mContext).recycleListMap(eventMap);
				recycleAndClearDayEntities(dayList);
			} else {

				// Google Calendarイベント取得
				Map<String, List<EventEntity>> googleEventsMap = mGoogleCalendarManager.getEventDataMapInnerDate(mContext,
						firstDay.getCalendar().getTimeInMillis(),
						endDay.getEndOfDayCalendar().getTimeInMillis());
				if (mIsCanceled) {
					RecyclerEventEntity.getInstance(mContext).recycleListMap(eventMap);
					RecyclerEventEntity.getInstance(mContext).recycleListMap(googleEventsMap);
					recycleAndClearDayEntities(dayList);
				} else {

					// マージして追加
					int size = dayList.size();
					// Each day takes its lists out of both maps with remove. Afterwards the maps
					// hold only events with no matching day, so recycleListMap returns just those
					// and leaves lists now owned by a day alone. The loop stops early on cancel.
					for (int i = 0; i < size && !mIsCanceled; i++) {
						DayEntity dayEntity = dayList.get(i);
						dayEntity.events = eventMap.remove(dayEntity.ymdString());
						List<EventEntity> googleEvents = googleEventsMap.remove(dayEntity.ymdString());
						if (googleEvents != null) {
							if (dayEntity.events == null) {
								// With no local events, the Google list is copied into a new
								// synchronized list; otherwise its entries are appended to the
								// local list.
								dayEntity.events = Collections.synchronizedList(new ArrayList<EventEntity>(googleEvents));
							} else {
								dayEntity.events.addAll(googleEvents);
							}
						}
					}

					RecyclerEventEntity.getInstance(mContext).recycleListMap(eventMap);
					RecyclerEventEntity.getInstance(mContext).recycleListMap(googleEventsMap);

					// A cancel during the merge discards the days, including events already
					// attached to them.
					if (mIsCanceled) {
						recycleAndClearDayEntities(dayList);
					}
				}
			}
		}

		return dayList;
	}

	/**
	 * Returns each day's event lists and then the days themselves to their pools. It then empties
	 * dayList, so the caller receives an empty list rather than pooled objects.
	 */
	private void recycleAndClearDayEntities(List<DayEntity> dayList) {
		for (DayEntity dayEntity : dayList) {
			if (dayEntity != null && dayEntity.events != null) {
				dayEntity.recycleAndClearEvents(mContext);
			}
		}
		RecyclerDayEntity.getInstance(mContext).recycleList(dayList);
		dayList.clear();
	}

	/**
	 * 指定の年月・週始まりのEmptyDayEntityのリストを取得する。
	 * @param year 年
	 * @param month 月
	 * @param weekStart 週始まり日 0:日曜始まり それ以外:月曜始まり
	 * @return ソートされたDayEntityのリスト
	 */
	public ArrayList<DayEntity> getEmptyDisplayDaysOfMonth(int year, int month, int weekStart) {
		// Same whole-week grid with holiday, weather and elapsed days as getDisplayDaysOfMonth,
		// but no events are attached and the cancel flag is not consulted.
		ArrayList<DayEntity> dayList = new ArrayList<DayEntity>();

		// 指定の年月・週始まり日の最古の日付から
		Calendar day = new GregorianCalendar(year, month - 1, 1);
		Calendar firstDayOfNextMonth = (Calendar) day.clone();
		firstDayOfNextMonth.add(Calendar.MONTH, 1);
		int firstDayOfWeek;
		if (weekStart == 0) {
			firstDayOfWeek = Calendar.SUNDAY;
		} else {
			firstDayOfWeek = Calendar.MONDAY;
		}
		while (day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			day.add(Calendar.DAY_OF_MONTH, -1);
		}

		// 経過日数
		int elapsedDays = CommonUtil.getElapsedDaysFromMinDate(day);

		// 翌月初日以降の週の終わりまで作成
		while (day.compareTo(firstDayOfNextMonth) < 0 || day.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			DayEntity e = RecyclerDayEntity.getInstance(mContext).getOrCreateObject();
			Calendar today = (Calendar) day.clone();
			e.setValues(today);

			// 休日取得
			e.holiday = mHolidayData.getHolidayEntity(e);

			// 天気取得
			e.weather = mWeatherData.getWeatherEntity(mContext, e);

			// 経過日数
			e.elapsedDays = elapsedDays++;

			// 追加
			dayList.add(e);

			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return dayList;
	}


	public DayEntity getDayEntity(int year, int month, int day) {
		// The Google query spans 24 hours in milliseconds from this midnight. EventData instead
		// gets this day and a second entity for the following day as its range.
		Calendar calendarDay = new GregorianCalendar(year, month - 1, day, 0, 0, 0);

		// Google Calendarイベント取得
		Map<String, List<EventEntity>> googleEventsMap = mGoogleCalendarManager.getEventDataMapInnerDate(mContext,
				calendarDay.getTimeInMillis(),
				calendarDay.getTimeInMillis() + (1000 * 60 * 60 * 24));

		DayEntity dayEntity = RecyclerDayEntity.getInstance(mContext).getOrCreateObject();
		dayEntity.setValues(calendarDay);

		// 休日取得
		dayEntity.holiday = mHolidayData.getHolidayEntity(dayEntity);

		// 天気取得
		dayEntity.weather = mWeatherData.getWeatherEntity(mContext, dayEntity);

		// 経過日数
		dayEntity.elapsedDays = CommonUtil.getElapsedDaysFromMinDate(calendarDay);

		// calendarDay moves to the next day only after the elapsed-day count is taken, so that
		// count belongs to the requested day.
		calendarDay.add(Calendar.DAY_OF_MONTH, 1);
		DayEntity endDay = RecyclerDayEntity.getInstance(mContext).getOrCreateObject();
		endDay.setValues(calendarDay);

		// イベント取得
		Map<String, List<EventEntity>> eventMap = mEventData.getEventsMap(dayEntity, endDay);
		// Only this day's key is taken out of each map. Everything else, including events keyed to
		// the following day, is recycled below.
		dayEntity.events = eventMap.remove(dayEntity.ymdString());

		// マージ
		List<EventEntity> googleEvents = googleEventsMap.remove(dayEntity.ymdString());
		if (googleEvents != null) {
			if (dayEntity.events != null) {
				dayEntity.events.addAll(googleEvents);
			} else {
				dayEntity.events = Collections.synchronizedList(new ArrayList<EventEntity>(googleEvents));
			}
		}
		RecyclerEventEntity.getInstance(mContext).recycleListMap(eventMap);
		RecyclerEventEntity.getInstance(mContext).recycleListMap(googleEventsMap);

		return dayEntity;
	}

	/**
	 * 指定の日から指定の日数分 DayEntityのリストを取得する。
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @param numOfDays 数
	 * @return ソートされたDayEntityのリスト
	 */
	public ArrayList<DayEntity> getDisplaySpecifiedNumDays(int year, int month, int day, int numOfDays) {
		ArrayList<DayEntity> dayList = new ArrayList<DayEntity>();

		// 指定の日付から
		Calendar day1 = new GregorianCalendar(year, month - 1, day);
		Calendar day2 = (Calendar) day1.clone();
		// day2 is an exclusive end, so numOfDays of 7 gives the start date and the six after it.
		// numOfDays must be at least 1, because the event range is read from the first and last
		// list entries.
		day2.add(Calendar.DAY_OF_MONTH, numOfDays);

		// 経過日数
		int elapsedDays = CommonUtil.getElapsedDaysFromMinDate(day1);

		// 指定日数分 作成
		while (day1.compareTo(day2) < 0) {
			DayEntity e = RecyclerDayEntity.getInstance(mContext).getOrCreateObject();
			Calendar today = (Calendar) day1.clone();
			e.setValues(today);

			// 休日取得
			e.holiday = mHolidayData.getHolidayEntity(e);

			// 天気取得
			e.weather = mWeatherData.getWeatherEntity(mContext, e);

			// 経過日数
			e.elapsedDays = elapsedDays++;

			// 追加
			dayList.add(e);

			day1.add(Calendar.DAY_OF_MONTH, 1);
		}

		// イベント取得
		// 期間の開始日の0:00〜終了日の23:59のイベントを取得する。
		DayEntity firstDay = dayList.get(0);
		DayEntity endDay = dayList.get(dayList.size() - 1);
		Map<String, List<EventEntity>> eventMap = mEventData.getEventsMap(firstDay, endDay);

		// Google Calendarイベント取得
		Map<String, List<EventEntity>> googleEventsMap = mGoogleCalendarManager.getEventDataMapInnerDate(mContext,
				firstDay.getCalendar().getTimeInMillis(),
				endDay.getEndOfDayCalendar().getTimeInMillis());

		// マージして追加
		int size = dayList.size();
		// Same remove-then-recycle merge as getDisplayDaysOfMonth, without cancellation checks.
		for (int i = 0; i < size; i++) {
			DayEntity dayEntity = dayList.get(i);
			dayEntity.events = eventMap.remove(dayEntity.ymdString());
			List<EventEntity> googleEvents = googleEventsMap.remove(dayEntity.ymdString());
			if (googleEvents != null) {
				if (dayEntity.events == null) {
					dayEntity.events = Collections.synchronizedList(new ArrayList<EventEntity>(googleEvents));
				} else {
					dayEntity.events.addAll(googleEvents);
				}
			}
		}
		RecyclerEventEntity.getInstance(mContext).recycleListMap(eventMap);
		RecyclerEventEntity.getInstance(mContext).recycleListMap(googleEventsMap);

		return dayList;
	}

	private static String[] getSyncCalendarIds(Context context) {
		// Returns the google_cal_id values of calendars whose sync_flg is 1, or null when no
		// context is given.
		if (context == null) {
			return null;
		}
		CalendarListData calendarListData = new CalendarListData(context);
		String[] ids = calendarListData.getCalendarArray(true);
		return ids;
	}


	/**
	 * 表示したいカレンダーのクエリ文字列を生成する
	 */
	public static String getCalendarIdsWhereStr(Context context, String colName) {
		String[] ids = getSyncCalendarIds(context);

		// カレンダーが無い場合
		if (ids == null || ids.length == 0) {
			return null;
		}
		// Example: ids {3, 7} and colName "cal" first build "cal = 3 or cal = 7 or ". The delete
		// then removes the final " or", leaving the text to end after 7 with a space. When no
		// calendar is set to sync, null is returned instead.
		String sql = colName + " = ";
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			sb.append(sql).append(id).append(" or ");
		}
		sb.delete(sb.length() - " or ".length(), sb.length() - 1);
		return sb.toString();
	}

}
