package app.promo;

import org.json.JSONObject;

public class ToggleColors {
    public String offColor;
    public String onColor;


    /**
     * A null source leaves both colours null. A missing key gives "" from optString.
     */
    public ToggleColors(JSONObject source) {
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
}
