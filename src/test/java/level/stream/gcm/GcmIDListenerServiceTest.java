/*
 * Checks that starting GcmIDListenerService replaces a held push token: the test saves "old", runs
 * the service's start command, waits for any threads it started, and reads the user back from the
 * preferences.
 */
package level.stream.gcm;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import level.stream.TestSupport;
import level.stream.loginScreen.model.AppUser;

@RunWith(RobolectricTestRunner.class)
public class GcmIDListenerServiceTest {

    @Test
    public void refreshedTokenReplacesTheHeldOneAndIsSaved() throws Exception {
        AppUser user = TestSupport.savedUser();
        user.setGcmToken("old");
        user.save(RuntimeEnvironment.getApplication());

        // joinNewThreads waits up to five seconds for each new thread, so a token saved off the
        // main thread is written before it is read back.
        TestSupport.joinNewThreads(() -> Robolectric.buildService(GcmIDListenerService.class, new Intent())
                .create().startCommand(0, 1));
        String saved = TestSupport.savedUser().getGcmToken();
        assertNotNull(saved);
        assertNotEquals("the next start holds the new token", "old", saved);
    }
}
