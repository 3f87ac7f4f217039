/*
 * Exercises the create-stream form of StreamingActivityCV under Robolectric. The tests cover a
 * successful create that moves to the streaming fragment, a failed create that unlocks the form
 * again, and a success callback that arrives after the screen is gone. start() registers one
 * camera with ShadowCamera before building the activity, and tearDown destroys the activity unless
 * a test has already done so.
 */
package level.stream.streamingScreen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pubnub.api.Pubnub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.model.StreamData;
import level.stream.streamingScreen.activities.StreamingActivityCV;

import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class CreateStreamFragmentTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<StreamingActivityCV> controller;

    @After
    public void tearDown() {
        // The isDestroyed check stops a second destroy after a test that destroyed the activity
        // itself.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void createsWithoutLocationOnDone() throws Exception {
        // The access token serves as the PHPSESSID for direct API calls.
        String session = TestSupport.signIn("facebook", "1001").accessToken;
        StreamingActivityCV activity = start();
        EditText title = (EditText) activity.findViewById(R.id.create_stream_title);
        title.setText("No map");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The form locks as soon as Done is pressed, before the server answers.
        assertFalse(title.isEnabled());
        TestSupport.waitFor(() -> TestSupport.streamingFragment(activity) != null);

        JsonObject stream = TestSupport.api("GET", "/stream/" + activity.streamData.id + "?PHPSESSID=" + session, null).getAsJsonObject("data");
        assertEquals("No map", stream.get("title").getAsString());
        // With no location given, the stored stream has no lat, and the location view stays
        // INVISIBLE.
        assertFalse(stream.has("lat"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.streaming_location).getVisibility());
        ((Pubnub) ReflectionHelpers.getField(TestSupport.streamingFragment(activity), "pubnub")).shutdown();
    }

    @Test
    public void unlocksTheFormWhenCreateFails() throws Exception {
        TestSupport.signIn("facebook", "1001");
        StreamingActivityCV activity = start();
        // Stopping the server makes the create request fail; the form must then re-enable the
        // button and the title, hide the progress bar and show the error toast.
        standIn.server.stop();
        View create = activity.findViewById(R.id.create_stream_btn);
        create.performClick();
        TestSupport.waitFor(create::isEnabled);
        assertTrue(activity.findViewById(R.id.create_stream_title).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.create_stream_progress_bar).getVisibility());
        assertEquals("No response from the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoresTheCreatedStreamAfterTheScreenCloses() throws Exception {
        String session = TestSupport.signIn("facebook", "1001").accessToken;
        // Keeps the form fragment, then destroys its activity before a stream is created.
        CreateStreamFragment form = (CreateStreamFragment) start().getSupportFragmentManager().findFragmentById(R.id.streaming_fragment_container);
        controller.pause().stop().destroy();
        String created = TestSupport.api("POST", "/stream/create?PHPSESSID=" + session, "title=Gone").toString();
        // Passes a stream that really exists, with a 200 response, to the form after its activity
        // is destroyed; the test passes if this does not throw.
        form.success(new Gson().fromJson(created, StreamData.class), new Response("", 200, "OK", Collections.emptyList(), null));
    }

    private StreamingActivityCV start() {
        // Camera 0 gets a default CameraInfo, which the activity needs for its preview.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        controller = Robolectric.buildActivity(StreamingActivityCV.class).setup();
        return controller.get();
    }
}
