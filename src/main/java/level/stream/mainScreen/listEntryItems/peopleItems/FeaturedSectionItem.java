/*
 * Header row for the featured users group, which PeopleFragment adds on page 0 only when featured
 * users exist.
 */
package level.stream.mainScreen.listEntryItems.peopleItems;

import level.stream.mainScreen.adapters.PeopleAdapter;

public class FeaturedSectionItem extends BaseItem {

    @Override
    public int getItemType() {
        // Featured section header.
        return PeopleAdapter.SECTION_FEATURED;
    }
}
