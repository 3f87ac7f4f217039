/*
 * Drives the main screen list of live streams, recent streams and dividers on top of a
 * swipe-to-reveal adapter. generateView inflates a row layout by item type and fillValues rebinds
 * an existing row. Both go through updateView, which fills the text and Glide images, attaches a
 * swipe listener that shows the delete action only on the signed-in user's own streams, and wires
 * the share and delete buttons. Deleting sends an asynchronous backend request and removes the row
 * at once without waiting for the reply.
 */
package level.stream.mainScreen.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.PersonActivity;
import level.stream.mainScreen.listEntryItems.streamItems.StreamItem;
import level.stream.mainScreen.model.Stream;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.util.ErrorHandler;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Отображение в списке на главной странице [стримы, последние стримы]
 *
 */
public class MainStreamListAdapter extends BaseSwipeAdapter {

    public final static int RECENT_STREAM_ITEM = 0;
    public final static int LIVE_STREAM_ITEM = 1;
    public final static int RECENT_DIVIDER_ITEM = 2;

    private final Context _context;
    private List<StreamItem> items;
    private LayoutInflater inflater;
    /**
     * Id of the signed-in user, read once in the constructor; it decides whether delete is shown
     * and accepted, so a later change of user is not seen by an existing adapter.
     */
    private int _userId;

