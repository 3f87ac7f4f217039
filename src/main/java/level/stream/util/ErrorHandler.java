package level.stream.util;

import android.content.Context;
import android.widget.Toast;

import retrofit.client.Response;

/**
 * Checks the HTTP response of a backend call and tells the user when it failed.
 */
public class ErrorHandler {

    /**
     * Returns true when the response is missing or its status is not 200; the user is then told
     * with a toast. Returns false for a good response. The body is not read: Retrofit has
     * already consumed it.
     */
    public static boolean checkAndHandleError(Context context, Response response) {
        if (response != null && response.getStatus() == 200)
            return false;

        String message = response == null ? "No response from the server"
                : "Server error " + response.getStatus() + " " + response.getReason();
        Logger.log("Request failed: " + message);
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return true;
    }
}
