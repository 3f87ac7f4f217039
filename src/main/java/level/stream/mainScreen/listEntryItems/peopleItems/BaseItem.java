package level.stream.mainScreen.listEntryItems.peopleItems;

/**
 * Class for list item generalization
 */

public abstract class BaseItem {
    /**
     * Row type value the list adapter uses to tell rows apart.
     */
    public abstract int getItemType();
}
