/*
 * Stand-in for the swipe-to-dismiss part of ListViewAnimations (see OnDismissCallback): a row
 * dragged sideways past a third of its width is dismissed through the callback.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.util.ListViewWrapper;

public class SwipeDismissAdapter extends BaseAdapterDecorator {

    protected final OnDismissCallback mCallback;
    private DismissableManager mDismissableManager;

    public SwipeDismissAdapter(BaseAdapter adapter, OnDismissCallback callback) {
        super(adapter);
        mCallback = callback;
    }

    public void setDismissableManager(DismissableManager manager) {
        mDismissableManager = manager;
    }

    @Override
    public void setListViewWrapper(ListViewWrapper wrapper) {
        super.setListViewWrapper(wrapper);
        wrapper.getListView().setOnTouchListener(new SwipeTouchListener());
    }

    protected ViewGroup getListView() {
        return getListViewWrapper().getListView();
    }

    /**
     * The row at position was swiped away.
     */
    protected void onSwiped(int position) {
        mCallback.onDismiss(getListView(), new int[] { position }, true, true);
    }

    private final class SwipeTouchListener implements View.OnTouchListener {
        private float mDownX;
        private float mDownY;
        private int mPosition = AbsListView.INVALID_POSITION;
        private View mRow;
        private boolean mSwiping;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final AbsListView list = (AbsListView) view;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mSwiping = false;
                    mPosition = list.pointToPosition((int) mDownX, (int) mDownY);
                    mRow = mPosition == AbsListView.INVALID_POSITION ? null : list.getChildAt(mPosition - list.getFirstVisiblePosition());
                    if (mRow != null && mDismissableManager != null && !mDismissableManager.isDismissable(getItemId(mPosition), mPosition)) {
                        mRow = null;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mRow == null) {
                        return false;
                    }
                    final float dx = event.getX() - mDownX;
                    if (!mSwiping && Math.abs(dx) > ViewConfiguration.get(list.getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                        mSwiping = true;
                        list.requestDisallowInterceptTouchEvent(true);
                    }
                    if (mSwiping) {
                        mRow.setTranslationX(dx);
                    }
                    return mSwiping;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mRow == null || !mSwiping) {
                        return false;
                    }
                    // The row snaps straight back and the callback runs at once, with none of the
                    // library's slide-out and collapse animation.
                    mRow.setTranslationX(0);
                    // Only drag distance counts here, past a third of the row's width; the library
                    // dismisses past half the width or on a fast enough sideways fling.
                    final boolean away = event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) > mRow.getWidth() / 3f;
                    mRow = null;
                    mSwiping = false;
                    if (away) {
                        onSwiped(mPosition);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
