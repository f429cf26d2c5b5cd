package app.promo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import abbi.io.abbisdk.ActivityMonitor;
import abbi.io.abbisdk.SdkFacade;
import stubs.StubServer;

/** J23: a web promotion's full-screen video gives the activity back its own orientation when it closes. */
@RunWith(RobolectricTestRunner.class)
public class VideoChromeClientTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        server.pointSdkHere();
        server.putApp("video-key", new JSONObject().put("enabled", true).put("__ctx__", new JSONObject()));
        SdkFacade.init("video-key", "video-secret", RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hidingTheVideoRestoresTheActivitysOrientation() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        await(() -> ActivityMonitor.getInstance().getCurrentActivity() == activity);
        VideoChromeClient client = new VideoChromeClient();
        final boolean[] hidden = {false};

        client.onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        client.onHideCustomView();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(true, hidden[0]);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
