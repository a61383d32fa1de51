/*
 * Adapter that renders location items as list rows, showing a check mark only on the row at
 * mCheckPos. Each row's cover view carries its position as a tag and shares one click listener, so
 * the listener can read which row was tapped.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.LocationItemDto;

public class CityListAdapter extends ArrayAdapter<LocationItemDto> {

	private LayoutInflater mInflate;
	/**
	 * -1 means no row is checked.
	 */
	private int mCheckPos = -1;
	private View.OnClickListener mListener;

	/**
	 * 
	 * @param context
	 * @param textViewResourceId
	 */
	public CityListAdapter(Context context, int textViewResourceId, View.OnClickListener listener) {
		super(context, textViewResourceId);
		mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated rows cache their subviews in a ViewHolder tag, so reused rows skip
			// findViewById.
			v = mInflate.inflate(R.layout.area_list_cell, null);

			holder = new ViewHolder();
			holder.coverView = v.findViewById(R.id.area_list_cell_cover_view);
			holder.areaNameTextView = (TextView)v.findViewById(R.id.area_name_textview);
			holder.check = v.findViewById(R.id.area_choice_area_check);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}

		LocationItemDto dto = getItem(position);

		// The tag is reset on every bind because recycled rows change position.
		holder.coverView.setTag(position);
		holder.coverView.setOnClickListener(mListener);
		holder.areaNameTextView.setText(dto.name);
		// Recycled rows must be set to GONE explicitly, or a stale check mark would stay visible.
		holder.check.setVisibility(mCheckPos == position ? View.VISIBLE : View.GONE);

		return v;
	}

	private class ViewHolder{
		View coverView;
		TextView areaNameTextView;
		View check;
	}

	public void setCheckPos(int pos) {
		// The list is redrawn only when the checked position changes.
		if (mCheckPos !=  pos) {
			mCheckPos = pos;
			notifyDataSetChanged();
		}
	}

}
