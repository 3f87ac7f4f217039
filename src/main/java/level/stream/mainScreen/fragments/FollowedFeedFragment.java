/*
 * Shows the followed-streams feed, a list of live and recent stream rows that grows by paging and
 * is refreshed by a StreamAutoLoader. Every load goes through loadFollowedStreams. Its success
 * callback builds a batch from the response's live streams and then its recent streams, either
 * rebuilds allItems or merges the batch into it by stream id, and hands allItems to the adapter.
 * The first load and a swipe refresh rebuild the list from offset 0. Scrolling near the end
 * fetches the next offset, and each auto-loader call re-fetches offset 0 and merges it. The loader
 * is started in onCreate and onResume, stopped in onPause and destroyed in onDestroy, and a tap on
 * a live or recent row opens ViewStreamActivity.
 */
package level.stream.mainScreen.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.MainActivity;
import level.stream.mainScreen.adapters.MainStreamListAdapter;
import level.stream.mainScreen.listEntryItems.streamItems.LiveStreamItem;
import level.stream.mainScreen.listEntryItems.streamItems.RecentStreamItem;
import level.stream.mainScreen.listEntryItems.streamItems.StreamItem;
import level.stream.mainScreen.model.MultipleStreamsData;
import level.stream.mainScreen.util.timer.OnLoadCallback;
import level.stream.mainScreen.util.timer.StreamAutoLoader;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.activities.ViewStreamActivity;
import level.stream.util.ErrorHandler;
import level.stream.util.InfiniteScrollListener;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowedFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadCallback {

    public static final int POSITION = 1;

    private ProgressBar followedFeedProgressBar;
    private SwipeRefreshLayout swipeRefreshFollowed;
    /**
     * These are the rows on screen. A refresh from offset 0 replaces this with a new list, and
     * every other load mutates it in place through the merge in loadFollowedStreams.
     */
    private List<StreamItem> allItems;
    private MainStreamListAdapter streamListAdapter;
    private ListView listView;
    /**
     * These are the rows from the latest successful response only, with live streams before recent
     * ones, rebuilt on each success.
     */
    private List<StreamItem> newItems;
    private boolean isMore = false;
    private StreamAutoLoader autoLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader gets this fragment as its OnLoadCallback, so its calls arrive in
        // onLoaderInvoked.
        autoLoader = new StreamAutoLoader(this);
        autoLoader.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoLoader != null) {
            // This restarts the periodic reloads that onPause stopped.
            autoLoader.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (autoLoader != null) {
            autoLoader.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (autoLoader != null) {
            // This is the final cleanup of the loader, which onPause has already stopped by the
            // time onDestroy runs.
            autoLoader.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_followed_feed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // All view lookups wait until here because getView() only returns a view after
        // onCreateView has produced one.
        if (getView() != null) {
            listView = (ListView) getView().findViewById(R.id.followed_feed_listview);
            // The adapter starts empty, and rows arrive through update() once a load succeeds.
            streamListAdapter = new MainStreamListAdapter(getActivity(), new ArrayList<StreamItem>());
            listView.setAdapter(streamListAdapter);
            // Near the end of the list, the next page is requested with the number of rows already
            // loaded as its offset. For example, 20 loaded rows give offset 20, and that page is
            // merged rather than rebuilt.
            listView.setOnScrollListener(new InfiniteScrollListener(5) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    Logger.log("totalItems: " + totalItemsCount);
                    Logger.log("page: " + page);
                    loadFollowedStreams(totalItemsCount, false, true);
                }
            });

            followedFeedProgressBar = (ProgressBar) getView().findViewById(R.id.followed_feed_progress_bar);
            // The bar stays visible until the first response or failure hides it.
            followedFeedProgressBar.setVisibility(View.VISIBLE);

            initSwipeRefreshLayout();
            // The initial load uses offset 0 with isRefresh true and isMore false, so the success
            // path rebuilds allItems from scratch. The host activity must be a MainActivity for
            // the cast that follows.
            loadFollowedStreams(0, true, false);
            initOnStreamClickListener();
            ((MainActivity) getActivity()).saveCurrentScreenPosition(this);
        }
    }


    /**
     * This fetches the page at offset and folds it into allItems. The isMore parameter shadows the
     * field of the same name, and only the parameter is read here. The shown calls use (0, true,
     * false) to rebuild, (n, false, true) for the next page and (0, false, true) for the periodic
     * merge.
     */
    public void loadFollowedStreams(final int offset, final boolean isRefresh, final boolean isMore) {

        // A new service proxy is created for each call, and the fragment keeps no client.
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.followedStreams(AppUser.getInstance(getActivity()).accessToken, offset, new Callback<MultipleStreamsData>() {
            @Override
            public void success(MultipleStreamsData streamData, Response response) {
                Logger.log("FOLLOWED STREAMS SUCCESS");

                // The response can arrive after the fragment has lost its view or activity, and
                // then there is nothing to update.
                if (getView() == null || getActivity() == null)
                    return;

                // When checkAndHandleError returns true, the response is dropped without touching
                // the list or the loading indicators.
                if (ErrorHandler.checkAndHandleError(getActivity(), response))
                    return;

                // The empty message depends only on the first page. Offset 0 with no live and no
                // recent streams shows it, and any other response hides it.
                View noEntriesTextView = getView().findViewById(R.id.txt_followed_feed_no_streams);
                if (offset == 0 && (streamData.data.liveStreams == null || streamData.data.liveStreams.size() == 0)
                        && (streamData.data.recentStreams == null || streamData.data.recentStreams.size() == 0))
                    noEntriesTextView.setVisibility(View.VISIBLE);
                else
                    noEntriesTextView.setVisibility(View.GONE);

                // Only a refresh from offset 0 discards old rows, while periodic loads and next
                // pages keep them. A refresh whose response is empty therefore leaves an empty
                // list, which is still passed to the adapter below.
                if (allItems == null || (offset == 0 && isRefresh))
                    allItems = new ArrayList<StreamItem>();
                newItems = new ArrayList<StreamItem>();

                // Null or empty stream lists add nothing to the batch.
                List<StreamItem> streams = StreamItem.listFromStreams(streamData.data.liveStreams, MainStreamListAdapter.LIVE_STREAM_ITEM);
                if (streams != null && streams.size() > 0)
                    newItems.addAll(streams);
                streams = StreamItem.listFromStreams(streamData.data.recentStreams, MainStreamListAdapter.RECENT_STREAM_ITEM);
                if (streams != null && streams.size() > 0)
                    newItems.addAll(streams);

                if (newItems.size() > 0) {
                    List<Object[]> actions = new ArrayList<Object[]>();
                    // In the shown calls this path follows the reset above, so the batch is simply
                    // added in server order.
                    if (!isMore && isRefresh) {
                        allItems.addAll(newItems);
                    } else {
                        // Each new row is classified against allItems as it stood before this
                        // batch. The same id records a replace of row j, an unseen id larger than
                        // the first row's id records a prepend, and anything else records an
                        // append. Nothing is changed in this loop, so the first-row comparison and
                        // every index j refer to the unmodified list.
                        for (int i = 0; i < newItems.size(); i++) {
                            boolean isReplace = false;
                            for (int j = 0; j < allItems.size(); j++) {
                                if (allItems.get(j).getStream().id == newItems.get(i).getStream().id) {
                                    Object[] tuple = {"replace", i, j};
                                    actions.add(tuple);
                                    isReplace = true;
                                    break;
                                }
                            }
                            if (!isReplace) {
                                // With an empty allItems, every unmatched row is appended, so the
                                // batch keeps its order.
                                if (!allItems.isEmpty() && newItems.get(i).getStream().id > allItems.get(0).getStream().id) {
                                    Object[] tuple = {"prepend", i, 0};
                                    actions.add(tuple);
                                } else {
                                    Object[] tuple = {"append", i, 0};
                                    actions.add(tuple);
                                }
                            }
                        }
                        // Prepends keep the batch order, and replaced rows are found below
                        // the rows prepended so far.
                        int prepended = 0;
                        // Worked example: with rows 10, 8, 5 and a batch 12, 11, 8, 3, the actions
                        // are prepend 12, prepend 11, replace j=1 and append 3. The prepends give
                        // 12, 11, 10, 8, 5. The replace then writes index 1+2=3, which holds 8,
                        // and 3 goes to the end.
                        for (int i = 0; i < actions.size(); i++) {
                            String actionType = (String) actions.get(i)[0];
                            int newItemIndex = (Integer) actions.get(i)[1];
                            int oldItemIndex = (Integer) actions.get(i)[2];
                            if (actionType.equals("replace")) {
                                // j is shifted by the number of prepends so far because each
                                // prepend moved the old rows down by one. Appends go to the end
                                // and shift nothing.
                                allItems.set(oldItemIndex + prepended, newItems.get(newItemIndex));
                            } else if (actionType.equals("prepend")) {
                                allItems.add(prepended++, newItems.get(newItemIndex));
                            } else if (actionType.equals("append")) {
                                allItems.add(newItems.get(newItemIndex));
                            }
                        }

                    }
                }
                // The adapter receives the whole allItems list even when the batch added nothing.
                if (streamListAdapter != null)
                    streamListAdapter.update(allItems);
                // Both indicators are cleared after every success that passed the checks above,
                // whichever kind of load ran.
                if (swipeRefreshFollowed != null)
                    swipeRefreshFollowed.setRefreshing(false);
                if (followedFeedProgressBar != null)
                    followedFeedProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.log("GLOBAL STREAMS FETCH FAILED");
                if (getActivity() == null || getView() == null)
                    return;
                // The user is told, and both loading indicators are cleared as after an answer.
                ErrorHandler.checkAndHandleError(getActivity(), error.getResponse());
                if (swipeRefreshFollowed != null)
                    swipeRefreshFollowed.setRefreshing(false);
                if (followedFeedProgressBar != null)
                    followedFeedProgressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * This needs the view, so it is only called from onActivityCreated. Until then
     * swipeRefreshFollowed stays null, and the load callbacks skip it.
     */
    private void initSwipeRefreshLayout() {

        if (getView() != null) {
            swipeRefreshFollowed = (SwipeRefreshLayout) getView().findViewById(R.id.followed_feed_swipe_refresh);
            swipeRefreshFollowed.setOnRefreshListener(this);
        }

    }

    /**
     * A swipe refresh rebuilds the list from offset 0 and drops rows from later pages.
     */
    @Override
    public void onRefresh() {
        loadFollowedStreams(0, true, false);
        isMore = false;
    }


    /**
     * The periodic reload re-fetches offset 0 without a reset. The merge replaces known ids in
     * place, puts ids larger than the first row's at the top and keeps rows from later pages.
     */
    @Override
    public void onLoaderInvoked() {
        Logger.log("Fired on followed Feed.");
        loadFollowedStreams(0, false, true);
    }

    /**
     * Row taps open ViewStreamActivity with no transition animation, and rows that are neither
     * live nor recent items open nothing.
     */
    private void initOnStreamClickListener() {

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (getActivity() == null)
                        return;

                    final Intent in = new Intent(getActivity(), ViewStreamActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Live streams pass only their id, with is_recent false.
                    if (streamListAdapter.getItem(position) instanceof LiveStreamItem) {
                        in.putExtra("stream_id", streamListAdapter.getItem(position).getStream().id);
                        in.putExtra("is_recent", false);
                        startActivity(in);
                    } else if (streamListAdapter.getItem(position) instanceof RecentStreamItem) {
                        StreamItem selectedStream = streamListAdapter.getItem(position);
                        in.putExtra("stream_id", selectedStream.getStream().id);
                        in.putExtra("is_recent", true);
                        in.putExtra("thimb_url", selectedStream.getStream().getThumb());
                        startActivity(in);
                    }
                }
            });
        }

    }

    /**
     * This asks the backend to delete the stream with this id using the user's access token. On
     * success, a reported error is handled if the activity is still attached, and a true status is
     * logged. A failure does nothing here.
     */
    private void deleteStream(String streamId) {

        BackendClient client = ServiceGenerator.createService(BackendClient.class);

        client.deleteStream(AppUser.getInstance(getActivity()).accessToken, streamId, new Callback<StatusResponse>() {
            @Override
            public void success(StatusResponse statusResponse, Response response) {
                if (getActivity() != null)
                    ErrorHandler.checkAndHandleError(getActivity(), response);
                if (statusResponse.status)
                    Logger.log("deleteStream success.");

            }

            @Override
            public void failure(RetrofitError e) {

            }
        });
    }

}
