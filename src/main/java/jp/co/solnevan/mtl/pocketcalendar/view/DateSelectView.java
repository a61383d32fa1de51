/*
 * Embeds a date picker in the time_picker_dialog layout and edits the start or end time of an
 * event object held by this view. setEventEntity stores the object returned by cloneObject, and
 * the picker callback set up in init writes each change into its start date or end date, chosen by
 * setIsStart. The save button gives that object to the listener and the close button calls
 * onCancel. Both clear the held object, but only when a listener is set.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.listener.EventDatePickerListener;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerEventEntity;

import calvizo.core.util.DisplayUtil;

public class DateSelectView extends FrameLayout {

    public interface OnSelectDateListener {
        void onSave(EventEntity eventEntity);
        void onCancel();
    }

    private EventDatePickerView mEventDatePickerView;

    /**
     * Holds the result of cloneObject, not the object passed to setEventEntity; null after save or
     * close.
     */
    private EventEntity mEventEntity;

    private OnSelectDateListener mListener;

    /**
     * Chooses whether picker changes go to the start date or the end date.
     */
    private boolean isStart;


    /**
     * コンストラクタ
     * @param context Context
     */
    public DateSelectView(Context context) {
        super(context);
        // Inflated with a null parent, so any layout_ attributes on the XML root are not applied.
        LinearLayout baseLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.time_picker_dialog, null);

        mEventDatePickerView = new EventDatePickerView(getContext(), null);

        // Index 1 places the picker right after the first child of the inflated layout, which must
        // be a LinearLayout for the cast above.
        baseLayout.addView(mEventDatePickerView, 1);
        addView(baseLayout);

        // 保存
        baseLayout.findViewById(R.id.select_dialog_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mEventDatePickerView.switchRequestFocus();
                    mListener.onSave(mEventEntity);
                    // Once cleared, further picker changes are ignored by the null check in the
                    // callback until setEventEntity is called again.
                    mEventEntity = null;
                }
            }
        });

        // 閉じる
        baseLayout.findViewById(R.id.select_dialog_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onCancel();
                    mEventEntity = null;
                }
            }
        });
    }

    public void setEventEntity(EventEntity eventEntity) {
        this.mEventEntity = RecyclerEventEntity.getInstance(getContext()).cloneObject(eventEntity);
    }

    public void setAllDay(boolean isAllDay) {
        mEventDatePickerView.setAllDayMode(isAllDay);
    }

    /**
     * 初期化
     * @param year 年
     * @param monthOfYear 月
     * @param dayOfMonth 日
     * @param hourOfDay 時間（24時間表記）
     * @param minute 時間（分限定）
     */
    public void init(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        // Date changes reach the event only after this has been called, since the callback is
        // registered here.
        mEventDatePickerView.init(year, monthOfYear, dayOfMonth, hourOfDay, minute,
            new EventDatePickerListener() {
                @Override
                public void onDateChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay,
                                          int minute) {
                    if (mEventEntity == null) {
                        return;
                    }
                    if (isStart) {
                        mEventEntity.setStartDate(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                    } else {
                        mEventEntity.setEndDate(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                    }
                }
            });
    }

    /**
     * Before layout the picker height is 0, so 200 dp converted to pixels is returned in its
     * place.
     */
    public int getPickerHeight() {
        if(mEventDatePickerView.getHeight() == 0){
            return DisplayUtil.dipToPx(getContext(), 200);
        }
        return  mEventDatePickerView.getHeight();
    }

    public void setOnSaveDateListener(OnSelectDateListener onSaveDateListener) {
        mListener = onSaveDateListener;
    }

    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
    }

    public void setTitle(int resId) {
        // The title view is looked up in the inflated layout that the constructor added as a
        // child.
        TextView titleText = (TextView) findViewById(R.id.select_dialog_title);
        titleText.setText(getContext().getText(resId));
    }
}
