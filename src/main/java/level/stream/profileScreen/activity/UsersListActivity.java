/*
 * Shows the signed-in user's followers, followed users or blocked users in a paged list, chosen by
 * the "list_type" extra. onCreate builds the adapter and a hidden loading footer, then
 * loadListData asks the backend for page 0. Later pages are requested by the scroll listener as
 * the user nears the end. Both kinds of request report to this activity's success and failure,
 * which use the shared currentPage to decide whether a response replaces the rows or is appended.
 * Tapping a follow indicator calls the follow or unfollow endpoint, and a successful result
 * reloads the list from page 0.
 */
package level.stream.profileScreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.callback.OnFollowItemClickListener;
import level.stream.mainScreen.model.User;
import level.stream.mainScreen.model.UsersData;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.profileScreen.adapters.UsersAdapter;
import level.stream.util.EndlessListener;
import level.stream.util.ErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the Retrofit callback for every list request and as the adapter's follow-click
 * listener.
 */
public class UsersListActivity extends AppCompatActivity implements Callback<UsersData>, OnFollowItemClickListener {
    /**
     * List-type codes passed in the "list_type" extra and to UsersAdapter; a value matching none
     * of them leaves the title unset and sends no request.
     */
    public static final int FOLLOWERS = 0;
    public static final int FOLLOWING = 1;
    public static final int BLOCKED = 3;

    private ActionBar actionBar;
    private UsersAdapter adapter;
    private ListView listView;
    private View listLoadingLayout;
    private int currentListType = FOLLOWERS;
    /**
     * Page of the most recent request; success replaces the rows when it is 0 and appends them
     * otherwise.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without extras the type stays FOLLOWERS; Bundle.getInt also yields 0, which is
        // FOLLOWERS, when the key is absent.
        if (getIntent() != null && getIntent().getExtras() != null){
            currentListType = getIntent().getExtras().getInt("list_type");
        }

        adapter = new UsersAdapter(this, new ArrayList<User>(), currentListType);
        adapter.setOnFollowItemClickListener(this);
        listView = (ListView) findViewById(R.id.users_listview);
        listView.setOnScrollListener(endlessListener);
        listView.setAdapter(adapter);

        listLoadingLayout = View.inflate(this, R.layout.list_loading_layout, null);
        listView.addFooterView(listLoadingLayout);
        // The footer stays hidden until the scroll listener starts a page load, and a successful
        // response or a failure hides it again.
        listLoadingLayout.setVisibility(View.GONE);

        loadListData();
    }

    private void loadListData() {
        // Reloading starts again from the first page, so the result replaces the list
        currentPage = 0;
        BackendClient backendClient = ServiceGenerator.createService(BackendClient.class);
        switch (currentListType){
            case FOLLOWERS:
                actionBar.setTitle(R.string.followers);
                // The user id is sent as a string, and the activity itself receives the result as
                // the Retrofit callback.
                backendClient.userFollowersList(AppUser.getInstance(this).accessToken,
                        String.valueOf(AppUser.getInstance(this).id), 0, this);
                break;
            case FOLLOWING:
                actionBar.setTitle(R.string.following);
                backendClient.userFollowingList(AppUser.getInstance(this).accessToken,
                        String.valueOf(AppUser.getInstance(this).id), 0, this);
                break;
            case BLOCKED:
                actionBar.setTitle(R.string.blocked);
                backendClient.userBlockedList(AppUser.getInstance(this).accessToken,
                        String.valueOf(AppUser.getInstance(this).id), 0, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void success(UsersData usersData, Response response) {
        // Rows are updated only when ErrorHandler returns false for the response; otherwise the
        // error has been handled there and the footer is left as it was.
        if (!ErrorHandler.checkAndHandleError(this, response)){
            listLoadingLayout.setVisibility(View.GONE);
            // For example, a reload after a follow tap sets currentPage to 0 and replaces the
            // rows, while onLoad(2) sets it to 2 and that response is appended.
            if (currentPage == 0){
                adapter.setUsersList(usersData.getUsers());
            } else{
                adapter.addUsers(usersData.getUsers());
            }
            adapter.notifyDataSetChanged();

            // Set again on each response. The position maps straight to an adapter item because
            // the footer sits after all rows; a tap on the footer itself opens nothing.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With N rows the footer sits at position N, the first position this check
                    // rejects.
                    if (position >= adapter.getCount())
                        return;
                    Intent in = new Intent(UsersListActivity.this, PersonActivity.class);
                    // PersonActivity receives the tapped user's id and "show_anim" set to true.
                    in.putExtra("user_id", adapter.getItem(position).id);
                    in.putExtra("show_anim", true);
                    UsersListActivity.this.startActivity(in);
                }
            });
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Hides the footer for any failure, so it does not stay visible after a failed page load.
        listLoadingLayout.setVisibility(View.GONE);
        ErrorHandler.checkAndHandleError(this, error.getResponse());
    }

    @Override
    public void onFollowItemClicked(int position, User followedUser) {
        BackendClient backendClient = ServiceGenerator.createService(BackendClient.class);
        // The request follows isFollowed as captured when the row was drawn; by now the adapter
        // has already animated the indicator toward the other state.
        if (followedUser.isFollowed){
            backendClient.userUnFollow(AppUser.getInstance(this).accessToken, followedUser.id,
                    socialListActionCallback);
        } else{
            backendClient.userFollow(AppUser.getInstance(this).accessToken, followedUser.id,
                    socialListActionCallback);
        }
    }

    /**
     * Shared by follow and unfollow requests; on success the whole list is reloaded from page 0,
     * so every row's follow state comes from the server and any appended pages are dropped.
     */
    Callback<StatusResponse> socialListActionCallback = new Callback<StatusResponse>() {
        @Override
        public void success(StatusResponse status, Response response) {
            if (!ErrorHandler.checkAndHandleError(UsersListActivity.this, response)){
                loadListData();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            ErrorHandler.checkAndHandleError(UsersListActivity.this, error.getResponse());
        }
    };

    /**
     * Receives the page number to fetch from the scroll logic; it shows the footer and sets
     * currentPage before the request, so that success appends the response whenever the page is
     * not 0.
     */
    EndlessListener endlessListener = new EndlessListener(){
        @Override
        public void onLoad(int page) {
            listLoadingLayout.setVisibility(View.VISIBLE);
            currentPage = page;
            BackendClient backendClient = ServiceGenerator.createService(BackendClient.class);
            switch (currentListType){
                case FOLLOWERS:
                    backendClient.userFollowersList(AppUser.getInstance(UsersListActivity.this).accessToken,
                            String.valueOf(AppUser.getInstance(UsersListActivity.this).id), page,
                            UsersListActivity.this);
                    break;
                case FOLLOWING:
                    backendClient.userFollowingList(AppUser.getInstance(UsersListActivity.this).accessToken,
                            String.valueOf(AppUser.getInstance(UsersListActivity.this).id), page,
                            UsersListActivity.this);
                    break;
                case BLOCKED:
                    backendClient.userBlockedList(AppUser.getInstance(UsersListActivity.this).accessToken,
                            String.valueOf(AppUser.getInstance(UsersListActivity.this).id), page,
                            UsersListActivity.this);
                    break;
                default:
                    break;
            }
        }
    };
}
