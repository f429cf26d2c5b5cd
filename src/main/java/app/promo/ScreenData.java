/*
 * Models one screen of a promotion: its raw style JSON, a numeric id and an ordered list of
 * widgets. It can be built from explicit parts, copied from another instance, or parsed from
 * screen JSON whose widgets object is keyed by index strings. toJson writes the screen back in
 * that keyed shape.
 */
package app.promo;

import abbi.io.abbisdk.SdkLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ScreenData {
    public JSONObject style;
    public int screenId;
    public List<Widget> widgets;

    public ScreenData(JSONObject style, List<Widget> widgets, int screenId) {
        this.style = style;
        this.widgets = widgets;
        this.screenId = screenId;
    }

    public ScreenData(ScreenData screenData) {
        // Copy constructor: widgets are copied one by one through Widget's copy constructor, but
        // the style object is shared with the source. A null source widget list becomes an empty
        // list.
        this.style = screenData.getStyle();
        this.screenId = screenData.screenId;
        this.widgets = new ArrayList<>();

        if (screenData.getWidgets() != null) {
            for (int j = 0; j < screenData.getWidgets().size(); j++) {
                Widget widget = screenData.getWidgets().get(j);
                this.widgets.add(new Widget(widget));
            }
        }
    }

    public ScreenData(JSONObject screenObject, String promoId, String screenIndex) {
        // screenIndex must be an integer string; otherwise parseInt throws NumberFormatException
        // out of the constructor.
        this.screenId = Integer.parseInt(screenIndex);
        this.style = screenObject.optJSONObject("style");


        this.widgets = new ArrayList<>();
        JSONObject widgetsObjects = screenObject.optJSONObject("widgets");
        if (widgetsObjects != null && widgetsObjects.length() != 0) {
            ArrayList<String> array = new ArrayList<>();

            Iterator<String> keys = widgetsObjects.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    array.add(key);
                }
            }

            // The keys are sorted with ViewUtils2.numericStringComparator(), so the widget list
            // follows that order rather than JSONObject's iteration order.
            Collections.sort(array, ViewUtils2.numericStringComparator());

            for (String key : array) {
                // A widget that fails to load is logged and skipped, so the list can be shorter
                // than the number of keys.
                try {
                    JSONObject widgetObject = widgetsObjects.getJSONObject(key);

                    this.widgets.add(ElementFactory.createElement(widgetObject, promoId));
                } catch (Exception e) {
                    SdkLog.error("Can't add widget object from JSON - " + e.getMessage());
                }
            }

        }
    }

    public JSONObject getStyle() {
        return style;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    public JSONObject toJson() {
        JSONObject screen = new JSONObject();

        try {
            // JSONObject.put with a null style removes the key, so a screen without a style is
            // written with no style entry.
            screen.put("style", this.style);

            if (this.widgets != null) {
                JSONObject widgetsObject = new JSONObject();
                for (int j = 0; j < this.widgets.size(); j++) {
                    // Keys are rewritten by list position. Example: widgets read from keys "1" and
                    // "3" are written back under "0" and "1".
                    widgetsObject.put(String.valueOf(j), this.widgets.get(j).toJson());
                }
                screen.put("widgets", widgetsObject);
            }
        } catch (Exception e) {
            SdkLog.error("Exception: " + e.getMessage());
        }
        return screen;
    }
}
