/*
 * Shows each CalendarEntity as a row with its color circle, its display name and a check image
 * that is visible only when the entity's sync flag is set. Rows are recycled through a ViewHolder
 * kept in the row's tag, and ArrayAdapter holds the item list itself.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.CircleView;

/**
 * カレンダー同期設定画面用アダプタ
 */
public class SettingSyncCalendarAdapter extends ArrayAdapter<CalendarEntity> {

	private LayoutInflater mInflate;

	private class ViewHolder {
		CircleView iconView;//カレンダー色アイコン
		TextView displayNameView;//カレンダー表示名
		ImageView syncFlgView;//同期フラグViews
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public SettingSyncCalendarAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mInflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder viewHolder = null;

		if (row == null) {
			row = mInflate.inflate(R.layout.setting_sync_calendar_row, null);

			viewHolder = new ViewHolder();
			viewHolder.iconView = (CircleView) row.findViewById(R.id.calendar_icon_color);
			viewHolder.displayNameView = (TextView) row.findViewById(R.id.calendar_display_name_textview);
			viewHolder.syncFlgView = (ImageView) row.findViewById(R.id.calendar_sync_flg);
			row.setTag(viewHolder);
		} else {
			// Every row this adapter inflates carries a ViewHolder tag, so a recycled row is
			// rebound without any view lookups.
			viewHolder = (ViewHolder) row.getTag();
		}

		CalendarEntity entity = getItem(position);
		viewHolder.displayNameView.setText(entity.mDisplayName);
		viewHolder.iconView.setColor(entity.mColor);
		// Every field is set on each bind, including hiding the check image, because a recycled
		// row may still show the previous item's state.
		if (entity.mSyncFlg) {
			viewHolder.syncFlgView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.syncFlgView.setVisibility(View.INVISIBLE);
		}
		return row;
	}

}
