package level.stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import level.stream.loginScreen.model.AppUser;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.activities.StreamingActivityCV;
import level.stream.streamingScreen.fragments.StreamingFragment;
import standin.StandInServer;

/**
 * What the app's tests share: the stand-in server with the seed, a signed-in user, waiting for
 * answers on the main looper or for new threads, calls to the API as another user, and reading
 * what the screens show.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in with stubs/standin/seed.json (Ann, Bob, Cleo) and routes http to it. */
    public static StandInServer startServer() {
        StandInServer server = StandInServer.start("stubs/standin/seed.json");
        server.useAsProxy();
        return server;
    }

    /** Starts the stand-in (startServer) before each test and stops it after. */
    public static class StandIn extends ExternalResource {
        public StandInServer server;

        @Override
        protected void before() {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Forgets the AppUser instance, so that the next getInstance reads the preferences again. */
    public static void resetUser() {
        ReflectionHelpers.setStaticField(AppUser.class, "instance", null);
    }

    /** The user as saved, read again from the preferences. */
    public static AppUser savedUser() {
        resetUser();
        return AppUser.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Signs in as the seeded account as the app does after login, and returns the AppUser. */
    public static AppUser signIn(String type, String uid) throws Exception {
        AppUser user = savedUser();
        user.accessToken = session(type, uid);
        JsonObject me = api("GET", "/user?PHPSESSID=" + user.accessToken, null).getAsJsonObject("data");
        user.id = me.get("id").getAsInt();
        user.name = me.get("name").getAsString();
        user.save(RuntimeEnvironment.getApplication());
        return user;
    }

    /** A new session of the seeded account, for acting as another user. */
    public static String session(String type, String uid) throws Exception {
        return api("POST", "/user/login", "type=" + type + "&id=" + uid).getAsJsonObject("data")
                .get("session").getAsString();
    }

    /** Calls the API through the stand-in; form is the url-encoded body of a POST. */
    public static JsonObject api(String method, String pathAndQuery, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServiceGenerator.API_BASE_URL + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** A condition to wait for; it may call the stand-in. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the action and joins the threads it started (five seconds each at most). */
    public static void joinNewThreads(Runnable action) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(5000);
        }
    }

    /** Whether a log line of this test holds the text. */
    public static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(part)) return true;
        return false;
    }

    /** The text a TextView shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The broadcaster's StreamingFragment once it is shown, else null. */
    public static StreamingFragment streamingFragment(StreamingActivityCV activity) {
        Object f = activity.getSupportFragmentManager().findFragmentById(R.id.streaming_fragment_container);
        return f instanceof StreamingFragment ? (StreamingFragment) f : null;
    }
}
