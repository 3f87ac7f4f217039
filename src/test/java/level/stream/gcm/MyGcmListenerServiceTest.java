/*
 * Checks how MyGcmListenerService turns push messages into notifications. Messages whose uni-rcpt
 * matches the signed-in user's id become notifications, keyed by the stream id; the one for
 * another user is dropped. Tapping a notification opens ViewStreamActivity with the stream id and
 * the recent flag.
 */
package level.stream.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import level.stream.TestSupport;
import level.stream.streamingScreen.activities.ViewStreamActivity;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    @Before
    public void setUp() {
        // The id is set only on the cached AppUser, not saved; the service sees it because
        // getInstance keeps returning that instance until resetUser.
        TestSupport.savedUser().id = 1;
    }

    @Test
    public void notifiesOnlyTheSignedInUserAndOpensTheStream() {
        // The arguments are recipient, type, stream id and recent flag. 42 is type 1 and flagged
        // recent, 43 is type 0, and 44 is addressed to user 2, so it must not appear.
        push("1", "1", "42", "1");
        push("1", "0", "43", "0");
        push("2", "1", "44", "0");
        ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("none for another user", 2, manager.size());

        Notification live = manager.getNotification(42);
        assertEquals("Ann is live", shadowOf(live).getContentText());
        Intent open = shadowOf(live.contentIntent).getSavedIntent();
        assertEquals(ViewStreamActivity.class.getName(), open.getComponent().getClassName());
        // The extras come from uni-id 42 and uni-is-recent "1" of the first push.
        assertEquals(42, open.getIntExtra("stream_id", 0));
        assertTrue(open.getBooleanExtra("is_recent", false));
        assertEquals("Ann shared a stream", shadowOf(manager.getNotification(43)).getContentText());
    }

    /** Delivers a push message as Play services would. */
    private static void push(String rcpt, String type, String streamId, String isRecent) {
        Intent message = new Intent().putExtra("uni-rcpt", rcpt).putExtra("uni-type", type)
                .putExtra("uni-name", "Ann").putExtra("uni-id", streamId).putExtra("uni-is-recent", isRecent);
        // The checks run right after this returns without waiting, so each notification must be
        // posted within startCommand.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }
}
