/*
 * Holds one User for the people list and reports the row type PeopleAdapter.NORMAL through
 * getItemType.
 */
package level.stream.mainScreen.listEntryItems.peopleItems;

import level.stream.mainScreen.adapters.PeopleAdapter;
import level.stream.mainScreen.model.User;

/**
 * A user row of the people list.
 */
public class UserItem extends BaseItem {
    /**
     * Set once by the constructor and never replaced.
     */
    private User user;

    public UserItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public int getItemType() {
        return PeopleAdapter.NORMAL;
    }
}
