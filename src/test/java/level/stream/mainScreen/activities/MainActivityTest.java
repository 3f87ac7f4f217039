/*
 * Checks MainActivity's tabs and menu with the seeded Facebook account signed in. The global feed
 * appears first, and each tab swaps the fragment in main_fragment_container. A tap on the tab
 * already shown keeps the same fragment. The menu entries start the streaming screen, or
 * UsersListActivity with a list type.
 */
package level.stream.mainScreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.fragments.FollowedFeedFragment;
import level.stream.mainScreen.fragments.GlobalFeedFragment;
import level.stream.mainScreen.fragments.PeopleFragment;
import level.stream.profileScreen.activity.UsersListActivity;
import level.stream.streamingScreen.activities.StreamingActivityCV;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Saves a server session and the account's id and name, so MainActivity starts as a
        // signed-in user.
        TestSupport.signIn("facebook", "1001");
    }

    @After
    public void tearDown() {
        // The controller is assigned in the test, and destroying it here ends the activity even
        // when an assertion fails.
        controller.pause().stop().destroy();
    }

    @Test
    public void switchesTabsAndOpensMenuScreens() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Fragment changes are applied on the main looper, so waitFor runs it until the expected
        // fragment is in place.
        TestSupport.waitFor(() -> shown(activity) instanceof GlobalFeedFragment);

        activity.findViewById(R.id.main_tab_followed).performClick();
        TestSupport.waitFor(() -> shown(activity) instanceof FollowedFeedFragment);
        Fragment followed = shown(activity);
        activity.findViewById(R.id.main_tab_followed).performClick();
        // A condition that always holds idles the looper exactly once, so any transaction the
        // second tap posted has run before the same-instance check.
        TestSupport.waitFor(() -> true);
        assertSame("a tap on the shown tab keeps it", followed, shown(activity));
        activity.findViewById(R.id.main_tab_people).performClick();
        TestSupport.waitFor(() -> shown(activity) instanceof PeopleFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_go_live);
        assertEquals(StreamingActivityCV.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        int[] menus = {R.id.menu_followers, R.id.menu_following, R.id.menu_blocked};
        // Expected list_type for each entry in menus, in the same order: followers 0, following 1,
        // blocked 3. The -1 default below catches a missing extra.
        int[] types = {0, 1, 3};
        for (int i = 0; i < menus.length; i++) {
            shadowOf(activity).clickMenuItem(menus[i]);
            Intent in = shadowOf(activity).getNextStartedActivity();
            assertEquals(UsersListActivity.class.getName(), in.getComponent().getClassName());
            assertEquals(types[i], in.getIntExtra("list_type", -1));
        }
    }

    private static Fragment shown(MainActivity activity) {
        // The platform FragmentManager is queried, matching the android.app.Fragment type the
        // checks expect.
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}
