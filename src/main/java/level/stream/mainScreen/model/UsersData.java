/*
 * Gson target for user-list replies: the nested Data holds featured, top and plain user lists plus
 * total viewer and like counts. The getters read straight through to it.
 */
package level.stream.mainScreen.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * User list data.
 */
public class UsersData {
    @SerializedName("data")
    public Data data = new Data();

    /**
     * These getters return the Data lists themselves, so changes made by callers show up in this
     * object.
     */
    public List<User> getFeaturedUsers() {
        return this.data.featured;
    }

    public List<User> getTopUsers() {
        return this.data.top;
    }

    public List<User> getUsers() {
        return this.data.users;
    }

    public int getViewersCount() {
        return this.data.viewers;
    }

    public int getLikesCount() {
        return this.data.likes;
    }

    /**
     * Package-private inner class, so outside code reaches its values only through the getters
     * above.
     */
    class Data {
        @SerializedName("featured")
        public List<User> featured = new ArrayList<User>();
        @SerializedName("top")
        public List<User> top = new ArrayList<User>();
        @SerializedName("users")
        public List<User> users = new ArrayList<User>();

        // total streams viewers count.
        @SerializedName("viewers")
        public int viewers = 0;
        // total streams likes count.
        @SerializedName("likes")
        public int likes = 0;
    }
}
