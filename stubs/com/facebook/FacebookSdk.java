// Stand-in for the Facebook SDK's entry point: the stand-in talks to no server, so it needs no
// set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
