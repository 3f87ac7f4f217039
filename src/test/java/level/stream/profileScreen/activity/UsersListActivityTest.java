/*
 * Checks the users list screen for the three list types chosen by the list_type extra. Followers
 * page in as the list scrolls, a row's follow toggle follows back and the list reloads, and a row
 * click starts the person screen. Following rows show the toggle and blocked rows hide it. open
 * builds a fresh activity for each type, unwraps the adapter from the header wrapper, waits for
 * the expected row count and checks the action bar title.
 */
package level.stream.profileScreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.profileScreen.adapters.UsersAdapter;

@RunWith(RobolectricTestRunner.class)
public class UsersListActivityTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private UsersListActivity screen;
    private ListView list;
    private UsersAdapter adapter;

    @Test
    public void listsPagesTogglesAndOpensOwnUsers() throws Exception {
        // Users 4 to 24 follow Ann, 21 in all, each through its own session, which gives three
        // pages: 10, 10 and 1.
        for (int i = 4; i <= 24; i++) { // users 4..24 follow Ann
            TestSupport.api("POST", "/social/follow?PHPSESSID=" + TestSupport.session("facebook", "90" + i), "id=1");
        }
        String ann = TestSupport.signIn("facebook", "1001").accessToken;
        // Ann blocks user 2, who later must be the only row of the blocked list.
        TestSupport.api("POST", "/social/block?PHPSESSID=" + ann, "id=2");

        // Page 0 (users 4..13) reaches the end of the screen, so page 1 is appended at once.
        open(UsersListActivity.FOLLOWERS, "Followers", 20);
        // With 20 rows loaded, selecting the last one brings the end into view and fetches the
        // last page, which holds only user 24.
        list.setSelection(19);
        TestSupport.waitFor(() -> adapter.getCount() == 21); // page 2: user 24
        assertEquals(24, adapter.getItem(20).id);
        // The toggle on row 0 follows user 4 back; the list reloads from page 0, so row 0 is read
        // again until it reports isFollowed. The following list below counts 3 only because of
        // this follow.
        adapter.getView(0, null, list).findViewById(R.id.row_user_following_indicator).performClick();
        TestSupport.waitFor(() -> adapter.getCount() > 0 && adapter.getItem(0).isFollowed); // page 0 again
        // Page 0 starts at user 4, so position 1 is user 5.
        list.performItemClick(null, 1, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(5, profile.getIntExtra("user_id", -1));
        // A position equal to the adapter count is past the last user, which is the list's footer;
        // clicking it must start no activity.
        list.performItemClick(null, adapter.getCount(), 0); // the loading footer opens nothing
        assertNull(shadowOf(screen).getNextStartedActivity());

        open(UsersListActivity.FOLLOWING, "Following", 3); // Bob, Cleo and now user 4
        assertEquals(View.VISIBLE, toggle());
        open(UsersListActivity.BLOCKED, "Blocked", 1);
        assertEquals("Bob", adapter.getItem(0).name);
        assertEquals(View.GONE, toggle());
    }

    private void open(int type, String title, int rows) throws Exception {
        screen = Robolectric.buildActivity(UsersListActivity.class,
                new Intent().putExtra("list_type", type)).setup().get();
        list = (ListView) screen.findViewById(R.id.users_listview);
        adapter = (UsersAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.waitFor(() -> adapter.getCount() == rows);
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
    }

    /**
     * Builds row 0 fresh and returns the visibility of its follow toggle.
     */
    private int toggle() {
        return adapter.getView(0, null, list).findViewById(R.id.row_user_following_indicator).getVisibility();
    }
}
