package level.stream.mainScreen.listEntryItems.streamItems;

import level.stream.mainScreen.adapters.MainStreamListAdapter;

public class RecentStreamItem extends StreamItem {

    @Override
    public int getItemType() {
        // Recent stream row; listFromStreams creates it for any type except LIVE_STREAM_ITEM.
        return MainStreamListAdapter.RECENT_STREAM_ITEM;
    }
}
