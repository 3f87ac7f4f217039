/*
 * Gson model of one stream: its id, city, hash, end time, title and like and viewer counters, plus
 * the owning User. Two static helpers find entries by stream id in a list of Stream or of
 * StreamItem.
 */
package level.stream.mainScreen.model;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

import level.stream.mainScreen.listEntryItems.streamItems.StreamItem;

public class Stream {
    /**
     * Stream information.
     */
    @SerializedName("id")
    public int id = 0;
    @SerializedName("city")
    public String city = "";
    @SerializedName("hash")
    public String hash = "";
    @SerializedName("ended")
    public long ended = 0;

    @SerializedName("title")
    public String title = "";
    /**
     * Likes counter.
     */
    @SerializedName("likes")
    public long likes = 0;
    /**
     * Recent likes counter.
     */
    @SerializedName("rlikes")
    public long rlikes = 0;
    /**
     * Viewers counter.
     */
    @SerializedName("viewers")
    public long viewers = 0;
    /**
     * Recent viewers counter.
     */
    @SerializedName("rviewers")
    public long rviewers = 0;
    @SerializedName("tviewers")
    public long tviewers = 0;
    /**
     * User of this streams. Contains user visible information like name, avatar and so on.
     */
    @SerializedName("user")
    public User user = new User();

    /**
     * Joins a fixed image host, the owner's user id, a dash, this stream's id and
     * "-screenshot.jpg". For example, user 7 and stream 42 end in "7-42-screenshot.jpg".
     */
    public String getThumb() {
        return "http://stream-images.example/" + this.user.id + "-" + this.id + "-screenshot.jpg";
    }

    /**
     * Linear scan that returns the first stream whose id matches, or null when none does. The list
     * must not be null, since the for-each loop would throw.
     */
    public static Stream getStreamById(int streamId, List<Stream> streams) {
        for (Stream stream : streams) {
            if (stream.id == streamId) return stream;
        }
        return null;
    }

    /**
     * Same first-match scan, but it compares the id of the Stream each item returns from
     * getStream(). It returns null on no match.
     */
    public static StreamItem getStreamItemById(int streamId, List<StreamItem> streams) {
        for (StreamItem stream : streams) {
            if (stream.getStream().id == streamId) return stream;
        }
        return null;
    }
}
