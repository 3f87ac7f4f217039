/*
 * Followers arrive page by page into one adapter: onCreate asks for page 0 itself, and the
 * EndlessListener asks for each later page as the list nears its end. hasLoaded tells the listener
 * how many users a reply held, so an empty page ends paging. The picks are kept on the adapter's
 * User objects, which both the row drawing and shareToSelected read.
 */
package level.stream.streamingScreen.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.model.User;
import level.stream.mainScreen.model.UsersData;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.util.EndlessListener;
import level.stream.util.ErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shares the stream from the "stream_id" extra with the followers the user picks. A tap on a row
 * toggles User.isSelected; the share button posts the selected ids and the screen closes once the
 * backend answers with status true.
 */
public class ShareActivity extends AppCompatActivity {

    private int streamId;
    private SelectableUsersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // A missing extra gives stream id 0, which is then sent as is.
        streamId = getIntent().getIntExtra("stream_id", 0);

        // Starts empty; every page is appended to this one list, so click positions and the loop
        // in shareToSelected index the same rows.
        adapter = new SelectableUsersAdapter(this, new ArrayList<User>());
        ListView listView = (ListView) findViewById(R.id.share_users_listview);
        listView.setAdapter(adapter);
        // endlessListener is a field initializer, so it is already built here although it is
        // declared below onCreate.
        listView.setOnScrollListener(endlessListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is flipped on the adapter's own User object, so it outlives row
                // recycling; notifyDataSetChanged redraws the checkmark.
                User user = adapter.getItem(position);
                user.isSelected = !user.isSelected;
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToSelected();
            }
        });

        // Page 0 is asked for here, not by the listener, whose first request is page 1.
        loadFollowers(0);
    }

    /**
     * Appends one page of the signed-in user's followers.
     */
    private void loadFollowers(int page) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.userFollowersList(AppUser.getInstance(this).accessToken,
                String.valueOf(AppUser.getInstance(this).id), page, new Callback<UsersData>() {
            @Override
            public void success(UsersData usersData, Response response) {
                if (!ErrorHandler.checkAndHandleError(ShareActivity.this, response)) {
                    // Rows are only appended, so earlier pages and their selections stay.
                    adapter.addAll(usersData.getUsers());
                    // For page 0 the listener has asked for nothing, so hasLoaded resets its page
                    // count; a later reply of 0 users stops further requests.
                    endlessListener.hasLoaded(usersData.getUsers().size());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    EndlessListener endlessListener = new EndlessListener() {
        @Override
        public void onLoad(int page) {
            loadFollowers(page);
        }
    };

    /**
     * Posts the ids of the selected followers. With nobody selected nothing is sent.
     */
    private void shareToSelected() {
        List<Integer> selected = new ArrayList<>();
        // Ids are taken in list order: with rows of ids 4, 7 and 9 where 4 and 9 are ticked, users
        // becomes [4, 9].
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).isSelected) {
                selected.add(adapter.getItem(i).id);
            }
        }
        if (selected.isEmpty()) {
            return;
        }
        // shareStreams takes a primitive int array, so the boxed list is copied over.
        int[] users = new int[selected.size()];
        for (int i = 0; i < users.length; i++) {
            users[i] = selected.get(i);
        }

        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.shareStreams(AppUser.getInstance(this).accessToken, streamId, users, new Callback<StatusResponse>() {
            @Override
            public void success(StatusResponse statusResponse, Response response) {
                // A reply handled as an error, or with status false, leaves the screen open with
                // the selection kept.
                if (!ErrorHandler.checkAndHandleError(ShareActivity.this, response) && statusResponse.status) {
                    finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Follower rows with avatar and name; the checkmark shows on the selected ones.
     */
    private static class SelectableUsersAdapter extends ArrayAdapter<User> {

        SelectableUsersAdapter(Context context, List<User> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_user, parent, false);
            }
            User user = getItem(position);
            ((TextView) convertView.findViewById(R.id.row_user_name)).setText(user.name);
            // dontAnimate skips Glide's fade, so a recycled row shows its new avatar at once.
            Glide.with(getContext())
                    .load(user.getAvatar())
                    .placeholder(R.drawable.blank)
                    .dontAnimate()
                    .into((ImageView) convertView.findViewById(R.id.row_user_avatar));

            ImageView checkmark = (ImageView) convertView.findViewById(R.id.row_user_following_indicator);
            // The row's indicator view is given the checkmark and set visible or invisible every
            // time, since a recycled view may come from a selected row.
            checkmark.setImageResource(R.drawable.checkmark);
            checkmark.setVisibility(user.isSelected ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
