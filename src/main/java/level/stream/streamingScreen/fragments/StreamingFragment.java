/*
 * Drives the broadcaster's controls and live overlays while a stream is running. Once the host
 * activity exists, it reads the stream id and data, asks the activity to start streaming, wires
 * the buttons, subscribes to a Pubnub channel named after the stream id and starts a backend ping
 * loop. Pubnub events arrive through the message callback methods, which post view work to the UI
 * thread to show likes, viewer faces and the viewer count. The ping loop shares pingExecutor and
 * isInBackground with onPause and onResume, which stop and restart it. A picture handed over by
 * the activity triggers a tweet and a thumbnail upload.
 */
package level.stream.streamingScreen.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.model.Stream;
import level.stream.mainScreen.model.User;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.activities.StreamingActivityCV;
import level.stream.streamingScreen.adapter.ViewersRecycleViewAdapter;
import level.stream.streamingScreen.callbacks.OnMessageCallback;
import level.stream.streamingScreen.callbacks.OnPictureTakenCallback;
import level.stream.streamingScreen.ui.LikesAnimator;
import level.stream.streamingScreen.ui.MessageStackHandler;
import level.stream.streamingScreen.util.PubnubMessage;
import level.stream.streamingScreen.util.PubnubMessageHandler;
import level.stream.util.AmazonImageUploader;
import level.stream.util.ErrorHandler;
import level.stream.util.Logger;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives Pubnub chat events, the captured picture and taps on viewer faces. Several methods cast
 * getActivity() to StreamingActivityCV without checking, so the fragment must be hosted by that
 * activity.
 */
public class StreamingFragment extends Fragment implements OnMessageCallback, OnPictureTakenCallback, ViewersRecycleViewAdapter.OnItemClickListener {
    /**
     * Stays 0 when no arguments are supplied. It is used as the Pubnub channel name and as the id
     * sent with each ping.
     */
    private int streamId = 0;
    private Stream streamData;
    private MessageStackHandler messageStackHandler;
    /**
     * Starts empty and is filled and emptied only by the Pubnub connect and disconnect callbacks.
     */
    ViewersRecycleViewAdapter viewersAdapter;
    private LinearLayoutManager layoutManager;
    TextView viewersCountText;
    /**
     * Null until onActivityCreated runs. After onPause shuts it down, onResume replaces it with a
     * fresh executor.
     */
    private ScheduledExecutorService pingExecutor;
    /**
     * Set in onPause and cleared in onResume. The network callbacks read it on other threads to
     * decide whether to schedule another ping.
     */
    private boolean isInBackground = false;

