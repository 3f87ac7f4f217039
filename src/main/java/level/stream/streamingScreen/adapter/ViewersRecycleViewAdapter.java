/*
 * Backs a RecyclerView of stream viewers, showing one avatar row per User in the order of the list
 * it was given. A user with id -1 stands for a loading row. Such a row shows a spinner and takes
 * no clicks. Other rows load the avatar with Glide and report clicks, with the bound position, to
 * an optional listener. addUser, addUsers and remove edit that same list in place, match users by
 * id, and redraw the whole list after each change.
 */
package level.stream.streamingScreen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import java.util.List;

import level.stream.R;
import level.stream.mainScreen.model.User;

public class ViewersRecycleViewAdapter extends RecyclerView.Adapter<ViewersRecycleViewAdapter.ViewHolder> {

    private final Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * The list passed to the constructor is kept as is, not copied, so edits made here and by the
     * caller act on one shared list.
     */
    List<User> viewers;

    public ViewersRecycleViewAdapter(Context context, List<User> users) {
        super();
        this.viewers = users;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewersRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View viewersRow = inflater.inflate(R.layout.viewers_row, parent, false);

        // Return a new holder instance
        return new ViewHolder(viewersRow);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        User user = viewers.get(position);

        // Set item views based on your views and data model
        final ImageView avatarView = holder.avatar;
        ProgressBar progressBar = holder.progressBar;

        // The click listener is cleared because a holder reused from a clickable row would
        // otherwise keep that row's listener.
        if (user.id == -1) { // placeholder user to show loading list view
            progressBar.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Glide shows the blank drawable until the avatar arrives, and dontAnimate turns off
            // its transition so the image appears directly.
            Glide.with(context)
                    .load(user.getAvatar())
                    .placeholder(R.drawable.blank)
                    .dontAnimate()
                    .into(avatarView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {

                        // The position is the one captured at bind time. Each edit here calls
                        // notifyDataSetChanged, which rebinds the rows and so renews the captured
                        // positions.
                        onItemClickListener.onItemClick(holder.itemView, position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return viewers.size();
    }

    /**
     * Appends senderUser only if no listed user has the same id. For example, ids [3, 7] plus id 7
     * stay [3, 7], while adding id 9 gives [3, 7, 9].
     */
    public void addUser(User senderUser) {
        User userInList = null;

        for (User user : viewers) {
            if (user.id == senderUser.id) {
                userInList = user;
                break;
            }
        }

        if (userInList == null) {
            viewers.add(senderUser);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the stored object whose id matches, not senderUser itself, because the two can be
     * different objects with equal ids. If no id matches, the list and display are left untouched.
     */
    public void remove(User senderUser) {
        User userInList = null;

        for (User user : viewers) {
            if (user.id == senderUser.id) {
                userInList = user;
                break;
            }
        }

        if (userInList != null) {
            viewers.remove(userInList);
            notifyDataSetChanged();
        }
    }

    /**
     * Each user goes through addUser, so duplicate ids are skipped, and each new user triggers its
     * own full redraw.
     */
    public void addUsers(List<User> users) {
        for (User user: users) {
            addUser(user);
        }
    }

    /**
     * Maps a position, such as the one given to onItemClick, back to its user.
     */
    public User getItem(int position) {
        return viewers.get(position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Looks up the avatar and spinner once per row, so onBindViewHolder does not search the view
     * tree each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.viewer_avatar);
            progressBar = (ProgressBar) itemView.findViewById(R.id.loading_list_progress_bar);
        }
    }
}
