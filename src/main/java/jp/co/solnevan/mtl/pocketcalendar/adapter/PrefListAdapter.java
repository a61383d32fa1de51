/*
 * Shows a list of prefecture names in reused cells and sends taps on each cell's cover view to one
 * click listener supplied by the caller, which can tell rows apart by the position stored in the
 * cover view's tag.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.PrefCodeEntity;

public class PrefListAdapter extends ArrayAdapter<PrefCodeEntity>{
	private LayoutInflater mInflate = null;
	private View.OnClickListener mListener = null;
	
	/**
	 * Caches a cell's child views in the cell's tag so a recycled cell is rebound without
	 * findViewById.
	 */
	private class ViewHolder{
		View coverView = null;
		TextView areaNameTextView = null;//PrefCodeEntity.mPrefName
	}

	public PrefListAdapter(Context context, int textViewResourceId, View.OnClickListener listener) {
		super(context, textViewResourceId);
		this.mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		 if (convertView == null) {
			 convertView = mInflate.inflate(R.layout.area_list_cell, null);
			 viewHolder = new ViewHolder();
			 
			 viewHolder.coverView = convertView.findViewById(R.id.area_list_cell_cover_view);
			 viewHolder.areaNameTextView = (TextView) convertView.findViewById(R.id.area_name_textview);
			 
			 convertView.setTag(viewHolder);
		 } else {
			 viewHolder = (ViewHolder) convertView.getTag();
		 }
		 
		 PrefCodeEntity prefCodeEntity = getItem(position);
		 
		 // The position tag is rewritten on every bind because a recycled cell may now show a
		 // different item.
		 viewHolder.coverView.setTag(position);
		 viewHolder.coverView.setOnClickListener(mListener);
		 viewHolder.areaNameTextView.setText(prefCodeEntity.mPrefName);
		 

		return convertView;
	}

}
