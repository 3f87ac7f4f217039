package level.stream.mainScreen.listEntryItems.streamItems;

public class LiveStreamItem extends StreamItem {

    @Override
    public int getItemType() {
        // Live stream row; listFromStreams creates it for type 1.
        return 1;
    }
}
