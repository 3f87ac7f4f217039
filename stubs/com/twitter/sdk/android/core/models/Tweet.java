// Stand-in for Twitter Kit's Tweet model: a posted status, of which the app reads nothing.
package com.twitter.sdk.android.core.models;

public class Tweet {
}
