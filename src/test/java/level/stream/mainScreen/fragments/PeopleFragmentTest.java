package level.stream.mainScreen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.adapters.PeopleAdapter;
import level.stream.mainScreen.listEntryItems.peopleItems.FeaturedSectionItem;
import level.stream.mainScreen.listEntryItems.peopleItems.TopSectionItem;
import level.stream.mainScreen.listEntryItems.peopleItems.UserItem;
import level.stream.util.EndlessListener;

@RunWith(RobolectricTestRunner.class)
public class PeopleFragmentTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private MainActivity main;
    private ListView list;
    private PeopleAdapter adapter;

    @Test
    public void listsPagesSearchesFollowsAndOpensPeople() throws Exception {
        for (int i = 4; i <= 14; i++) TestSupport.session("facebook", "90" + i); // users 4..14
        openPeople();
        // Top: Bob, Cleo, users 4..11 (page 0 holds 10); featured: Bob and Cleo, live.
        assertTrue(adapter.getItem(0) instanceof TopSectionItem);
        assertEquals("Bob", user(1));
        assertTrue(adapter.getItem(11) instanceof FeaturedSectionItem);
        assertEquals("Cleo", user(13));

        scrollToEnd(17); // page 1: users 12..14
        assertEquals(14, ((UserItem) adapter.getItem(16)).getUser().id);

        EditText search = (EditText) main.findViewById(R.id.people_search_bar);
        search.setText("cle");
        TestSupport.waitFor(() -> adapter.getCount() == 1 && "Cleo".equals(user(0)) && pagedToEnd());
        search.setText("");
        // The default list is back (its page 1 may already follow, as its end is in sight).
        TestSupport.waitFor(() -> adapter.getCount() >= 14 && adapter.getItem(0) instanceof TopSectionItem);
        scrollToEnd(17); // pages the default list again, not the cleared search

        assertTrue(!((UserItem) adapter.getItem(3)).getUser().isFollowed);
        adapter.getView(3, null, list).findViewById(R.id.people_row_following_indicator).performClick();
        TestSupport.waitFor(() -> ((UserItem) adapter.getItem(3)).getUser().isFollowed); // page 0 again

        list.performItemClick(null, 0, 0); // a header opens nothing
        list.performItemClick(null, adapter.getCount(), 0); // nor does the loading footer
        assertNull(shadowOf(main).getNextStartedActivity());
        list.performItemClick(null, 2, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("user_id", -1));
    }

    @Test
    public void addsSectionHeadersOnlyForUsers() throws Exception {
        TestSupport.api("POST", "/stream/close?PHPSESSID=" + TestSupport.session("twitter", "2002"), "id=1");
        TestSupport.api("POST", "/stream/close?PHPSESSID=" + TestSupport.session("facebook", "1003"), "id=2");
        openPeople();
        // Nobody is live: a top header with Bob and Cleo, no featured header.
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof TopSectionItem);
        assertEquals("Cleo", user(2));
    }

    /** Signs in as Ann, opens the People tab and waits for its first page. */
    private void openPeople() throws Exception {
        TestSupport.signIn("facebook", "1001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.main_fragment_container) != null);
        main.findViewById(R.id.main_tab_people).performClick();
        TestSupport.waitFor(() -> {
            list = (ListView) main.findViewById(R.id.people_listview);
            return list != null && list.getAdapter() instanceof HeaderViewListAdapter && list.getCount() > 1;
        });
        adapter = (PeopleAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Scrolls down until the list holds the rows and its empty last page has come in. */
    private void scrollToEnd(int rows) throws Exception {
        list.setSelection(list.getCount() - 1);
        TestSupport.waitFor(() -> adapter.getCount() == rows && pagedToEnd());
    }

    /** No answer is outstanding that could still change the list: its empty last page is in. */
    private boolean pagedToEnd() {
        EndlessListener paging = ((PeopleFragment) main.getFragmentManager()
                .findFragmentById(R.id.main_fragment_container)).endlessListener;
        return !(Boolean) ReflectionHelpers.getField(paging, "hasMore");
    }

    private String user(int position) {
        return ((UserItem) adapter.getItem(position)).getUser().name;
    }
}
