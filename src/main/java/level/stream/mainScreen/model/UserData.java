package level.stream.mainScreen.model;

import com.google.gson.annotations.SerializedName;

/**
 * User data.
 * User object in data field.
 */
public class UserData {
    /**
     * Wraps one user profile under the response's "data" key.
     */
    @SerializedName("data")
    public User data = new User();
}
