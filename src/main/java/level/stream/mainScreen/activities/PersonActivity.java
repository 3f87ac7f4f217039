/*
 * Shows a profile card for the user whose id arrives in the launching intent, fetching that user
 * from the backend and letting the viewer follow, unfollow, block or unblock them. onCreate reads
 * the intent extras, starts the user fetch and wires every click listener. A successful fetch
 * fills both a minimized card and an expanded card. Tapping a counter swaps to the expanded card,
 * which lists recent streams, followers or following in one shared ListView. The field
 * currentExpandedSection is shared by all list callbacks and by the paging listener, so a response
 * only reaches the list while its section is still selected.
 */
package level.stream.mainScreen.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.adapters.FollowsAdapter;
import level.stream.mainScreen.callback.OnAvatarItemClickListener;
import level.stream.mainScreen.callback.OnFollowItemClickListener;
import level.stream.mainScreen.model.MultipleStreamsData;
import level.stream.mainScreen.model.Stream;
import level.stream.mainScreen.model.User;
import level.stream.mainScreen.model.UserData;
import level.stream.mainScreen.model.UsersData;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.profileScreen.adapters.StreamsAdapter;
import level.stream.streamingScreen.activities.ViewStreamActivity;
import level.stream.util.EndlessListener;
import level.stream.util.ErrorHandler;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The FollowsAdapter built in onCreate receives this activity for both its follow and avatar click
 * callbacks.
 */
public class PersonActivity extends AppCompatActivity implements OnFollowItemClickListener, OnAvatarItemClickListener {

    /**
     * Section ids, passed by the section click listeners.
     */
    private static final int FOLLOWERS_LIST = 1;
    private static final int FOLLOWING_LIST = 2;
    private static final int RECENT_LIST = 0;


    /**
     * -1 means no user id was supplied; loadUserData then sends no request, so the card stays
     * empty and section taps are ignored.
     */
    private int userId = -1;
    /**
     * A single FollowsAdapter serves both the followers and the following section; page 0 of
     * either replaces its whole user list.
     */
    private FollowsAdapter adapter;
    private ImageButton closeImageButton;
    private boolean showAnim;
    /**
     * Last section chosen, as one of the three section ids; list callbacks and endlessListener
     * compare against it before touching the shared list.
     */
    private int currentExpandedSection = RECENT_LIST;
    /**
     * Null until the first successful fetch, and the follow and block buttons do nothing while it
     * is null; each reload replaces it so its isFollowed and isBlocked flags match the latest
     * response.
     */
    private User currentFetchedUser = null;
    View cardHolder;
    View expandedCardHolder;
    private ListView expandedCardListView;
    /**
     * Footer row shown only while a further followers or following page is being requested.
     */
    private View listLoadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        // Called right after setContentView so the card fade animations apply as the activity
        // opens.
        overridePendingTransition(R.anim.fade_in_card, R.anim.fade_out_card);

