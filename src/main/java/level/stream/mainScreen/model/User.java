/*
 * Gson model of a user profile: id, avatar, name, description, social counters and block and
 * follow flags, plus an isSelected flag with no JSON key. getAvatar supplies a built image address
 * when no avatar came back.
 */
package level.stream.mainScreen.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user.
 * Contains user profile information.
 */

public class User {
    @SerializedName("id")
    public int id = 0;
    @SerializedName("avatar")
    public String avatar = "";
    @SerializedName("name")
    public String name = "";
    @SerializedName("description")
    public String description = "";
    /**
     * Numeric "blocked" is separate from the boolean "isblocked" key below; both are kept as sent.
     */
    @SerializedName("blocked")
    public long blocked;
    @SerializedName("following")
    public long following;
    /**
     * Followers count
     */
    @SerializedName("followers")
    public long followers = 0;
    /**
     * Likes count
     */
    @SerializedName("likes")
    public long likes = 0;
    /**
     * User has live streams.
     */
    @SerializedName("islive")
    public int isLive;

    @SerializedName("streams")
    public long streams;
    @SerializedName("recent")
    public long recent;

    @SerializedName("isblocked")
    public boolean isBlocked;

    @SerializedName("isfollowed")
    public boolean isFollowed;


    /**
     * Whether this user was selected.
     */
    public boolean isSelected = false;

    /**
     * Only null triggers the fallback, which is built from the id. For example, id 9 ends in
     * "9-avatar.jpg". Any non-null value, including the empty default, is returned unchanged.
     */
    public String getAvatar() {
        if (avatar == null) return "http://stream-images.example/" + id + "-avatar.jpg";
        return avatar;
    }
}
