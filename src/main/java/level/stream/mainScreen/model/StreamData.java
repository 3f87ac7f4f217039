package level.stream.mainScreen.model;

import com.google.gson.annotations.SerializedName;

/**
 * Stream data.
 * Stream object in data field.
 */
public class StreamData {
    /**
     * Wraps a single stream under the response's "data" key.
     */
    @SerializedName("data")
    public Stream data = new Stream();
}
