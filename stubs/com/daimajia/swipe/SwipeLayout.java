// Stand-in for AndroidSwipeLayout's SwipeLayout: a row that opens on a horizontal swipe to show
// its controls. The first child holds the controls (hidden while closed); a last child, if there
// is one, is the row's surface, which slides left to uncover them. A leftward drag opens the row,
// a rightward drag or a tap closes it, and a tap on a closed row clicks its list item.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    private final List<SimpleSwipeListener> listeners = new ArrayList<SimpleSwipeListener>();
    private final int touchSlop;
    private boolean opened;
    private float downX;
    private boolean dragged;
    private boolean childTouched;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SimpleSwipeListener listener) {
        listeners.remove(listener);
    }

    private void open() {
        if (opened || getChildCount() == 0) {
            return;
        }
        for (SimpleSwipeListener listener : listeners) {
            listener.onStartOpen(this);
        }
        opened = true;
        getChildAt(0).setVisibility(VISIBLE);
        requestLayout();
    }

    /**
     * Closes the row; on a closed row this does nothing.
     */
    public void close() {
        if (!opened) {
            return;
        }
        opened = false;
        getChildAt(0).setVisibility(INVISIBLE);
        requestLayout();
        for (SimpleSwipeListener listener : listeners) {
            listener.onClose(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            getChildAt(0).setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            getChildAt(getChildCount() - 1).setTranslationX(opened ? -getChildAt(0).getWidth() : 0);
        }
    }

    /**
     * Watches the whole gesture, children's too. Once it turns into a horizontal drag the children
     * get a cancel and the list may no longer scroll it away.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragged = false;
                childTouched = super.dispatchTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragged && Math.abs(event.getX() - downX) > touchSlop) {
                    dragged = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (event.getX() < downX) {
                        open();
                    } else {
                        close();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged && !childTouched) {
                    if (opened) {
                        close();
                    } else {
                        clickListItem();
                    }
                }
                break;
            default:
                break;
        }
        return dragged || super.dispatchTouchEvent(event);
    }

    /** This view takes the row's touches, so a plain tap is passed on as the list's item click. */
    private void clickListItem() {
        View row = this;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
