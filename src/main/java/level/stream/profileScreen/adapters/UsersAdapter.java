/*
 * Adapts a list of users to rows with a name, an avatar and, for the followers and following
 * lists, a follow indicator. The indicator shows a checkmark for followed users and a plus
 * otherwise. Tapping it cross-fades to the other icon and hands the user to the registered
 * OnFollowItemClickListener, which sends the request. The list can be replaced whole with
 * setUsersList or extended with addUsers, and the caller then calls notifyDataSetChanged.
 */
package level.stream.profileScreen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import level.stream.R;
import level.stream.mainScreen.callback.OnFollowItemClickListener;
import level.stream.mainScreen.model.User;
import level.stream.profileScreen.activity.UsersListActivity;

public class UsersAdapter extends BaseAdapter {
    private List<User> usersList;
    private final LayoutInflater inflater;
    private final Context context;
    private OnFollowItemClickListener callback;
    /**
     * One of UsersListActivity's list-type codes; it decides whether rows get a follow indicator.
     */
    private final int currentListType;

    public UsersAdapter(Context context, List<User> data, int currentListType) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.usersList = data;
        this.currentListType = currentListType;
    }

    public void setOnFollowItemClickListener(OnFollowItemClickListener callback){
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return usersList.size();
    }

    @Override
    public User getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_user, null);
        }

        final User currentUser = getItem(position);

        TextView userName = (TextView) convertView.findViewById(R.id.row_user_name);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.row_user_avatar);

        userName.setText(getItem(position).name);
        // The blank placeholder shows until the avatar loads, and dontAnimate turns off Glide's
        // fade, so a recycled row swaps its image without an animation.
        Glide.with(context)
                .load(getItem(position).getAvatar())
                .placeholder(R.drawable.blank)
                .dontAnimate()
                .into(avatar);

        final ImageView followingIndicator = (ImageView) convertView.findViewById(R.id.row_user_following_indicator);

        // Any other list type, such as BLOCKED, hides the indicator.
        if (currentListType == UsersListActivity.FOLLOWING || currentListType == UsersListActivity.FOLLOWERS){
            followingIndicator.setVisibility(View.VISIBLE);
            if (currentUser.isFollowed){
                followingIndicator.setImageResource(R.drawable.checkmark);
            } else{
                followingIndicator.setImageResource(R.drawable.plus);
            }

            // The listener is set again on every bind, so a recycled row acts on its current
            // position and user.
            initOnFollowClickListener(followingIndicator, position, currentUser);

        } else{
            followingIndicator.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void initOnFollowClickListener(final ImageView view, final int position, final User user) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener a tap does nothing, not even the animation.
                if (callback != null){
                    Drawable d[] = new Drawable[2];
                    // Layer 0 is the current icon and layer 1 the new one: for a followed user the
                    // checkmark fades to a plus over 100 ms, and for any other user a plus fades
                    // to a checkmark.
                    if (getItem(position).isFollowed){
                        d[1] = context.getResources().getDrawable(R.drawable.plus);
                        d[0] = context.getResources().getDrawable(R.drawable.checkmark);
                    } else{
                        d[0] = context.getResources().getDrawable(R.drawable.plus);
                        d[1] = context.getResources().getDrawable(R.drawable.checkmark);
                    }
                    TransitionDrawable transitionDrawable = new TransitionDrawable(d);
                    transitionDrawable.setCrossFadeEnabled(true);
                    view.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(100);

                    // The user's follow flag is not changed here; the row shows the new state only
                    // after fresh data is set on the adapter.
                    callback.onFollowItemClicked(position, user);
                }
            }
        });
    }

    public void setUsersList(List<User> usersList) {
        this.usersList = usersList;
    }

    /**
     * Appends to whichever list is currently held, so that list must accept additions.
     */
    public void addUsers(List<User> users) {
        usersList.addAll(users);
    }
}
