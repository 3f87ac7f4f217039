package level.stream.mainScreen.listEntryItems.streamItems;

import java.util.ArrayList;
import java.util.List;

import level.stream.mainScreen.adapters.MainStreamListAdapter;
import level.stream.mainScreen.listEntryItems.peopleItems.BaseItem;
import level.stream.mainScreen.model.Stream;

/**
 * Base for stream rows; holds the Stream each row displays.
 */
public abstract class StreamItem extends BaseItem {
    private Stream stream;

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    /**
     * Wraps each stream in a row item: LIVE_STREAM_ITEM gives live rows, any other value gives recent rows.
     * A null list returns an empty list.
     */
    public static List<StreamItem> listFromStreams(List<Stream> streams, int type) {
        List<StreamItem> streamItems = new ArrayList<>();
        if (streams != null) {
            for (Stream stream : streams) {
                StreamItem item;
                if (type == MainStreamListAdapter.LIVE_STREAM_ITEM) {
                    item = new LiveStreamItem();
                } else {
                    item = new RecentStreamItem();
                }
                item.setStream(stream);
                streamItems.add(item);
            }
        }
        return streamItems;
    }
}
