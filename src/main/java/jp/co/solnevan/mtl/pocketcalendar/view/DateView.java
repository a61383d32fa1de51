/*
 * Builds a header button that shows today's month and day number over a calendar icon. setup
 * creates a square vertical LinearLayout with the icon background and two centered TextViews, the
 * month in green above the day in white. update reads today's cached calendar and writes both
 * numbers. Both constructors call it, so the date is shown as soon as the view is created, and
 * calling it again refreshes the text after the day changes.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;

/**
 * ヘッダーに表示するボタン
 * 　今日の月と日を表示する
 */
public class DateView extends RelativeLayout {
    private TextView mMonthTextView;
    private TextView mDayTextView;

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
        update();
    }

    public DateView(Context context) {
        super(context);
        setup(context);
        update();
    }

    private void setup(Context context) {
        // Padding is applied only on the left and right, so the button keeps the full header
        // height.
        setPadding(getResources().getDimensionPixelSize(R.dimen.header_today_button_padding), 0, getResources().getDimensionPixelSize(R.dimen.header_today_button_padding), 0);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.icon_today);
        linearLayout.setGravity(Gravity.CENTER);
        addView(linearLayout);
        LayoutParams lp = (LayoutParams) linearLayout.getLayoutParams();
        lp.width = getResources().getDimensionPixelSize(R.dimen.header_today_button_width);
        // The height uses the width dimension, which keeps the icon square.
        lp.height = getResources().getDimensionPixelSize(R.dimen.header_today_button_width);
        linearLayout.setLayoutParams(lp);

        mMonthTextView = new TextView(context);
        mMonthTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_green_base));
        // The size from getDimensionPixelSize is already in pixels, so COMPLEX_UNIT_PX stops it
        // from being scaled again as sp.
        mMonthTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_today_month_text_size));
        mMonthTextView.setGravity(Gravity.CENTER);
        linearLayout.addView(mMonthTextView);
        LinearLayout.LayoutParams monthLp = (LinearLayout.LayoutParams) mMonthTextView.getLayoutParams();
        // A negative top margin pulls the month text upward into the icon's top band.
        monthLp.setMargins(0, -getResources().getDimensionPixelSize(R.dimen.header_today_button_month_margin), 0, 0);
        mMonthTextView.setLayoutParams(monthLp);

        mDayTextView = new TextView(context);
        mDayTextView.setTextColor(Color.WHITE);
        mDayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_today_day_text_size));
        mDayTextView.setGravity(Gravity.CENTER);
        linearLayout.addView(mDayTextView);
        LinearLayout.LayoutParams dayLp = (LinearLayout.LayoutParams) mDayTextView.getLayoutParams();
        // The day text also gets a negative top margin, which tightens the gap under the month
        // number.
        dayLp.setMargins(0, -getResources().getDimensionPixelSize(R.dimen.header_today_button_day_margin), 0, 0);
        mDayTextView.setLayoutParams(dayLp);
    }

    /**
     * ボタン表示内容を更新する
     * 　現在の日付をボタンに反映する
     */
    public void update() {
        Calendar cal = DateUtil.getCachedTodaysCalendar(true);
        // Calendar.MONTH counts from 0, so March is 2 and the text shown is "3".
        String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        mMonthTextView.setText(month);
        String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        mDayTextView.setText(day);
    }
}
