/*
 * Runs the whole broadcast flow of the streaming activity. With a GPS fix and the CityGeocoder
 * shadow it fills in the city, then it creates the stream on the server, sends camera frames to
 * the media server, posts a tweet and uploads a thumbnail. After that it reacts to viewer messages
 * published on the stream's channel, switches cameras and closes. setUp signs Bob in with Twitter
 * credentials and registers a back and a front camera. tearDown destroys the activity and shuts
 * down the Pubnub client taken from the streaming fragment, if one was taken. publish, status and
 * get make plain HTTP requests.
 */
package level.stream.streamingScreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pubnub.api.Pubnub;
import com.twitter.sdk.android.core.services.StatusesService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.model.User;
import level.stream.streamingScreen.util.PubnubMessage;
import standin.MediaServer;

/**
 * The Config annotation installs CityGeocoder as the Geocoder shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamingActivityCVTest.CityGeocoder.class)
public class StreamingActivityCVTest {

    /** The host's geocoder: every place is in Springfield. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Ignores the coordinates and max and always returns one address whose locality is
         * Springfield, so the city the activity shows is predictable.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Springfield");
            return Collections.singletonList(address);
        }
    }

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private Pubnub pubnub;
    private ActivityController<StreamingActivityCV> controller;

    @Before
    public void setUp() throws Exception {
        AppUser bob = TestSupport.signIn("twitter", "2002");
        // The Twitter fields on the signed-in AppUser let the activity post a status; its text is
        // read back later from StatusesService.lastStatus.
        bob.twitterUserId = 2002;
        bob.twitterUserName = "bob";
        bob.twitterAccessToken = "token";
        bob.twitterTokenSecret = "secret";
        // Camera 0 keeps the default facing and camera 1 faces front, so each press of change
        // camera alternates between ids 0 and 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // pubnub stays null when the test fails before reading it from the fragment.
        if (pubnub != null) pubnub.shutdown();
    }

    @Test
    public void goesLiveWithViewersAndCloses() throws Exception {
        // A last known GPS fix at 40.5, -3.25 with the provider enabled; the created stream must
        // store lat 40.5.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-3.25);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        StreamingActivityCV activity = start();
        TextView city = (TextView) activity.findViewById(R.id.create_stream_city);
        // The city must be filled in before the title is typed and create is pressed, so the new
        // stream carries it.
        TestSupport.waitFor(() -> "Springfield".equals(city.getText().toString()));
        ((EditText) activity.findViewById(R.id.create_stream_title)).setText("Evening ride");
        activity.findViewById(R.id.create_stream_btn).performClick();
        // Both streamData and the streaming fragment must exist before the stream's id and hash
        // can be read.
        TestSupport.waitFor(() -> activity.streamData != null && TestSupport.streamingFragment(activity) != null);

        int id = activity.streamData.id;
        // Reads the stream back by id with the signed-in session; the data object holds the title,
        // city and coordinates sent on create.
        JsonObject created = TestSupport.api("GET", "/stream/" + id + "?PHPSESSID=" + AppUser.getInstance(activity).accessToken, null).getAsJsonObject("data");
        assertEquals("Evening ride", created.get("title").getAsString());
        assertEquals("Springfield", created.get("city").getAsString());
        assertEquals(40.5, created.get("lat").getAsDouble(), 0);
        // The logged RTMP target is built from the media.server system property, the live path,
        // and the stream hash and id joined by a hyphen.
        assertTrue(TestSupport.logged("Streaming to rtmp://" + System.getProperty("media.server") + "/live/" + activity.streamData.hash + "-" + id));
        Camera back = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = back.getParameters().getPreviewSize();
        // Each buffer is width * height * 3 / 2 bytes, the size of one YUV 4:2:0 frame such as
        // NV21; a 640x480 preview gives 460800 bytes. Exactly three frames are fed, and the media
        // server must count 3.
        for (int i = 0; i < 3; i++) shadowOf(back).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        TestSupport.waitFor(() -> ("Watch Bob live: http://streams.example/" + activity.streamData.hash + "/" + id + ".").equals(StatusesService.lastStatus));
        // The thumbnail URL must answer HTTP 200 once it is uploaded; until then status returns an
        // error code or -1, and the wait keeps polling.
        TestSupport.waitFor(() -> status(activity.streamData.getThumb()) == 200);
        assertEquals("Evening ride", TestSupport.text(activity.findViewById(R.id.streaming_info_title)));
        assertEquals("Springfield", TestSupport.text(activity.findViewById(R.id.streaming_location)));
        assertEquals("Bob", TestSupport.text(activity.findViewById(R.id.streaming_publisher_name)));

        pubnub = ReflectionHelpers.getField(TestSupport.streamingFragment(activity), "pubnub");
        // Messages published before the connect callback would not be received, so the test waits
        // for it in the log first.
        TestSupport.waitFor(() -> TestSupport.logged("Pubnub connect callback"));
        User ann = new User();
        ann.id = 1;
        ann.name = "Ann";
        // A connected message raises the viewer count to 1 and a comment adds one view to the
        // message holder.
        publish(id, PubnubMessage.generateConnectedMessage(ann));
        TextView viewersCount = (TextView) activity.findViewById(R.id.streaming_viewers_count);
        TestSupport.waitFor(() -> "1".equals(TestSupport.text(viewersCount)));
        publish(id, PubnubMessage.generateCommentMessage("Hi Bob", ann));
        ViewGroup messages = (ViewGroup) activity.findViewById(R.id.message_holder);
        TestSupport.waitFor(() -> messages.getChildCount() == 1);
        assertEquals("Hi Bob", TestSupport.text(messages.getChildAt(0).findViewById(R.id.message_user_name)));
        ViewGroup likes = (ViewGroup) activity.findViewById(R.id.likes_holder);
        AtomicBoolean likeShown = new AtomicBoolean();
        // The layout listener records that a like view appeared at any moment, so the check does
        // not depend on it still being in likes_holder when polled.
        likes.getViewTreeObserver().addOnGlobalLayoutListener(() -> { if (likes.getChildCount() > 0) likeShown.set(true); });
        publish(id, PubnubMessage.generateLikeMessage(ann));
        TestSupport.waitFor(likeShown::get);

        RecyclerView viewers = (RecyclerView) activity.findViewById(R.id.viewers_faces);
        // The first viewer face is Ann's, so the click must start PersonActivity with user_id 1;
        // the disconnect that follows brings the count back to 0.
        viewers.getChildAt(0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("user_id", -1));
        publish(id, PubnubMessage.generateDisconnectedMessage(ann));
        TestSupport.waitFor(() -> "0".equals(TestSupport.text(viewersCount)));

        // The first press opens the front camera, id 1, and the second reopens the back camera, id
        // 0.
        activity.findViewById(R.id.streaming_change_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.streaming_change_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The camera is taken before close because closing must release it. The time endpoint's
        // answer, stripped of non-digits, gives a timetoken, so the subscribe below returns only
        // messages published after it, the closed message among them.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        String since = get("http://pubsub.example/time/0").replaceAll("\\D", "");
        activity.findViewById(R.id.streaming_close_btn).performClick();
        assertTrue(activity.isFinishing() && shadowOf(camera).isReleased());
        TestSupport.waitFor(() -> get("http://pubsub.example/v2/subscribe/k/" + id + "/0?tt=" + since).contains("\"closed\""));
        // Exactly one publish session must reach the media server, with the preview's width and
        // height and 3 frames.
        TestSupport.waitFor(() -> standIn.server.publishes().size() == 1);
        MediaServer.Publish published = standIn.server.publishes().get(0);
        assertEquals(size.width + "x" + size.height + ": 3", published.width + "x" + published.height + ": " + published.frames);
        String session = AppUser.getInstance(activity).accessToken;
        // The server marks the stream ended by setting a positive ended value, which is polled for
        // after the close.
        TestSupport.waitFor(() -> TestSupport.api("GET", "/stream/" + id + "?PHPSESSID=" + session, null)
                .getAsJsonObject("data").get("ended").getAsLong() > 0);
    }

    private StreamingActivityCV start() {
        controller = Robolectric.buildActivity(StreamingActivityCV.class).setup();
        return controller.get();
    }

    /** Publishes on the stream's channel as a viewer would. */
    private static void publish(int channel, JSONObject message) throws Exception {
        // URLEncoder turns spaces into '+', which in a URL path would stay a plus sign, so they
        // are replaced with %20; for example "Hi Bob" becomes Hi%20Bob.
        String json = URLEncoder.encode(message.toString(), "UTF-8").replace("+", "%20");
        new URL("http://pubsub.example/publish/k/k/0/" + channel + "/0/" + json).openStream().close();
    }

    /**
     * Returns the HTTP status code, or -1 when the connection fails, so callers can poll without
     * handling exceptions.
     */
    private static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String get(String url) {
        // The \A delimiter makes Scanner return the whole body as one token. Any failure,
        // including an empty body where next throws, yields "".
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }
}
