package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pages by swiping unless switched off, e.g. while an icon is dragged from it.
 */
public class DisablableViewPager extends ViewPagerEx {

	public DisablableViewPager(Context context) {
		super(context);
		setSwipeEnabled(true);
	}

	public DisablableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSwipeEnabled(true);
	}

	public void setSwipeable(boolean swipeable) {
		setSwipeEnabled(swipeable);
	}
}
