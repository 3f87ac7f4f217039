package level.stream.loginScreen.model;

import com.google.gson.annotations.SerializedName;

/**
 * Login reply: the backend session under "data".
 */
public class Session {
    @SerializedName("data")
    public Data data = new Data();

    public static class Data {
        /**
         * The session string the app sends as its access token.
         */
        @SerializedName("session")
        public String session;
    }
}
