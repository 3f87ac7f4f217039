/*
 * Stand-in for the media server that the broadcaster publishes its camera to over RTMP, which
 * can't be had here. It hands on to FFmpeg's RTMP listen mode (JavaCV's FFmpegFrameGrabber) on a
 * free loopback port: it waits for one publisher at a time, under any stream name, reads its
 * frames until the publisher stops, keeps how many frames came and their size, and listens again.
 */
package standin;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServer {

    /** One publish received: the frames that arrived and their size. */
    public static final class Publish {
        public final int frames;
        public final int width;
        public final int height;

        Publish(int frames, int width, int height) {
            this.frames = frames;
            this.width = width;
            this.height = height;
        }
    }

    private final InetAddress host = InetAddress.getLoopbackAddress();
    private final int port;
    private final Thread thread;
    private final List<Publish> publishes = new CopyOnWriteArrayList<Publish>();
    private volatile boolean stopped;

    /** Starts listening on a free loopback port. */
    public MediaServer() {
        try (ServerSocket free = new ServerSocket(0, 1, host)) {
            port = free.getLocalPort();
            // Loading FFmpeg takes a while; done here, the listener is up soon after this returns.
            FFmpegFrameGrabber.tryLoad();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        thread = new Thread(this::listen, "standin-media");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address ("host:port") that publishers use in rtmp://host:port/live/name. */
    public String address() {
        return host.getHostAddress() + ":" + port;
    }

    /** The publishes received and ended, oldest first. */
    public List<Publish> publishes() {
        return publishes;
    }

    /**
     * Stops listening: wakes a waiting listener with plain connections (JavaCV tries each open
     * twice) until it ends, for five seconds at most.
     */
    public void stop() {
        stopped = true;
        for (int i = 0; i < 50 && thread.isAlive(); i++) {
            try (Socket wake = new Socket(host, port)) {
                // closed at once: the listener's handshake fails and it sees that it is stopped
            } catch (IOException e) {
                // not listening now: between publishes or during one
            }
            try {
                thread.join(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void listen() {
        while (!stopped) {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber("rtmp://" + address() + "/live/standin");
            grabber.setOption("listen", "1");
            try {
                // Not start(): it would hold JavaCV's lock while it waits, which a recorder in
                // this JVM needs to connect.
                grabber.startUnsafe();
                int frames = 0;
                try {
                    while (grabber.grabImage() != null) frames++;
                } catch (FrameGrabber.Exception e) {
                    // the publisher went away
                }
                publishes.add(new Publish(frames, grabber.getImageWidth(), grabber.getImageHeight()));
            } catch (FrameGrabber.Exception e) {
                // no publisher: a wake-up or a failed handshake
            } finally {
                try {
                    grabber.releaseUnsafe();
                } catch (FrameGrabber.Exception e) {
                    // released anyway
                }
            }
        }
    }
}
