/*
 * Builds the pages of a horizontal strip of recently used icons, five per page, taken from the
 * icon history. The history list is fetched from EventIconData when the adapter is created and
 * again on each refreshHistory call. getPageCount counts at most ten entries, so there are one or
 * two pages; with two, the pager reports a large count and instantiateItem wraps positions modulo
 * the page count. Each icon view gets whatever listener setEventIconTouchListener last stored at
 * the time its page is built.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventIconData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;

public class EventIconsHistoryPagerAdapter extends PagerAdapter {
	
	private ArrayList<EventIconEntity> mEventIconHistory = null;
	
	private static final int sEventIconPerPage = 5;
	/**
	 * Only the first ten history entries are paged, which means at most two pages of five.
	 */
	private static final int sMaxEventIconHistoryNum = 10;
	
	private Context mContext = null;
	private View.OnTouchListener mEventIconTouchListener = null;

	public EventIconsHistoryPagerAdapter(Context context) {
		this.mContext = context;
		refreshHistory();
	}
	
	public void refreshHistory() {
		// Replaces the cached list; pages already built keep their old icons until the pager
		// creates them again.
		mEventIconHistory = EventIconData.getInstance(mContext).getEventIconHistory(true);
	}
	
	public void setEventIconTouchListener(View.OnTouchListener onTouchListener) {
		mEventIconTouchListener = onTouchListener;
	}

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		// Maps the virtual position to page 0 or 1.
		int virtualPosition = position % getPageCount();
		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(linearLayout);
		
		// Read after container.addView, once the container has given the page layout params; the
		// page is stretched to fill the pager.
		ViewGroup.LayoutParams linearLayoutParams = linearLayout.getLayoutParams();
		linearLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		linearLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		linearLayout.setLayoutParams(linearLayoutParams);
		
		int setEventIconParts = 0;
		int offset = virtualPosition * sEventIconPerPage;
		// End index of this page's slice, clipped to the list size: with 7 entries page 1 covers
		// indices 5 and 6, and an empty history leaves the single page blank.
		if (mEventIconHistory.size() > offset + sEventIconPerPage) {
			setEventIconParts = offset + sEventIconPerPage;
		} else {
			setEventIconParts = mEventIconHistory.size();
		}
		
		for (int i = offset; i < setEventIconParts; i++) {
			final EventIconEntity eventIconEntity = mEventIconHistory.get(i);
			EventIconImageView editableIconImageView = new EventIconImageView(mContext, eventIconEntity, EventIconImageView.ParentType.HISTORY);
			editableIconImageView.setImageDrawable(eventIconEntity.drawable(mContext, EventIconEntity.ICON_SIZE_LARGE));

			ViewGroup frontLayout = (ViewGroup) ((Activity)mContext).findViewById(R.id.view_front);
			boolean debug = false;
			if (!debug) {
				editableIconImageView.setOnTouchListener(mEventIconTouchListener);
			}
			
			linearLayout.addView(editableIconImageView);
			editableIconImageView.setPadding(
					mContext.getResources().getDimensionPixelSize(R.dimen.event_icons_history_margin), 
					mContext.getResources().getDimensionPixelSize(R.dimen.event_icons_history_margin), 
					mContext.getResources().getDimensionPixelSize(R.dimen.event_icons_history_margin), 
					mContext.getResources().getDimensionPixelSize(R.dimen.event_icons_history_margin));
			// Params are read after addView so they are LinearLayout params; width 0 with weight 1
			// splits the strip equally among the icons present, so a page with fewer than five
			// icons gets wider slots.
			LinearLayout.LayoutParams locationIconHistoryLayoutParams = (LinearLayout.LayoutParams) editableIconImageView.getLayoutParams();
			locationIconHistoryLayoutParams.width = 0;
			locationIconHistoryLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			locationIconHistoryLayoutParams.weight = 1.0f;
			editableIconImageView.setLayoutParams(locationIconHistoryLayoutParams);

		}

        return linearLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    
    public int getPageCount() {
    	// Caps the count at ten before dividing; the ceiling division turns 7 entries into 2 pages
    	// and 5 entries into 1.
    	int size = mEventIconHistory.size() < sMaxEventIconHistoryNum ? mEventIconHistory.size() : sMaxEventIconHistoryNum;
    	int count = (int) Math.ceil(size / (double) sEventIconPerPage);
    	if (count == 0) {
    		count++; // 履歴が存在しなくてもページが一つは存在するように
    	}
    	
		return count;
	}

    @Override
    public int getCount() {
        // Reports 10000 positions only when two pages exist, so a single page never scrolls.
        return this.getPageCount() > 1 ? 10000 : this.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
