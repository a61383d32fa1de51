/*
 * Stand-in for the swipe-to-dismiss part of ListViewAnimations (see OnDismissCallback): a swiped
 * row shows its undo view; a tap on it brings the row back, otherwise the row is dismissed through
 * the callback after the timeout, or at once on dismissAll.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;

import java.util.Map;
import java.util.TreeMap;

public class TimedUndoAdapter extends SwipeDismissAdapter {

    private final UndoAdapter mUndoAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Rows showing their undo view, by position, with the run that dismisses each. */
    private final TreeMap<Integer, Runnable> mPending = new TreeMap<Integer, Runnable>();
    private long mTimeoutMs = 3000;

    public <V extends BaseAdapter & UndoAdapter> TimedUndoAdapter(V adapter, Context context, OnDismissCallback callback) {
        super(adapter, callback);
        mUndoAdapter = adapter;
    }

    public void setTimeoutMs(long timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    public boolean isUndoShow(int position) {
        return mPending.containsKey(position);
    }

    @Override
    protected void onSwiped(int position) {
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The row may have moved up since it was swiped.
                for (Map.Entry<Integer, Runnable> entry : mPending.entrySet()) {
                    if (entry.getValue() == this) {
                        mPending.remove(entry.getKey());
                        dismissed(new int[] { entry.getKey() }, true, true);
                        return;
                    }
                }
            }
        };
        mPending.put(position, timeout);
        mHandler.postDelayed(timeout, mTimeoutMs);
        notifyDataSetChanged(true);
    }

    /**
     * Dismisses every row that shows its undo view, with the flags given.
     */
    public void dismissAll(boolean isNeedSync, boolean isRemoverEventSearchFilter) {
        if (mPending.isEmpty()) {
            return;
        }
        final int[] positions = new int[mPending.size()];
        int i = 0;
        for (Integer position : mPending.descendingKeySet()) {
            mHandler.removeCallbacks(mPending.get(position));
            positions[i++] = position;
        }
        mPending.clear();
        dismissed(positions, isNeedSync, isRemoverEventSearchFilter);
    }

    private void dismissed(int[] reverseSortedPositions, boolean isNeedSync, boolean isRemoverEventSearchFilter) {
        mCallback.onDismiss(getListView(), reverseSortedPositions, isNeedSync, isRemoverEventSearchFilter);
        // Rows below a removed one move up.
        final TreeMap<Integer, Runnable> moved = new TreeMap<Integer, Runnable>();
        for (Map.Entry<Integer, Runnable> entry : mPending.entrySet()) {
            int position = entry.getKey();
            for (int removed : reverseSortedPositions) {
                if (removed < entry.getKey()) {
                    position--;
                }
            }
            moved.put(position, entry.getValue());
        }
        mPending.clear();
        mPending.putAll(moved);
        notifyDataSetChanged(true);
    }

    private void undo(int position) {
        final Runnable timeout = mPending.remove(position);
        if (timeout != null) {
            mHandler.removeCallbacks(timeout);
            notifyDataSetChanged(true);
        }
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isUndoShow(position) ? super.getViewTypeCount() : super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (!isUndoShow(position)) {
            return super.getView(position, convertView, parent);
        }
        // The undo view replaces the row as a view type of its own here, where the library wraps
        // each row in one view that holds both and switches which one shows.
        final View undoView = mUndoAdapter.getUndoView(position, convertView, parent);
        mUndoAdapter.getUndoClickView(undoView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undo(position);
            }
        });
        return undoView;
    }
}
