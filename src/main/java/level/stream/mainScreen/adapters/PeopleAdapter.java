/*
 * Feeds the people list with three kinds of items: a top section header, a featured section header
 * and user rows. getView inflates a layout for each of those kinds and fills only user rows,
 * showing name, description, likes count, avatar and a follow toggle whose taps go to the listener
 * with the position and User. Data arrives through setDataList, which notifies the list view, or
 * through addItems, which does not.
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
import level.stream.mainScreen.callback.OnFollowItemClickListener;
import level.stream.mainScreen.listEntryItems.peopleItems.BaseItem;
import level.stream.mainScreen.listEntryItems.peopleItems.UserItem;
import level.stream.mainScreen.model.User;
import level.stream.util.Logger;

public class PeopleAdapter extends BaseAdapter {


    /** Число секций и типов получаемых вьюшек */
    public static final int SECTION_TOP = 0;
    public static final int SECTION_FEATURED = 1;
    public static final int NORMAL = 2;

    public static final int SECTION_START_POSITION_EMPTY = -1;

    private final OnFollowItemClickListener onFollowItemClickListener;

    private final Context context;
    private LayoutInflater inflater;

    private View topSectionRow;        // Строка секции top
    private View featuredSectionRow;   // Строка секции featured

    /**
     * Null until setDataList runs; getCount, getItem and getItemViewType all fall back to empty
     * results, so the adapter can be attached before any data exists.
     */
    private List<BaseItem> items;

    public PeopleAdapter(Context context, OnFollowItemClickListener onFollowItemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.onFollowItemClickListener = onFollowItemClickListener;
        initSectionViews();
    }

    private void initSectionViews() {
        featuredSectionRow = View.inflate(context, R.layout.people_list_section_featured, null);
        topSectionRow = View.inflate(context, R.layout.people_list_section_top, null);
    }

    public void setDataList(List<BaseItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying the list view, and needs setDataList to have supplied a list that
     * accepts addAll.
     */
    public void addItems(List<BaseItem> userItems) {
        items.addAll(userItems);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public BaseItem getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With no list the type is 0, but getCount is then 0, so no row is requested.
        return items != null ? getItem(position).getItemType() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        if (convertView == null) {
            // The list view only hands back a recycled view of the same type, as getItemViewType
            // and getViewTypeCount keep the three kinds apart, so inflating only when convertView
            // is null still gives the right layout.
            if (viewType == SECTION_TOP)
                convertView = inflater.inflate(R.layout.people_list_section_top, null);
            else if (viewType == SECTION_FEATURED)
                convertView = inflater.inflate(R.layout.people_list_section_featured, null);
            else if (viewType == NORMAL)
                convertView = inflater.inflate(R.layout.row_people, null);
        }

        // Header rows are returned as inflated, with no data bound to them.
        if (viewType == NORMAL) {
            final TextView userName = (TextView) convertView.findViewById(R.id.people_row_username);
            final TextView profileDesc = (TextView) convertView.findViewById(R.id.people_row_profile_desc);
            final TextView followers = (TextView) convertView.findViewById(R.id.people_row_followers);
            final ImageView followingIndicator = (ImageView) convertView.findViewById(R.id.people_row_following_indicator);

            // Any item of type NORMAL has to be a UserItem, otherwise this cast throws
            // ClassCastException.
            final User currentUser = ((UserItem)getItem(position)).getUser();

            userName.setText(currentUser.name);
            profileDesc.setText(currentUser.description);
            followers.setText(String.valueOf(currentUser.likes));

            if (currentUser.isFollowed)
                followingIndicator.setImageResource(R.drawable.checkmark);
            else
                followingIndicator.setImageResource(R.drawable.plus);

            final ImageView avatar = (ImageView)convertView.findViewById(R.id.people_row_avatar);
            Glide.with(context)
                    .load(currentUser.getAvatar())
                    .placeholder(R.drawable.blank)
                    .dontAnimate()
                    .into(avatar);

            // The listener captures this bind's User and position, and a rebind of the recycled
            // row replaces it, so a tap acts on the user the row shows now.
            followingIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("FOLLOWING CLICK");
                    if (onFollowItemClickListener != null) {
                        // As in the follows list, layer 0 is the current state and layer 1 the
                        // opposite, so a followed user fades from checkmark to plus over 100 ms;
                        // isFollowed itself is not changed here.
                        Drawable[] drawables = new Drawable[2];
                        if (currentUser.isFollowed) {
                            drawables[1] = context.getResources().getDrawable(R.drawable.plus);
                            drawables[0] = context.getResources().getDrawable(R.drawable.checkmark);
                        } else {
                            drawables[0] = context.getResources().getDrawable(R.drawable.plus);
                            drawables[1] = context.getResources().getDrawable(R.drawable.checkmark);
                        }

                        TransitionDrawable transition = new TransitionDrawable(drawables);
                        transition.setCrossFadeEnabled(true);
                        followingIndicator.setImageDrawable(transition);
                        transition.startTransition(100);

                        onFollowItemClickListener.onFollowItemClicked(position, currentUser);
                    }
                }
            });
        }

        return convertView;
    }
}
