/*
 * Single-method callback that receives a list position and the User at it, for avatar clicks.
 */
package level.stream.mainScreen.callback;

import level.stream.mainScreen.model.User;

public interface OnAvatarItemClickListener {
    void onItemAvatarClicked(int position, User item);
}
