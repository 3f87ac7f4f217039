package level.stream.gcm;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.util.Set;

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
        TestSupport.resetUser();
        AppUser user = AppUser.getInstance(RuntimeEnvironment.getApplication());
        user.setGcmToken("old");
        user.save(RuntimeEnvironment.getApplication());

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(GcmIDListenerService.class, new Intent()).create().startCommand(0, 1);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(5000);
        }
        TestSupport.resetUser();
        String saved = AppUser.getInstance(RuntimeEnvironment.getApplication()).getGcmToken();
        assertNotNull(saved);
        assertNotEquals("the next start holds the new token", "old", saved);
    }
}
