/*
 * ViewPager whose touch paging stays off until setSwipeEnabled(true); while off, both touch
 * handlers return false, so drags are neither intercepted nor consumed.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {

	/**
	 * Starts false, so a new pager ignores swipes.
	 */
	boolean mIsSwipeEnabled = false;

	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled(boolean enabled) {
		mIsSwipeEnabled = enabled;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mIsSwipeEnabled == false) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Returning false leaves touches with the child views.
		if (mIsSwipeEnabled == false) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

}
