package level.stream.util;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Asks a ListView's owner for the next page once the user scrolls near the end while no page
 * is loading. Page 0 is the owner's own first load, so the first page asked for is 1.
 */
public abstract class EndlessListener implements AbsListView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private int page = 0;
    private int lastRowCount = 0;
    private boolean loading = false;
    private boolean hasMore = true;

    /**
     * Loads the given page and appends it to the list.
     */
    public abstract void onLoad(int page);

    /**
     * Tells how many rows the last load returned; 0 means there are no more pages. Called
     * while no page was asked for, it reports the owner's own first load and paging starts over.
     */
    public void hasLoaded(int count) {
        if (!loading)
            page = 0;
        loading = false;
        hasMore = count > 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer view (the loading row) is not a row of the list.
        int rowCount = totalItemCount;
        if (view instanceof ListView)
            rowCount = Math.max(0, rowCount - ((ListView) view).getFooterViewsCount());

        if (rowCount < lastRowCount) {
            // The owner reloaded the list from its first page.
            page = 0;
            loading = false;
            hasMore = true;
        } else if (loading && rowCount > lastRowCount) {
            // The asked page has arrived.
            loading = false;
        }
        lastRowCount = rowCount;

        if (!loading && hasMore && rowCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            page++;
            onLoad(page);
        }
    }
}
