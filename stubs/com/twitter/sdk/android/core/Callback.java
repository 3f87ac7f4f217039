// Stand-in for Twitter Kit's Callback: how a sign-in or API call reports back.
package com.twitter.sdk.android.core;

public interface Callback<T> {
    void success(Result<T> result);

    void failure(TwitterException exception);
}
