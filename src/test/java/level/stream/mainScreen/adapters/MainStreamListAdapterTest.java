/*
 * Drives rows of the main screen's global feed by touch. A click on a row's avatar must start the
 * person screen. A leftward swipe reveals the row actions, and delete shows only on the signed-in
 * user's own stream. Share starts an intent that carries a send intent as its EXTRA_INTENT extra,
 * and delete drops the row from the adapter at once and from the server afterwards. tearDown runs
 * the controller through pause, stop and destroy, so the test must assign controller before it
 * ends.
 */
package level.stream.mainScreen.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.fragments.GlobalFeedFragment;

@RunWith(RobolectricTestRunner.class)
public class MainStreamListAdapterTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void swipedRowSharesDeletesOwnStreamAndAvatarOpensProfile() throws Exception {
        String bob = TestSupport.signIn("twitter", "2002").accessToken;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.global_feed_listview) != null);
        ListView list = (ListView) activity.findViewById(R.id.global_feed_listview);
        // Rows are read below with getChildAt, which only returns laid-out views, so the wait is
        // for two child views rather than for the adapter count.
        TestSupport.waitFor(() -> list.getChildCount() >= 2);

        View cleosRow = list.getChildAt(0);
        cleosRow.findViewById(R.id.authorImage).performClick();
        Intent in = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), in.getComponent().getClassName());
        // The first row's author id must reach PersonActivity as the user_id extra; the default of
        // 0 would make a missing extra fail the check.
        assertEquals(3, in.getIntExtra("user_id", 0));
        // This row belongs to another user, so the swipe must show share but keep delete hidden.
        swipe(cleosRow);
        assertEquals(View.VISIBLE, cleosRow.findViewById(R.id.share).getVisibility());
        assertEquals(View.GONE, cleosRow.findViewById(R.id.delete).getVisibility());

        View ownRow = list.getChildAt(1);
        swipe(ownRow);
        ownRow.findViewById(R.id.share).performClick();
        // The started intent wraps the real send intent, which is why it is unpacked from
        // EXTRA_INTENT before its action and text are checked.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://share.example/w/1", send.getStringExtra(Intent.EXTRA_TEXT));
        ownRow.findViewById(R.id.delete).performClick();
        // The count drops to 2 right after the click, before any server answer, so the adapter
        // removes the row itself; the server side is checked by polling the global list until the
        // title is gone.
        assertEquals(2, list.getAdapter().getCount());
        TestSupport.waitFor(() -> !TestSupport.api("POST", "/stream/global?PHPSESSID=" + bob, "offset=0")
                .toString().contains("Morning run"));

        // A later tick keeps the deleted row out while it merges a new stream in.
        TestSupport.api("POST", "/stream/create?PHPSESSID=" + bob, "title=Evening&city=Porto");
        ((GlobalFeedFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment_container)).onLoaderInvoked();
        // Waiting for 3 rows means the tick added stream 4 and kept the deleted stream 1 out; 2
        // and 3 must keep their order below it.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        MainStreamListAdapter adapter = (MainStreamListAdapter) list.getAdapter();
        assertEquals(4, adapter.getItem(0).getStream().id);
        assertEquals(2, adapter.getItem(1).getStream().id);
        assertEquals(3, adapter.getItem(2).getStream().id);
    }

    /**
     * Sends one gesture of down, move and up at y = 20 that travels from x = 200 to x = 60, a
     * 140-pixel drag to the left over 100 ms; every event shares downTime t, so the row sees them
     * as a single gesture.
     */
    private static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 20, 0));
    }
}
