/*
 * Checks LoaderActivity's routing and push-token handling. Without a saved session it starts
 * LoginActivity; with a saved access token it starts MainActivity. A push token is fetched and
 * saved when none is held, and a held token is kept on the next start. resetUser in setUp makes
 * getInstance read the preferences afresh.
 */
package level.stream.loader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        // Dropping the cached user makes the next LoaderActivity read the session from the
        // preferences, so the test proves it was saved.
        TestSupport.resetUser();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void fetchesAndSavesPushTokenOnlyWhenNoneIsHeld() throws Exception {
        TestSupport.joinNewThreads(this::nextScreen); // and the registration thread it starts
        String saved = TestSupport.savedUser().getGcmToken();
        assertNotNull("the fetched token is saved", saved);

        // The second start then sees only what the first one saved, not the cached instance.
        TestSupport.resetUser();
        TestSupport.joinNewThreads(this::nextScreen);
        assertEquals("a held token is kept", saved, AppUser.getInstance(RuntimeEnvironment.getApplication()).getGcmToken());
    }

    private Intent nextScreen() {
        // setup() runs create, start and resume, so whatever the loader starts is queued by the
        // time the intent is read.
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        return shadowOf(loader).getNextStartedActivity();
    }
}
