package level.stream.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks a RecyclerView's owner for the next page once the user scrolls near the end while no
 * page is loading. Page 0 is the owner's own first load: nothing is asked for before its
 * hasLoaded().
 */
public abstract class EndlessListenerRecycle extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int page = 0;
    private boolean loading = true;
    private boolean hasMore = true;

    public EndlessListenerRecycle(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Loads the given page and adds it to the list.
     */
    public abstract void onLoad(int page);

    /**
     * Tells how many items the last load returned; 0 means there are no more pages. Called
     * while no page was asked for, it reports the owner's own first load and paging starts over.
     */
    public void hasLoaded(int count) {
        if (!loading)
            page = 0;
        loading = false;
        hasMore = count > 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = layoutManager.getItemCount();
        int visibleItemCount = layoutManager.getChildCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (!loading && hasMore && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            page++;
            onLoad(page);
        }
    }
}