    private LikesAnimator likesAnimator;
    private Pubnub pubnub;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_streaming, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Pubnub is subscribed before the message stack handler, likes animator and viewer list
        // are created, so events can arrive while those fields are still null; the event callbacks
        // check for that. The ping loop is started last.
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            Bundle args = getArguments();
            if (args != null) {
                // getInt returns 0 if the key is absent, which leaves the default id.
                streamId = args.getInt("stream_id");
            }
            StreamingActivityCV streamingActivityCV = (StreamingActivityCV) getActivity();
            streamData = streamingActivityCV.streamData;
            streamingActivityCV.startStreaming(streamData);
            initOnPictureTakenCallback();
            initCloseButton();
            initPubnub();
            initMessageStackHandler();
            initInfoButton();
            initChangeCameraButton();
            initInfoSectionData();
            initLikesAnimator();
            initViewers();
            initHorizontalViewersList();
            initPingExecutor();
        }

    }

    /**
     * Lets the activity hand captured picture bytes to onPictureTaken. The instanceof check means
     * another host activity simply gets no callback.
     */
    private void initOnPictureTakenCallback() {
        if (getActivity() != null && getActivity() instanceof StreamingActivityCV) {
            ((StreamingActivityCV) getActivity()).setOnPictureTakenCallback(this);
        }
    }

    private void initViewers() {
        if (getView() != null && getActivity() != null) {
            getView().findViewById(R.id.streaming_viewers_count_holder);


            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.viewers_faces);

        }
    }

    /**
     * The viewer count text is set from the adapter's item count after each add or remove, so it
     * starts at "0" to match the empty list.
     */
    private void initHorizontalViewersList() {
        if (getView() != null && getActivity() != null) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            RecyclerView viewersList = (RecyclerView) getView().findViewById(R.id.viewers_faces);
            viewersList.setLayoutManager(layoutManager);
            viewersAdapter = new ViewersRecycleViewAdapter(getActivity(), new ArrayList<User>());
            viewersList.setAdapter(viewersAdapter);
            viewersCountText = (TextView) getView().findViewById(R.id.streaming_viewers_count);
            viewersCountText.setText("0");
            viewersAdapter.setOnItemClickListener(this);
        }

    }

    /**
     * The animator is given the holder view id and the layout to inflate for each like.
     */
    private void initLikesAnimator() {
        likesAnimator = new LikesAnimator(getActivity(), R.id.likes_holder, R.layout.like_view);
    }

    /**
     * Tells the handler which layout to inflate for each comment and which child ids hold the
     * name, avatar and text.
     */
    private void initMessageStackHandler() {
        messageStackHandler = new MessageStackHandler(getActivity());
        messageStackHandler.setMessageHolderId(R.id.message_holder);
        messageStackHandler.setMessageViewId(R.layout.message_view);
        messageStackHandler.setUserNameTextViewId(R.id.message_view_name);
        messageStackHandler.setAvatarViewId(R.id.message_view_avatar);
        messageStackHandler.setMessageTextViewId(R.id.message_user_name);
    }

    /**
     * For a stream id of 42 the channel is "42". PubnubMessageHandler turns incoming messages into
     * calls on the callback methods below. A PubnubException is only printed, and then no chat
     * events arrive.
     */
    private void initPubnub() {
        Logger.log("Pubnub initializer thread: " + Thread.currentThread().getId() + " name: " + Thread.currentThread().getName());
        pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");

        try {
            pubnub.subscribe(String.valueOf(streamId), new PubnubMessageHandler(this));
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    private void initCloseButton() {
        if (getView() != null) {
            View closeButton = getView().findViewById(R.id.streaming_close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        StreamingActivityCV activityCV = (StreamingActivityCV) getActivity();
                        // Recording stops first. Then a closed message carrying the current user
                        // goes out on the stream channel so viewers learn the stream ended, and
                        // the activity finishes. The publish is asynchronous, so finish does not
                        // wait for delivery, and pubnubCallback only logs the outcome.
                        activityCV.stopRecording();
                        if (pubnub != null) {
                            try {
                                pubnub.publish(String.valueOf(streamId), PubnubMessage.generateClosedMessage(AppUser.getInstance(activityCV).toUser()), pubnubCallback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        activityCV.finish();
                    }
                }
            });
        }
    }

    private void initInfoButton() {
        if (getView() != null) {
            View infoButton = getView().findViewById(R.id.streaming_info_btn);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getView() != null) {
                        // Tapping the overlay hides it and removes its own listener, so the
                        // listener is attached again each time the info button shows it.
                        final View infoHolder = getView().findViewById(R.id.streaming_info_section_holder);
                        infoHolder.setVisibility(View.VISIBLE);
                        infoHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                infoHolder.setVisibility(View.GONE);
                                infoHolder.setOnClickListener(null);
                            }
                        });
                    }

                }
            });
        }
    }


    private void initChangeCameraButton() {
        if (getView() != null) {
            View changeCameraButton = getView().findViewById(R.id.streaming_change_camera);
            changeCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        StreamingActivityCV streamingActivityCV = (StreamingActivityCV) getActivity();
                        // The camera switch is done entirely by the activity.
                        streamingActivityCV.changeCamera();
                    }

                }
            });
        }
    }

    private void initInfoSectionData() {
        if (getActivity() != null && getView() != null) {
            // Reads streamData from the activity again, so the info section reflects the
            // activity's current value.
            streamData = ((StreamingActivityCV) getActivity()).streamData;
            if (streamData != null) {
                TextView streamTitleView = (TextView) getView().findViewById(R.id.streaming_info_title);
                streamTitleView.setText(streamData.title);


                TextView streamLocationText = (TextView) getView().findViewById(R.id.streaming_location);
                // A null or empty city hides the text with INVISIBLE rather than GONE, so its
                // space in the layout is kept.
                if (streamData.city == null || streamData.city.length() == 0) {
                    streamLocationText.setVisibility(View.INVISIBLE);
                } else {
                    streamLocationText.setVisibility(View.VISIBLE);
                    streamLocationText.setText(streamData.city);
                }

                ImageView avatarView = (ImageView) getView().findViewById(R.id.streaming_avatar);

                // Glide shows the blank drawable until the avatar loads, and dontAnimate skips the
                // fade-in.
                Glide.with(getActivity()).load(streamData.user.getAvatar()).placeholder(R.drawable.blank).dontAnimate().into(avatarView);

                TextView publisherNameText = (TextView) getView().findViewById(R.id.streaming_publisher_name);
                publisherNameText.setText(streamData.user.name);
            }
        }
    }

    @Override
    public void onLikeReceived(final User senderUser) {
        Logger.log("PUBNUB like received");
        // Pubnub calls back on its own thread, so the animation is posted to the UI thread. It is
        // skipped if the fragment is detached or the animator is not yet built.
        if (getActivity() != null && likesAnimator != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    likesAnimator.showLike();
                }
            });
        }

    }

    @Override
    public void onUserConnected(final User senderUser) {
        Logger.log("PUBNUB user connected");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread because the list and count views may not exist yet
                    // when an early connect event arrives.
                    if (senderUser != null && viewersAdapter != null && viewersCountText != null) {
                        viewersAdapter.addUser(senderUser);
                        // The count is read back from the adapter after the add, so the text shows
                        // whatever the adapter holds after a repeated user.
                        viewersCountText.setText(String.valueOf(viewersAdapter.getItemCount()));
                    }
                }
            });
        }
    }

    @Override
    public void onUserDisconnected(final User senderUser) {
        Logger.log("PUBNUB user disconnected");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (senderUser != null && viewersAdapter != null) {
                        // The count is refreshed from the adapter after removal, the same way as
                        // on connect.
                        viewersAdapter.remove(senderUser);
                        viewersCountText.setText(String.valueOf(viewersAdapter.getItemCount()));
                    }
                }
            });
        }
    }

    @Override
    public void onCommentReceived(final String messageText, final User senderUser) {
        Logger.log("PUBNUB comment received: " + messageText);
        if (getActivity() != null) {


            // The message goes to the handler on the thread that delivered it, and this log line
            // records which thread that is.
            Logger.log("THREAD ID: " + Thread.currentThread().getId());
            if (messageStackHandler != null) {
                // Dropped if the handler has not been set up yet.
                messageStackHandler.addMessage(messageText, senderUser);
            }
        }
    }

    /**
     * Only logged, with no change to the screen. The same holds for onBlockReceived below.
     */
    @Override
    public void onStreamClosed(User senderUser) {
        Logger.log("PUBNUB stream closed");
    }

    @Override
    public void onBlockReceived(User senderUser) {
        Logger.log("PUBNUB block received");
    }

    @Override
    public void onPubnubConnected() {

    }

    // Pings the backend and reschedules itself every 15 seconds while the fragment is in the foreground
    Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // If the fragment is detached, nothing is sent and nothing is rescheduled, so the loop
            // ends here.
            if (getActivity() != null) {
                BackendClient client = ServiceGenerator.createService(BackendClient.class);
                // Sends the user's access token and the stream id. Retrofit calls back
                // asynchronously, so the next ping is scheduled only after this one completes.
                client.pingStream(AppUser.getInstance(getActivity()).accessToken, String.valueOf(streamId), new Callback<StatusResponse>() {
                    @Override
                    public void success(StatusResponse statusResponse, Response response) {
                        if (getActivity() != null) {
                            // ErrorHandler looks at the raw response before the status field is
                            // read.
                            ErrorHandler.checkAndHandleError(getActivity(), response);
                        }

                        // A true status schedules the next ping only while the fragment is in the
                        // foreground. A false status shows a blocking dialog that ends the stream.
                        // A network error schedules the next ping as well, see failure.
                        if (statusResponse.status) {
                            Logger.log("Ping status OK.");
                            if (pingExecutor != null && !isInBackground) {
                                // schedule runs pingRunnable once after 15 seconds. Repeated pings
                                // come only from this rescheduling, not from a fixed-rate timer.
                                pingExecutor.schedule(pingRunnable, 15, TimeUnit.SECONDS);
                            }
                        } else {
                            Logger.log("Ping status ERROR");
                            // Stops the loop: nothing is rescheduled on this branch.
                            showStreamingErrorDialog(statusResponse.errMessage);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (pingExecutor != null && !isInBackground) {
                            pingExecutor.schedule(pingRunnable, 15, TimeUnit.SECONDS);
                        }
                    }
                });
            }
        }
    };


    /**
     * The first ping goes out 15 seconds after setup, not at once.
     */
    private void initPingExecutor() {
        pingExecutor = Executors.newSingleThreadScheduledExecutor();
        pingExecutor.schedule(pingRunnable, 15, TimeUnit.SECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scheduled ping is dropped. A ping already in flight still completes, but it will not
        // schedule the next one.
        isInBackground = true;
        if (pingExecutor != null) {
            // shutdownNow cancels the pending delayed ping. A shut-down executor accepts no new
            // tasks, which is why onResume builds a new one.
            pingExecutor.shutdownNow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInBackground = false;
        // On the first resume the executor from initPingExecutor is still live, so no second loop
        // starts. A new one is created only after onPause shut the old one down.
        if (pingExecutor != null && pingExecutor.isShutdown()) {
            pingExecutor = Executors.newSingleThreadScheduledExecutor();
            pingExecutor.schedule(pingRunnable, 15, TimeUnit.SECONDS);
        }
    }

    private void showStreamingErrorDialog(final String streamingError) {
        if (getActivity() != null) {
            // Posted to the UI thread because the ping callback that calls this may run elsewhere.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancellable, so the only way out is OK, which stops recording and
                    // finishes the activity.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.stream_error)
                            .setMessage(streamingError)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    if (getActivity() != null) {
                                        StreamingActivityCV activityCV = (StreamingActivityCV) getActivity();
                                        activityCV.stopRecording();
                                        activityCV.finish();
                                    }

                                }
                            })
                            .create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Used by the close-button publish. It only logs whether delivery succeeded.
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
    public void onPictureTaken(final byte[] pictureData) {
        Logger.log("Picture taken fire on CreateStreamFragment");
        // The activity, the stream data and the picture must all be non-null. Otherwise neither
        // the tweet nor the upload happens.
        if (getActivity() != null && streamData != null && pictureData != null) {

            // The tweet is sent before the upload starts, and the two run independently, so a
            // failed tweet does not stop the upload.
            tweetAboutNewStream(streamData);
            AmazonImageUploader.uploadStreamThumb(getActivity(), streamData, pictureData);
        }
    }

    private void tweetAboutNewStream(Stream streamData) {
        // The token, secret, user id and user name are all read from AppUser to build a Twitter
        // session for the logged-in user.
        TwitterAuthToken authToken = new TwitterAuthToken(AppUser.getInstance(getActivity()).twitterAccessToken, AppUser.getInstance(getActivity()).twitterTokenSecret);
        TwitterSession session = new TwitterSession(authToken, AppUser.getInstance(getActivity()).twitterUserId, AppUser.getInstance(getActivity()).twitterUserName);
        TwitterApiClient client = new TwitterApiClient(session);

        StatusesService statusesService = client.getStatusesService();
        // The text names the publisher and builds a link from the stream's hash and id.
        String tweetText = "Watch " + streamData.user.name + " live: http://streams.example/" + streamData.hash + "/" + streamData.id + ".";
        // Only the status text is set, and every other update parameter is null or false. The
        // outcome is only logged.
        statusesService.update(tweetText, null, false, null, null, null, false, false, null, new com.twitter.sdk.android.core.Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                Logger.log("Tweeted!");
            }

            @Override
            public void failure(TwitterException e) {
                Logger.log("Not tweeted! Error: " + e.getMessage());
            }
        });
    }

    /**
     * Measures the view for a target height, then grows it linearly from 1 pixel toward that
     * height over 100 ms. At the last frame the height becomes 58 dp in pixels. With a density of
     * 2 and a measured height of 200, the halfway frame gives 100 and the final frame gives 116.
     */
    public void expand(final View v) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, getResources().getDisplayMetrics());
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is set before the view becomes visible, so the first drawn frame is 1 pixel
        // tall.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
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

    /**
     * Shrinks the view linearly from its current measured height over 100 ms, then makes it GONE
     * at the final frame without restoring the height. With an initial height of 200, time 0.25
     * gives 200 - 50 = 150.
     */
    public void collapse(final View v) {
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

    @Override
    public void onItemClick(View itemView, int position) {
        // The position indexes the adapter's current list. The tapped viewer's profile opens with
        // the entry animation off and the status bar hidden, both passed as extras.
        Intent in = new Intent(getActivity(), PersonActivity.class);
        in.putExtra("user_id", viewersAdapter.getItem(position).id);
        in.putExtra("show_anim", false);
        in.putExtra("hide_status_bar", true);
        startActivity(in);
    }
}
