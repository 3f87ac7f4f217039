package level.stream.mainScreen.listEntryItems.peopleItems;

public class FeaturedSectionItem extends BaseItem {

    @Override
    public int getItemType() {
        // Featured section header; type 1, TopSectionItem uses 0.
        return 1;
    }
}
