/*
 * Hosts a ComposeView in a ComponentActivity whose content is a single layout node carrying the
 * SDK's tag semantics, and lays it out by idling the main looper. It then runs the scanner on a
 * separate thread and waits for that thread to end. The scanner writes the nodes it finds into the
 * given array. The test expects one node, marked clickable, with the tag in retroElementTexts and
 * a width equal to the ComposeView's.
 */
package sdk.pendo.io.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.RootMeasurePolicy;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.semantics.SemanticsModifierKt;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.CoreTestSupport;
import sdk.pendo.io.SemanticsKeysKt;

@RunWith(RobolectricTestRunner.class)
public class ComposeSemanticsScannerTest {

    @Test
    public void scanTurnsATaggedComposeNodeIntoJson() throws Exception {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ComposeView composeView = new ComposeView(activity);
        // A composable written out as the Compose compiler emits it: one layout node tagged "buy".
        composeView.setContent((composer, changed) -> {
            // mergeDescendants is false and only the tag key is set; no click handler is attached,
            // yet the node must be reported as clickable.
            LayoutKt.Layout(SemanticsModifierKt.semantics(Modifier.Companion, false, semantics -> {
                semantics.set(SemanticsKeysKt.getPendoTagKey(), "buy");
                return Unit.INSTANCE;
            }), RootMeasurePolicy.INSTANCE, composer, 0, 0);
            return Unit.INSTANCE;
        });
        activity.setContentView(composeView);
        // Idling runs composition and layout so the node has bounds before the scan reads them.
        shadowOf(Looper.getMainLooper()).idle();

        // The scan hops onto the main thread, so it is started from a worker as the SDK does.
        JSONArray tree = new JSONArray();
        // tree is filled in place, so it is read only after this thread has ended.
        Thread worker = new Thread(() -> new ComposeSemanticsScanner().scanComposeViews(composeView, tree, null, false));
        worker.start();
        // The test polls until the worker thread is no longer alive, and only then is tree
        // complete.
        CoreTestSupport.await(() -> !worker.isAlive());

        assertEquals(1, tree.length());
        JSONObject node = tree.getJSONObject(0);
        assertTrue(node.getBoolean("clickable"));
        assertEquals("buy", node.getJSONArray("retroElementTexts").getString(0));
        assertEquals(composeView.getWidth(), node.getJSONObject("position").getInt("width"));
    }
}
