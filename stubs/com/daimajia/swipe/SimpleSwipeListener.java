// Stand-in for AndroidSwipeLayout's SimpleSwipeListener: hears a SwipeLayout open and close;
// override what is needed.
package com.daimajia.swipe;

public class SimpleSwipeListener {

    /** Called as the layout starts to open, before its controls show. */
    public void onStartOpen(SwipeLayout layout) {
    }

    /** Called once the layout has closed. */
    public void onClose(SwipeLayout layout) {
    }
}
