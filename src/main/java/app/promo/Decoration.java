/*
 * Holds an on/off color pair read from a JSON object and exposes it through alias getters:
 * checked, color and selected-text return the on color, while unchecked and text return the off
 * color.
 */
package app.promo;

import org.json.JSONObject;

public class Decoration {
    public String offColor;
    public String onColor;


    /**
     * A null source leaves both colors null; a missing key gives the empty string that optString
     * returns for absent keys.
     */
    public Decoration(JSONObject source) {
        if (source != null) {
            onColor = source.optString("on-color");
            offColor = source.optString("off-color");
        }
    }

    public String getOffColor() {
        return offColor;
    }

    public String getOnColor() {
        return onColor;
    }

    public String getCheckedColor() {
        return getOnColor();
    }

    public String getUncheckedColor() {
        return getOffColor();
    }

    public String getColor() {
        return getOnColor();
    }

    public String getSelectedTextColor() {
        return getOnColor();
    }

    public String getTextColor() {
        return getOffColor();
    }
}
