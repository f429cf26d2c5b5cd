/*
 * Drives the power-mode login end to end against a stub server. setUp registers a power user whose
 * login reply carries an sdk block, starts the SDK and waits for the flow state to reach
 * PowerModeScreen. Multi-finger MotionEvents are fed straight to TouchDispatcher, and the main
 * looper is advanced by the tracker's power-mode tap duration. The AlertDialog that appears is
 * then filled and submitted through its positive button. The tests read the shared FlowStateHolder
 * state, ConfigCache and the stub's request log, and tearDown clears those singletons and
 * ApiClient.appKey before the next test.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

import app.promo.ConfigCache;
import app.promo.FlowStateHolder;
import example.ExampleActivity;
import stubs.StubServer;

/**
 * J18: five fingers held on the host's screen open the power-mode login; a good login stores the
 * session token and opens the menu, a bad one shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerModeLoginTest {

    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The key passed here matches the one passed to start below.
        server = CoreTestSupport.server("pm-key");
        // The sdk block's app_id, app-1, is what the good-login test later reads back from the
        // session buffer, and capture_url points back at this stub.
        server.setPowerUser("author@example.com", "s3cret", new JSONObject()
                .put("account_id", "acc-1")
                .put("role", new JSONArray().put("admin"))
                .put("sdk", new JSONObject().put("app_id", "app-1").put("capture_url", server.url("api/capture"))));
        // Cleared before start so that the wait below sees the state start produces, not one left
        // over from an earlier test.
        FlowStateHolder.getInstance().clearState();
        CoreTestSupport.start(server, "pm-key");
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The tracker's lifecycle callbacks stay on the first test's Application; this test's
        // Activity is made the current one as a resumed host Activity would be.
        ActivityTracker.getInstance().setCurrentActivity(activity);
        // Setup finishes only once the flow is in PowerModeScreen, the state from which a held
        // touch opens the login.
        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof PowerModeScreen);
    }

    @After
    public void tearDown() {
        // Resets the shared singletons and statics that setUp and the tests changed, so nothing
        // from this test carries into the next one in the same JVM.
        FlowStateHolder.getInstance().clearState();
        ActivityTracker.getInstance().setCurrentActivity(null);
        ApiClient.appKey = null;
        server.stop();
        CoreTestSupport.reset();
    }

    /**
     * A touch with the given number of fingers down, handed on as the SDK's window-callback
     * wrapper hands on the host's touches (the wrapper itself is installed on the first test's
     * Application only).
     */
    private void touch(int action, int fingers) {
        // One PointerProperties/PointerCoords pair per finger, with ids 0 to fingers-1. With five
        // fingers the x coordinates are 50, 70, 90, 110 and 130, all at y 100.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + 20 * i;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer count argument is fingers, so the event reports that many pointers; down
        // time and event time are both now.
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        // Calls the dispatcher directly instead of going through the Activity's window.
        TouchDispatcher.getInstance().dispatchTouch(event);
    }

    private AlertDialog holdForLogin() throws Exception {
        // A five-finger move starts the hold. The looper is then advanced by exactly the tracker's
        // tap duration, so work delayed by that period runs. The await covers the dialog being
        // shown later than that.
        touch(MotionEvent.ACTION_MOVE, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityTracker.getInstance().getPowerModeTapDuration()));
        CoreTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Once the dialog shows, the flow must be in LoginTask; the cast below assumes the latest
        // dialog is an androidx AlertDialog.
        assertTrue(FlowStateHolder.getInstance().state instanceof LoginTask);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first, pre-order walk that appends every view of the given type, so a parent comes
     * before its children and siblings keep their child order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static List<View> find(Dialog dialog, Class<?> type) {
        List<View> found = new ArrayList<>();
        // Starts from the window's decor view, so views in the title, the content and the button
        // bar are all searched.
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    /** Fills the login dialog's user and password fields and taps LOGIN. */
    static void login(AlertDialog dialog, String user, String password) {
        // Relies on pre-order: the first EditText found is the user field and the second the
        // password. Fewer than two fields makes get throw IndexOutOfBoundsException.
        List<View> fields = find(dialog, EditText.class);
        ((EditText) fields.get(0)).setText(user);
        ((EditText) fields.get(1)).setText(password);
        // performClick only runs the button's listener, which is why callers wait for the login's
        // outcome afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void heldTapOpensLoginAndGoodLoginStoresToken() throws Exception {
        AlertDialog dialog = holdForLogin();

        login(dialog, "author@example.com", "s3cret");

        // A good login moves the flow to ViewAction, the menu, so this wait also covers the auth
        // request finishing.
        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof ViewAction);
        JSONObject stored = ConfigCache.getInstance().getJson("POWER_MODE_TOKEN");
        assertNotNull(stored);
        // The token stored under POWER_MODE_TOKEN is also installed as ApiClient.appKey, which is
        // why tearDown nulls that static.
        assertEquals(stored.getString("token"), ApiClient.appKey);
        // app-1 comes from the sdk block registered in setUp.
        assertEquals("app-1", FlowStateHolder.getInstance().state.sdk.getBuffer().getAppId());
        assertTrue(server.requests().contains("POST /api/auth"));
    }

    @Test
    public void badLoginShowsTheServersMessageAndStoresNothing() throws Exception {
        AlertDialog dialog = holdForLogin();

        login(dialog, "author@example.com", "wrong");

        // Waits for a second showing dialog, other than the login one, with the server's error
        // text on any of its TextViews.
        CoreTestSupport.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest == null || latest == dialog || !latest.isShowing()) {
                return false;
            }
            for (View view : find(latest, TextView.class)) {
                if ("Wrong user or password".contentEquals(((TextView) view).getText())) {
                    return true;
                }
            }
            return false;
        });
        // A failed login stores no token and leaves the flow in LoginTask.
        assertNull(ConfigCache.getInstance().getJson("POWER_MODE_TOKEN"));
        assertTrue(FlowStateHolder.getInstance().state instanceof LoginTask);
    }

    @Test
    public void fewerFingersOrLiftingBeforeTheDelayOpensNothing() throws Exception {
        // Four fingers held through ten seconds of looper time must open nothing.
        touch(MotionEvent.ACTION_MOVE, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Five fingers are lifted right after going down, so the next ten seconds pass with no
        // hold in progress.
        touch(MotionEvent.ACTION_MOVE, 5);
        touch(MotionEvent.ACTION_UP, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(FlowStateHolder.getInstance().state instanceof PowerModeScreen);
        // Null means no dialog was shown at all during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
