package level.stream.mainScreen.listEntryItems.streamItems;

public class RecentDividerItem extends StreamItem {

    @Override
    public int getItemType() {
        // Divider row, type 2; listFromStreams never creates this one.
        return 2;
    }
}
