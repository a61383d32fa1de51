/*
 * A six-option picker panel: the constructor inflates the layout, routes its six option buttons to
 * onClick and its close button to the listener's onCancel. setSelectList fills the button labels
 * from the recurrence types (type 0) or the alarm types (any other type). setSelectButton marks
 * one choice by disabling that button and giving it the on color, while the other buttons stay
 * enabled in the off color. A tap marks the chosen button, logs an analytics event when the type
 * is 1, then reports the index, 0 to 5, through onSelect.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.AlarmEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

import calvizo.core.util.DisplayUtil;

public class SelectSubMenuView extends FrameLayout implements OnClickListener {

    public interface SelectSubMenuEventListener {
        public void onSelect(int nSel);

        public void onCancel();
    }
    

    /**
     * May be null; both the close handler and onClick check it before calling.
     */
    private SelectSubMenuEventListener mListener;
    /**
     * Set by setSelectList and 0 until then; 0 picks recurrence labels, any other value picks
     * alarm labels, and only 1 turns on the alarm_selected event in onClick.
     */
    private int mType;

    public SelectSubMenuView(Context context)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a root, so the layout root's own layout_ attributes are dropped and
        // addView gives it FrameLayout's default params.
        LinearLayout a_Layout = (LinearLayout) inflater.inflate(R.layout.event_edit_select_dialog, null);

        a_Layout.findViewById(R.id.select_dialog_btn00).setOnClickListener(this);
        a_Layout.findViewById(R.id.select_dialog_btn01).setOnClickListener(this);
        a_Layout.findViewById(R.id.select_dialog_btn02).setOnClickListener(this);
        a_Layout.findViewById(R.id.select_dialog_btn03).setOnClickListener(this);
        a_Layout.findViewById(R.id.select_dialog_btn04).setOnClickListener(this);
        a_Layout.findViewById(R.id.select_dialog_btn05).setOnClickListener(this);

        addView(a_Layout);

        // The close button only reports onCancel; it does not change which button is marked.
        a_Layout.findViewById(R.id.select_dialog_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mListener != null) mListener.onCancel();
			}
        });
    }

    @Override
    public void onClick(View v) {
        // -1 is never reported: an unknown id returns in the default branch before the listener is
        // reached.
        int nId = -1;

        // Each button id maps to one index, which both drives the highlight and is passed to
        // onSelect; e.g. tapping btn03 disables btn03 and reports 3.
        switch (v.getId()) {
            case R.id.select_dialog_btn00:
                setSelectButton(0);
                nId = 0;
                break;
            case R.id.select_dialog_btn01:
                setSelectButton(1);
                nId = 1;
                break;
            case R.id.select_dialog_btn02:
                setSelectButton(2);
                nId = 2;
                break;
            case R.id.select_dialog_btn03:
                setSelectButton(3);
                nId = 3;
                break;
            case R.id.select_dialog_btn04:
                setSelectButton(4);
                nId = 4;
                break;
            case R.id.select_dialog_btn05:
                setSelectButton(5);
                nId = 5;
                break;
            default:
                return;
        }

        // 予定編集画面のアラーム設定時のイベント送信
        if( mType == 1 ) {
            // The index goes out as the setting attribute, e.g. tapping btn02 sends setting "2"
            // under alarm_selected.
            Map<String, String> eventAttributes = new HashMap<>();
            eventAttributes.put("setting", String.valueOf(nId));
            LocalyticsUtil.tagEvent(getContext(), "alarm_selected", eventAttributes);
        }

        if (mListener != null) mListener.onSelect(nId);
    }

    public void setTitle(int nTitleId) {
        TextView a_Title = (TextView) findViewById(R.id.select_dialog_title);
        a_Title.setText(nTitleId);
    }

    public void setSelectList(int nType) {
        mType = nType;
    	// Indexes 0 through 5 are read, so the chosen type array must hold at least six entries;
    	// each entry is turned into a label by the string method of the matching type.
    	int[] a_TypeState = (nType == 0) ? RecurrenceEntity.allRecurrenceTypeArray() : AlarmEntity.allAlarmTypeArray();

        Button a_Btn = (Button) findViewById(R.id.select_dialog_btn00);
        a_Btn.setText((nType == 0) ? RecurrenceEntity.recurrenceTypeString(getContext(), a_TypeState[0]) : AlarmEntity.alarmTypeString(getContext(), a_TypeState[0]));
        a_Btn = (Button) findViewById(R.id.select_dialog_btn01);
        a_Btn.setText((nType == 0) ? RecurrenceEntity.recurrenceTypeString(getContext(), a_TypeState[1]) : AlarmEntity.alarmTypeString(getContext(), a_TypeState[1]));
        a_Btn = (Button) findViewById(R.id.select_dialog_btn02);
        a_Btn.setText((nType == 0) ? RecurrenceEntity.recurrenceTypeString(getContext(), a_TypeState[2]) : AlarmEntity.alarmTypeString(getContext(), a_TypeState[2]));
        a_Btn = (Button) findViewById(R.id.select_dialog_btn03);
        a_Btn.setText((nType == 0) ? RecurrenceEntity.recurrenceTypeString(getContext(), a_TypeState[3]) : AlarmEntity.alarmTypeString(getContext(), a_TypeState[3]));
        a_Btn = (Button) findViewById(R.id.select_dialog_btn04);
        a_Btn.setText((nType == 0) ? RecurrenceEntity.recurrenceTypeString(getContext(), a_TypeState[4]) : AlarmEntity.alarmTypeString(getContext(), a_TypeState[4]));
        a_Btn = (Button) findViewById(R.id.select_dialog_btn05);
        a_Btn.setText((nType == 0) ? RecurrenceEntity.recurrenceTypeString(getContext(), a_TypeState[5]) : AlarmEntity.alarmTypeString(getContext(), a_TypeState[5]));
    }

    /**
     * Marks the initial choice without calling the listener or logging an event.
     */
    public void setSelect(int nSel) {
        setSelectButton(nSel);
    }

    public void setSelectSubMenuListener(SelectSubMenuEventListener a_Listener) {
        mListener = a_Listener;
    }
    
    /**
     * A fixed 244 dp converted to pixels for the current display, whatever the layout actually
     * measures.
     */
    public int getSelectionAreaHeight() {
    	return DisplayUtil.dipToPx(getContext(), 244);
    }

    /**
     * A value outside 0 to 5 leaves all six buttons enabled in the off color, so nothing is shown
     * as selected.
     */
    private void setSelectButton(int nId) {
        Button a_Btn = (Button) findViewById(R.id.select_dialog_btn00);
        a_Btn.setEnabled((nId != 0));
        a_Btn.setTextColor(ContextCompat.getColor(getContext(), (nId != 0) ? R.color.dialog_all_day_off_text_color : R.color.dialog_all_day_on_text_color));

        a_Btn = (Button) findViewById(R.id.select_dialog_btn01);
        a_Btn.setEnabled((nId != 1));
        a_Btn.setTextColor(ContextCompat.getColor(getContext(), (nId != 1) ? R.color.dialog_all_day_off_text_color : R.color.dialog_all_day_on_text_color));

        a_Btn = (Button) findViewById(R.id.select_dialog_btn02);
        a_Btn.setEnabled((nId != 2));
        a_Btn.setTextColor(ContextCompat.getColor(getContext(), (nId != 2) ? R.color.dialog_all_day_off_text_color : R.color.dialog_all_day_on_text_color));

        a_Btn = (Button) findViewById(R.id.select_dialog_btn03);
        a_Btn.setEnabled((nId != 3));
        a_Btn.setTextColor(ContextCompat.getColor(getContext(), (nId != 3) ? R.color.dialog_all_day_off_text_color : R.color.dialog_all_day_on_text_color));

        a_Btn = (Button) findViewById(R.id.select_dialog_btn04);
        a_Btn.setEnabled((nId != 4));
        a_Btn.setTextColor(ContextCompat.getColor(getContext(), (nId != 4) ? R.color.dialog_all_day_off_text_color : R.color.dialog_all_day_on_text_color));

        a_Btn = (Button) findViewById(R.id.select_dialog_btn05);
        a_Btn.setEnabled((nId != 5));
        a_Btn.setTextColor(ContextCompat.getColor(getContext(), (nId != 5) ? R.color.dialog_all_day_off_text_color : R.color.dialog_all_day_on_text_color));
    }
}
