package level.stream.mainScreen.listEntryItems.peopleItems;

public class TopSectionItem extends BaseItem{
    @Override
    public int getItemType() {
        // Top users section header; type 0, FeaturedSectionItem uses 1.
        return 0;
    }
}
