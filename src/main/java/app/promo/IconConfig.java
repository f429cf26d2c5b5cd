/*
 * Holds an icon's url, size, side, paddings and accessibility label, read from JSON with
 * fallbacks: empty strings, 0, and "left" for the side.
 */
package app.promo;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class IconConfig {
    public String url;
    public int size;
    public String direction = "left";
    public int paddingLeft;
    public int paddingRight;
    public String accessibilityLabel;

    public IconConfig(JSONObject data) {
        try {
            // "left" is the default both here and in the field initializer, so a missing key and a
            // failed parse both leave the direction at "left".
            this.direction = data.optString("direction", "left");
            this.url = data.optString("url");
            this.size = data.optInt("size");
            this.paddingLeft = data.optInt("padding-left");
            this.paddingRight = data.optInt("padding-right");
            this.accessibilityLabel = data.optString("accessibilityLabel");
        } catch (Exception e) {
            // A null data object fails on the first read and lands here, leaving every field at
            // its field default.
            SdkLog.error(e.getMessage() + "");
        }
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    public String getDirection() {
        return direction;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return getUrl();
    }
}
