// Stand-in for Twitter Kit's TwitterAuthClient: authorize() starts the provider's sign-in page
// for a result; onActivityResult() reports that result (see the EXTRA_ constants) to the
// callback at once.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /** Request code the sign-in page is started with. */
    private static final int REQUEST_CODE = 0x7E01;
    /** Action of the Intent that starts the sign-in page. */
    private static final String ACTION_SIGN_IN = "com.twitter.sdk.android.SIGN_IN";
    /** Extras of a RESULT_OK Intent: user id (long), user name, OAuth token and secret (String). */
    public static final String EXTRA_USER_ID = "com.twitter.sdk.android.USER_ID";
    public static final String EXTRA_USER_NAME = "com.twitter.sdk.android.USER_NAME";
    public static final String EXTRA_TOKEN = "com.twitter.sdk.android.TOKEN";
    public static final String EXTRA_SECRET = "com.twitter.sdk.android.SECRET";

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
    }

    /**
     * Reports a result of REQUEST_CODE: RESULT_OK with the account's extras as a session, anything
     * else as a failure. Other results are left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode != Activity.RESULT_OK) {
            pending.failure(new TwitterException("Sign-in cancelled"));
        } else if (data == null || !data.hasExtra(EXTRA_USER_ID) || data.getStringExtra(EXTRA_TOKEN) == null
                || data.getStringExtra(EXTRA_SECRET) == null) {
            pending.failure(new TwitterException("No account in the sign-in result"));
        } else {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET));
            TwitterSession session = new TwitterSession(token, data.getLongExtra(EXTRA_USER_ID, 0),
                    data.getStringExtra(EXTRA_USER_NAME));
            pending.success(new Result<TwitterSession>(session));
        }
    }
}
