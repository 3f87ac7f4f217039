/*
 * Checks PersonActivity against the seeded server for user 2, Bob, viewed by the signed-in Ann.
 * The test covers the counters, the live indicator, and the follow and block toggles. It also
 * covers the recent, followers and following sections, which share one expanded list, plus
 * follower paging and closing the card. A second test stops the server and checks that section
 * taps do nothing while the user could not be fetched.
 */
package level.stream.mainScreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowToast;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.adapters.FollowsAdapter;
import level.stream.streamingScreen.activities.ViewStreamActivity;

@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private PersonActivity card;

    @Test
    public void showsCardActsAndListsSections() throws Exception {
        // The seeded uid is "90" plus i, so 904 to 9014: eleven new followers of id 2.
        for (int i = 4; i <= 14; i++) { // users 4..14 follow Bob
            TestSupport.api("POST", "/social/follow?PHPSESSID=" + TestSupport.session("facebook", "90" + i), "id=2");
        }
        // Bob, through his Twitter account 2002, follows Ann, so his following counter is 1 and
        // his following section lists user 1.
        TestSupport.api("POST", "/social/follow?PHPSESSID=" + TestSupport.session("twitter", "2002"), "id=1");
        // Signing in last makes Ann the viewer of the card.
        TestSupport.signIn("facebook", "1001");
        card = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("user_id", 2)).setup().get();
        TestSupport.waitFor(() -> "Bob".equals(text(R.id.person_name)));
        // The 13 followers are the eleven added above plus two from the seed.
        assertEquals("4 Runner 1 13 1", text(R.id.person_likes) + " " + text(R.id.person_description) + " "
                + text(R.id.person_recent_counter) + " " + text(R.id.person_followers_counter) + " "
                + text(R.id.person_following_counter));
        assertEquals(View.VISIBLE, card.findViewById(R.id.person_live_indicator).getVisibility());
        // Ann already follows Bob, so the follow button reads Unfollow.
        assertEquals("Unfollow Block", text(R.id.person_follow_btn) + " " + text(R.id.person_block_btn));

        card.findViewById(R.id.person_follow_btn).performClick();
        // Unfollowing drops the follower count from 13 to 12 and turns the label to Follow.
        TestSupport.waitFor(() -> "Follow".equals(text(R.id.person_follow_btn)) && "12".equals(text(R.id.person_followers_counter)));
        card.findViewById(R.id.person_block_btn).performClick();
        TestSupport.waitFor(() -> "Unblock".equals(text(R.id.person_block_btn)));

        ListView list = (ListView) card.findViewById(R.id.person_expanded_card_list);
        card.findViewById(R.id.person_recent_holder).performClick();
        TestSupport.waitFor(() -> list.getCount() == 2); // City walk and the loading footer
        assertEquals(View.VISIBLE, card.findViewById(R.id.person_expanded_recent_triangle).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).getVisibility()); // nothing loads
        // Row 0 is the recent stream. The intent carries its id 3, the recent flag and the
        // screenshot URL.
        list.performItemClick(null, 0, 0);
        Intent watch = shadowOf(card).getNextStartedActivity();
        assertEquals(ViewStreamActivity.class.getName(), watch.getComponent().getClassName());
        assertTrue(watch.getBooleanExtra("is_recent", false));
        assertEquals(3, watch.getIntExtra("stream_id", -1));
        assertEquals("http://stream-images.example/2-3-screenshot.jpg", watch.getStringExtra("thimb_url"));

        card.findViewById(R.id.person_expanded_followers_holder).performClick();
        // Bob now has 12 followers. The first page shows ten of them, and with the footer that
        // makes 11 rows.
        TestSupport.waitFor(() -> list.getCount() == 11);
        assertEquals(View.VISIBLE, card.findViewById(R.id.person_expanded_followers_triangle).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.person_expanded_recent_triangle).getVisibility());
        // Selecting row 10 brings the footer into view, so the list asks for the next page.
        list.setSelection(10);
        // Page 1 brings the other two followers: 12 rows plus the footer makes 13.
        TestSupport.waitFor(() -> list.getCount() == 13); // page 1: two more followers
        assertTrue(list.getFirstVisiblePosition() > 0); // still where the user scrolled to
        FollowsAdapter followers = (FollowsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Following the follower in row 1 makes the section reload from the first page. The count
        // goes back to 11, and row 1 shows as followed.
        followers.getView(1, null, list).findViewById(R.id.follows_button).performClick();
        TestSupport.waitFor(() -> list.getCount() == 11 && followers.getItem(1).isFollowed);

        card.findViewById(R.id.person_expanded_following_holder).performClick();
        // The same adapter now holds the following list: Ann (id 1) alone plus the footer.
        TestSupport.waitFor(() -> list.getCount() == 2 && followers.getItem(0).id == 1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.person_expanded_following_triangle).getVisibility());
        // Ann's own row offers no follow button.
        assertEquals(View.GONE, followers.getView(0, null, list).findViewById(R.id.follows_button).getVisibility());

        card.findViewById(R.id.close_person_card).performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void ignoresSectionTapsWhileTheUserIsNotFetched() throws Exception {
        TestSupport.signIn("facebook", "1001");
        // With the server stopped the user fetch fails, and the failure is shown as a toast.
        standIn.server.stop();
        card = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("user_id", 2)).setup().get();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null); // the fetch failed
        card.findViewById(R.id.person_followers_holder).performClick();
        // The card stays visible, so the tap did not open an expanded section.
        assertEquals(View.VISIBLE, card.findViewById(R.id.person_card_holder).getVisibility());
    }

    private String text(int id) {
        return TestSupport.text(card.findViewById(id));
    }
}
