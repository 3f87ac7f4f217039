/*
 * Shows a list of users that can be searched, followed and opened. Once the host activity exists,
 * it sets up the list, the adapter, a hidden loading footer, the search bar and a layout listener
 * that records on MainActivity whether the keyboard is shown, then requests page 0 of top and
 * featured users. When the endless listener asks for more, the next page comes from the search
 * endpoint while searchQuery is non-empty, and from the people endpoint otherwise. Each reply
 * hides the footer and either replaces the adapter data (page 0) or appends to it. Follow toggles
 * go to the backend, and a successful one reloads page 0.
 */
package level.stream.mainScreen.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.adapters.PeopleAdapter;
import level.stream.mainScreen.callback.OnFollowItemClickListener;
import level.stream.mainScreen.listEntryItems.peopleItems.BaseItem;
import level.stream.mainScreen.listEntryItems.peopleItems.FeaturedSectionItem;
import level.stream.mainScreen.listEntryItems.peopleItems.TopSectionItem;
import level.stream.mainScreen.listEntryItems.peopleItems.UserItem;
import level.stream.mainScreen.model.User;
import level.stream.mainScreen.model.UsersData;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.util.EndlessListener;
import level.stream.util.ErrorHandler;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PeopleFragment extends Fragment implements OnFollowItemClickListener {
    public static final int POSITION = 2;
    ListView peopleListView;
    private PeopleAdapter peopleAdapter;
    private View listLoadingLayout;
    private EditText peopleSearchView;
    /**
     * Empty means no search is active. loadSearchQuery stores each typed query here and clearing
     * the field resets it, which decides which endpoint the endless listener pages from.
     */
    private String searchQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_people, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Everything below looks up views or uses the activity, so it is skipped when no view was
        // created.
        if (getView() != null) {
            // Keeps MainActivity.isKeyboardShown updated on each layout pass; hideKeyboardIfActive
            // reads that flag.
            initGlobalLayoutListener();
            hideKeyboardIfActive();
            peopleListView = (ListView) getActivity().findViewById(R.id.people_listview);

            peopleAdapter = new PeopleAdapter(getActivity(), this);
            peopleListView.setAdapter(peopleAdapter);
            peopleListView.setOnScrollListener(endlessListener);

            // The footer is inflated without a parent and starts hidden. onLoad shows it while a
            // page is fetched and each reply hides it again.
            listLoadingLayout = View.inflate(getActivity(), R.layout.list_loading_layout, null);
            peopleListView.addFooterView(listLoadingLayout);
            listLoadingLayout.setVisibility(View.GONE);

            initSearchView();
            // Page 0 of the unfiltered list; its reply replaces the adapter data and adds the
            // section headers.
            loadPeopleList(0);
            ((MainActivity) getActivity()).saveCurrentScreenPosition(this);
            ((MainActivity) getActivity()).invalidatePeopleActionBarState();
        }
    }

    private void loadPeopleList(int page, String searchQuery) {}

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            // Closes a keyboard still marked as shown before the fragment stops.
            hideKeyboardIfActive();
        }
    }

    /**
     * onLoad receives the page number to fetch from EndlessListener; the reply handlers pass the
     * row count back through hasLoaded.
     */
    EndlessListener endlessListener = new EndlessListener() {
        @Override
        public void onLoad(int page) {
            Logger.log("IT's the END.");
            listLoadingLayout.setVisibility(View.VISIBLE);
            // A non-empty searchQuery means the list shows search results, so further pages must
            // come from the search endpoint to stay consistent.
            if (searchQuery.length() != 0) {
                loadSearchQuery(searchQuery, page);
            } else {
                loadPeopleList(page);
            }
        }
    };


    /*
        Init search view and text change listener
     */
    private void initSearchView() {

        if (getView() != null) {
            peopleSearchView = (EditText) getView().findViewById(R.id.people_search_bar);

            // Init the icon
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.search);
            // Puts the search icon at the start of the text with 8 pixels of padding; the
            // intrinsic-bounds call sizes the drawable from its own dimensions.
            peopleSearchView.setCompoundDrawables(drawable, null, null, null);
            peopleSearchView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            peopleSearchView.setCompoundDrawablePadding(8);

            initPeopleSearchTextListener();
        }
    }


    /*
        Init search text listener
     */
    private void initPeopleSearchTextListener() {
        peopleSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change sends a request. Any non-empty text starts a page-0 search,
                // while clearing the field resets searchQuery and reloads page 0 of the default
                // list. Typing "ab" therefore sends two searches, first for "a" and then for "ab".
                if (s.length() >= 1) {
                    loadSearchQuery(s.toString(), 0);
                } else if (s.length() == 0) {
                    searchQuery = "";
                    loadPeopleList(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /*
        Load list from backend from there is a search query
     */
    private void loadSearchQuery(String query, final int page) {
        // Stored before the request so the endless listener keeps paging this query while the
        // reply is still pending.
        searchQuery = query;
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        // Search results become plain UserItem rows without section headers.
        client.socialSearch(AppUser.getInstance(getActivity()).accessToken, query, page, new Callback<UsersData>() {
            @Override
            public void success(UsersData usersData, Response response) {
                if (!ErrorHandler.checkAndHandleError(getActivity(), response)) {
                    listLoadingLayout.setVisibility(View.GONE);
                    List<BaseItem> usersItems = new ArrayList<>();
                    for (User user : usersData.getUsers()) {
                        usersItems.add(new UserItem(user));
                    }
                    // Page 0 replaces whatever is shown, including the people list's headers;
                    // later pages append.
                    if (page == 0) {
                        peopleAdapter.setDataList(usersItems);
                    } else {
                        peopleAdapter.addItems(usersItems);
                    }
                    // Reports this page's row count to the endless listener.
                    endlessListener.hasLoaded(usersItems.size());
                    peopleAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The reply can arrive after the fragment is detached, so the footer and the error
                // handler are used only while both activity and view exist.
                if (getActivity() != null && getView() != null) {
                    listLoadingLayout.setVisibility(View.GONE);
                    ErrorHandler.checkAndHandleError(getActivity(), error.getResponse());
                }
            }
        });
    }

    /*
        Load Featured and top users list
     */
    private void loadPeopleList(final int page) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.socialWithPage(AppUser.getInstance(getActivity()).accessToken, page, new Callback<UsersData>() {
            @Override
            public void success(UsersData usersData, Response response) {
                if (getActivity() != null && getView() != null) {
                    if (!ErrorHandler.checkAndHandleError(getActivity(), response)) {
                        listLoadingLayout.setVisibility(View.GONE);
                        List<User> topUsers = usersData.getTopUsers();
                        List<User> featuredUsers = usersData.getFeaturedUsers();

                        List<BaseItem> userItems = new ArrayList<>();
                        // Page 0 builds sections: a TopSectionItem header followed by the top
                        // users, then a FeaturedSectionItem header followed by the featured users,
                        // with each group left out when empty. With 2 top and 0 featured users the
                        // rows are [top header, user, user]. Later pages append only top users,
                        // with no headers.
                        if (page == 0) {
                            if (usersData.getTopUsers().size() > 0) {
                                userItems.add(new TopSectionItem());

                                for (User user : topUsers) {
                                    userItems.add(new UserItem(user));
                                }
                            }

                            if (usersData.getFeaturedUsers().size() > 0) {
                                userItems.add(new FeaturedSectionItem());

                                for (User user : featuredUsers) {
                                    userItems.add(new UserItem(user));
                                }
                            }
                        } else {
                            for (User user : topUsers) {
                                userItems.add(new UserItem(user));
                            }
                        }

                        if (page == 0) {
                            peopleAdapter.setDataList(userItems);
                            peopleAdapter.notifyDataSetChanged();
                        } else {
                            peopleAdapter.addItems(userItems);
                            peopleAdapter.notifyDataSetChanged();
                        }

                        // The click listener is set once data has arrived, and it is set again
                        // after each non-empty people-list load.
                        if (peopleAdapter.getCount() > 0) {
                            initOnItemClickListener();
                        }

                        // The count reported is the number of top users, the only group that later
                        // pages add.
                        endlessListener.hasLoaded(topUsers.size());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                if (getActivity() != null && getView() != null) {
                    listLoadingLayout.setVisibility(View.GONE);
                    ErrorHandler.checkAndHandleError(getActivity(), error.getResponse());
                }
            }
        });
    }

    private void initOnItemClickListener() {
        peopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading footer sits after the rows and opens nothing.
                if (position >= peopleAdapter.getCount())
                    return;
                // Section headers are BaseItems too, so only UserItem rows open PersonActivity
                // with that user's id.
                BaseItem currentItem = peopleAdapter.getItem(position);
                if (currentItem instanceof UserItem) {
                    Intent in = new Intent(getActivity(), PersonActivity.class);
                    in.putExtra("user_id", ((UserItem) currentItem).getUser().id);
                    in.putExtra("show_anim", true);
                    startActivity(in);
                }
            }
        });
    }

    /**
     * Shared by follow and unfollow. On success it reloads page 0 of the people list so the follow
     * states shown are refreshed.
     */
    Callback<StatusResponse> socialListActionCallback = new Callback<StatusResponse>() {
        @Override
        public void success(StatusResponse statusResponse, Response response) {
            if (getActivity() != null) {
                ErrorHandler.checkAndHandleError(getActivity(), response);
                // Just reload list
                loadPeopleList(0);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (getActivity() != null)
                ErrorHandler.checkAndHandleError(getActivity(), error.getResponse());
        }
    };

    @Override
    public void onFollowItemClicked(int position, User followedUser) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);

        // The current isFollowed flag picks the opposite action: a followed user is unfollowed,
        // any other user is followed.
        if (followedUser.isFollowed) {
            client.userUnFollow(AppUser.getInstance(getActivity()).accessToken, followedUser.id, socialListActionCallback);
        } else {
            client.userFollow(AppUser.getInstance(getActivity()).accessToken, followedUser.id, socialListActionCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on resume, so a keyboard still marked as shown is closed when the fragment
        // comes back.
        hideKeyboardIfActive();
    }

    private void hideKeyboardIfActive() {
        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, so it is called only when the layout
            // listener recorded the keyboard as shown; toggling in any other case would open it.
            if (mainActivity.isKeyboardShown) {
                Logger.log("HIDING KEYBOARD");
                inputManager.toggleSoftInput(0, 0);
            }
        }
    }

    /**
     * Adds a layout change listener, so that the keyboard detection can take place
     */
    private void initGlobalLayoutListener() {
        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (getView() == null || getActivity() == null) {
                                return;
                            }
                            MainActivity mainActivity = (MainActivity) getActivity();
                            Rect r = new Rect();
                            getView().getWindowVisibleDisplayFrame(r);
                            // Compares the root view height with the height of the visible window
                            // frame. With a 1920 px root and a frame from 72 to 1100, the gap is
                            // 892, which is over 100, so the keyboard counts as shown. A frame
                            // from 72 to 1920 gives a gap of 72, so it counts as hidden.
                            mainActivity.isKeyboardShown = (getView().getRootView()
                                    .getHeight() - (r.bottom - r.top)) > 100; // if more than 100
                            // pixels, its
                            // probably a
                            // keyboard...
                        }
                    });
        }
    }
}
