package level.stream.loginScreen.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import level.stream.mainScreen.model.User;

/**
 * The signed-in user of this device: the backend session, the provider accounts, the push token
 * and the profile shown to others. One instance, kept as JSON in SharedPreferences.
 */
public class AppUser {
    private static final String PREFS_NAME = "app_user";
    private static final String KEY_USER = "user";

    private static AppUser instance;

    public int id;
    public String name;
    public String avatar;
    /**
     * The backend session; the user is signed in while it is held.
     */
    public String accessToken;
    public long facebookUserId;
    public String facebookAccessToken;
    public long twitterUserId;
    public String twitterUserName;
    public String twitterAccessToken;
    public String twitterTokenSecret;
    private String gcmToken;

    /**
     * Loads the saved user on the first call and keeps it for later calls.
     */
    public static synchronized AppUser getInstance(Context context) {
        if (instance == null) {
            String json = prefs(context).getString(KEY_USER, null);
            instance = json == null ? null : new Gson().fromJson(json, AppUser.class);
            if (instance == null)
                instance = new AppUser();
        }
        return instance;
    }

    public synchronized void save(Context context) {
        prefs(context).edit().putString(KEY_USER, new Gson().toJson(this)).apply();
    }

    public boolean isLogged() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public String getGcmToken() {
        return gcmToken;
    }

    /**
     * Holds the token; save() keeps it.
     */
    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    /**
     * This user as others see it: id, name and avatar.
     */
    public User toUser() {
        User user = new User();
        user.id = id;
        user.name = name;
        user.avatar = avatar;
        return user;
    }

    /**
     * The access token URL-encoded, or null when none is held.
     */
    public String getEncodedToken() {
        if (accessToken == null)
            return null;
        try {
            return URLEncoder.encode(accessToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return accessToken;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
