// Stand-in for AndroidSwipeLayout's BaseSwipeAdapter: a list adapter whose rows hold a
// SwipeLayout. New rows come from generateView, reused rows are rebound by fillValues.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    /** Id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Makes a new, filled row. */
    public abstract View generateView(int position, ViewGroup parent);

    /** Fills a reused row. */
    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            return generateView(position, parent);
        }
        fillValues(position, convertView);
        return convertView;
    }
}
