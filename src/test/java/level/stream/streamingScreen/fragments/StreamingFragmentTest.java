/*
 * Tests the broadcaster's StreamingFragment: its ping executor runs only while the screen is
 * resumed, a ping that finds the stream closed shows a dialog that ends the broadcast, and a
 * failed ping is scheduled again. broadcast() opens StreamingActivityCV on a stream created
 * through the API and waits for the fragment. Tests run pingRunnable directly rather than waiting
 * for the schedule. tearDown shuts down the fragment's PubNub client and destroys the activity.
 */
package level.stream.streamingScreen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;

import com.google.gson.Gson;
import com.pubnub.api.Pubnub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import level.stream.TestSupport;
import level.stream.mainScreen.model.Stream;
import level.stream.streamingScreen.activities.StreamingActivityCV;

@RunWith(RobolectricTestRunner.class)
public class StreamingFragmentTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<StreamingActivityCV> controller;
    private StreamingFragment fragment;

    @After
    public void tearDown() throws Exception {
        ((Pubnub) ReflectionHelpers.getField(fragment, "pubnub")).shutdown();
        // Each test must have called broadcast(), since this uses the controller and the fragment
        // that it sets.
        controller.pause().stop().destroy();
    }

    @Test
    public void pingsOnlyInFrontAndEndsStreamOnFalseStatus() throws Exception {
        String session = TestSupport.signIn("twitter", "2002").accessToken;
        // The stream is created through the API first, so that it exists on the server before the
        // screen opens.
        Stream stream = broadcast(TestSupport.api("POST", "/stream/create?PHPSESSID=" + session, "title=Late").get("data").toString());

        // Pausing shuts the ping executor down; after resume the field holds an executor that is
        // not shut down.
        controller.pause();
        assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(fragment, "pingExecutor")).isShutdown());
        controller.resume();
        assertFalse(((ScheduledExecutorService) ReflectionHelpers.getField(fragment, "pingExecutor")).isShutdown());

        fragment.pingRunnable.run();
        // A ping on a live stream only logs its status and opens no dialog.
        TestSupport.waitFor(() -> TestSupport.logged("Ping status OK."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Closing the stream on the server makes the next ping report that it is not live.
        TestSupport.api("POST", "/stream/close?PHPSESSID=" + session, "id=" + stream.id);
        fragment.pingRunnable.run();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("the stream is not live", shadowOf(dialog).getMessage().toString());
        // Keeps the camera before the click, so its release can be checked after the activity
        // finishes.
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so that finishing and the camera release happen
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing() && shadowOf(camera).isReleased());
    }

    @Test
    public void pingsAgainAfterANetworkError() throws Exception {
        String session = TestSupport.signIn("twitter", "2002").accessToken;
        String stream = TestSupport.api("POST", "/stream/create?PHPSESSID=" + session, "title=Offline").get("data").toString();
        // The server is stopped before the screen opens, so every ping fails with a network error.
        standIn.server.stop();
        broadcast(stream);
        ((ScheduledExecutorService) ReflectionHelpers.getField(fragment, "pingExecutor")).shutdownNow();
        // A fresh one-thread executor replaces the fragment's own, so the only queued task can be
        // the ping that the failed run schedules again.
        ScheduledThreadPoolExecutor pings = new ScheduledThreadPoolExecutor(1);
        ReflectionHelpers.setField(fragment, "pingExecutor", pings);
        fragment.pingRunnable.run();
        TestSupport.waitFor(() -> pings.getQueue().size() == 1);
    }

    /** Opens the broadcaster's screen on the given stream (JSON), as CreateStreamFragment does. */
    private Stream broadcast(String json) throws Exception {
        // A default CameraInfo registered as camera 0 gives the activity a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        controller = Robolectric.buildActivity(StreamingActivityCV.class).setup();
        StreamingActivityCV activity = controller.get();
        activity.streamData = new Gson().fromJson(json, Stream.class);
        // The id comes from the parsed stream, so the fragment works on the stream that the server
        // created.
        activity.moveToStreamingFragment(activity.streamData.id);
        TestSupport.waitFor(() -> TestSupport.streamingFragment(activity) != null);
        fragment = TestSupport.streamingFragment(activity);
        return activity.streamData;
    }
}
