/*
 * Receives channel events: comments, likes, viewers joining or leaving, a stream closing, a block,
 * and the connection opening.
 */
package level.stream.streamingScreen.callbacks;

import level.stream.mainScreen.model.User;

public interface OnMessageCallback {
    public void onCommentReceived(String comment, User sender);
    public void onLikeReceived(User sender);
    public void onUserConnected(User sender);
    public void onUserDisconnected(User sender);
    public void onStreamClosed(User streamer);
    public void onBlockReceived(User reportedUser);
    public void onPubnubConnected();
}
