package level.stream.streamingScreen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import org.robolectric.util.ReflectionHelpers;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.streamingScreen.activities.StreamingActivityCV;

@RunWith(RobolectricTestRunner.class)
public class CreateStreamFragmentTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private ActivityController<StreamingActivityCV> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void createsWithoutLocationOnDone() throws Exception {
        String session = TestSupport.signIn("facebook", "1001").accessToken;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        controller = Robolectric.buildActivity(StreamingActivityCV.class).setup();
        StreamingActivityCV activity = controller.get();
        EditText title = (EditText) activity.findViewById(R.id.create_stream_title);
        title.setText("No map");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(title.isEnabled());
        TestSupport.waitFor(() -> TestSupport.streamingFragment(activity) != null);

        JsonObject stream = TestSupport.api("GET", "/stream/" + activity.streamData.id + "?PHPSESSID=" + session, null).getAsJsonObject("data");
        assertEquals("No map", stream.get("title").getAsString());
        assertFalse(stream.has("lat"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.streaming_location).getVisibility());
        ((Pubnub) ReflectionHelpers.getField(TestSupport.streamingFragment(activity), "pubnub")).shutdown();
    }
}
