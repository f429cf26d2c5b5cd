/*
 * Builds an ElementStyle from style JSON. The String and ScreenData overloads only turn their
 * input into a JSONObject, or null, and pass it to the JSONObject overload, which starts from a
 * fresh ElementStyle and copies key by key. Some keys are written only when present and others on
 * every call with a fallback, so which ElementStyle defaults survive depends on the key.
 */
package app.promo;

import android.widget.ImageView;

import org.json.JSONObject;

import abbi.io.abbisdk.ActivityProvider;
import abbi.io.abbisdk.ElementStyle;
import abbi.io.abbisdk.SdkLog;

/**
 * Reads a style JSON object into an ElementStyle. Keys that are missing keep the ElementStyle
 * defaults; a value that fails to parse is logged and skipped.
 */
public class StyleParser {

    /**
     * Text that is not valid JSON makes the JSONObject constructor throw; that is logged and a
     * default ElementStyle is returned, the same result a null string gives.
     */
    public static ElementStyle parse(String json) {
        try {
            return parse(json != null ? new JSONObject(json) : null);
        } catch (Exception e) {
            SdkLog.error("Can't parse style - " + e.getMessage());
            return new ElementStyle();
        }
    }

    public static ElementStyle parse(ScreenData screen) {
        return parse(screen != null ? screen.getStyle() : null);
    }

