package level.stream.mainScreen.listEntryItems.streamItems;

import level.stream.mainScreen.adapters.MainStreamListAdapter;

public class LiveStreamItem extends StreamItem {

    @Override
    public int getItemType() {
        // Live stream row; listFromStreams creates it for LIVE_STREAM_ITEM.
        return MainStreamListAdapter.LIVE_STREAM_ITEM;
    }
}
