/*
 * Gson target for a stream-list reply: the "data" object carries three Stream lists for the
 * "live", "recent" and "streams" keys, each starting as an empty list when built with new.
 */
package level.stream.mainScreen.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * List of streams.
 */
public class MultipleStreamsData {
    @SerializedName("data")
    public Data data = new Data();

    public class Data {
        @SerializedName("live")
        public List<Stream> liveStreams = new ArrayList<Stream>();
        @SerializedName("recent")
        public List<Stream> recentStreams = new ArrayList<Stream>();
        @SerializedName("streams")
        public List<Stream> streams = new ArrayList<Stream>();
    }

}
