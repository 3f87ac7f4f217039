/*
 * Binds a comment to a chat row for a RecyclerView: the constructor inflates the message_view
 * layout and finds the name, text and avatar views once, and onSetModel fills them in from the
 * comment and its sender.
 */
package level.stream.streamingScreen.ui.util;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import level.stream.CommentMessage;
import level.stream.R;

public class StringViewHolder extends ViewHolder{
    private final TextView userName;
    private final TextView messageText;
    private final ImageView messageAvatar;

    public StringViewHolder(ViewGroup parent) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent's layout parameters still apply.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_view, parent, false));

        userName = (TextView)itemView.findViewById(R.id.message_user_name);
        messageText = (TextView)itemView.findViewById(R.id.message_view_name);
        messageAvatar = (ImageView)itemView.findViewById(R.id.message_view_avatar);
    }

    @Override
    public void onSetModel(CommentMessage model) {
        userName.setText(model.sender.name);
        messageText.setText(model.messageText);

        // A blank drawable is shown until Glide loads the sender's avatar.
        Glide.with(getContext()).load(model.sender.getAvatar()).placeholder(R.drawable.blank).dontAnimate().into(messageAvatar);
    }
}
