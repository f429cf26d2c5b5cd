package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ActivityMonitor;

/** J23: a web promotion's full-screen video gives the activity back its own orientation when it closes. */
@RunWith(RobolectricTestRunner.class)
public class VideoChromeClientTest {

    @After
    public void tearDown() {
        // Cleared so the activity does not carry over into later tests.
        ActivityMonitor.getInstance().setCurrentActivity(null);
    }

    @Test
    public void hidingTheVideoRestoresTheActivitysOrientation() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed orientation is set first so that the restored value can be told apart from a
        // default.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The SDK's lifecycle callbacks stay on the first started test's Application, so the
        // Activity is made the current one as a resumed host Activity would be.
        ActivityMonitor.getInstance().setCurrentActivity(activity);
        VideoChromeClient client = new VideoChromeClient();
        final boolean[] hidden = {false};

        // The callback records that onHideCustomView called it back.
        client.onShowCustomView(new View(activity), () -> hidden[0] = true);
        // While the video shows, the activity follows the user's rotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        client.onHideCustomView();

        // Hiding the video brings back the portrait value held before it was shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(hidden[0]);
    }
}
