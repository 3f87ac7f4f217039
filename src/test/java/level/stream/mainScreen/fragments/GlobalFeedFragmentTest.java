/*
 * Exercises the global feed fragment with Ann signed in by setUp before each test. It covers rows
 * for live and recent streams, item clicks that start a stream screen with different extras, a
 * refresh down to the empty state, paging by row count, merging of later ticks by id, and a
 * refresh while the server is stopped. open builds MainActivity, stores the list for ids and the
 * other checks, waits for a given row count and returns the fragment. tearDown needs controller,
 * which only open assigns.
 */
package level.stream.mainScreen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.mainScreen.adapters.MainStreamListAdapter;

@RunWith(RobolectricTestRunner.class)
public class GlobalFeedFragmentTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<MainActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("facebook", "1001");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listsLiveThenRecentOpensThemAndRefreshesToEmpty() throws Exception {
        GlobalFeedFragment feed = open(3);
        MainStreamListAdapter adapter = (MainStreamListAdapter) list.getAdapter();
        // getView with a null convertView builds each row fresh from its adapter item, so the
        // checks do not depend on which rows the ListView has laid out.
        View live = adapter.getView(0, null, list);
        assertEquals("Cooking live", TestSupport.text(live.findViewById(R.id.streamTitle)));
        assertEquals("LIVE, viewers: 0", TestSupport.text(live.findViewById(R.id.liveCount)));
        assertEquals("Cleo", TestSupport.text(live.findViewById(R.id.authorFullname)));
        assertEquals("Morning run", TestSupport.text(adapter.getView(1, null, list).findViewById(R.id.streamTitle)));
        View recent = adapter.getView(2, null, list);
        assertEquals("Bob", TestSupport.text(recent.findViewById(R.id.recent_stream_owner_name)));
        assertEquals("City walk", TestSupport.text(recent.findViewById(R.id.recent_stream_title)));
        // The expected time text is computed the same way, with DateUtils relative to the fixed
        // millisecond timestamp, so the check holds whatever the current time is.
        assertEquals(DateUtils.getRelativeTimeSpanString(list.getContext(), 1700000000000L).toString(),
                TestSupport.text(recent.findViewById(R.id.recent_stream_time)));

        // Position 0 is live stream 2, so is_recent must be false. Position 2 is recent stream 3,
        // whose intent also carries its screenshot URL under the key thimb_url as spelled. The
        // opposite defaults make a missing extra fail.
        list.performItemClick(null, 0, 0);
        Intent in = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(2, in.getIntExtra("stream_id", 0));
        assertFalse(in.getBooleanExtra("is_recent", true));
        list.performItemClick(null, 2, 0);
        in = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(3, in.getIntExtra("stream_id", 0));
        assertTrue(in.getBooleanExtra("is_recent", false));
        assertEquals("http://stream-images.example/2-3-screenshot.jpg", in.getStringExtra("thimb_url"));

        // Each stream is deleted through its owner's session: Bob owns 1 and 3, Cleo owns 2. After
        // that the refresh must show the empty-state text and leave no rows.
        String bob = TestSupport.session("twitter", "2002");
        post(bob, "delete", "id=1");
        post(bob, "delete", "id=3");
        post(TestSupport.session("facebook", "1003"), "delete", "id=2");
        feed.onRefresh();
        View empty = controller.get().findViewById(R.id.txt_global_feed_no_streams);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
    }

    @Test
    public void pagesByRowCountAndMergesTicksById() throws Exception {
        // Cleo creates streams 4 through 11, which brings the total to 11, one more than the first
        // page of 10 that open waits for.
        String cleo = TestSupport.session("facebook", "1003");
        for (int i = 4; i <= 11; i++) {
            post(cleo, "create", "title=s" + i + "&city=Porto");
        }
        GlobalFeedFragment feed = open(10);
        // Selecting row 9 brings the end of the list into view, which loads the next page; the
        // count reaching 11 shows paging goes by row count.
        list.setSelection(9);
        TestSupport.waitFor(() -> list.getCount() == 11);
        // Created streams come first, newest id first, then live streams 2 and 1, and recent
        // stream 3 comes last.
        assertEquals(Arrays.asList(11, 10, 9, 8, 7, 6, 5, 4, 2, 1, 3), ids());

        // Streams 10 and 11 are deleted on the server, yet after the tick they must still be
        // listed. The merge adds the new ids 13 and 12 on top and keeps rows missing from the
        // answer.
        post(cleo, "delete", "id=11");
        post(cleo, "delete", "id=10");
        post(cleo, "create", "title=s12&city=Porto");
        post(cleo, "create", "title=s13&city=Porto");
        // Cleo joining stream 1 must reach its existing row through the merge: index 11 holds
        // stream 1 and its viewer count must read 1.
        post(cleo, "join", "id=1");
        feed.onLoaderInvoked();
        // Waits only for growth, then asserts the exact 13 ids, so a partial merge fails on the
        // list compare.
        TestSupport.waitFor(() -> list.getCount() > 11);
        assertEquals(Arrays.asList(13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 2, 1, 3), ids());
        assertEquals(1, ((MainStreamListAdapter) list.getAdapter()).getItem(11).getStream().viewers);
    }

    @Test
    public void stopsLoadingWhenTheServerCannotBeReached() throws Exception {
        GlobalFeedFragment feed = open(3);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) controller.get().findViewById(R.id.global_feed_swipe_refresh);
        // The failed refresh must clear the spinner and keep the 3 rows already shown.
        standIn.server.stop();
        swipe.setRefreshing(true);
        feed.onRefresh();
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        assertEquals(3, list.getCount());
    }

    /**
     * Waits first for the list view to exist and then for exactly rows items; tests call it after
     * changing the server so the first load already sees the changes.
     */
    private GlobalFeedFragment open(int rows) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.global_feed_listview) != null);
        list = (ListView) controller.get().findViewById(R.id.global_feed_listview);
        TestSupport.waitFor(() -> list.getCount() == rows);
        return (GlobalFeedFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * Reads stream ids in adapter order through list.getAdapter for each position, so the compare
     * covers order as well as content.
     */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((MainStreamListAdapter) list.getAdapter()).getItem(i).getStream().id);
        }
        return ids;
    }

    /**
     * Posts the form body to the stream action named by action, passing the session as the
     * PHPSESSID query parameter.
     */
    private static void post(String session, String action, String form) throws Exception {
        TestSupport.api("POST", "/stream/" + action + "?PHPSESSID=" + session, form);
    }
}
