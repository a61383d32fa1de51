/*
 * Stand-in for the swipe-to-dismiss part of ListViewAnimations (see OnDismissCallback).
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo;

import android.view.View;
import android.view.ViewGroup;

public interface UndoAdapter {

    /**
     * The view a swiped row shows while it can still be brought back.
     */
    View getUndoView(int position, View convertView, ViewGroup parent);

    /**
     * The part of the undo view that brings the row back when tapped.
     */
    View getUndoClickView(View undoView);
}
