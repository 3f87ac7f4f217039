package level.stream.mainScreen.listEntryItems.streamItems;

public class RecentStreamItem extends StreamItem {

    @Override
    public int getItemType() {
        // Recent stream row; listFromStreams creates it for any type except 1.
        return 0;
    }
}
