/*
 * Plays one stream fetched by id and overlays a PubNub chat channel named after the stream id,
 * which carries comments, likes, joins, leaves, stream-closed and block notices. onCreate reads
 * the intent, or the flags saved in preferences when there are no extras, and asks the backend for
 * the stream. success() then builds the MediaPlayer, runs the play button path, sends the join
 * request and loads the first viewers page. A live stream starts playback and chat at once, while
 * a recent one waits for a tap on the play button. The fields stream, mediaPlayer, pubnub and
 * isFinished are shared by UI, player and PubNub callbacks, and isFinished, once set by close or
 * back, stops late callbacks from starting playback or showing dialogs.
 */
package level.stream.streamingScreen.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.model.Stream;
import level.stream.mainScreen.model.StreamData;
import level.stream.mainScreen.model.User;
import level.stream.mainScreen.model.UsersData;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.adapter.ViewersRecycleViewAdapter;
import level.stream.streamingScreen.callbacks.OnMessageCallback;
import level.stream.streamingScreen.ui.LikesAnimator;
import level.stream.streamingScreen.ui.MessageStackHandler;
import level.stream.streamingScreen.util.PubnubMessage;
import level.stream.streamingScreen.util.PubnubMessageHandler;
import level.stream.util.EndlessListenerRecycle;
import level.stream.util.ErrorHandler;
import level.stream.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewStreamActivity extends AppCompatActivity implements retrofit.Callback<StreamData>,
        OnMessageCallback, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, ViewersRecycleViewAdapter.OnItemClickListener {

    /**
     * Chat client, created by initPubnub only when playback starts, so every publish path checks
     * it for null first.
     */
    private Pubnub pubnub;

    /**
     * Set only by success(); null until the backend answers, so code that runs before then must
     * not read it.
     */
    private Stream stream;

    /**
     * Receives incoming comments; configured in onCreate, before any PubNub message can arrive.
     */
    private MessageStackHandler messageStackHandler;
    /**
     * Built only on the play path; null until then, which onLikeReceived checks.
     */
    private LikesAnimator likesAnimator;
    private SurfaceView streamSurface;


    /**
     * Replaced by initStreamPlayback and set to null in surfaceDestroyed or onCompletion, so every
     * use checks it for null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Holds the live address from initStreamPlayback, or the recorded address set by the play
     * button for recent streams; playStream does nothing while it is empty.
     */
    private String streamUrl = "";
    private ViewersRecycleViewAdapter viewersAdapter;
    private RecyclerView viewersList;
    /**
     * Number of likes this viewer published, incremented per surface tap and sent with the leave
     * request.
     */
    private int likesCount = 0;
    /**
     * Starts true and is then kept current by the global layout listener; a surface tap sends a
     * like only while this is false.
     */
    private boolean isKeyboardShown = true;
    /**
     * From the "is_recent" extra or the saved flags; it picks recorded playback, the
     * recent-viewers endpoint and the hidden-at-start layout.
     */
    private boolean isRecent = false;

    private TextView viewersCountText;
    /**
     * Pages the viewers list; loadViewersList reports each page's size to it through hasLoaded.
     */
    EndlessListenerRecycle endlessListener;
    /**
     * Set just before opening ShareActivity and written to preferences by saveFlag.
     */
    private boolean isGoingToShareActivity = false;
    /**
     * Playback offset in milliseconds read back by restoreFlag; onPrepared seeks to it when it is
     * not zero.
     */
    private int currentPosition = 0;

    private ImageView streamScreenShot;
    /**
     * Set by close and back; success, initStreamPlayback, onPrepared and the dialog callbacks
     * check it so nothing restarts once the viewer has left.
     */
    private boolean isFinished = false;


    /**
     * Shared by every publish call; it only logs the result, so a failed publish changes no state.
     */
    private com.pubnub.api.Callback pubnubCallback = new com.pubnub.api.Callback() {


        @Override
        public void successCallback(String channel, Object message) {
            super.successCallback(channel, message);
            Logger.log("Pubnub message delivery succeed.");
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            super.errorCallback(channel, error);
            Logger.log("Comment publish error: " + error.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and the screen awake while watching.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_stream);

        // With no extras, the saved flags are restored instead of fetching, so isRecent and
        // currentPosition come from preferences.
        if (getIntent() == null || getIntent().getExtras() == null) {
            restoreFlag();
        } else {
            // A missing extra gives id 0; the reply arrives later at success() or failure().
            fetchStreamData(getIntent().getIntExtra("stream_id", 0));
            this.isRecent = getIntent().getBooleanExtra("is_recent",false);
            //init background thumb
            streamScreenShot = (ImageView)findViewById(R.id.stream_screenshot);
            // The thumbnail sits under the surface until onPrepared hides it; a null or empty URL
            // leaves the view as the layout defines it.
            String thumbUrl = getIntent().getStringExtra("thimb_url");
            Logger.log("STREAM THUMB URL: " + thumbUrl);
            if (thumbUrl != null && thumbUrl.length() != 0) {
                Picasso.with(this).load(thumbUrl).into(streamScreenShot);
            }
        }
        // These setups need no stream data; everything that reads stream waits for success().
        initCloseButton();
        initMessageStackHandler();
        initHorizontalViewersList();
        initOnCommentTextClickListener();
        initGlobalLayoutListener();
        // Must run after isRecent is read above, because it decides what is hidden.
        showInitialState();

    }

    /**
     * For recent streams it hides the viewers, the info panel and the info button until the play
     * button path shows them again; it is also re-run after playback completes.
     */
    private void showInitialState() {
        if (isRecent) {
            View viewersHolder = findViewById(R.id.view_stream_viewers_holder);
            viewersHolder.setVisibility(View.GONE);

            View infoSectionHolder = findViewById(R.id.view_stream_info_sections_holder);
            infoSectionHolder.setVisibility(View.GONE);

            View infoButton = findViewById(R.id.streaming_info_btn);
            infoButton.setVisibility(View.GONE);
        }
    }


    /**
     * The cursor stays hidden until the field is tapped; the global layout listener also switches
     * it with the keyboard.
     */
    private void initOnCommentTextClickListener() {
        final EditText txt = (EditText) findViewById(R.id.streaming_comment_field);
        txt.setCursorVisible(false);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt.setCursorVisible(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The player is released only when it is still playing. A prepared but paused player is
        // left to onDestroy.
        super.onBackPressed();
        final EditText txt = (EditText) findViewById(R.id.streaming_comment_field);
        if (txt != null) {
            txt.setCursorVisible(false);
        }
        if (pubnub != null) {
            pubnub.unsubscribeAll();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();

            }
        }

        // Lets a fetch reply or prepare callback still in flight see that the viewer has left.
        isFinished = true;

        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("RESUMING");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped inside when stream is still null; otherwise it reports the likes sent during
        // this visit.
        executeLeaveRequest();
        // Every way out ends here, so the chat and the player are released here too.
        if (pubnub != null) {
            pubnub.unsubscribeAll();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

    }

    /**
     * Builds a new player for the surface and registers the activity for surface events; once
     * isFinished is set, the player is created but left without display or listeners.
     */
    private void initStreamPlayback() {
        // Live address built from the stream hash and id.
        streamUrl = "rtsp://stream.example:1935/live/" + stream.hash + "-" + stream.id;
        streamSurface = (SurfaceView) findViewById(R.id.streaming_view_surface);
        SurfaceHolder holder = streamSurface.getHolder();
        holder.addCallback(this);
        mediaPlayer = new MediaPlayer();

        // Leaves the player unconfigured when the viewer has already left, so onPrepared is never
        // wired.
        if (!isFinished) {
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Logger.log("Video Size w: " + width + " h: " + height);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)streamSurface.getLayoutParams();
                    int w;
                    int h;
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Fits the longer video side to the screen. Portrait 720x1280 on a 1080x1920
                    // screen: ratio 1.777, h=1920, w=(int)(1920/1.777)=1080. Landscape 1280x720 on
                    // a 1080-wide screen: w=1080, h=(int)(1080/1.777)=607.
                    if (height > width) {
                        float ratio = (float) height / (float) width;
                        h = metrics.heightPixels;
                        w = (int)(h / ratio);
                    } else {
                        float ratio = (float) width / (float) height;
                        w = metrics.widthPixels;
                        h = (int)(w / ratio);
                    }
                    params.height = h;
                    params.width = w;
                    streamSurface.setLayoutParams(params);

                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A released MediaPlayer cannot be reused. The channel is left and the reference
            // nulled, then a fresh player is built and the play button state is re-applied, which
            // joins a live stream's channel again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.log("COMPLETED.");
                    if (pubnub != null) {
                        pubnub.unsubscribeAll();
                    }
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    initStreamPlayback();
                    initStreamingPlayBtn();
                    showInitialState();

                }
            });
            // Returning true marks the error as handled, so the player does not go on to call the
            // completion listener and no rebuild happens after an error.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.log("WHAT: " + what + " extra: " + extra);
                    return true;
                }
            });
        }
    }

    /**
     * Asynchronous; the activity itself is the callback, so the result arrives at success() or
     * failure().
     */
    private void fetchStreamData(int streamId) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.stream(streamId, AppUser.getInstance(this).accessToken, this);
    }

    /**
     * Needs a non-null stream; it fills the title, the optional city, the publisher name and the
     * avatar, then shows and wires the info button.
     */
    private void initInfoSection() {
        TextView title = (TextView) findViewById(R.id.streaming_info_title);
        title.setText(stream.title);

        TextView location = (TextView) findViewById(R.id.streaming_location);
        // The location view is made visible only when a city is present; otherwise it keeps its
        // layout visibility.
        if (!"".equals(stream.city)) {
            location.setText(stream.city);
            location.setVisibility(View.VISIBLE);
        }

        TextView publisherName = (TextView) findViewById(R.id.streaming_publisher_name);
        publisherName.setText(stream.user.name);

        ImageView avatar = (ImageView)findViewById(R.id.streaming_avatar);
        Glide.with(this).load(stream.user.getAvatar())
                .placeholder(R.drawable.blank).dontAnimate().into(avatar);
        initOnAvatarClickListener(avatar);

        initInfoButton();
    }

    /**
     * Each press opens the info panel and removes the close, like and info handlers, so a tap on
     * the surface closes the panel instead of sending a like.
     */
    private void initInfoButton() {
        View infoBtn = findViewById(R.id.streaming_info_btn);
        infoBtn.setVisibility(View.VISIBLE);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareAndReportButtons();
                View infoHolder = findViewById(R.id.view_stream_info_sections_holder);
                infoHolder.setVisibility(View.VISIBLE);

                removeOnCloseListener();
                removeOnLikeListener();
                removeInfoButtonListener();

                // Takes over the surface holder's click, which initOnSurfaceClick later replaces
                // again.
                initOnInfoSectionClose();
            }
        });
    }

    /**
     * Closing finishes first, then announces the disconnect on the stream channel and
     * unsubscribes; a JSON failure skips both chat steps.
     */
    private void initCloseButton() {
        View closeButton = findViewById(R.id.streaming_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish() so that pending callbacks see the viewer has left.
                isFinished = true;
                finish();
                if (pubnub != null) {
                    try {
                        pubnub.publish(String.valueOf(stream.id), PubnubMessage.
                                generateDisconnectedMessage(AppUser.getInstance(ViewStreamActivity.this).toUser()), pubnubCallback);
                        pubnub.unsubscribeAll();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mediaPlayer != null) {
                    // The player is stopped and released only while it is playing.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                }
            }
        });
    }

    private void removeOnCloseListener() {
        findViewById(R.id.streaming_close_btn).setOnClickListener(null);
    }

    private void removeOnLikeListener() {
        findViewById(R.id.streaming_surface_view_holder).setOnClickListener(null);
    }

    private void removeInfoButtonListener() {
        findViewById(R.id.streaming_info_btn).setOnClickListener(null);
    }


    /**
     * A tap on the surface hides the panel and restores the three handlers the info button
     * removed; initOnSurfaceClick replaces this listener with the like handler.
     */
    private void initOnInfoSectionClose() {
        View holder = findViewById(R.id.streaming_surface_view_holder);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View infoHolder = findViewById(R.id.view_stream_info_sections_holder);
                infoHolder.setVisibility(View.GONE);
                initCloseButton();
                initInfoButton();
                initOnSurfaceClick();
            }
        });
    }

    /**
     * Opens the streamer's profile without its entry animation and with the status bar hidden.
     */
    private void initOnAvatarClickListener(ImageView streamerAvatar) {
        streamerAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(ViewStreamActivity.this, PersonActivity.class);
                in.putExtra("user_id", stream.user.id);
                in.putExtra("show_anim", false);
                in.putExtra("hide_status_bar", true);
                startActivity(in);
            }
        });
    }


    /**
     * Continues only when ErrorHandler.checkAndHandleError returns false for the response; the
     * playback setup then runs in a fixed order: player first, because the play button path calls
     * playStream, which needs the surface and player.
     */
    @Override
    public void success(StreamData streamData, Response response) {
        if (!ErrorHandler.checkAndHandleError(this, response)) {
            stream = streamData.data;
            // A reply that arrives after close or back starts nothing.
            if (!isFinished) {
                initStreamPlayback();
                initStreamingPlayBtn();
                executeJoinRequest();
                // Loads the first viewers page; for live streams each expand of the list reloads
                // page 0 again.
                loadViewersList(0);
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // The handling is left entirely to ErrorHandler; no playback or chat is started.
        ErrorHandler.checkAndHandleError(this, error.getResponse());
    }

    /**
     * Used by the recent-stream play path to load the first viewers page.
     */
    private void initViewers() {
        loadViewersList(0);
    }

    /**
     * The list starts collapsed, with a Boolean tag holding its state; each tap on the count
     * holder flips the tag, animating open and reloading page 0, or animating shut.
     */
    private void initViewersShowButtonClick() {
        final RecyclerView viewersList = (RecyclerView)findViewById(R.id.viewers_faces);

        collapse(viewersList);
        viewersList.setTag(false);
        View viewersCountHolder = findViewById(R.id.streaming_viewers_count_holder);
        viewersCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isVisible = (Boolean)viewersList.getTag();
                if (!isVisible) {
                    expand(viewersList);
                    viewersList.setTag(true);
                    loadViewersList(0);
                } else {
                    collapse(viewersList);
                    viewersList.setTag(false);
                }
            }
        });
    }

    // Expands the view's height, ending at 58dp
    public void expand(final View v) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, getResources().getDisplayMetrics());
        // The measured height drives the intermediate frames, and the last frame jumps to the
        // fixed 58dp.
        v.measure(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Starts at 1px and visible, so the list grows from almost nothing.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets height = measured height × progress; with 120px measured,
                // progress 0.5 gives 60px, and progress 1 gives 58dp (174px at density 3).
                v.getLayoutParams().height = interpolatedTime == 1
                        ? (int)px
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(100);
        v.startAnimation(a);
    }
    // Collapses the view's height and hides it at the end
    public void collapse(final View v) {
        // Starts from the last measured height; each frame sets height = initial − (int)(initial ×
        // progress), so 174px at 0.5 gives 87px, and the last frame sets GONE instead of a zero
        // height.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(100);
        v.startAnimation(a);
    }

    /**
     * The horizontal list starts with an empty adapter and a count of "0"; scrolling near the end
     * makes the endless listener ask loadViewersList for the next page.
     */
    private void initHorizontalViewersList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        viewersList = (RecyclerView)findViewById(R.id.viewers_faces);
        viewersList.setLayoutManager(layoutManager);
        viewersAdapter = new ViewersRecycleViewAdapter(this, new ArrayList<User>());
        viewersList.setAdapter(viewersAdapter);
        viewersCountText = (TextView)findViewById(R.id.streaming_viewers_count);
        viewersCountText.setText("0");
        viewersAdapter.setOnItemClickListener(this);

        endlessListener = new EndlessListenerRecycle(layoutManager) {
            @Override
            public void onLoad(int page) {
                loadViewersList(page);
            }
        };
        viewersList.addOnScrollListener(endlessListener);

    }

    /**
     * Opens the profile of the tapped viewer, with the same extras the avatar click uses.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        Intent in = new Intent(this, PersonActivity.class);
        in.putExtra("user_id", viewersAdapter.getItem(position).id);
        in.putExtra("show_anim", false);
        in.putExtra("hide_status_bar", true);
        startActivity(in);
    }


    /**
     * Needs a non-null stream; the placeholder with id -1 is removed again on success and on
     * failure, so the list never keeps it once the request ends.
     */
    private void loadViewersList(int page) {
        // placeholder item shown while the page is loading
        final User dummyUser = new User();
        dummyUser.id = -1;
        this.viewersAdapter.addUser(dummyUser);

        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        retrofit.Callback<UsersData> callback = new retrofit.Callback<UsersData>() {
            @Override
            public void success(UsersData usersData, Response response) {
                viewersAdapter.addUsers(usersData.getUsers());
                // The count comes from the server total, not from the number of users in the list.
                viewersCountText.setText(String.valueOf(usersData.getViewersCount()));
                // Tells the endless listener how many users arrived; failure reports 0.
                endlessListener.hasLoaded(usersData.getUsers().size());

                viewersAdapter.remove(dummyUser);
            }

            @Override
            public void failure(RetrofitError error) {
                viewersAdapter.remove(dummyUser);
                endlessListener.hasLoaded(0);
            }
        };
        // Recent streams use the recent-viewers endpoint; live streams use the current-viewers
        // one.
        if (isRecent) {
            client.streamRecentViewers(AppUser.getInstance(this).accessToken, stream.id, page, callback);
        } else {
            client.streamViewers(AppUser.getInstance(this).accessToken, stream.id, page, callback);
        }

    }

    private void initLikesAnimator() {
        likesAnimator = new LikesAnimator(this, R.id.likes_holder, R.layout.like_view);
    }

    /**
     * Binds the message stack handler to the layout ids it inflates and fills for each incoming
     * comment.
     */
    private void initMessageStackHandler() {
        messageStackHandler = new MessageStackHandler(this);
        messageStackHandler.setMessageHolderId(R.id.message_holder);
        messageStackHandler.setMessageViewId(R.layout.message_view);
        messageStackHandler.setUserNameTextViewId(R.id.message_view_name);
        messageStackHandler.setAvatarViewId(R.id.message_view_avatar);
        messageStackHandler.setMessageTextViewId(R.id.message_user_name);
    }

    /**
     * Called on each play path; it subscribes to the channel named by the stream id, and
     * PubnubMessageHandler routes incoming messages back to this activity's OnMessageCallback
     * methods.
     */
    private void initPubnub() {
        Logger.log("Pubnub initializer thread: " + Thread.currentThread().getId() + " name: " + Thread.currentThread().getName());
        // A replay builds a new client, so the one it replaces is shut down.
        if (pubnub != null) {
            pubnub.shutdown();
        }
        pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY",
                "YOUR_PUBNUB_SUBSCRIBE_KEY");
        try {
            // A subscribe failure is only logged; pubnub stays non-null, so later publish calls
            // still run.
            pubnub.subscribe(String.valueOf(stream.id), new PubnubMessageHandler(this));
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }


    /**
     * Likes from any viewer animate only after initLikesAnimator has run; the animation is posted
     * to the UI thread.
     */
    @Override
    public void onLikeReceived(final User senderUser) {
        if (likesAnimator != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    likesAnimator.showLike();
                }
            });
        }
    }

    /**
     * Adds one to the displayed count by parsing its text, so "12" becomes "13"; the text starts
     * as "0" in onCreate and is reset by each viewers page.
     */
    @Override
    public void onUserConnected(final User senderUser) {
        Logger.log("PUBNUB user connected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (senderUser != null && viewersAdapter != null
                        && viewersCountText != null) {
                    int count = Integer.valueOf(String.valueOf(viewersCountText.getText()));
                    viewersCountText.setText(String.valueOf(count + 1));
                }
            }
        });
    }

    /**
     * Subtracts one from the parsed count but never goes below 0; "0" stays "0".
     */
    @Override
    public void onUserDisconnected(final User senderUser) {
        Logger.log("PUBNUB user disconnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (senderUser != null && viewersAdapter != null) {
                    int count = Integer.valueOf(String.valueOf(viewersCountText.getText()));
                    if (count > 0) {
                        viewersCountText.setText(String.valueOf(count - 1));
                    }

                }
            }
        });
    }

    /**
     * Passed to the handler directly, without runOnUiThread, unlike the other message callbacks.
     */
    @Override
    public void onCommentReceived(final String message, final User senderUser) {
        Logger.log("PUBNUB comment received: " + message);
        Logger.log("THREAD ID: " + Thread.currentThread().getId());
        if (messageStackHandler != null) {
            messageStackHandler.addMessage(message, senderUser);
        }
    }

    /**
     * The dialog appears only if the viewer has not left and the activity is not already
     * finishing; OK finishes the activity.
     */
    @Override
    public void onStreamClosed(final User senderUser) {
        Logger.log("PUBNUB stream closed received.");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinished) {
                    if (!isFinishing()) {
                        AlertDialog sessionClosedDialog = new AlertDialog.Builder(ViewStreamActivity.this)
                                .setTitle(R.string.stream_closed_title).setMessage(R.string.stream_closed_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int i) {
                                        ViewStreamActivity.this.finish();
                                    }
                                }).create();
                        sessionClosedDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Same dialog flow as a closed stream, with block texts, checked only against isFinished.
     */
    @Override
    public void onBlockReceived(final User senderUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinished) {
                    Logger.log("PUBNUB blocked message received.");
                    AlertDialog sessionClosedDialog = new AlertDialog.Builder(ViewStreamActivity.this)
                            .setTitle(R.string.stream_blocked_title).setMessage(R.string.stream_blocked_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int i) {
                                    ViewStreamActivity.this.finish();
                                }
                            }).create();
                    sessionClosedDialog.show();
                }
            }
        });
    }


    /**
     * Announces this user to the stream channel once the subscription is up; a JSON failure is
     * only logged.
     */
    @Override
    public void onPubnubConnected() {
        if (pubnub != null) {
            try {
                pubnub.publish(String.valueOf(stream.id), PubnubMessage.
                        generateConnectedMessage(AppUser.getInstance(this).toUser()), pubnubCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shown on both play paths, since comment publishing is wired there too.
     */
    private void showCommentTextView() {
        findViewById(R.id.streaming_comment_field).setVisibility(View.VISIBLE);
    }


    /**
     * The share and report handlers are set again each time the info panel opens.
     */
    private void showShareAndReportButtons() {
        findViewById(R.id.streaming_share_report_holder).setVisibility(View.VISIBLE);
        initShareButtonOnClickListener();
        initReportButtonOnClickListener();
    }


    /**
     * Does nothing until stream is known; the dialog cannot be dismissed by tapping outside it,
     * and Yes finishes the activity only when the report call returns status true and ErrorHandler
     * finds no error.
     */
    private void initReportButtonOnClickListener() {
        View view = findViewById(R.id.streaming_report_btn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stream == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewStreamActivity.this);
                builder.setTitle(R.string.report)
                        .setMessage(R.string.report_dialog_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BackendClient client = ServiceGenerator.createService(BackendClient.class);
                        client.report(AppUser.getInstance(ViewStreamActivity.this).accessToken, stream.id, new retrofit.Callback<StatusResponse>() {
                            @Override
                            public void success(StatusResponse statusResponse, Response response) {
                                    if (!ErrorHandler.checkAndHandleError(ViewStreamActivity.this, response)) {
                                        if (statusResponse.status) {
                                            finish();
                                        }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {

                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Item 0 shares to everyone through the backend; item 1 opens ShareActivity; any other index
     * and the Cancel button close the dialog.
     */
    private void initShareButtonOnClickListener() {
        View view = findViewById(R.id.streaming_share_btn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewStreamActivity.this);
                builder.setTitle(R.string.share_promt)
                        .setItems(R.array.share_variants, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.log("ITEM SELECTED: " + which);
                                if (which == 0) {
                                    BackendClient client = ServiceGenerator.createService(BackendClient.class);
                                    client.shareStreamToAll(AppUser.getInstance(ViewStreamActivity.this).accessToken, stream.id, new retrofit.Callback<StatusResponse>() {
                                        @Override
                                        public void success(StatusResponse statusResponse, Response response) {
                                            if (!ErrorHandler.checkAndHandleError(ViewStreamActivity.this, response)) {

                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {

                                        }
                                    });
                                } else if (which == 1) {
                                    Intent in = new Intent(ViewStreamActivity.this, ShareActivity.class);
                                    in.putExtra("stream_id", ViewStreamActivity.this.stream.id);
                                    // The flag must be set before saveFlag so the stored
                                    // "is_sharing" is true, with the mode and playback position
                                    // saved beside it.
                                    isGoingToShareActivity = true;
                                    saveFlag();
                                    startActivity(in);
                                } else {
                                    dialog.cancel();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

    }

    /**
     * Recent streams wait for a play tap, while live streams start playback, chat, likes,
     * comments, a collapsible viewers list and the info panel at once; it is re-run after
     * completion to rebuild playback on the new player.
     */
    private void initStreamingPlayBtn() {
        final View playBtn = findViewById(R.id.streaming_play_btn);
        if (isRecent) {
            playBtn.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playBtn.setVisibility(View.GONE);
                    // Recorded file address built from the stream hash and id; it replaces the
                    // live address before playStream reads it.
                    ViewStreamActivity.this.streamUrl = "http://s3.amazonaws.com/media-bucket/" + stream.hash + "-" + stream.id + ".mp4";
                    Logger.log("STREAM URL: " + streamUrl);
                    playStream();
                    initPubnub();
                    initCommentPublishing();
                    initOnSurfaceClick();
                    findViewById(R.id.view_stream_viewers_holder).setVisibility(View.VISIBLE);
                    showCommentTextView();
                    initLikesAnimator();
                    initViewers();
                    initInfoSection();
                }
            });
        } else {
            playBtn.setVisibility(View.GONE);
            playStream();
            initPubnub();
            initCommentPublishing();
            initOnSurfaceClick();
            initLikesAnimator();
            showCommentTextView();
            initViewersShowButtonClick();
            initInfoSection();
        }
    }



    /**
     * getBoolean returns false when the bundle has no "is_sharing" key.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.log("RESTORING");
        isGoingToShareActivity = savedInstanceState.getBoolean("is_sharing");
    }

    /**
     * Writes to the private "flag" preferences; stream_id is written only once stream is known,
     * and apply() saves without blocking.
     */
    private void saveFlag() {
        SharedPreferences prefs = getSharedPreferences("flag", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_sharing", isGoingToShareActivity);
        editor.putBoolean("is_recent", isRecent);
        if (stream != null) {
            editor.putInt("stream_id", stream.id);
        }
        // A null player throws here, and the catch leaves any position stored earlier in place.
        try {
            editor.putInt("current_position", mediaPlayer.getCurrentPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Defaults are false, false and 0, so a first run without saved flags starts a live-style
     * layout at the start of the media.
     */
    private void restoreFlag() {
        SharedPreferences prefs = getSharedPreferences("flag", MODE_PRIVATE);
        isGoingToShareActivity = prefs.getBoolean("is_sharing", false);
        this.isRecent = prefs.getBoolean("is_recent", false);
        this.currentPosition = prefs.getInt("current_position", 0);

    }

    /**
     * Needs the surface, a non-empty URL and a player, all made by initStreamPlayback;
     * prepareAsync returns at once, and onPrepared starts playback.
     */
    private void playStream() {
        if (streamSurface != null) {
            if (streamUrl != null && streamUrl.length() != 0) {
                if (mediaPlayer != null) {
                    try {
                        Logger.log("STREAM URL: " + streamUrl);
                        mediaPlayer.setDataSource(streamUrl);
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        // A bad data source is only logged; the player stays unprepared and the
                        // thumbnail stays visible.
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Only the Done action is consumed: non-empty text is published as a comment to the stream
     * channel and then cleared, and other actions return false.
     */
    private void initCommentPublishing() {
        Logger.log("Initialiazing Comment publishing.");
        EditText txt = (EditText)findViewById(R.id.streaming_comment_field);
        txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (pubnub != null) {
                        EditText txt = (EditText)v;
                        String message = String.valueOf(txt.getText());
                        if (message != null && message.length() != 0) {
                            JSONObject msg = null;
                            try {
                                msg = PubnubMessage.generateCommentMessage(message, AppUser.getInstance(ViewStreamActivity.this).toUser());
                                pubnub.publish(String.valueOf(stream.id), msg, pubnubCallback);
                                // Cleared only when building and publishing raise no
                                // JSONException, so a failed message stays in the field.
                                txt.setText("");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }


    /**
     * With the keyboard hidden a tap publishes a like and counts it; with the keyboard shown the
     * tap only closes the keyboard, so the first tap while typing sends no like.
     */
    private void initOnSurfaceClick() {
        View holder = findViewById(R.id.streaming_surface_view_holder);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pubnub != null) {
                    try {
                        if (!isKeyboardShown) {
                            pubnub.publish(String.valueOf(stream.id), PubnubMessage.
                                    generateLikeMessage(AppUser.getInstance(ViewStreamActivity.this).toUser()), pubnubCallback);
                            likesCount++;
                        }
                        hideKeyboardIfOpened();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    private void initGlobalLayoutListener() {
        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        final EditText txt = (EditText) findViewById(R.id.streaming_comment_field);
                        // Root height minus the visible frame height. Root 1920 with visible 1100
                        // gives 820, so the keyboard counts as shown. The threshold is 100dp, more
                        // than the status and navigation bars take together.
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);


                        // 100dp becomes 300px at density 3, so a difference of 820px counts as
                        // shown.
                        if (heightDiff > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics())) {
                            // Read by the surface tap and hideKeyboardIfOpened to choose between
                            // liking and closing the keyboard.
                            isKeyboardShown = true;
                            if (txt != null) {
                                txt.setCursorVisible(true);
                            }

                        } else {
                            isKeyboardShown = false;
                            if (txt != null) {
                                txt.setCursorVisible(false);
                            }
                        }

                    }
                });
    }




    /**
     * toggleSoftInput flips the keyboard state, so it is called only while isKeyboardShown is
     * true; calling it with the keyboard hidden would open it.
     */
    private void hideKeyboardIfOpened() {
        final EditText txt = (EditText) findViewById(R.id.streaming_comment_field);
        if (txt != null) {
            txt.setCursorVisible(false);
        }
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isKeyboardShown) {
            inputManager.toggleSoftInput(0, 0);
            showInfoSection();
        }
    }

    /**
     * Adds a 1x1 view with the fixed id dummy_view_id to dummy_view_holder on each call; it makes
     * no info view visible itself.
     */
    private void showInfoSection() {
        RelativeLayout dummyViewHolder = (RelativeLayout)findViewById(R.id.dummy_view_holder);
        View dummyView = new View(this);
        dummyView.setId(R.id.dummy_view_id);
        dummyView.setMinimumHeight(1);
        dummyView.setMinimumWidth(1);
        dummyViewHolder.addView(dummyView);
    }




    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The player is stopped, released and cleared only when it is playing; an
     * IllegalStateException from these calls is ignored.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * A player prepared after the viewer left is stopped and released; otherwise it seeks to any
     * restored position, starts, and hides the thumbnail.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (isFinished) {
            mp.stop();
            mp.release();
        } else {
            if (currentPosition != 0) {
                mp.seekTo(currentPosition);
            }
            mp.start();
            streamScreenShot.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the viewer joining; the reply only goes through ErrorHandler, and a failure is
     * ignored.
     */
    private void executeJoinRequest() {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.join(AppUser.getInstance(this).accessToken, stream.id, new retrofit.Callback<StatusResponse>() {
            @Override
            public void success(StatusResponse statusResponse, Response response) {
                if (!ErrorHandler.checkAndHandleError(ViewStreamActivity.this, response)) {
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Sends the leave request with likesCount; it is skipped when stream is still null.
     */
    private void executeLeaveRequest() {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        if (stream != null) {
                client.leave(AppUser.getInstance(this).accessToken, stream.id,likesCount, new retrofit.Callback<StatusResponse>() {
                    @Override
                    public void success(StatusResponse statusResponse, Response response) {
                        if (!ErrorHandler.checkAndHandleError(ViewStreamActivity.this, response)) {
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
        }
    }
}
