package level.stream.mainScreen.activities;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.fragments.FollowedFeedFragment;
import level.stream.mainScreen.fragments.GlobalFeedFragment;
import level.stream.mainScreen.fragments.PeopleFragment;
import level.stream.mainScreen.model.UserData;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.profileScreen.activity.UsersListActivity;
import level.stream.streamingScreen.activities.StreamingActivityCV;
import level.stream.util.ErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main screen: the Global, Followed and People tabs, switched by the tab buttons, and a menu that
 * opens Go live and the signed-in user's own lists. The first tab is shown once the signed-in
 * user has been loaded, because the feeds read its id.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True while the soft keyboard covers part of the window. PeopleFragment reads it before it
     * toggles the keyboard off.
     */
    public boolean isKeyboardShown = false;

    /**
     * POSITION of the tab shown, set by the fragments themselves once they are created.
     */
    private int currentScreenPosition = GlobalFeedFragment.POSITION;
    private float actionBarElevation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            actionBarElevation = getSupportActionBar().getElevation();
        }
        initTabButtons();
        initGlobalLayoutListener();
        loadUser();
    }

    /**
     * Refreshes the signed-in user's id, name and avatar, then shows the Global tab unless a tab is
     * shown already (restored by the platform FragmentManager). A failed request still shows it.
     */
    private void loadUser() {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.user(AppUser.getInstance(this).accessToken, new Callback<UserData>() {
            @Override
            public void success(UserData userData, Response response) {
                if (!ErrorHandler.checkAndHandleError(MainActivity.this, response) && userData.data != null) {
                    AppUser appUser = AppUser.getInstance(MainActivity.this);
                    appUser.id = userData.data.id;
                    appUser.name = userData.data.name;
                    appUser.avatar = userData.data.avatar;
                    appUser.save(MainActivity.this);
                }
                showFirstScreen();
            }

            @Override
            public void failure(RetrofitError error) {
                showFirstScreen();
            }
        });
    }

    private void showFirstScreen() {
        if (!isFinishing() && getFragmentManager().findFragmentById(R.id.main_fragment_container) == null) {
            showScreen(GlobalFeedFragment.POSITION);
        }
    }

    private void initTabButtons() {
        findViewById(R.id.main_tab_global).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(GlobalFeedFragment.POSITION);
            }
        });
        findViewById(R.id.main_tab_followed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(FollowedFeedFragment.POSITION);
            }
        });
        findViewById(R.id.main_tab_people).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(PeopleFragment.POSITION);
            }
        });
    }

    /**
     * Replaces the shown tab. A tap on the tab already shown does nothing.
     */
    private void showScreen(int position) {
        Fragment shown = getFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (shown != null && position == currentScreenPosition) {
            return;
        }
        Fragment fragment;
        if (position == PeopleFragment.POSITION) {
            fragment = new PeopleFragment();
        } else if (position == FollowedFeedFragment.POSITION) {
            fragment = new FollowedFeedFragment();
        } else {
            fragment = new GlobalFeedFragment();
        }
        // The user may arrive after the activity state was saved; losing this commit then only
        // means the tab is shown again on the next start.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Called by each tab when it is created, so the activity knows which one is shown.
     */
    public void saveCurrentScreenPosition(Fragment fragment) {
        if (fragment instanceof PeopleFragment) {
            currentScreenPosition = PeopleFragment.POSITION;
        } else if (fragment instanceof FollowedFeedFragment) {
            currentScreenPosition = FollowedFeedFragment.POSITION;
        } else {
            currentScreenPosition = GlobalFeedFragment.POSITION;
        }
        invalidatePeopleActionBarState();
    }

    /**
     * People has its own search bar right under the action bar, so the bar's shadow is dropped
     * while People is shown and given back on the feeds.
     */
    public void invalidatePeopleActionBarState() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(currentScreenPosition == PeopleFragment.POSITION ? 0 : actionBarElevation);
        }
    }

    /**
     * Keeps isKeyboardShown current whichever tab is shown: more than 100 pixels of the root view
     * hidden below the visible frame is taken for the keyboard.
     */
    private void initGlobalLayoutListener() {
        final View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                isKeyboardShown = (rootView.getRootView().getHeight() - (r.bottom - r.top)) > 100;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_go_live:
                startActivity(new Intent(this, StreamingActivityCV.class));
                return true;
            case R.id.menu_followers:
                openUsersList(UsersListActivity.FOLLOWERS);
                return true;
            case R.id.menu_following:
                openUsersList(UsersListActivity.FOLLOWING);
                return true;
            case R.id.menu_blocked:
                openUsersList(UsersListActivity.BLOCKED);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openUsersList(int listType) {
        Intent in = new Intent(this, UsersListActivity.class);
        in.putExtra("list_type", listType);
        startActivity(in);
    }
}
