package app.promo;

import org.json.JSONObject;

/**
 * Divider style of a list: whether it is drawn, and its colour string.
 */
public class ColorSettings {
    public boolean visible;
    public String color;

    public ColorSettings(JSONObject source) {
        // A null source leaves visible false and color null, not the defaults given below.
        if (source != null) {
            visible = source.optBoolean("visible", true);
            color = source.optString("color", "#000000");
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public String getColor() {
        return color;
    }
}
