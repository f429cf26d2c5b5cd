/*
 * Builds a carousel group whose widget keys are inserted as "10", "2", "1" and lets ElementFactory
 * turn it into a widget. It checks the child order by text, then serializes the group with toJson
 * and parses it again to check size and last child.
 */
package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group's child widgets keep the numeric order of their JSON keys ("10" after "2"), also after toJson. */
@RunWith(RobolectricTestRunner.class)
public class WidgetGroupTest {

    /**
     * A minimal text widget: only a type and its text, with no style.
     */
    static JSONObject text(String text) throws Exception {
        return new JSONObject().put("type", "text").put("text", text);
    }

    @Test
    public void childrenFollowTheirNumericKeysAndKeepThatOrderThroughJson() throws Exception {
        // A string sort would put "10" before "2", so only numeric ordering yields first, second,
        // third.
        JSONObject group = new JSONObject().put("type", "group").put("groupType", "carousel")
                .put("widgets", new JSONObject().put("10", text("third")).put("2", text("second")).put("1", text("first")));

        Widget widget = ElementFactory.createElement(group, "promo-1");
        // groupType "carousel" selects the concrete class, which is then used through the
        // WidgetGroup type.
        assertTrue(widget instanceof CarouselConfig);
        WidgetGroup carousel = (WidgetGroup) widget;
        assertEquals("first", carousel.getWidgets().get(0).getText());
        assertEquals("second", carousel.getWidgets().get(1).getText());
        assertEquals("third", carousel.getWidgets().get(2).getText());

        // Round trip: the serialized group is parsed again with the same promotion id.
        WidgetGroup back = (WidgetGroup) ElementFactory.createElement(carousel.toJson(), "promo-1");
        assertEquals(3, back.getWidgets().size());
        assertEquals("third", back.getWidgets().get(2).getText());
    }
}
