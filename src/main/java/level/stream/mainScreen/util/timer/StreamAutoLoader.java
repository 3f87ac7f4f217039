/*
 * Periodic trigger for reloading streams. The constructor starts a background StreamLoadTimer
 * thread that posts FIRE_MESSAGE to a Handler on the main looper. The Handler then calls the
 * OnLoadCallback. start and stop toggle the timer, and destroy ends its thread for good.
 */
package level.stream.mainScreen.util.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class StreamAutoLoader {
    public void stop() {
        streamLoaderTimer.setEnabled(false);
    }

    public void start() {
        streamLoaderTimer.setEnabled(true);
    }

    /**
     * The what code for timer messages. Any other code goes to Handler's default handling.
     */
    public static final int FIRE_MESSAGE = 5303;

    private final StreamLoadTimer streamLoaderTimer;
    private OnLoadCallback callback;

    class FireMessageHandler extends Handler {
        public FireMessageHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case StreamAutoLoader.FIRE_MESSAGE:
                    if (callback != null) {
                        callback.onLoaderInvoked();
                    }
                    break;
                default:
                    super.handleMessage(inputMessage);
            }
        }
    }

    public StreamAutoLoader(OnLoadCallback callback) {
        // The Handler is bound to the main looper, so onLoaderInvoked always runs on the UI thread
        // even though the timer sleeps on its own thread.
        FireMessageHandler handler = new FireMessageHandler(Looper.getMainLooper());
        this.callback = callback;
        streamLoaderTimer = new StreamLoadTimer(handler);

        // The thread starts with the timer disabled, so nothing fires until start() is called.
        Thread timerThread = new Thread(streamLoaderTimer);
        timerThread.start();
    }

    /**
     * Once the timer thread has returned, start() no longer has any effect.
     */
    public void destroy() {
        streamLoaderTimer.destroy();
    }

}
