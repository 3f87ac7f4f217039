/*
 * Checks the followed feed tab. It must list only streams by users the signed-in user follows. A
 * loader tick must merge a new stream on top by id while the existing rows keep their order. A
 * refresh that fails because the server is stopped must still clear the spinner. The activity is
 * built inside the test and torn down through its controller in tearDown.
 */
package level.stream.mainScreen.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.mainScreen.adapters.MainStreamListAdapter;

@RunWith(RobolectricTestRunner.class)
public class FollowedFeedFragmentTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listsOnlyStreamsOfFollowedUsers() throws Exception {
        // Cleo follows Bob only; her own live stream 2 stays out.
        TestSupport.signIn("facebook", "1003");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The tab view is awaited before the click so the click never lands on a view that is not
        // yet there.
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.main_tab_followed) != null);
        controller.get().findViewById(R.id.main_tab_followed).performClick();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.followed_feed_listview) != null);
        ListView list = (ListView) controller.get().findViewById(R.id.followed_feed_listview);
        // Waits for the first answer to arrive, then asserts the exact count and order, stream 1
        // before stream 3.
        TestSupport.waitFor(() -> list.getCount() > 0);
        MainStreamListAdapter adapter = (MainStreamListAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.getItem(0).getStream().id);
        assertEquals(3, adapter.getItem(1).getStream().id);

        // A tick merges by id: Bob's new stream 4 goes on top, streams 1 and 3 stay in place.
        FollowedFeedFragment feed = (FollowedFeedFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_fragment_container);
        // The new stream is created with Bob's session, so it counts as a followed user's stream,
        // and the assertion below expects it to take id 4.
        TestSupport.api("POST", "/stream/create?PHPSESSID=" + TestSupport.session("twitter", "2002"), "title=New&city=Porto");
        feed.onLoaderInvoked();
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals("4 1 3", adapter.getItem(0).getStream().id + " " + adapter.getItem(1).getStream().id + " "
                + adapter.getItem(2).getStream().id);

        // A refresh that cannot reach the server stops its spinner.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) controller.get().findViewById(R.id.followed_feed_swipe_refresh);
        // With the server stopped, the refresh request fails. The spinner is set on by hand first,
        // so the wait passes only if the failure path turns it off.
        standIn.server.stop();
        swipe.setRefreshing(true);
        feed.onRefresh();
        TestSupport.waitFor(() -> !swipe.isRefreshing());
    }
}
