/*
 * Header row that PeopleFragment puts before the top users on page 0 when there are any.
 */
package level.stream.mainScreen.listEntryItems.peopleItems;

import level.stream.mainScreen.adapters.PeopleAdapter;

public class TopSectionItem extends BaseItem{
    @Override
    public int getItemType() {
        // Top users section header.
        return PeopleAdapter.SECTION_TOP;
    }
}