    public MainStreamListAdapter(Context context, List<StreamItem> streamItems) {
        this._context = context;
        this.items = streamItems;
        this.inflater = LayoutInflater.from(context);
        this._userId = AppUser.getInstance(_context).toUser().id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StreamItem getItem(int position) {
        return items.get(position);
    }

    /*итем вью типа разделитель/стрим*/
    @Override
    public int getItemViewType(int position) {
        // The item reports RECENT_STREAM_ITEM, LIVE_STREAM_ITEM or RECENT_DIVIDER_ITEM, which is
        // why getViewTypeCount returns 3; the list view expects every type to lie in that 0 to 2
        // range.
        return getItem(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Removes only the first item whose stream id matches and leaves the list unchanged when none
     * does; it does not notify, so the delete handler calls notifyDataSetChanged after it.
     */
    public void removeItemByStreamId(int streamId) {
        int numItems = items.size();
        for (int i = 0; i < numItems; i++) {
            if (getItem(i).getStream().id == streamId) {
                // The loop has to stop here, because numItems was read before the removal and
                // going on would index past the end of the shorter list.
                items.remove(i);
                break;
            }
        }
    }

    /**
     * Shows the caller's list itself, so a row deleted here is gone from it too and a later merge
     * does not bring it back.
     */
    public void update(List<StreamItem> input) {
        items = input;
        notifyDataSetChanged();
    }

    private void initOnAvatarClickListener(final Stream stream, final ImageView avatar) {
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(_context, PersonActivity.class);
                in.putExtra("user_id", stream.user.id);
                in.putExtra("show_anim", false);
                _context.startActivity(in);
            }
        });
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {

        // Every row type looks up the same swipe container id, so both row layouts must contain
        // it, together with the share and delete views that updateView looks up without a null
        // check.
        return R.id.recent_streams_control_holder;
    }

    @Override
    public void fillValues(int position, View convertView) {
        final int viewType = getItemViewType(position);
        updateView(position, convertView, viewType);
    }

    @Override
    public View generateView(int position, final ViewGroup parent) {

        final int viewType = getItemViewType(position);
        View view;

        // Only live items get streams_list_item; recent items and dividers both get
        // recent_stream_item.
        if (viewType == LIVE_STREAM_ITEM)
            view = inflater.inflate(R.layout.streams_list_item, null);
        else
            view = inflater.inflate(R.layout.recent_stream_item, null);

        updateView(position, view, viewType);

        return view;
    }

    /*заполняет вью в зависимости от типа айтема и вешает обработчики свайпа, шаринга и удаления*/
    private void updateView(final int position, final View view, final int viewType) {
        // A divider row skips both filling branches but still gets the swipe, share and delete
        // handlers below, which use stream only when they run.
        final Stream stream = getItem(position).getStream();

        if (viewType == LIVE_STREAM_ITEM) {
            if (stream != null) {
                TextView titleTextView = (TextView) view.findViewById(R.id.streamTitle);
                TextView liveCountTextView = (TextView) view.findViewById(R.id.liveCount);
                TextView authorFullnameTextView = (TextView) view.findViewById(R.id.authorFullname);
                ImageView authorImageView = (ImageView) view.findViewById(R.id.authorImage);

                if (titleTextView != null) titleTextView.setText(stream.title);
                if (liveCountTextView != null) {
                    // The viewer count sits between two string resources: with 12 viewers the text
                    // is the live caption, then 12, then the placeholder string.
                    String liveCounterText = _context.getString(R.string.live_caption) + stream.viewers + _context.getString(R.string.empty_placeholder);
                    liveCountTextView.setText(liveCounterText);
                }
                if (authorFullnameTextView != null) {
                    authorFullnameTextView.setText(stream.user.name);
                }

                Glide.with(_context)
                        .load(stream.user.getAvatar())
                        .placeholder(R.drawable.blank)
                        .dontAnimate()
                        .into(authorImageView);

                initOnAvatarClickListener(stream, authorImageView);

                final ImageView rowBgView = (ImageView) view.findViewById(R.id.stream_row_bg);
                // A thumbnail load starts only for a non-null, non-empty thumb.
                if (stream.getThumb() != null && stream.getThumb().length() != 0) {
                    Glide.with(_context)
                            .load(stream.getThumb())
                            .placeholder(R.drawable.stream_row_round_color_bg)
                            .dontAnimate()
                            .into(rowBgView);
                }
            }
        } else if (viewType == RECENT_STREAM_ITEM) {
            final TextView ownerNameText = (TextView) view.findViewById(R.id.recent_stream_owner_name);
            final TextView streamTitle = (TextView) view.findViewById(R.id.recent_stream_title);
            final TextView streamTime = (TextView) view.findViewById(R.id.recent_stream_time);

            // Multiplying by 1000 turns seconds into the milliseconds DateUtils expects; the long
            // literal makes the product 64-bit, so 1,500,000,000 s gives 1,500,000,000,000 ms
            // rather than an int that wraps around.
            final long finalTime = stream.ended * 1000L;
            final String relativeTime = (String) DateUtils.getRelativeTimeSpanString(_context, finalTime);
            streamTime.setText(relativeTime);
            ownerNameText.setText(stream.user.name);
            streamTitle.setText(stream.title);
            ImageView avatar = (ImageView) view.findViewById(R.id.recent_stream_avatar);
            Glide.with(_context)
                    .load(stream.user.getAvatar())
                    .placeholder(R.drawable.blank)
                    .dontAnimate()
                    .into(avatar);
        }

        final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
        // A rebound row drops the listener of the stream it showed before.
        swipeLayout.removeSwipeListener((SimpleSwipeListener) swipeLayout.getTag());
        // The ownership check runs each time the row starts to open, so the delete button follows
        // the stream bound to the row at that moment.
        SimpleSwipeListener swipeListener = new SimpleSwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                    if (stream.user.id != _userId) {
                        layout.findViewById(R.id.delete).setVisibility(View.GONE);
                    } else {
                        layout.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                    }
            }

            @Override
            public void onClose(SwipeLayout layout) {
                layout.close();
            }
        };
        // The tag holds the listener so that the next bind of this row can find it and remove it.
        swipeLayout.setTag(swipeListener);
        swipeLayout.addSwipeListener(swipeListener);

        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is a fixed share address followed by the stream id, so stream 42
                // is shared as that address ending in /w/42.
                intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/w/" + stream.id);
                view.getContext().startActivity(Intent.createChooser(intent, "share"));
                swipeLayout.close();
            }
        });

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owner check repeats the one in onStartOpen, so a visible delete button still
                // cannot remove another user's stream.
                if (stream.user.id == _userId) {
                    Toast.makeText(_context, "deleted", Toast.LENGTH_SHORT).show();
                    // The row goes away right after the request starts; if the call fails,
                    // ErrorHandler gets the response, but the row stays removed from this list.
                    deleteStream(stream.id);
                    swipeLayout.close();
                    removeItemByStreamId(stream.id);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Calls the backend delete endpoint with the signed-in user's access token and the id as a
     * string; on success it only logs, and only when the status flag is set.
     */
    private void deleteStream(int streamId) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.deleteStream(AppUser.getInstance(_context).accessToken, String.valueOf(streamId), new Callback<StatusResponse>() {
            @Override
            public void success(StatusResponse statusResponse, Response response) {
                if (statusResponse.status) {
                    Logger.log("deleteStream success.");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ErrorHandler.checkAndHandleError(_context, error.getResponse());
            }
        });
    }
}
