/*
 * Shows the global feed, a list of live and recent stream rows that grows by paging and is
 * refreshed by a StreamAutoLoader. Every load goes through loadGlobalStreams. Its success callback
 * builds a batch of live rows followed by recent rows, either rebuilds allItems or merges the
 * batch into it by stream id, and then hands the list to the adapter. The first load and a swipe
 * refresh rebuild, scrolling near the end fetches the next offset, and each auto-loader call
 * re-fetches offset 0 as a merge. If the error handler reports an error on any load, the
 * auto-loader stops until the next onResume, and a tap on a live or recent row opens
 * ViewStreamActivity.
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
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.activities.ViewStreamActivity;
import level.stream.util.ErrorHandler;
import level.stream.util.InfiniteScrollListener;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GlobalFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadCallback {

    public static final int POSITION = 0;

    private ProgressBar globalFeedProgressBar;
    private SwipeRefreshLayout swipeRefreshGlobal;
    private MainStreamListAdapter adapter;

    /**
     * These are the rows on screen. Every load with isRefresh true replaces this with a new list,
     * whatever its offset, and every other load merges into it in place.
     */
    private List<StreamItem> allItems;

    private MainStreamListAdapter streamListAdapter;
    private ListView listView;
    /**
     * The loader is started in onCreate and onResume, stopped in onPause and on a reported load
     * error, and destroyed in onDestroy.
     */
    private StreamAutoLoader autoLoader;

    /**
     * These are the rows from the latest successful response only, with live streams first.
     */
    private List<StreamItem> newItems;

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
            // This restarts periodic reloads that were stopped by onPause or by an error reported
            // during a load.
            autoLoader.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (autoLoader != null) {
            // Reloads stop while the fragment is not in the foreground.
            autoLoader.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (autoLoader != null) {
            // This is the final cleanup of the loader, which onPause has already stopped.
            autoLoader.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_global_feed, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Views only exist once onCreateView has returned one, so all lookups happen here.
        if (getView() != null) {
            listView = (ListView) getView().findViewById(R.id.global_feed_listview);
            streamListAdapter = new MainStreamListAdapter(getActivity(), new ArrayList<StreamItem>());
            listView.setAdapter(streamListAdapter);
            // Near the end of the list, the next page is requested at an offset equal to the rows
            // already loaded, and that page is merged rather than rebuilt.
            listView.setOnScrollListener(new InfiniteScrollListener(5) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    Logger.log("totalItems: " + totalItemsCount);
                    Logger.log("page: " + page);
                    loadGlobalStreams(totalItemsCount, false, true);
                }
            });

            globalFeedProgressBar = (ProgressBar) getView().findViewById(R.id.global_feed_progress_bar);
            // The bar stays visible until the first response or failure hides it.
            globalFeedProgressBar.setVisibility(View.VISIBLE);
            initSwipeRefreshLayout();
            // The initial load uses (0, true, false), so the success path rebuilds allItems. The
            // host activity must be a MainActivity for the cast that follows.
            loadGlobalStreams(0, true, false);
            initOnStreamClickListener();
            ((MainActivity) getActivity()).saveCurrentScreenPosition(this);
        }
    }


    /**
     * This fetches the page at offset and folds it into allItems. The shown calls use (0, true,
     * false) to rebuild, (n, false, true) for a next page and (0, false, false) for the periodic
     * merge. The last two take the same merge path, because only isMore false together with
     * isRefresh true skips it.
     */
    public void loadGlobalStreams(final int offset, final boolean isRefresh, final boolean isMore) {

        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.globalStreams(AppUser.getInstance(getActivity()).accessToken, offset, new Callback<MultipleStreamsData>() {
            @Override
            public void success(MultipleStreamsData streamData, Response response) {
                // The response can arrive after the fragment has lost its activity or view, and
                // then there is nothing to update.
                if (getActivity() == null || getView() == null)
                    return;

                // A reported error stops periodic reloads and leaves the list and the indicators
                // untouched. onResume starts the loader again.
                if (ErrorHandler.checkAndHandleError(getActivity(), response)) {
                    autoLoader.stop();
                    return;
                }

                // Offset 0 with no live and no recent streams shows the empty message, and every
                // other response hides it.
                View noEntriesTextView = getView().findViewById(R.id.txt_global_feed_no_streams);
                if (offset == 0 && (streamData.data.liveStreams == null || streamData.data.liveStreams.size() == 0)
                        && (streamData.data.recentStreams == null || streamData.data.recentStreams.size() == 0))
                    noEntriesTextView.setVisibility(View.VISIBLE);
                else
                    noEntriesTextView.setVisibility(View.GONE);

                // isRefresh alone resets the list here, so a refresh whose response is empty
                // passes an empty list to the adapter.
                if (allItems == null || isRefresh)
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
                    // The batch goes into the list just reset by isRefresh, in server order.
                    if (!isMore && isRefresh) {
                        allItems.addAll(newItems);
                    } else {
                        // Actions are only recorded in this loop. Each index j and the first-row
                        // comparison therefore refer to allItems as it was before this batch, and
                        // a matching id becomes a replace of row j.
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
                                // An unmatched id above the first row's id is prepended, otherwise
                                // it is appended.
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
                        // Worked example: with rows 40, 30 and a batch 45, 30, 20, the actions are
                        // prepend 45, replace j=1 and append 20. The prepend gives 45, 40, 30, the
                        // replace writes index 1+1=2, which holds 30, and the append gives 45, 40,
                        // 30, 20.
                        for (int i = 0; i < actions.size(); i++) {
                            String actionType = (String) actions.get(i)[0];
                            int newItemIndex = (Integer) actions.get(i)[1];
                            int oldItemIndex = (Integer) actions.get(i)[2];
                            if (actionType.equals("replace")) {
                                // Each earlier prepend pushed the old rows down by one, so j is
                                // shifted by that count. Appends add at the end and shift nothing.
                                allItems.set(oldItemIndex + prepended, newItems.get(newItemIndex));
                            } else if (actionType.equals("prepend")) {
                                allItems.add(prepended++, newItems.get(newItemIndex));
                            } else if (actionType.equals("append")) {
                                allItems.add(newItems.get(newItemIndex));
                            }
                        }
                    }
                }
                // The adapter receives the whole list even when the batch added nothing.
                if (streamListAdapter != null)
                    streamListAdapter.update(allItems);
                if (swipeRefreshGlobal != null)
                    swipeRefreshGlobal.setRefreshing(false);
                if (globalFeedProgressBar != null)
                    globalFeedProgressBar.setVisibility(View.GONE);

                // This runs after every success that passed the checks above.
                initRecentStreamView(streamData.data);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.log("GLOBAL STREAMS FETCH FAILED");
                if (getActivity() == null || getView() == null)
                    return;
                // The user is told, and both loading indicators are cleared as after an answer.
                // As with a handled error, periodic reloads stop until the next onResume.
                if (ErrorHandler.checkAndHandleError(getActivity(), error.getResponse()))
                    autoLoader.stop();
                if (swipeRefreshGlobal != null)
                    swipeRefreshGlobal.setRefreshing(false);
                if (globalFeedProgressBar != null)
                    globalFeedProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This makes the recent-streams control holder visible if the layout contains it, and skips it
     * when the lookup finds nothing.
     */
    private void initRecentStreamView(MultipleStreamsData.Data streamData) {

        if (getView() == null)
            return;

        View recentStreamControlHolder = getView().findViewById(R.id.recent_streams_control_holder);
        if (recentStreamControlHolder != null) {
            recentStreamControlHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This needs the view, so it is only called from onActivityCreated. Until then
     * swipeRefreshGlobal stays null, and the load callbacks skip it.
     */
    private void initSwipeRefreshLayout() {

        if (getView() != null) {
            swipeRefreshGlobal = (SwipeRefreshLayout) getView().findViewById(R.id.global_feed_swipe_refresh);
            swipeRefreshGlobal.setOnRefreshListener(this);
        }

    }


    /**
     * A swipe refresh rebuilds from offset 0 and drops rows from later pages.
     */
    @Override
    public void onRefresh() {
        loadGlobalStreams(0, true, false);
    }


    /**
     * The periodic reload only runs while the fragment has an activity and a view. It re-fetches
     * offset 0 as a merge, so known ids are replaced in place, ids larger than the first row's go
     * on top, and rows from later pages stay.
     */
    @Override
    public void onLoaderInvoked() {
        Logger.log("Fired on Global Feed");
        if (getActivity() == null || getView() == null)
            return;
        loadGlobalStreams(0, false, false);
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


}
