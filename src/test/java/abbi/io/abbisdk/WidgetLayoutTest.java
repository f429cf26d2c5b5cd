/*
 * Robolectric tests for two layout helpers: WidgetFactory2.positionView places a view from a
 * parsed ElementStyle, and ActivityProvider.setAccessibilityOrder assigns view ids.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.promo.StyleParser;
import app.promo.ViewUtils2;

/**
 * J15's layout rules for a campaign's views: a bottom offset raises a widget from its container's
 * bottom edge, and the accessibility order numbers nested focusable views in child order.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutTest {

    @Test
    public void aBottomOffsetRaisesTheWidgetFromTheBottomEdge() throws Exception {
        ElementStyle style = StyleParser.parse(new JSONObject().put("width", "100px").put("height", "50px").put("bottom", "20px"));
        RelativeLayout.LayoutParams placed = new RelativeLayout.LayoutParams(0, 0);

        // The container is 400 by 800, and positionView writes its result into placed.
        WidgetFactory2.positionView(new View(RuntimeEnvironment.getApplication()), placed, new RelativeLayout.LayoutParams(400, 800), style);

        // The top margin is the container height less the widget height and the bottom offset,
        // both converted with dpToPx; with a 1:1 conversion this would be 800 - 50 - 20 = 730.
        assertEquals(800 - ViewUtils2.dpToPx(50) - ViewUtils2.dpToPx(20), placed.topMargin);
    }

    @Test
    public void nestedFocusableViewsAreNumberedInChildOrder() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout container = new LinearLayout(context);
        LinearLayout group = new LinearLayout(context);
        View first = focusable(context);
        View second = focusable(context);
        View third = focusable(context);
        // This builds container → first, group → second, third, so one focusable view sits outside
        // the nested group.
        container.addView(first);
        container.addView(group);
        group.addView(second);
        group.addView(third);

        // Numbering starts at 100 and runs through nested children in order, so first, second and
        // third get 100, 101 and 102.
        ActivityProvider.setAccessibilityOrder(container, 100);

        assertEquals(100, first.getId());
        assertEquals(101, second.getId());
        assertEquals(102, third.getId());
    }

    private static View focusable(Context context) {
        View view = new View(context);
        view.setFocusable(true);
        return view;
    }
}
