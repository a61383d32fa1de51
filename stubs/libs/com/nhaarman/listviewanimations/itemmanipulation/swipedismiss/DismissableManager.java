/*
 * Stand-in for the swipe-to-dismiss part of ListViewAnimations (see OnDismissCallback).
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss;

public interface DismissableManager {

    /**
     * Whether the row may be swiped away.
     */
    boolean isDismissable(long id, int position);
}
