package level.stream.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EndlessListenerTest {

    private final List<Integer> asked = new ArrayList<>();

    private final EndlessListener listener = new EndlessListener() {
        @Override
        public void onLoad(int page) {
            asked.add(page);
        }
    };

    @Test
    public void asksOncePerPageAndStopsAfterAnEmptyPage() {
        listener.onScroll(null, 0, 0, 0);         // nothing loaded yet: no ask
        listener.hasLoaded(10);                   // the owner's own page 0
        listener.onScroll(null, 0, 8, 30);        // far from the end: no ask
        listener.onScroll(null, 20, 8, 30);       // near the end: page 1
        listener.onScroll(null, 22, 8, 30);       // page 1 still loading: no second ask
        listener.onScroll(null, 30, 8, 40);       // page 1 arrived, near the end: page 2
        listener.hasLoaded(0);                    // page 2 was empty
        listener.onScroll(null, 32, 8, 40);       // no more pages
        assertEquals(Arrays.asList(1, 2), asked);

        listener.hasLoaded(10);                   // the owner reloads page 0: paging starts over
        listener.onScroll(null, 5, 5, 10);
        assertEquals(Arrays.asList(1, 2, 1), asked);
    }
}
