/*
 * Checks that, once the SDK runs, a new ExampleActivity is reported as a view_transition, has its
 * window callback wrapped, and has ViewMapper set as its button's touch listener. A down/up pair
 * sent through the window callback must reach a TouchDispatcher listener and a ViewMapper listener
 * and still click the button. The listeners are added for this test and removed before the
 * assertions.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CoreTestSupport.await;
import static abbi.io.abbisdk.CoreTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.promo.ViewUtils2;
import app.promo.WindowCallbackWrapper;
import example.ExampleActivity;
import stubs.StubServer;

/** J06: once the SDK runs, an Activity's screen and touches are tracked without taking them from the app. */
@RunWith(RobolectricTestRunner.class)
public class SdkEventHandlerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("track-key");
        // The activity callbacks go to this test's Application.
        SdkCore.activityCallbacks = null;
        CoreTestSupport.start(server, "track-key");
        SdkCore.getInstance().resetViewState();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anActivitysScreenAndTouchesAreTracked() throws Exception {
        // Built after start, so the SDK's activity callbacks see the Activity being created.
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        await(() -> {
            for (JSONObject event : events(server, "view_transition")) {
                if (event.getString("to_view").equals("ExampleActivity")) return true;
            }
            return false;
        });
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackWrapper);

        final Button buy = activity.findViewById(android.R.id.button1);
        // Waits until the SDK has made ViewMapper the button's touch listener.
        await(() -> ViewUtils2.getOnTouchListener2(buy) == ViewMapper.getInstance());
        final List<MotionEvent> dispatched = new ArrayList<>();
        TouchDispatcher.TouchListener touchListener = new TouchDispatcher.TouchListener() {
            @Override
            public void onEnabledChanged(boolean isEnabled) {
            }

            @Override
            public void onTouchEvent(MotionEvent event) {
                dispatched.add(event);
            }
        };
        TouchDispatcher.getInstance().addListener(touchListener);
        final List<View> mapped = new ArrayList<>();
        // ArrayList.add returns true, so the lambda records the view and then returns false.
        ViewMapper.ViewTouchListener viewListener = (view, x, y) -> mapped.add(view) && false;
        ViewMapper.getInstance().addListener(viewListener);
        final boolean[] clicked = {false};
        // Set after the SDK took the touch listener, so the click flag shows touches still reach
        // the button.
        buy.setOnClickListener(v -> clicked[0] = true);

        int[] at = new int[2];
        buy.getLocationInWindow(at);
        // Centre of the button in window coordinates.
        float x = at[0] + buy.getWidth() / 2f;
        float y = at[1] + buy.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent through the window callback, the SDK's wrapper, as the system would send them.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs posted main-thread work; the View posts its click on ACTION_UP, so the click
        // happens before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        TouchDispatcher.getInstance().removeListener(touchListener);
        ViewMapper.getInstance().removeListener(viewListener);

        // Both events reach the dispatcher, while the mapper reports the button once for the whole
        // gesture.
        assertEquals(2, dispatched.size());
        assertEquals(1, mapped.size());
        assertEquals(buy, mapped.get(0));
        assertTrue(clicked[0]);
    }
}
