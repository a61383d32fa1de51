package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.solnevan.mtl.pocketcalendar.listener.EventDatePickerListener;

/**
 * 日時選択View: 年・月・日と時・分のピッカー. 終日の場合は時刻を隠す.
 * 範囲は1970/1/1〜2036/12/31.
 */
class EventDatePickerView extends LinearLayout implements NumberPicker.OnValueChangeListener {

    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2036;

    private final NumberPicker mYear;
    private final NumberPicker mMonth;
    private final NumberPicker mDay;
    private final NumberPicker mHour;
    private final NumberPicker mMinute;
    private EventDatePickerListener mListener;

    public EventDatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mYear = addPicker(MIN_YEAR, MAX_YEAR);
        mMonth = addPicker(1, 12);
        mDay = addPicker(1, 31);
        mHour = addPicker(0, 23);
        mMinute = addPicker(0, 59);
    }

    private NumberPicker addPicker(int min, int max) {
        final NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setOnValueChangedListener(this);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * @param month 0〜11 (Calendar.MONTH)
     */
    public void init(int year, int month, int day, int hourOfDay, int minute, EventDatePickerListener listener) {
        mListener = null;
        mYear.setValue(year);
        mMonth.setValue(month + 1);
        updateDayRange();
        mDay.setValue(day);
        mHour.setValue(hourOfDay);
        mMinute.setValue(minute);
        mListener = listener;
    }

    public void setAllDayMode(boolean allDay) {
        mHour.setVisibility(allDay ? GONE : VISIBLE);
        mMinute.setVisibility(allDay ? GONE : VISIBLE);
    }

    /**
     * 入力中の数字を確定させる.
     */
    public void switchRequestFocus() {
        final View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    private void updateDayRange() {
        mDay.setMaxValue(new GregorianCalendar(mYear.getValue(), mMonth.getValue() - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updateDayRange();
        if (mListener != null) {
            mListener.onDateChanged(mYear.getValue(), mMonth.getValue() - 1, mDay.getValue(), mHour.getValue(), mMinute.getValue());
        }
    }
}
