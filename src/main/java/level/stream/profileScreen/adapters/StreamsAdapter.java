/*
 * Adapts a list of streams to rows showing the title, the owner's name and how long ago the stream
 * ended. Each row shows its stream's own user unless a default user was given, in which case every
 * row shows that user's name. Rows are clickable only for streams that ended less than a day ago.
 */
package level.stream.profileScreen.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import level.stream.R;
import level.stream.mainScreen.model.Stream;
import level.stream.mainScreen.model.User;

public class StreamsAdapter extends BaseAdapter {
    /**
     * The list is held exactly as passed in, so changes the caller makes to it appear after
     * notifyDataSetChanged.
     */
    private final List<Stream> streams;
    private final LayoutInflater inflater;
    private final Context context;
    private final User defaultUser;

    public StreamsAdapter(Context context, List<Stream> streams) {
        this.context = context;
        this.streams = streams;
        this.inflater = LayoutInflater.from(context);

        defaultUser = null;
    }

    public StreamsAdapter(Context context, List<Stream> streams, User defaultUser) {
        this.context = context;
        this.streams = streams;
        this.inflater = LayoutInflater.from(context);

        this.defaultUser = defaultUser;
    }

    @Override
    public int getCount() {
        return streams.size();
    }

    @Override
    public Stream getItem(int position) {
        return streams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are; every field is set again below, so no text
            // from a previous stream remains.
            convertView = inflater.inflate(R.layout.row_streams, null);
        }

        Stream currentStream = getItem(position);

        TextView ownerNameText = (TextView) convertView.findViewById(R.id.recent_stream_owner_name);
        TextView titleTxt = (TextView) convertView.findViewById(R.id.recent_stream_title);
        titleTxt.setText(currentStream.title);

        if (defaultUser == null) {
            ownerNameText.setText(currentStream.user.name);
        } else {
            ownerNameText.setText(defaultUser.name);
        }

        TextView timeTxt = (TextView) convertView.findViewById(R.id.recent_stream_time);
        // ended is in seconds and DateUtils expects milliseconds; for example ended = 60 becomes
        // 60,000.
        long finalTime = currentStream.ended * 1000L;
        String relativeTime = (String) DateUtils.getRelativeTimeSpanString(context, finalTime);
        timeTxt.setText(relativeTime);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        Stream currentStream = getItem(position);
        long finalTime = currentStream.ended * 1000L;
        // Elapsed seconds are compared with 86,400: a stream that ended 90,000 seconds ago gives a
        // disabled row, and one that ended 3,600 seconds ago gives an enabled row.
        return (System.currentTimeMillis() - finalTime) / 1000 < 24 * 60 * 60;
    }
}
