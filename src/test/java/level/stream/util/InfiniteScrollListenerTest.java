/*
 * Checks InfiniteScrollListener with a threshold of 5 by feeding onScroll the first visible row,
 * the visible count and the total, and recording each loadMore page and total.
 */
package level.stream.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfiniteScrollListenerTest {

    @Test
    public void asksOnceNearTheEndUntilRowsArriveAndStartsOverAfterReload() {
        final StringBuilder asked = new StringBuilder();
        InfiniteScrollListener listener = new InfiniteScrollListener(5) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                asked.append(page).append('@').append(totalItemsCount).append(' ');
            }
        };
        listener.onScroll(null, 0, 3, 0);
        listener.onScroll(null, 0, 3, 20);
        listener.onScroll(null, 12, 3, 20);
        listener.onScroll(null, 13, 3, 20);
        listener.onScroll(null, 14, 3, 30);
        listener.onScroll(null, 22, 3, 30);
        listener.onScroll(null, 25, 3, 30);
        listener.onScroll(null, 0, 3, 3);
        // Page 1 is asked at first row 12 of 20, repeats and growth to 30 do not ask again, page 2
        // is asked at row 22 of 30, and page 1 is asked again once the total falls to 3.
        assertEquals("1@20 2@30 1@3 ", asked.toString());
    }
}
