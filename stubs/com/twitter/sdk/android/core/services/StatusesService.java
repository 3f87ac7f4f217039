// Stand-in for Twitter Kit's StatusesService: no Twitter server can be had, so a posted status
// is kept in lastStatus for all to read.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

public class StatusesService {
    /** Text of the last status posted. */
    public static volatile String lastStatus;

    private final TwitterSession session;

    public StatusesService(TwitterSession session) {
        this.session = session;
    }

    /**
     * Posts a status as the session's user; a session without a token can't post. Only the text
     * is kept, the other arguments are not used by the stand-in.
     */
    public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
            Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser, String mediaIds,
            Callback<Tweet> callback) {
        if (session == null || session.getAuthToken() == null || session.getAuthToken().token == null) {
            callback.failure(new TwitterException("Not signed in to Twitter"));
            return;
        }
        lastStatus = status;
        callback.success(new Result<Tweet>(new Tweet()));
    }
}
