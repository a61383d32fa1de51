/*
 * Read-only view of a recurrence rule: a frequency; an interval, a count and an end time that each
 * have a has-check; and raw lists of by-rules and of added and excluded dates.
 */
package jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.events;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.v2.client.service.api.time.DateTime;
import jp.co.solnevan.mtl.pocketcalendar.v2.common.ObjectUtil;

public interface RecurrenceData {
	enum Freq {
		DAILY,
		WEEKLY,
		MONTHLY,
		YEARLY,
		COMPLEX,
		UNSUPPORTED;
		private Freq() {
		}
	}

	/**
	 * Nested in an interface, so it is implicitly public and static. It pairs a weekday with an
	 * optional offset, where an offset of 0 means none, as hasOffset shows.
	 */
	public class ByDay {
		private final int weekday;
		private final int offset;

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof ByDay)) {
				return false;
			}
			// equals and hashCode both use weekday and offset, so instances behave correctly as
			// set members and map keys.
			ByDay that = (ByDay) obj;
			return this.weekday == that.weekday && this.offset == that.offset;
		}

		public int getOffset() {
			return offset;
		}

		public int getWeekday() {
			return weekday;
		}

		public boolean hasOffset() {
			return this.offset != 0;
		}

		@Override
		public int hashCode() {
			return ObjectUtil.hashCode(weekday, offset);
		}

		public ByDay(int weekday) {
			this(weekday, 0);
		}

		public ByDay(int weekday, int offset) {
			this.weekday = weekday;
			this.offset = offset;
		}
	}

	Freq getFreq();

	int getInterval();

	boolean hasInterval();

	int getCount();

	boolean hasCount();

	DateTime getUntil();

	boolean hasUntil();

	List getWeekdayList();

	List getYeardayList();

	List getMonthList();

	List getMonthdayList();

	List getWeekList();

	List getRdateList();

	List getExdateList();
}
