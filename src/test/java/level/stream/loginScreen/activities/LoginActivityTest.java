/*
 * Drives LoginActivity through Facebook and Twitter sign-in results. A cancelled result keeps the
 * screen open and stores no session. An accepted one saves the provider's ids and tokens and gets
 * a server session for the seeded account; it then starts MainActivity and finishes. setUp drops
 * the cached user and builds a new login screen for each test.
 */
package level.stream.loginScreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import level.stream.R;
import level.stream.TestSupport;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The rule starts a seeded server before each test and stops it after, so sessions made in one
     * test do not reach the next.
     */
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetUser();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void facebookSignInAfterCancelsSavesSessionAndMainLoadsTheUser() throws Exception {
        login.findViewById(R.id.facebook_login_button).performClick();
        // The sign-in page returns RESULT_CANCELED with no data, as when the user backs out.
        signInPage(Activity.RESULT_CANCELED, null);
        assertNull("a cancel opens nothing", shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // after a cancelled Twitter sign-in, the Facebook result must still reach Facebook
        login.findViewById(R.id.twitter_login_button).performClick();
        signInPage(Activity.RESULT_CANCELED, null);
        // Neither cancelled result may leave a saved session behind.
        assertFalse(TestSupport.savedUser().isLogged());

        login.findViewById(R.id.facebook_login_button).performClick();
        // 1001 is the seeded Facebook uid of user 1, Ann, so opensMain(1) expects the server
        // session to belong to user 1.
        signInPage(Activity.RESULT_OK, new Intent().putExtra(LoginButton.EXTRA_USER_ID, "1001")
                .putExtra(LoginButton.EXTRA_TOKEN, "fb-token"));
        opensMain(1);
        AppUser user = TestSupport.savedUser();
        assertEquals(1001, user.facebookUserId);
        assertEquals("fb-token", user.facebookAccessToken);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity fetches the signed-in user. Once the cached AppUser holds id 1, that fetch
        // has returned, and reading the name from the preferences shows it was saved as well.
        TestSupport.waitFor(() -> AppUser.getInstance(RuntimeEnvironment.getApplication()).id == 1);
        assertEquals("Ann", TestSupport.savedUser().name);
        // Destroying the controller stops MainActivity's work from outliving this test.
        main.pause().stop().destroy();
    }

    @Test
    public void twitterSignInSavesSessionAndAccount() throws Exception {
        login.findViewById(R.id.twitter_login_button).performClick();
        // 2002 is the seeded Twitter uid of user 2. The id is passed as a long, matching the
        // Twitter extra's type.
        signInPage(Activity.RESULT_OK, new Intent().putExtra(TwitterAuthClient.EXTRA_USER_ID, 2002L)
                .putExtra(TwitterAuthClient.EXTRA_USER_NAME, "bob").putExtra(TwitterAuthClient.EXTRA_TOKEN, "tw-token")
                .putExtra(TwitterAuthClient.EXTRA_SECRET, "tw-secret"));
        opensMain(2);
        AppUser user = TestSupport.savedUser();
        assertEquals(2002, user.twitterUserId);
        assertEquals("bob", user.twitterUserName);
        assertEquals("tw-token", user.twitterAccessToken);
        assertEquals("tw-secret", user.twitterTokenSecret);
    }

    /** Plays the provider's sign-in page that the login screen started for a result. */
    private void signInPage(int resultCode, Intent result) {
        // Clicking a login button starts the provider's page for a result.
        ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();
        // Robolectric also records that start in the plain started-activity queue. Popping it here
        // means later checks see only the screens that follow, such as MainActivity or nothing
        // after a cancel.
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(page.intent, resultCode, result);
    }

    /** Waits for MainActivity and checks that the saved session is the seeded account's. */
    private void opensMain(int userId) throws Exception {
        // The session is obtained from the server asynchronously, so the main looper runs until a
        // screen is started.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Asking the server whose session was saved proves it belongs to the expected seeded
        // account, not merely that some token was stored.
        assertEquals(userId, TestSupport.api("GET", "/user?PHPSESSID=" + TestSupport.savedUser().accessToken, null)
                .getAsJsonObject("data").get("id").getAsInt());
    }
}
