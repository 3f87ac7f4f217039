package level.stream.util;

import android.widget.AbsListView;

/**
 * Asks for more rows once fewer than visibleThreshold rows are left below the visible ones and
 * no load is running. The owner loads page 0 itself; a shrinking list means it was reloaded, so
 * paging starts over.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {
    private final int visibleThreshold;

    private int page = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * Loads the next page; totalItemsCount is the number of rows shown now.
     */
    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            page = 0;
            loading = false;
        } else if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
        }
        previousTotalItemCount = totalItemCount;

        // An empty page adds no rows, so loading stays set and no page is asked for again.
        if (!loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            page++;
            loadMore(page, totalItemCount);
        }
    }
}
