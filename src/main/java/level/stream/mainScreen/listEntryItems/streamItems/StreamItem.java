package level.stream.mainScreen.listEntryItems.streamItems;

import java.util.ArrayList;
import java.util.List;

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
     * Wraps each stream in a row item: type 1 gives live rows, any other value gives recent rows.
     * A null list returns an empty list.
     */
    public static List<StreamItem> listFromStreams(List<Stream> liveStreams, int type) {
        List<StreamItem> streamItems = new ArrayList<>();
        if (liveStreams != null) {
            for (Stream stream : liveStreams) {
                StreamItem item;
                if (type == 1) {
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
