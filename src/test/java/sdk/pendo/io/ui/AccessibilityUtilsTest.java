/*
 * Calls addActivationAction twice on a view with a click listener. It then counts the custom
 * actions that ViewCompat keeps in the view's tag and performs ACTION_CLICK through ViewCompat,
 * expecting the listener to fire.
 */
package sdk.pendo.io.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.ViewCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30: the SDK's activation action replaces a view's click action once, and activating it still clicks the view. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityUtilsTest {

    @Test
    public void theActivationActionIsAddedOnceAndClicksTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        final boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);

        AccessibilityUtilsKt.addActivationAction(view);
        // The second call must not add another entry, so the add is idempotent.
        AccessibilityUtilsKt.addActivationAction(view);

        // The list under tag_accessibility_actions holds actions added through ViewCompat, and a
        // size of 1 after two calls shows the repeat was not appended.
        assertEquals(1, ((List<?>) view.getTag(androidx.core.R.id.tag_accessibility_actions)).size());
        assertTrue(ViewCompat.performAccessibilityAction(view, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue(clicked[0]);
    }
}
