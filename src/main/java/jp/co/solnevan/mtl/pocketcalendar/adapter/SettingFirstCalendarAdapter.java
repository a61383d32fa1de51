/*
 * Lists the choices for the calendar shown first: a heading followed by the device calendars, then
 * a heading followed by the color entries, with only the color section when no calendars are set.
 * getCount, getItem and getItemViewType all work out a row's kind from its position using that
 * same layout, and getView binds rows through two holder types. The current choice is a type and
 * an id read from UserInfoManager at construction and replaced by setCheckPos. Only the row whose
 * view type equals that type and whose entity id equals that id shows the check image.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;
import jp.co.solnevan.mtl.pocketcalendar.view.CircleView;

/**
 * 最初に表示するカレンダー選択設定画面用アダプタ
 */
public class SettingFirstCalendarAdapter extends BaseAdapter {
	private static final String TAG = SettingFirstCalendarAdapter.class.getSimpleName();

	private Context mContext;
	private LayoutInflater mInflate;
	private List<CalendarEntity> mCalendarItemList;
	private List<ColorEntity> mColorItem;
	private int mCheckType = -1;
	/**
	 * The chosen entry: mCheckType is compared with ItemViewType values (CALENDAR or COLOR) and
	 * mCheckId with entity ids; both start at -1 until the constructor reads the stored values.
	 */
	private int mCheckId = -1;

	/** Item ViewType */
	private class ItemViewType {
		/** 端末のカレンダーアイテム */
		public static final int CALENDAR = 0;
		/** カラーアイテム */
		public static final int COLOR = 1;
		/** カレンダー見出し */
		public static final int CALENDAR_TITLE = 2;
		/** カラー見出し */
		public static final int COLOR_TITLE = 3;
	}

	private class ViewHolder {
		CircleView iconView; // カレンダー色アイコン
		TextView displayNameView; // カレンダー表示名
		ImageView syncFlgView; // 同期フラグ（V）
	}

	private class TitleViewHolder {
		TextView titleView;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param colorArray
	 */
	public SettingFirstCalendarAdapter(Context context, List<ColorEntity> colorArray) {
		mContext = context;
		mColorItem = colorArray;
		mInflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
		mCheckType = userInfoManager.getFirstCalendarType();
		mCheckId = userInfoManager.getFirstCalendarId();
	}

	@Override
	public int getCount() {
		// Each section adds one heading row: with 3 calendars and 5 colors there are 1 + 3 + 1 + 5
		// = 10 rows; with no calendars there are 1 + 5 = 6.
		int count = 0;
		if (mCalendarItemList == null) {
			count = mColorItem.size() + 1;
		} else if (mCalendarItemList.size() == 0) {
			count = mColorItem.size() + 1;
		} else {
			count = mCalendarItemList.size() + 1 + mColorItem.size() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		if (mCalendarItemList == null || mCalendarItemList.size() == 0) {
			if(position == 0){
				object = null;
			}else{
				object = mColorItem.get(position - 1);
			}
		} else {
			if(position == 0){
				object = null;
			}else if (mCalendarItemList.size() >= position) {
				object = mCalendarItemList.get(position - 1);
			} else if (mCalendarItemList.size() + 1 == position) {
				object = null;
			} else {
				object = mColorItem.get(position
						- mCalendarItemList.size() - 2);
			}
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Heading rows are disabled, so they take no clicks.
		if (getItemViewType(position) == ItemViewType.CALENDAR_TITLE
				|| getItemViewType(position) == ItemViewType.COLOR_TITLE) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View row = convertView;
		ViewHolder holder = null;
		TitleViewHolder titleViewHolder = null;

		int viewType = getItemViewType(position);
		
		// Because getViewTypeCount declares all four types, a recycled row handed back for this
		// position has the same view type, so its tag is the holder kind this position needs.
		if (row == null) {
			if (viewType == ItemViewType.COLOR_TITLE
					|| viewType == ItemViewType.CALENDAR_TITLE) {
				titleViewHolder = new TitleViewHolder();
				row = mInflate.inflate(R.layout.setting_first_calendar_title, null);
				titleViewHolder.titleView = (TextView) row
						.findViewById(R.id.titleview);
				row.setTag(titleViewHolder);

			} else {
				holder = new ViewHolder();
				row = mInflate.inflate(R.layout.setting_sync_calendar_row, null);
				holder.iconView = (CircleView) row.findViewById(R.id.calendar_icon_color);
				holder.displayNameView = (TextView) row.findViewById(R.id.calendar_display_name_textview);
				holder.syncFlgView = (ImageView) row.findViewById(R.id.calendar_sync_flg);
				row.setTag(holder);
			}
		} else {
			Object tag = row.getTag();
			if (tag instanceof TitleViewHolder) {
				titleViewHolder = (TitleViewHolder) tag;
			} else if (tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			}
		}

		if (titleViewHolder != null) {
			LogUtil.i(TAG, "viewType:" + viewType);
			if (viewType == ItemViewType.CALENDAR_TITLE) {
				titleViewHolder.titleView.setText(R.string.label_android_calendar);
			} else if (viewType == ItemViewType.COLOR_TITLE) {
				titleViewHolder.titleView.setText(R.string.label_color);
			}
		} else if(holder != null){
		    Object object = getItem(position);
		    // The stored type is compared with this row's view type, so a calendar and a color
		    // that share an id are told apart.
		    boolean isCheckType = (mCheckType == viewType) ? true:false;
		    int id = -1;
		    if(object instanceof CalendarEntity){
		    	CalendarEntity calendarEntity = (CalendarEntity)object;
		        holder.iconView.setColor(calendarEntity.mColor);
		        holder.displayNameView.setText(calendarEntity.mDisplayName);
		        id = calendarEntity.mId;
		    }else if(object instanceof ColorEntity){
		        ColorEntity colorEntity = (ColorEntity)object;
		        holder.iconView.setColor(colorEntity.color);
		        holder.displayNameView.setText(colorEntity.name);
		        id = colorEntity.id;
		    }
		    if(isCheckType && id == mCheckId){
		    	holder.syncFlgView.setVisibility(View.VISIBLE);
		    }else{
		    	// INVISIBLE keeps the check image's space, so names stay aligned whether or not
		    	// the row is checked.
		    	holder.syncFlgView.setVisibility(View.INVISIBLE);
		    }
		}

		return row;
	}

	/**
	 * getItemViewTypeのOverrideで必要
	 */
	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 through 3.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 0;
		if (mCalendarItemList == null || mCalendarItemList.size() == 0) {
			if (position == 0) {
				type = ItemViewType.COLOR_TITLE;
			} else {
				type = ItemViewType.COLOR;
			}
		} else {
			if (position == 0) {
				type = ItemViewType.CALENDAR_TITLE;
			} else if (mCalendarItemList.size() >= position) {
				type = ItemViewType.CALENDAR;
			} else if (mCalendarItemList.size() + 1 == position) {
				type = ItemViewType.COLOR_TITLE;
			} else {
				type = ItemViewType.COLOR;
			}
		}
		return type;
	}
	
	public void setCalendarItemList(List<CalendarEntity> calendarItemList) {
		// Changes what getCount, getItem and getItemViewType report; unlike setCheckPos, it does
		// not call notifyDataSetChanged.
		mCalendarItemList = calendarItemList;
	}
	
	public void setCheckPos(int checkType, int checkId){
	    mCheckType = checkType;
	    mCheckId = checkId;
	    notifyDataSetChanged();
	}
}