        addCloseButtonListener();
        // Launched without extras, userId stays -1, the status bar is left alone and no user is
        // fetched.
        if (getIntent().getExtras() != null) {
            showAnim = getIntent().getBooleanExtra("show_anim", true);
            if (showAnim) {
                View cardTint = findViewById(R.id.person_card_tint);
                cardTint.setAlpha(0f);
                cardTint.animate().alpha(1f).setDuration(200).start();
            }
            // Bundle.getInt returns 0 when the key is absent, so extras without "user_id" lead to
            // a request for user "0" rather than the no-fetch path.
            userId = getIntent().getExtras().getInt("user_id");
            boolean hideStatusBar = getIntent().getExtras().getBoolean("hide_status_bar", false);
            if (hideStatusBar) {
                // The system UI fullscreen flag is not available below Jelly Bean, so older
                // versions use the window fullscreen flag instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    View decorView = getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }

            } else {
                // setStatusBarColor exists only from Lollipop; older versions keep their default
                // status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.black_semitransparent));
                }
            }
        }
        // The request is asynchronous and its success callback only touches card views, so it does
        // not depend on the adapter and list set up below.
        loadUserData();
        initSectionClickListeners();
        initExpandedSectionClickListeners();
        initFollowButtonClickListener();
        initBlockButtonClickListener();
        initExpandedCardNameOnClickListener();
        adapter = new FollowsAdapter(this, this, this);
        expandedCardListView = (ListView) findViewById(R.id.person_expanded_card_list);
        // Scroll events go to endlessListener, whose onLoad requests further pages for the
        // selected section.
        expandedCardListView.setOnScrollListener(endlessListener);
        listLoadingLayout = View.inflate(this, R.layout.list_loading_layout, null);

        // Added while the list has no adapter, since before KitKat a ListView accepts footer views
        // only before setAdapter; it then starts hidden.
        expandedCardListView.addFooterView(listLoadingLayout);
        listLoadingLayout.setVisibility(View.GONE);

    }

    private void addCloseButtonListener() {
        closeImageButton = (ImageButton) findViewById(R.id.close_person_card);
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called from onCreate and again after each profile follow or block change; every successful
     * response refills both cards and calls showMinimizedCard, so a refresh after such an action
     * closes the expanded card.
     */
    private void loadUserData() {
        if (userId != -1) {
            BackendClient client = ServiceGenerator.createService(BackendClient.class);
            client.userById(AppUser.getInstance(this).accessToken, String.valueOf(userId), new retrofit.Callback<UserData>() {

                @Override
                public void success(UserData userData, Response response) {

                    // The result is used as an error flag: only a false result lets the data be
                    // applied.
                    if (!ErrorHandler.checkAndHandleError(PersonActivity.this, response)) {
                        // A response with null data leaves the previous user and views as they
                        // were.
                        if (userData.data != null) {
                            currentFetchedUser = userData.data;
                            initViews(userData.data);
                            showMinimizedCard();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    ErrorHandler.checkAndHandleError(PersonActivity.this, error.getResponse());
                }
            });
        }
    }

    /**
     * Both cards are filled from the same User so their counters agree.
     */
    private void initViews(User data) {
        initPersonCardViews(data);
        initExpandedCardViews(data);
    }

    private void initPersonCardViews(User data) {
        TextView userName = (TextView) findViewById(R.id.person_name);
        TextView likesCounter = (TextView) findViewById(R.id.person_likes);
        TextView description = (TextView) findViewById(R.id.person_description);
        View liveIndicator = findViewById(R.id.person_live_indicator);
        ImageView personsAvatar = (ImageView) findViewById(R.id.person_avatar);

        TextView recentCounter = (TextView) findViewById(R.id.person_recent_counter);
        TextView followersCounter = (TextView) findViewById(R.id.person_followers_counter);
        TextView followingCounter = (TextView) findViewById(R.id.person_following_counter);
        // cardHolder and expandedCardHolder are assigned only here, so showExpandedCard ignores
        // taps until a user fetch has succeeded.
        cardHolder = findViewById(R.id.person_card_holder);
        expandedCardHolder = findViewById(R.id.person_expanded_card_holder);

        userName.setText(data.name);
        likesCounter.setText(String.valueOf(data.likes));
        description.setText(data.description);

        recentCounter.setText(String.valueOf(data.recent));
        followersCounter.setText(String.valueOf(data.followers));
        followingCounter.setText(String.valueOf(data.following));

        // Labels name the action a tap will send, matching the branches in the follow and block
        // click listeners; for example isFollowed true shows the unfollow label and a tap sends
        // userUnFollow.
        Button followButton = (Button) findViewById(R.id.person_follow_btn);
        if (data.isFollowed) {
            followButton.setText(R.string.person_unfollow_label);
        } else {
            followButton.setText(R.string.person_btn_label);
        }
        Button blockButton = (Button) findViewById(R.id.person_block_btn);
        if (data.isBlocked) {
            blockButton.setText(R.string.person_unblock_btn_label);
        } else {
            blockButton.setText(R.string.person_block_btn_label);
        }

        // The blank drawable shows until the avatar loads; dontAnimate makes Glide set the image
        // without a transition.
        Glide.with(this)
                .load(data.getAvatar())
                .placeholder(R.drawable.blank)
                .dontAnimate()
                .into(personsAvatar);

        // isLive is an int and only the value 1 counts as live; INVISIBLE keeps the indicator's
        // space so the layout does not shift.
        if (data.isLive == 1) {
            liveIndicator.setVisibility(View.VISIBLE);
        } else {
            liveIndicator.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The expanded card repeats only the name and the three counters.
     */
    private void initExpandedCardViews(User data) {
        TextView userName = (TextView) findViewById(R.id.person_expanded_name);
        userName.setText(data.name);

        TextView followersCounter = (TextView) findViewById(R.id.person_expanded_followers_counter);
        TextView followingCounter = (TextView) findViewById(R.id.person_expanded_following_counter);
        TextView recentCounter = (TextView) findViewById(R.id.person_expanded_recent_counter);
        recentCounter.setText(String.valueOf(data.recent));
        followersCounter.setText(String.valueOf(data.followers));
        followingCounter.setText(String.valueOf(data.following));
    }

    /**
     * Each counter on the minimized card opens the expanded card at its section; the followers
     * counter, for example, calls showExpandedCard(1).
     */
    private void initSectionClickListeners() {
        View personRecentHolder = findViewById(R.id.person_recent_holder);
        personRecentHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("On Person recent click");
                showExpandedCard(RECENT_LIST);
            }
        });
        View personFollowersHolder = findViewById(R.id.person_followers_holder);
        personFollowersHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("On Person followers click");
                showExpandedCard(FOLLOWERS_LIST);
            }
        });
        View personFollowingHolder = findViewById(R.id.person_following_holder);
        personFollowingHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("On Person following click");
                showExpandedCard(FOLLOWING_LIST);
            }
        });
    }

    /**
     * Counters inside the expanded card switch sections without collapsing it; tapping the section
     * already shown reloads it from the start.
     */
    private void initExpandedSectionClickListeners() {
        View personRecentHolder = findViewById(R.id.person_expanded_recent_holder);
        personRecentHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedCard(RECENT_LIST);
            }
        });
        View personFollowersHolder = findViewById(R.id.person_expanded_followers_holder);
        personFollowersHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedCard(FOLLOWERS_LIST);
            }
        });
        View personFollowingHolder = findViewById(R.id.person_expanded_following_holder);
        personFollowingHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedCard(FOLLOWING_LIST);
            }
        });
    }

    /**
     * listId must be RECENT_LIST (0), FOLLOWERS_LIST (1) or FOLLOWING_LIST (2). Any other value
     * still swaps to the expanded card but shows no triangle and loads nothing. Taps before the
     * user has been fetched are ignored, as cardHolder and expandedCardHolder are assigned only then.
     */
    private void showExpandedCard(int listId) {
        if (cardHolder == null)
            return;
        // Set before the load starts, so the callbacks of this load pass their section check and
        // late callbacks of a previous section fail it.
        currentExpandedSection = listId;
        expandedCardHolder.setVisibility(View.VISIBLE);
        cardHolder.setVisibility(View.GONE);
        View recentTriangle = findViewById(R.id.person_expanded_recent_triangle);
        View followingTriangle = findViewById(R.id.person_expanded_following_triangle);
        View followersTriangle = findViewById(R.id.person_expanded_followers_triangle);

        // The visible triangle marks the selected section under its counter.
        switch (listId) {
            case RECENT_LIST:
                recentTriangle.setVisibility(View.VISIBLE);
                followingTriangle.setVisibility(View.INVISIBLE);
                followersTriangle.setVisibility(View.INVISIBLE);
                showRecentList();
                break;
            case FOLLOWERS_LIST:
                recentTriangle.setVisibility(View.INVISIBLE);
                followingTriangle.setVisibility(View.INVISIBLE);
                followersTriangle.setVisibility(View.VISIBLE);
                showFollowersList();
                break;
            case FOLLOWING_LIST:
                recentTriangle.setVisibility(View.INVISIBLE);
                followingTriangle.setVisibility(View.VISIBLE);
                followersTriangle.setVisibility(View.INVISIBLE);
                showFollowingList();
                break;
        }
    }

    /**
     * Only swaps visibility; currentExpandedSection and the list contents stay as they were until
     * the next section tap.
     */
    private void showMinimizedCard() {
        expandedCardHolder.setVisibility(View.GONE);
        cardHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the name on the expanded card collapses back to the minimized card.
     */
    private void initExpandedCardNameOnClickListener() {
        View expandedCardNameView = findViewById(R.id.person_expanded_name);
        expandedCardNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMinimizedCard();
            }
        });
    }

    private void showRecentList() {
        // Same list view as the expandedCardListView field, looked up again as a final local so
        // the callbacks below can use it.
        final ListView expandedCardListView = (ListView) findViewById(R.id.person_expanded_card_list);
        // Clearing the adapter empties the list while the request runs, so rows of another section
        // do not show under the recent header.
        expandedCardListView.setAdapter(null);
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.userRecentStreams(AppUser.getInstance(this).accessToken, String.valueOf(userId), new Callback<MultipleStreamsData>() {
            @Override
            public void success(MultipleStreamsData multipleStreamsData, Response response) {
                // A late answer for a section the user has left is dropped.
                if (!ErrorHandler.checkAndHandleError(PersonActivity.this, response) && currentExpandedSection == RECENT_LIST) {

                    // Recent streams come in a single response with no paging; a null list leaves
                    // the list empty.
                    final List<Stream> streams = multipleStreamsData.data.recentStreams;
                    if (streams != null) {
                        // This local StreamsAdapter shadows the adapter field, which keeps its
                        // follower or following users.
                        final StreamsAdapter adapter = new StreamsAdapter(PersonActivity.this, streams);

                        expandedCardListView.setAdapter(adapter);
                        expandedCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Opens the tapped stream without a transition, passing is_recent
                                // true, the stream id and its thumbnail under "thimb_url".
                                Intent intent = new Intent(PersonActivity.this, ViewStreamActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("is_recent", true);
                                intent.putExtra("stream_id", adapter.getItem(position).id);
                                intent.putExtra("thimb_url", adapter.getItem(position).getThumb());
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ErrorHandler.checkAndHandleError(PersonActivity.this, error.getResponse());
            }
        });
    }

    /**
     * Empties the list, then requests page 0, which also installs the adapter on success.
     */
    private void showFollowersList() {
        expandedCardListView.setAdapter(null);
        loadFollowersList(0);
    }

    /**
     * page is 0 for the first request and comes from endlessListener.onLoad for later ones.
     */
    private void loadFollowersList(final int page) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.userFollowersList(AppUser.getInstance(this).accessToken, String.valueOf(userId), page, new Callback<UsersData>() {
            @Override
            public void success(UsersData usersData, Response response) {
                if (!ErrorHandler.checkAndHandleError(PersonActivity.this, response) && currentExpandedSection == FOLLOWERS_LIST) {

                    // The loading footer is hidden once a page for this section has arrived.
                    listLoadingLayout.setVisibility(View.GONE);
                    List<User> users = usersData.getUsers();
                    // Example: page 0 with 20 users replaces the list with 20 rows; page 1 with 20
                    // more appends, giving 40.
                    if (page == 0){
                        adapter.setUserList(users);
                    } else {
                        adapter.addUsers(users);
                    }
                    // The number of users in this page is reported to endlessListener.
                    endlessListener.hasLoaded(users.size());
                    adapter.notifyDataSetChanged();
                    // Later pages only add rows, so the list keeps its scroll position.
                    if (page == 0)
                        expandedCardListView.setAdapter(adapter);

                    // Replaces the stream-opening listener left by the recent section, so tapping
                    // a user row opens nothing.
                    expandedCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The footer is hidden on failure as well; rows already loaded stay in the list.
                listLoadingLayout.setVisibility(View.GONE);
                ErrorHandler.checkAndHandleError(PersonActivity.this, error.getResponse());
            }
        });
    }

    private void showFollowingList() {
        expandedCardListView.setAdapter(null);
        loadFollowingList(0);
    }

    /**
     * Same paging and section check as loadFollowersList, against the following endpoint and
     * FOLLOWING_LIST.
     */
    private void loadFollowingList(final int page) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.userFollowingList(AppUser.getInstance(this).accessToken, String.valueOf(userId), page, new Callback<UsersData>() {
            @Override
            public void success(UsersData usersData, Response response) {
                if (!ErrorHandler.checkAndHandleError(PersonActivity.this, response) && currentExpandedSection == FOLLOWING_LIST) {
                    listLoadingLayout.setVisibility(View.GONE);
                    List<User> users = usersData.getUsers();
                    if (page == 0){
                        adapter.setUserList(users);
                    } else {
                        adapter.addUsers(users);
                    }
                    endlessListener.hasLoaded(users.size());
                    adapter.notifyDataSetChanged();
                    // Later pages only add rows, so the list keeps its scroll position.
                    if (page == 0)
                        expandedCardListView.setAdapter(adapter);

                    expandedCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                listLoadingLayout.setVisibility(View.GONE);
                ErrorHandler.checkAndHandleError(PersonActivity.this, error.getResponse());
            }
        });
    }

    /**
     * Sends unfollow or follow based on the last fetched isFollowed flag; socialActionCallback
     * then refetches the user, which flips the flag and the button label.
     */
    private void initFollowButtonClickListener() {
        Button followButton = (Button) findViewById(R.id.person_follow_btn);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFetchedUser != null) {
                    BackendClient client = ServiceGenerator.createService(BackendClient.class);
                    if (currentFetchedUser.isFollowed) {
                        client.userUnFollow(AppUser.getInstance(PersonActivity.this).accessToken, currentFetchedUser.id, socialActionCallback);
                    } else {
                        client.userFollow(AppUser.getInstance(PersonActivity.this).accessToken, currentFetchedUser.id, socialActionCallback);
                    }
                }
            }
        });
    }

    /**
     * Same pattern as the follow button, driven by the last fetched isBlocked flag.
     */
    private void initBlockButtonClickListener() {
        Button blockButton = (Button) findViewById(R.id.person_block_btn);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFetchedUser != null) {
                    BackendClient client = ServiceGenerator.createService(BackendClient.class);
                    if (currentFetchedUser.isBlocked) {
                        client.userUnBlock(AppUser.getInstance(PersonActivity.this).accessToken, currentFetchedUser.id, socialActionCallback);
                    } else {
                        client.userBlock(AppUser.getInstance(PersonActivity.this).accessToken, currentFetchedUser.id, socialActionCallback);
                    }
                }
            }
        });
    }

    /**
     * Shared by the four profile actions; on success the whole user is reloaded so counters,
     * labels and flags reflect the change.
     */
    Callback<StatusResponse> socialActionCallback = new Callback<StatusResponse>() {
        @Override
        public void success(StatusResponse statusResponse, Response response) {
            if (!ErrorHandler.checkAndHandleError(PersonActivity.this, response)) {
                Logger.log("Success: " + statusResponse);
                loadUserData();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Logger.log("Failure: " + error.getMessage());
            ErrorHandler.checkAndHandleError(PersonActivity.this, error.getResponse());
        }
    };

    /**
     * Toggles following for a user shown in the followers or following list, based on that row's
     * isFollowed flag.
     */
    @Override
    public void onFollowItemClicked(int position, User followedUser) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        if (followedUser.isFollowed) {
            client.userUnFollow(AppUser.getInstance(this).accessToken, followedUser.id, socialListActionCallback);
        } else {
            client.userFollow(AppUser.getInstance(this).accessToken, followedUser.id, socialListActionCallback);
        }
    }

    /**
     * Reloads page 0 of whichever section is selected when the response arrives, which resets the
     * adapter and refreshes the row flags; with the recent section selected nothing is reloaded.
     */
    Callback<StatusResponse> socialListActionCallback = new Callback<StatusResponse>() {
        @Override
        public void success(StatusResponse statusResponse, Response response) {
            if (!ErrorHandler.checkAndHandleError(PersonActivity.this, response)) {
                switch (currentExpandedSection) {
                    case FOLLOWERS_LIST:
                        loadFollowersList(0);
                        break;
                    case FOLLOWING_LIST:
                        loadFollowingList(0);
                        break;
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            ErrorHandler.checkAndHandleError(PersonActivity.this, error.getResponse());
        }
    };

    /**
     * Page numbers come from EndlessListener and are passed straight to the section's load method.
     */
    EndlessListener endlessListener = new EndlessListener() {
        @Override
        public void onLoad(int page) {

            // Recent streams arrive in a single request, so no further page is fetched for that
            // section and its list shows no loading row.
            if (currentExpandedSection != RECENT_LIST)
                listLoadingLayout.setVisibility(View.VISIBLE);

            switch (currentExpandedSection) {
                case RECENT_LIST:

                    break;
                case FOLLOWERS_LIST:
                    loadFollowersList(page);
                    break;
                case FOLLOWING_LIST:
                    loadFollowingList(page);
                    break;
            }
        }
    };

    @Override
    public void onItemAvatarClicked(int position, User user) {

    }
}
