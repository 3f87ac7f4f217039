package level.stream.mainScreen.util.timer;

import android.os.Handler;
import android.os.Message;

public class StreamLoadTimer implements Runnable {

    private final Handler handler;
    // Written from other threads, read by the timer thread.
    private volatile boolean isEnabled = false;
    private volatile boolean isDestroyed = false;

    public StreamLoadTimer(Handler handler) {
        this.handler = handler;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void destroy() {
        this.isDestroyed = true;
    }

    @Override
    public void run() {
        while (true) {
            if (this.isDestroyed) {
                return;
            }
            if (this.isEnabled) {
                try {
                    // The sleep comes first, so the first message arrives 10 s after enabling. A
                    // stop or destroy during the sleep drops that message.
                    Thread.sleep(10000);
                    // With a null handler, the ticks still happen but nothing is sent.
                    if (this.isEnabled && !this.isDestroyed && this.handler != null) {
                        Message message = new Message();
                        message.what = StreamAutoLoader.FIRE_MESSAGE;
                        this.handler.sendMessage(message);
                    }
                } catch (InterruptedException e) {
                    // An interrupt skips this fire and the loop carries on.
                    e.printStackTrace();
                }
            } else {
                // While stopped the thread only checks now and then, instead of spinning.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
