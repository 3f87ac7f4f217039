/*
 * Drives ViewStreamActivity under Robolectric, checking the viewer's side of a stream: playback,
 * chat, likes, the viewer count and strip, the info panel, reporting, sharing and messages from
 * the broadcaster. Each test signs a user in and opens the activity through open(), which first
 * registers a media length for the stream URL with ShadowMediaPlayer. The test then acts on views
 * and polls with TestSupport.waitFor until the expected state appears. A second PubNub client made
 * by listen() records every message on the channel into heard, so a test can see what the screen
 * publishes and can also publish as another user. tearDown shuts down that client and the
 * activity's own client.
 */
package level.stream.streamingScreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.model.User;
import level.stream.streamingScreen.adapter.ViewersRecycleViewAdapter;
import level.stream.streamingScreen.util.PubnubMessage;

/**
 * Robolectric's runner supplies the Android framework, so the media player, dialogs and the main
 * looper are shadows that the tests query through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewStreamActivityTest {

    /** A phone at 3x density: its 24dp status bar and 48dp navigation bar are left out of the app's frame. */
    @Implements(Display.class)
    public static class SystemBars extends ShadowDisplay {
        /**
         * Reports an app rectangle 72 px shorter at the top and 144 px shorter at the bottom; on a
         * screen 1920 px high it spans 72 to 1776, or 1704 px.
         */
        @Implementation
        protected void getRectSize(Rect outRect) {
            // The size comes from the application's resources, so it follows the qualifiers set by
            // the test's @Config.
            DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            outRect.set(0, 72, screen.widthPixels, screen.heightPixels - 144);
        }
    }

    /**
     * The tests use this rule's server: stop() makes later requests fail, and pushes() returns the
     * notifications sent when a stream is shared.
     */
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    /**
     * Created only by listen(), so it stays null in tests that never listen, and tearDown checks
     * for that.
     */
    private Pubnub other;
    /**
     * Set by open(); it stays null if a test fails before opening the activity.
     */
    private ActivityController<ViewStreamActivity> controller;
    /**
     * Copy-on-write because the PubNub callback adds messages while heard() may be iterating the
     * list from a waitFor predicate.
     */
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Both clients are shut down so that their subscriptions do not carry over into the next
        // test.
        if (other != null) other.shutdown();
        // The activity's client is private, so it is read by reflection; it may be null if the
        // activity never created one.
        Pubnub own = controller == null ? null : ReflectionHelpers.getField(controller.get(), "pubnub");
        if (own != null) own.shutdown();
    }

    /**
     * Covers the whole visit to live stream 1: joining, commenting, liking, the viewer count
     * following connect and disconnect messages, the viewer strip, the info panel, and closing.
     */
    @Test
    public void watchesLiveStreamWithChatLikesViewersAndInfo() throws Exception {
        TestSupport.signIn("facebook", "1001");
        // Subscribes before the activity opens, so the connected message it publishes on start is
        // not missed.
        listen("1");
        ViewStreamActivity a = open(1, false, "rtsp://stream.example:1935/live/a1b2c3d4-1");
        // The screenshot is hidden once playback starts, so its GONE state marks when it is safe
        // to check the player.
        TestSupport.waitFor(() -> a.findViewById(R.id.stream_screenshot).getVisibility() == View.GONE);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).isPlaying());
        TestSupport.waitFor(() -> heard("connected", "Ann"));
        // Joining is also recorded on the server: the stream then reports 1 viewer.
        assertEquals(1, stream("1").get("viewers").getAsInt());

        EditText field = (EditText) a.findViewById(R.id.streaming_comment_field);
        field.setText("Hello");
        // The Done action sends the comment; the test expects it both on the channel and as a chat
        // row carrying the viewer's name.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor(() -> heard("comment", "Ann") && chatShows(a, "Ann", "Hello"));
        ViewGroup likes = (ViewGroup) a.findViewById(R.id.likes_holder);
        AtomicBoolean likeShown = new AtomicBoolean();
        // A like view is added and then removed after its animation, so this listener records that
        // one was ever shown; polling the child count alone could miss the short window.
        likes.getViewTreeObserver().addOnGlobalLayoutListener(() -> { if (likes.getChildCount() > 0) likeShown.set(true); });
        // A tap on the video area sends a like.
        a.findViewById(R.id.streaming_surface_view_holder).performClick();
        TestSupport.waitFor(() -> heard("like", "Ann") && likeShown.get() && likes.getChildCount() == 0); // gone once animated

        TextView count = (TextView) a.findViewById(R.id.streaming_viewers_count);
        // The count is read from the screen and not assumed, and each published message is checked
        // as a change of one from it.
        int before = Integer.parseInt(count.getText().toString());
        User bob = bob();
        // Publishes as user 2: connected raises the shown count by one, and the disconnected
        // message below brings it back.
        other.publish("1", PubnubMessage.generateConnectedMessage(bob), new Callback() { });
        TestSupport.waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        other.publish("1", PubnubMessage.generateDisconnectedMessage(bob), new Callback() { });
        TestSupport.waitFor(() -> count.getText().toString().equals(String.valueOf(before)));

        // Opening the strip loads the viewers; the list is expected to hold one entry, id 1, and
        // tapping that face starts an activity with user_id 1.
        a.findViewById(R.id.streaming_viewers_count_holder).performClick();
        ViewersRecycleViewAdapter viewers = viewers(a);
        TestSupport.waitFor(() -> viewers.getItemCount() == 1 && viewers.getItem(0).id == 1);
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.viewers_faces);
        assertEquals(View.VISIBLE, strip.getVisibility());
        TestSupport.waitFor(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));

        // The info panel shows the stream's title, location and publisher; tapping the avatar
        // opens PersonActivity for publisher 2 with hide_status_bar set.
        a.findViewById(R.id.streaming_info_btn).performClick();
        assertEquals("Morning run", TestSupport.text(a.findViewById(R.id.streaming_info_title)));
        assertEquals("Lisbon", TestSupport.text(a.findViewById(R.id.streaming_location)));
        assertEquals("Bob", TestSupport.text(a.findViewById(R.id.streaming_publisher_name)));
        a.findViewById(R.id.streaming_avatar).performClick();
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(2, person.getIntExtra("user_id", 0));
        assertTrue(person.getBooleanExtra("hide_status_bar", false));

        a.findViewById(R.id.streaming_surface_view_holder).performClick();
        // The close button finishes the activity at once and publishes disconnected; the server's
        // viewer count reaches 0 only after destroy, and the stream stores 1 like even though the
        // video area was tapped twice.
        a.findViewById(R.id.streaming_close_btn).performClick();
        assertTrue(a.isFinishing());
        TestSupport.waitFor(() -> heard("disconnected", "Ann"));
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> stream("1").get("viewers").getAsInt() == 0);
        assertEquals(1, stream("1").get("likes").getAsInt());
    }

    /**
     * Covers a recorded stream: the player waits for the play button, and after play the viewer
     * strip lists the recent viewers, led by user 3.
     */
    @Test
    public void playsRecordedStreamOnPlayAndListsRecentViewers() throws Exception {
        TestSupport.signIn("facebook", "1001");
        // A third account joins stream 3 and leaves it on the server, which makes it a recent
        // viewer of that stream.
        String cleo = "?PHPSESSID=" + TestSupport.session("facebook", "1003");
        TestSupport.api("POST", "/stream/join" + cleo, "id=3");
        TestSupport.api("POST", "/stream/leave" + cleo, "id=3&likes=0");
        String thumb = "http://stream-images.example/2-3-screenshot.jpg";
        // Uploads a 4x4 JPEG to the thumbnail URL and expects status 200, so that Picasso has an
        // image to load into the screenshot view.
        HttpURLConnection put = (HttpURLConnection) new URL(thumb).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, put.getOutputStream());
        assertEquals(200, put.getResponseCode());
        ViewStreamActivity a = open(new Intent().putExtra("stream_id", 3).putExtra("is_recent", true)
                .putExtra("thimb_url", thumb), "http://s3.amazonaws.com/media-bucket/c9d0e1f2-3.mp4");
        // For a recent stream, the viewers and info sections start hidden.
        assertEquals(View.GONE, a.findViewById(R.id.view_stream_viewers_holder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.view_stream_info_sections_holder).getVisibility());
        ImageView screenshot = (ImageView) a.findViewById(R.id.stream_screenshot);
        View play = a.findViewById(R.id.streaming_play_btn);
        TestSupport.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100)); // Picasso delivers in timed batches
            return play.getVisibility() == View.VISIBLE && screenshot.getDrawable() != null;
        });
        // The player must not start before play is tapped.
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).isPlaying());

        play.performClick();
        TestSupport.waitFor(() -> screenshot.getVisibility() == View.GONE);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_stream_viewers_holder).getVisibility());
        ViewersRecycleViewAdapter viewers = viewers(a);
        // Two viewers are expected, with the account that joined earlier listed first.
        TestSupport.waitFor(() -> viewers.getItemCount() == 2 && viewers.getItem(0).id == 3);
    }

    /**
     * Cancelling the report dialog leaves the screen open; confirming it finishes the activity,
     * ends the player and unsubscribes from every channel.
     */
    @Test
    public void reportAsksToConfirmAndClosesTheScreen() throws Exception {
        TestSupport.signIn("facebook", "1001");
        ViewStreamActivity a = open(1, false, "rtsp://stream.example:1935/live/a1b2c3d4-1");
        // The info button appears only once the stream has loaded, so the test waits for it before
        // tapping.
        TestSupport.waitFor(() -> a.findViewById(R.id.streaming_info_btn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.streaming_info_btn).performClick();
        a.findViewById(R.id.streaming_report_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any work the dismissal posted before checking that the activity did not start to
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());

        a.findViewById(R.id.streaming_report_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing);
        // Keeps a reference to the player so that its state can be checked after destroy.
        MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, ((Pubnub) ReflectionHelpers.getField(a, "pubnub")).getSubscribedChannelsArray().length);
    }

    /**
     * With the xxhdpi qualifier and SystemBars, the app frame leaves out the system bars, and a
     * tap must still send a like.
     */
    @Test
    @Config(qualifiers = "xxhdpi", shadows = SystemBars.class)
    public void tapSendsLikeOnPhoneWithSystemBars() throws Exception {
        TestSupport.signIn("facebook", "1001");
        listen("1");
        ViewStreamActivity a = open(1, false, "rtsp://stream.example:1935/live/a1b2c3d4-1");
        TestSupport.waitFor(() -> heard("connected", "Ann"));
        a.findViewById(R.id.streaming_surface_view_holder).performClick();
        TestSupport.waitFor(() -> heard("like", "Ann"));
    }

    @Test
    public void commentsQueuedDuringAnAppearShowInArrivalOrder() throws Exception {
        // An empty intent and an empty URL give a screen with no stream, so only the local chat
        // queue is exercised.
        ViewStreamActivity a = open(new Intent(), "");
        String[] texts = {"one", "two", "three"};
        for (String text : texts) a.onCommentReceived(text, bob()); // the 2nd and 3rd wait for the 1st to appear
        ViewGroup stack = (ViewGroup) a.findViewById(R.id.message_holder);
        TestSupport.waitFor(() -> stack.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Each row holds the comment text in message_user_name; rows must appear in the order
            // the comments were received.
            assertEquals(texts[i], TestSupport.text(stack.getChildAt(i).findViewById(R.id.message_user_name)));
        }
    }

    /**
     * Sharing offers two choices: the first sends a push to each follower, and the second opens
     * ShareActivity.
     */
    @Test
    public void sharesToAllFollowersOrOpensThePicker() throws Exception {
        TestSupport.signIn("twitter", "2002");
        ViewStreamActivity a = open(2, false, "rtsp://stream.example:1935/live/e5f6a7b8-2");
        TestSupport.waitFor(() -> a.findViewById(R.id.streaming_info_btn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.streaming_info_btn).performClick();
        a.findViewById(R.id.streaming_share_btn).performClick();
        // The first item sends two pushes, each of type 0 for stream 2, addressed to users 1 and
        // then 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> standIn.server.pushes().size() == 2);
        for (Map<String, String> push : standIn.server.pushes()) {
            assertEquals("0", push.get("uni-type"));
            assertEquals("2", push.get("uni-id"));
        }
        assertEquals("1", standIn.server.pushes().get(0).get("uni-rcpt"));
        assertEquals("3", standIn.server.pushes().get(1).get("uni-rcpt"));

        a.findViewById(R.id.streaming_share_btn).performClick();
        // The second item starts ShareActivity with stream_id 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("stream_id", 0));
    }

    /**
     * Messages from the broadcaster: blocked and closed each bring up a titled dialog, and
     * confirming closed finishes the screen.
     */
    @Test
    public void broadcasterMessagesShowDialogsAndCountStaysAtZero() throws Exception {
        TestSupport.signIn("facebook", "1001");
        listen("1");
        ViewStreamActivity a = open(1, false, "rtsp://stream.example:1935/live/a1b2c3d4-1");
        ViewersRecycleViewAdapter viewers = viewers(a);
        // The predicate waits for the join, for the stream to load, and for the strip to be either
        // empty or not led by an entry with id -1.
        TestSupport.waitFor(() -> heard("connected", "Ann") && ReflectionHelpers.getField(a, "stream") != null
                && (viewers.getItemCount() == 0 || viewers.getItem(0).id != -1));
        User bob = bob();
        // Three disconnects arrive with no matching connect; the shown count is expected to stay
        // at 0 and not drop below it.
        for (int i = 0; i < 3; i++) {
            other.publish("1", PubnubMessage.generateDisconnectedMessage(bob), new Callback() { });
        }
        // A blocked message is written as raw JSON and sent with the same sender shape that the
        // PubnubMessage helpers use.
        other.publish("1", new JSONObject("{\"type\":\"blocked\",\"sender\":{\"id\":2,\"name\":\"Bob\"}}"), new Callback() { });
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.stream_blocked_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("0", TestSupport.text(a.findViewById(R.id.streaming_viewers_count)));

        other.publish("1", PubnubMessage.generateClosedMessage(bob), new Callback() { });
        TestSupport.waitFor(() -> a.getString(R.string.stream_closed_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Confirming the closed dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing);
    }

    /**
     * Eleven accounts join stream 1 on the server before the viewer opens it; the strip is
     * expected to end with 12 entries.
     */
    @Test
    public void viewersStripPagesOn() throws Exception {
        for (int i = 0; i < 11; i++) {
            TestSupport.api("POST", "/stream/join?PHPSESSID=" + TestSupport.session("facebook", "90" + i), "id=1");
        }
        TestSupport.signIn("facebook", "1001");
        ViewStreamActivity a = open(1, false, "rtsp://stream.example:1935/live/a1b2c3d4-1");
        TestSupport.waitFor(() -> ReflectionHelpers.getField(a, "stream") != null);
        a.findViewById(R.id.streaming_viewers_count_holder).performClick();
        ViewersRecycleViewAdapter viewers = viewers(a);
        TestSupport.waitFor(() -> viewers.getItemCount() == 12);
    }

    /**
     * User 2, used as the sender of published messages; the info panel's publisher also has this
     * id.
     */
    private static User bob() {
        User bob = new User();
        bob.id = 2;
        bob.name = "Bob";
        return bob;
    }

    private static ViewersRecycleViewAdapter viewers(ViewStreamActivity a) {
        return (ViewersRecycleViewAdapter) ((RecyclerView) a.findViewById(R.id.viewers_faces)).getAdapter();
    }

    /**
     * Builds the intent extras for a stream id and its recent flag.
     */
    private ViewStreamActivity open(int id, boolean recent, String url) {
        return open(new Intent().putExtra("stream_id", id).putExtra("is_recent", recent), url);
    }

    private ViewStreamActivity open(Intent in, String url) {
        // Registers the URL as one hour long with no preparation delay, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // setup() drives the activity through create, start and resume and makes it visible before
        // the test acts on it.
        controller = Robolectric.buildActivity(ViewStreamActivity.class, in).setup();
        return controller.get();
    }

    /** Subscribes another client to the channel, collecting what is published there. */
    private void listen(String channel) throws Exception {
        // The client uses fixed publish and subscribe keys.
        other = new Pubnub("pub", "sub");
        AtomicBoolean connected = new AtomicBoolean();
        other.subscribe(channel, new Callback() {
            @Override
            public void connectCallback(String channel, Object message) {
                connected.set(true);
            }

            @Override
            public void successCallback(String channel, Object message) {
                // Every message on the channel is treated as a JSON object.
                heard.add((JSONObject) message);
            }
        });
        // Waits for the connect callback, so anything published after listen() returns is
        // received.
        TestSupport.waitFor(connected::get);
    }

    /**
     * True once a message of the given type has arrived from a sender with that name.
     */
    private boolean heard(String type, String name) {
        for (JSONObject m : heard) {
            if (m.optString("type").equals(type) && m.optJSONObject("sender").optString("name").equals(name)) return true;
        }
        return false;
    }

    /**
     * Looks for a chat row whose message_view_name holds the sender's name and whose
     * message_user_name holds the text.
     */
    private static boolean chatShows(ViewStreamActivity a, String name, String message) {
        ViewGroup stack = (ViewGroup) a.findViewById(R.id.message_holder);
        for (int i = 0; i < stack.getChildCount(); i++) {
            View row = stack.getChildAt(i);
            if (TestSupport.text(row.findViewById(R.id.message_view_name)).equals(name)
                    && TestSupport.text(row.findViewById(R.id.message_user_name)).equals(message)) return true;
        }
        return false;
    }

    /**
     * Reads the stream as the 2002 account and returns its data object, which holds the viewer and
     * like counts.
     */
    private static com.google.gson.JsonObject stream(String id) throws Exception {
        return TestSupport.api("GET", "/stream/" + id + "?PHPSESSID=" + TestSupport.session("twitter", "2002"), null)
                .getAsJsonObject("data");
    }
}
