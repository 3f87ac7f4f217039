package level.stream.streamingScreen.util;

import com.google.gson.annotations.SerializedName;

import level.stream.mainScreen.model.User;

/**
 * Sender of a PubNub message: the user fields the receivers read.
 */
public class PubnubUser {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("avatar")
    public String avatar;

    public PubnubUser(User user) {
        this.id = user.id;
        this.name = user.name;
        this.avatar = user.avatar;
    }
}
