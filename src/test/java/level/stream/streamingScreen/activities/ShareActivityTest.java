/*
 * Checks that the share screen pushes only to the followers picked in its list. It is started for
 * stream 2 with Bob signed in, and pushes sent to the rule's server are read back from
 * standIn.server.pushes().
 */
package level.stream.streamingScreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import level.stream.R;
import level.stream.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Test
    public void sharesWithThePickedFollowersOnly() throws Exception {
        TestSupport.signIn("twitter", "2002");
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("stream_id", 2)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.share_users_listview);
        // Waits for both the adapter count and the laid-out children, so the item clicks below
        // reach rows that exist.
        TestSupport.waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);

        // Pressing share with nobody picked must send no push and keep the screen open. The main
        // looper is idled first so any work posted by the click has run before the checks.
        a.findViewById(R.id.share_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, standIn.server.pushes().size());
        assertFalse(a.isFinishing());

        // Clicking row 1 twice picks it and unpicks it, which leaves only row 0 picked.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(1);
        a.findViewById(R.id.share_button).performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(1, standIn.server.pushes().size());
        Map<String, String> push = standIn.server.pushes().get(0);
        // The single push must name recipient 1 and stream 2, and its type field must be "0".
        assertEquals("1", push.get("uni-rcpt"));
        assertEquals("2", push.get("uni-id"));
        assertEquals("0", push.get("uni-type"));
    }
}
