package level.stream.loader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import level.stream.TestSupport;
import level.stream.loginScreen.activities.LoginActivity;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetUser();
    }

    @Test
    public void opensLoginWithoutSessionAndMainWithOne() throws Exception {
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());

        AppUser user = AppUser.getInstance(RuntimeEnvironment.getApplication());
        user.accessToken = "session";
        user.save(RuntimeEnvironment.getApplication());
        TestSupport.resetUser();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void fetchesAndSavesPushTokenOnlyWhenNoneIsHeld() throws Exception {
        startAndAwaitRegistration();
        TestSupport.resetUser();
        String saved = AppUser.getInstance(RuntimeEnvironment.getApplication()).getGcmToken();
        assertNotNull("the fetched token is saved", saved);

        TestSupport.resetUser();
        startAndAwaitRegistration();
        assertEquals("a held token is kept", saved, AppUser.getInstance(RuntimeEnvironment.getApplication()).getGcmToken());
    }

    /** Starts the loader and joins the registration thread it starts. */
    private void startAndAwaitRegistration() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        nextScreen();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(5000);
        }
    }

    private Intent nextScreen() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        return shadowOf(loader).getNextStartedActivity();
    }
}
