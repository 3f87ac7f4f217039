// Stand-in for the Facebook SDK's AppEventsLogger: app-start analytics, which the stand-in does
// not send anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
