package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.promo.FlowStateHolder;
import example.ExampleActivity;
import stubs.StubServer;

/**
 * J22: from the power-mode menu's NEW CAPTURE, an element picked by the cursor or by a tap, the
 * screen, and the steps of a Smart Walk-Thru are posted to the signed-in user's capture URL, with
 * screenshots as the app definition's screenshotMode allows.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementCaptureTest {

    private StubServer server;
    private Activity activity;
    private OverlayContainer overlay;

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("capture-key");
        JSONObject definition = CoreTestSupport.definition();
        // With screenshotMode on, each capture also uploads a screenshot, which posted() waits
        // for.
        definition.getJSONObject("__ctx__").getJSONObject("app").put("screenshotMode", "on");
        server.putApp("capture-key", definition);
        server.setPowerUser("author@example.com", "s3cret", new JSONObject()
                .put("role", new JSONArray().put("contentEditor"))
                .put("sdk", new JSONObject().put("app_id", "app-1").put("capture_url", server.url("api/capture"))));
        FlowStateHolder.getInstance().clearState();
        // Each test has its own Application, on which the SDK's lifecycle callbacks are registered
        // anew; and its clock starts again, so the mapper must not take its taps for ones it saw.
        SdkCore.activityCallbacks = null;
        ViewMapper.getInstance().recentEvents.clear();
        CoreTestSupport.start(server, "capture-key");
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        CoreTestSupport.logIn("author@example.com", "s3cret");
        overlay = FlowStateHolder.getInstance().state.sdk.getOrCreateSession();
    }

    @After
    public void tearDown() {
        FlowStateHolder.getInstance().clearState();
        ApiClient.appKey = null;
        server.stop();
        CoreTestSupport.reset();
    }

    /** NEW CAPTURE in the power-mode menu, then this item of the capture menu. */
    private void choose(String item) throws Exception {
        // The menu item's row is found by its label and clicked (see PowerModeMenuTest.tap).
        PowerModeMenuTest.tap(((ViewAction) FlowStateHolder.getInstance().state).overlay, "NEW CAPTURE");
        // Lets the capture menu dialog show before it is searched.
        CoreTestSupport.settle();
        View choice = CampaignUiTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position comes from the list itself, so the dialog's item listener gets the index of
        // this row.
        items.performItemClick(choice, items.getPositionForView(choice), 0);
        CoreTestSupport.settle();
    }

    /** A finger down and up on target, at the centre of view; then the moment a user takes before the next tap. */
    private static void tap(View target, View view) {
        int[] from = new int[2];
        int[] at = new int[2];
        target.getLocationOnScreen(from);
        view.getLocationOnScreen(at);
        // The centre of view, in target's coordinates: with view at (40,100) and target at (0,24)
        // on screen, and view 200x48, x = 140 and y = 100.
        float x = at[0] - from[0] + view.getWidth() / 2f;
        float y = at[1] - from[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down, so it counts as a tap.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The capture posted to capture_url, once its screenshot has been uploaded there too. */
    private JSONObject posted() throws Exception {
        // The capture and its screenshot arrive as separate posts: one body has "data", the
        // other's raw text contains "userfile". Both must have arrived.
        CoreTestSupport.awaitTicking(() -> server.received("capture").stream().anyMatch(b -> b.has("data"))
                && server.received("capture").stream().anyMatch(b -> b.optString("raw").contains("userfile")));
        // Only the body carrying "data" holds the capture.
        return server.received("capture").stream().filter(b -> b.has("data")).findFirst().get().getJSONObject("data");
    }

    @Test
    public void elementUnderTheCursorIsPosted() throws Exception {
        choose("Capture Element");
        // Moving the cursor over the field puts an element under it, which then enables the main
        // bubble.
        tap(overlay.navigateView, activity.findViewById(android.R.id.edit));
        CoreTestSupport.await(() -> overlay.bubbleView.getMainBubbleView().isEnabled());
        // Tapping the enabled main bubble confirms the element under the cursor.
        tap(overlay.bubbleView, overlay.bubbleView.getMainBubbleView());

        JSONObject posted = posted();
        JSONObject element = posted.getJSONObject("element");
        assertEquals("Your name", posted.getString("name"));
        assertEquals("Your name", element.getString("text"));
        assertEquals(android.R.id.edit, element.getInt("id"));
        assertTrue(element.getString("class_name").endsWith("EditText"));
        assertTrue(element.getJSONObject("xpath").getJSONArray("path").length() > 0);
        assertEquals(ExampleActivity.class.getName(), element.getString("activity"));
    }

    @Test
    public void tappedElementIsPosted() throws Exception {
        choose("Capture Element");
        View buy = activity.findViewById(android.R.id.button1);
        // Tapped on the button itself, so the touch lands at its own centre.
        tap(buy, buy);

        JSONObject posted = posted();
        assertEquals("Buy", posted.getString("name"));
        assertEquals(android.R.id.button1, posted.getJSONObject("element").getInt("id"));
    }

    @Test
    public void capturedScreenIsPosted() throws Exception {
        choose("Capture Screen");

        JSONObject posted = posted();
        assertEquals(2, posted.getInt("type"));
        assertEquals("ExampleActivity", posted.getJSONObject("element").getString("screen"));
    }

    @Test
    public void smartWalkThruPostsItsSteps() throws Exception {
        choose("Capture Smart Walk-Thru");
        View buy = activity.findViewById(android.R.id.button1);
        View field = activity.findViewById(android.R.id.edit);
        tap(buy, buy);
        tap(field, field);
        // The bubble tap ends the walk-thru and is not a step, so the two earlier taps make the
        // two steps.
        tap(overlay.bubbleView, overlay.bubbleView.getMainBubbleView());

        JSONObject posted = posted();
        assertEquals(6, posted.getInt("type"));
        assertEquals(2, posted.getJSONObject("element").getJSONArray("steps").length());
    }
}
