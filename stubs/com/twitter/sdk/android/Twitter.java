// Stand-in for Twitter Kit's Fabric kit: takes the app's consumer key and secret, which the
// stand-in sign-in (the provider's page, see TwitterAuthClient) does not need.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

    public Twitter(TwitterAuthConfig authConfig) {
    }
}
