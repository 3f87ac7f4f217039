// The start command (see README), not a test: starts the stand-in server with its seed, launches
// the app under Robolectric from LoaderActivity through the proxy setting and prints the screen
// that opens; given -Dfacebook.id and -Dfacebook.token it plays the Facebook sign-in page, signs
// in and prints the global feed's rows.
package level.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import level.stream.loader.activity.LoaderActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so the first screen's requests already reach the
        // seeded server. The finally block stops it even when a wait times out.
        StandInServer server = TestSupport.startServer();
        try {
            // LoaderActivity only routes to another screen, so follow builds the screen it
            // started, and that screen is the one printed.
            Activity screen = follow(Robolectric.buildActivity(LoaderActivity.class).setup().get());
            print(screen);
            String id = System.getProperty("facebook.id");
            String token = System.getProperty("facebook.token");
            // Without both properties only the first screen is printed, and the server is still
            // stopped.
            if (id == null || token == null) {
                return;
            }
            screen.findViewById(R.id.facebook_login_button).performClick();
            ShadowActivity login = shadowOf(screen);
            ShadowActivity.IntentForResult signIn = login.getNextStartedActivityForResult();
            // The sign-in page started by the click gets RESULT_OK with the given id and token, as
            // if the provider had returned them.
            login.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(LoginButton.EXTRA_USER_ID, id).putExtra(LoginButton.EXTRA_TOKEN, token));
            // The sign-in finishes asynchronously. Waiting for a started intent with a component
            // ensures the login screen has launched its next screen before follow opens it.
            TestSupport.waitFor(() -> login.peekNextStartedActivity() != null
                    && login.peekNextStartedActivity().getComponent() != null);
            final Activity main = follow(screen);
            // The feed is ready once the list has rows or the no-streams text is visible; waitFor
            // fails after ten seconds otherwise.
            TestSupport.waitFor(() -> {
                ListView list = (ListView) main.findViewById(R.id.global_feed_listview);
                return list != null && (list.getCount() > 0
                        || main.findViewById(R.id.txt_global_feed_no_streams).getVisibility() == View.VISIBLE);
            });
            print(main);
            ListView list = (ListView) main.findViewById(R.id.global_feed_listview);
            System.out.println("Global feed rows:");
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built by the adapter with no recycled view, and its visible texts
                // are joined with " | ".
                System.out.println("  " + String.join(" | ", texts(list.getAdapter().getView(i, null, list), new ArrayList<String>())));
            }
        } finally {
            server.stop();
        }
    }

    /** Opens the activity that the given one started last. */
    private static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started class is loaded by name and built with the same intent, so its extras reach
        // the new activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // The decor view is the window's root, so texts outside the content layout are printed
        // too.
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<String>())) {
            System.out.println("  " + text);
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    private static List<String> texts(View view, List<String> into) {
        // A view that is not visible is skipped with all its children, so hidden layouts add no
        // lines.
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        // ListViews are not descended into; their rows are printed separately through the adapter.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
