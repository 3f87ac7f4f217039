package level.stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import level.stream.loginScreen.model.AppUser;
import level.stream.net.ServiceGenerator;
import standin.StandInServer;

/**
 * What the app's tests share: the stand-in server with the seed, a signed-in user, waiting for
 * answers on the main looper, and calls to the API as another user.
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
    public static void resetUser() throws Exception {
        Field instance = AppUser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs in as the seeded account as the app does after login, and returns the AppUser. */
    public static AppUser signIn(String type, String uid) throws Exception {
        resetUser();
        AppUser user = AppUser.getInstance(RuntimeEnvironment.getApplication());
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

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
