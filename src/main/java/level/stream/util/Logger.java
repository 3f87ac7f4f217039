package level.stream.util;

import android.util.Log;

/**
 * The app's log, written to logcat under one tag.
 */
public class Logger {
    private static final String TAG = "LevelStream";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
