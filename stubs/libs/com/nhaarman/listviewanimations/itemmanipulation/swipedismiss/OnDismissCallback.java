/*
 * Stand-in for the swipe-to-dismiss part of ListViewAnimations as the app uses it: a modified copy
 * whose callback carries two flags. Own code with only the members the app calls; lib-core 3.1.0
 * (served) provides the rest of the library.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss;

import android.view.ViewGroup;

/**
 * Two boolean flags are added here; the library's onDismiss takes only the list and the
 * reverse-sorted positions.
 */
public interface OnDismissCallback {

    /**
     * Rows were dismissed: remove them from the data. The flags are handed on from whoever dismissed them.
     */
    void onDismiss(ViewGroup listView, int[] reverseSortedPositions, boolean isNeedSync, boolean isRemoverEventSearchFilter);
}