    public static ElementStyle parse(JSONObject json) {
        ElementStyle style = new ElementStyle();
        if (json == null) {
            return style;
        }
        // All keys share this one try block, so the first exception ends parsing: keys handled
        // after it keep their defaults, and the partly filled style is still returned.
        try {
            if (json.has("width")) style.setWidthSpec(json.optString("width"));
            if (json.has("height")) style.setHeightSpec(json.optString("height"));
            if (json.has("x")) style.setMarginLeft(json.optString("x"));
            if (json.has("y")) style.setMarginTop(json.optString("y"));
            if (json.has("left")) {
                style.setLeft(json.optString("left"));
                // The offset takes the value read back through getLeft(), so it holds whatever
                // setLeft stored rather than the raw string; the same holds for top, right and
                // bottom below.
                style.leftOffset = style.getLeft();
            }
            if (json.has("top")) {
                style.setTop(json.optString("top"));
                style.topOffset = style.getTop();
            }
            if (json.has("right")) {
                style.setRight(json.optString("right"));
                style.rightOffset = style.getRight();
            }
            if (json.has("bottom")) {
                style.setBottom(json.optString("bottom"));
                style.bottomOffset = style.getBottom();
            }
            // These are written even when the key is absent: aspectRatio falls back to 1 and the
            // alignment and relative fields to null, replacing any ElementStyle default.
            style.aspectRatio = json.optDouble("aspectRatio", 1);
            style.verticalAlign = json.optString("verticalAlign", null);
            style.horizontalAlign = json.optString("horizontalAlign", null);
            style.relativeVerticalAlign = json.optString("relativeVerticalAlign", null);
            style.relativeHorizontalAlign = json.optString("relativeHorizontalAlign", null);
            style.relativeX = json.optString("relativeX", null);
            style.relativeY = json.optString("relativeY", null);
            if (json.has("maxWidth")) style.setMaxWidth(ActivityProvider.parseDimension("width", json.optString("maxWidth"), 1));
            if (json.has("maxHeight")) style.setMaxHeight(ActivityProvider.parseDimension("height", json.optString("maxHeight"), 1));

            // Fill colour: the colour string and its opacity are kept, and the resolved colour too.
            // A backcover (the backdrop behind a promotion) takes the colour string instead.
            JSONObject backcover = json.optJSONObject("backcover");
            if (json.has("backgroundColor")) {
                // opacity is read as text and parsed with Double.parseDouble, so a value such as
                // "half" throws and ends parsing here. Example without a backcover:
                // backgroundColor "#FF0000" and opacity "0.4" set url "#FF0000", title "0.4" and
                // the colour with 0.4.
                String opacity = json.optString("opacity", "1");
                if (backcover == null) {
                    style.setUrl(json.optString("backgroundColor"));
                    style.setTitle(opacity);
                }
                style.setColor(json.optString("backgroundColor"), Double.parseDouble(opacity));
            }
            // A backcover overrides url and title whether or not backgroundColor is present, with
            // defaults "#000000" and "0.5", and marks the style selected with the string "true".
            if (backcover != null) {
                style.setSelected("true");
                style.setUrl(backcover.optString("color", "#000000"));
                style.setTitle(backcover.optString("opacity", "0.5"));
            }
            if (json.has("textColor")) {
                style.setTextColor(json.optString("textColor"));
                style.setColorHex(json.optString("textColor"));
            }
            if (json.has("textOpacity")) style.setAlpha(json.optDouble("textOpacity", 1));
            // Runs after textOpacity, so when both keys are present alpha wins.
            if (json.has("alpha")) style.setAlpha(json.optDouble("alpha", 1));
            if (json.has("placeholderColor")) style.setAction(json.optString("placeholderColor"));
            if (json.has("fontSize")) style.setFontSize(json.optString("fontSize"), true);
            style.fontFamily = json.optString("fontFamily", null);
            style.fontWeight = json.optString("fontWeight", null);
            // Here the fallback is the field's current value, so a missing textWeight or textStyle
            // keeps the ElementStyle default, unlike fontFamily, fontWeight and textDecoration,
            // which become null.
            style.textWeight = json.optString("textWeight", style.textWeight);
            style.textStyle = json.optString("textStyle", style.textStyle);
            style.textDecoration = json.optString("textDecoration", null);
            if (json.has("textAlign")) style.setGravity(json.optString("textAlign"));
            if (json.has("padding")) style.setPadding(json.optString("padding"));

            if (json.has("borderColor")) style.setBorderColor(json.optString("borderColor"));
            if (json.has("borderWidth")) style.setStrokeWidth(json.optString("borderWidth"));
            if (json.has("cornerRadius")) style.setCornerRadius(json.optString("cornerRadius"));
            // optJSONObject returns null for a missing or non-object key, so in that case this
            // setter and the gradient and shadow setters below are called with null.
            style.setCornerRadii(json.optJSONObject("cornerRadii"));
            // clip defaults to whether cornerRadius exists: {"cornerRadius":"8"} gives clipped
            // true, and an explicit "clip":false turns it off again.
            style.setClipped(json.optBoolean("clip", json.has("cornerRadius")));
            if (json.has("elevation")) style.setElevation(json.optString("elevation"));

            style.setFillGradient(json.optJSONObject("backgroundGradient"));
            style.setStrokeGradient(json.optJSONObject("borderGradient"));
            style.setMaskGradient(json.optJSONObject("textGradient"));
            style.setDropShadow(json.optJSONObject("shadow"));
            style.setInnerShadow(json.optJSONObject("textShadow"));

            // Placement of a tooltip or banner, and the anchor it points from.
            if (json.has("position")) style.setPosition(json.optString("position"));
            if (json.has("anchor")) style.setContentJsonObject(json.optString("anchor"));

            style.setLabel(json.optString("accessibilityLabel", null));
            style.setHint(json.optString("accessibilityHint", null));
            // hidden, enabled and zIndex are always written, so an absent key resets them to
            // false, true and 0.
            style.setHidden(json.optBoolean("hidden", false));
            style.setEnabled(json.optBoolean("enabled", true));
            style.setZIndex(json.optInt("zIndex", 0));
            if (json.has("scaleType")) style.setScaleType(scaleTypeOf(json.optString("scaleType")));

            JSONObject decoration = json.optJSONObject("decoration");
            if (decoration != null) style.setDecoration(new Decoration(decoration));
            JSONObject divider = json.optJSONObject("divider");
            if (divider != null) style.setCallback(new ColorSettings(divider));
            JSONObject icon = json.optJSONObject("icon");
            if (icon != null) style.setTransition(new IconConfig(icon));
        } catch (Exception e) {
            SdkLog.error("Can't parse style - " + e.getMessage());
        }
        return style;
    }

    /**
     * Matches exact lower-case names: "fill" gives CENTER_CROP, while "Fill" or any unknown name
     * gives FIT_XY; a null name throws a NullPointerException from the switch.
     */
    public static ImageView.ScaleType scaleTypeOf(String name) {
        switch (name) {
            case "fit":
                return ImageView.ScaleType.FIT_CENTER;
            case "fill":
                return ImageView.ScaleType.CENTER_CROP;
            case "center":
                return ImageView.ScaleType.CENTER;
            default:
                return ImageView.ScaleType.FIT_XY;
        }
    }
}
