package level.stream.mainScreen.listEntryItems.streamItems;

import level.stream.mainScreen.adapters.MainStreamListAdapter;

public class RecentDividerItem extends StreamItem {

    @Override
    public int getItemType() {
        // Divider row; listFromStreams never creates this one.
        return MainStreamListAdapter.RECENT_DIVIDER_ITEM;
    }
}
