/*
 * Binds a list of User rows into follows_row views, each showing the avatar loaded through Glide,
 * the name and a follow toggle icon. The list comes in through setUserList and grows through
 * addUsers, and neither calls notifyDataSetChanged, so the owner must do that after changing the
 * data. Taps on the toggle and on the avatar go to the two listeners given at construction, with
 * the row position and its User; either listener may be null, and then that tap does nothing.
 */
package level.stream.mainScreen.adapters;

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
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.callback.OnAvatarItemClickListener;
import level.stream.mainScreen.callback.OnFollowItemClickListener;
import level.stream.mainScreen.model.User;

public class FollowsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final OnFollowItemClickListener followClickListener;
    private final OnAvatarItemClickListener onAvatarClickListener;

    private final Context context;
    /**
     * Null until setUserList runs; getCount then reports 0, so the list view asks for no rows
     * while it is null.
     */
    private List<User> userList = null;

    public FollowsAdapter(
            Context context,
            OnFollowItemClickListener followItemClickListener,
            OnAvatarItemClickListener onAvatarItemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.followClickListener = followItemClickListener;
        this.onAvatarClickListener = onAvatarItemClickListener;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    @Override
    public int getCount() {
        return userList != null ? userList.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return userList != null ? userList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view in it, including both click listeners,
        // is set again below on each bind and not only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.follows_row, null);
        }
        final ImageView avatar = (ImageView) convertView.findViewById(R.id.follows_avatar);
        Glide.with(context)
                .load(getItem(position).getAvatar())
                .placeholder(R.drawable.blank)
                .dontAnimate()
                .into(avatar);

        final TextView userName = (TextView) convertView.findViewById(R.id.follows_name);
        userName.setText(getItem(position).name);

        final ImageView following = (ImageView) convertView.findViewById(R.id.follows_button);
        if (getItem(position).isFollowed)
            following.setImageResource(R.drawable.checkmark);
        else
            following.setImageResource(R.drawable.plus);

        // Comparing ids with the signed-in AppUser hides the toggle on that user's own row and
        // shows it on every other row, since recycled rows may carry either state.
        if (getItem(position).id == AppUser.getInstance(context).id)
            following.setVisibility(View.GONE);
        else
            following.setVisibility(View.VISIBLE);

        following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (followClickListener != null) {
                    // Layer 0 is the icon shown now and layer 1 the one for the opposite state, so
                    // a followed user fades from checkmark to plus and an unfollowed one from plus
                    // to checkmark over 100 ms.
                    Drawable[] drawables = new Drawable[2];
                    if (getItem(position).isFollowed) {
                        drawables[1] = context.getResources().getDrawable(R.drawable.plus);
                        drawables[0] = context.getResources().getDrawable(R.drawable.checkmark);
                    } else {
                        drawables[0] = context.getResources().getDrawable(R.drawable.plus);
                        drawables[1] = context.getResources().getDrawable(R.drawable.checkmark);
                    }

                    TransitionDrawable transition = new TransitionDrawable(drawables);
                    transition.setCrossFadeEnabled(true);
                    following.setImageDrawable(transition);
                    transition.startTransition(100);

                    // The adapter leaves isFollowed unchanged, so after the next rebind the icon
                    // again shows whatever value the listener has stored in the User.
                    followClickListener.onFollowItemClicked(position, getItem(position));
                }
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAvatarClickListener != null)
                    onAvatarClickListener.onItemAvatarClicked(position, getItem(position));
            }
        });
        return convertView;
    }

    /**
     * Needs setUserList to have supplied a list that accepts addAll, and does not notify the list
     * view.
     */
    public void addUsers(List<User> users) {
        userList.addAll(users);
    }
}
