/*
 * Holds the style and content settings of one on-screen element as mutable public fields, filled
 * through setters that take strings, JSON objects or ready objects and read back through getters,
 * several of which are aliases for the same field. Setters convert where needed: sizes pass
 * through ActivityProvider.parseDimension or ViewUtils2.dpToPx, colours through
 * ViewUtils2.parseColorWithAlpha, and JSON objects become GradientStyle, ShadowStyle or
 * CornerStyle instances. Border colour, border width and text padding are kept raw and converted
 * only when read. The constructor records the usable screen size, which setMarginLeft and
 * setMarginTop then use as the reference for their dimensions.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;
import android.widget.ImageView;

import app.promo.ColorSettings;
import app.promo.Decoration;
import app.promo.IconConfig;
import app.promo.ViewUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementStyle {

    public int marginLeft = 0;
    public int marginTop = 0;
    /**
     * Stays 0.0 until setScale is called; nothing in this class applies it to any other value.
     */
    public double scale;

    /**
     * Width and height specs are kept as raw strings here; "0" is the default until a setter
     * replaces it.
     */
    public String widthSpec = "0";

    public String getContentText() {
        return content;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public boolean isSelected() {
        return selected;
    }


    /**
     * Like widthSpec, stored exactly as passed to setHeightSpec, with no parsing or unit
     * conversion.
     */
    public String heightSpec = "0";
    public double fontSize = 0;
    /**
     * Kept as the raw colour string; getBorderColor parses it on each call at full opacity and
     * returns null while this is null.
     */
    public String borderColor = null;

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String strokeColor = null;

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * Raw width text such as "2px"; getBorderWidth strips every "px", parses the rest as a double,
     * converts it with dpToPx, and returns 0 while this is null.
     */
    public String strokeWidth = null;

    /**
     * Raw padding text; getTextPadding strips "px" and truncates the number to an int without any
     * density conversion, so "12.7px" gives 12 and null gives 0.
     */
    public String padding = null;

    public String tint = null;
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public String format;

    /**
     * When false, getEffectiveCornerRadius reports 0 whatever cornerRadius holds.
     */
    public boolean clipped = false;

    public double getFontSize() {
        return fontSize;
    }

    public String textColor;
    public String content;
    public String label = null;
    /**
     * colorHex and color are independent: setColorHex only stores the string that resolveColor
     * later parses with alpha, while setColor parses its own argument straight into color and
     * leaves colorHex untouched.
     */
    public String colorHex = null;
    public Integer color = null;
    public String tooltip;
    /**
     * Already in pixels, because setCornerRadius converts its text through dpToPx before storing
     * it.
     */
    public int cornerRadius = 0;
    public int elevation = 0;
    public String subtitle = null;
    /**
     * Backs setTitle and getTitle.
     */
    public String caption2 = null;
    public String caption;
    public String url;
    public boolean selected;
    public boolean hidden;
    public boolean enabled;
    public int zIndex;
    public String description;

    /**
     * The four edge values are set through ActivityProvider.parseDimension with a reference value
     * of 1, unlike the margins, which use the screen size.
     */
    public int left = 0;
    public int right = 0;
    public int top = 0;
    public int bottom = 0;
    /**
     * Defaults to an empty string; setExtraText, setPosition and setContent all write here, and
     * getPosition reads it back.
     */
    public String extraText = "";

    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    public String getGravity() {
        return gravity;
    }

    /**
     * Defaults to "center"; getTextAlign returns this same value.
     */
    public String gravity = "center";

    public ColorSettings callback = null;
    public String action = null;

    public IconConfig transition = null;
    /**
     * Filled by the constructor only while SdkFacade.getApplication() is non-null; when it stays
     * null, setMarginLeft and setMarginTop use 1 as their reference instead.
     */
    public Point screenSize;

    public Integer getMaxWidth() {
        return maxWidth;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public Integer maxWidth = null;
    public Integer maxHeight = null;

    /**
     * Null means no alpha was set, and resolveColor then uses full opacity; setAlpha narrows the
     * incoming double to a float.
     */
    public Float alpha;

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public String getUrl() {
        return url;
    }


    public Float getAlpha() {
        return alpha;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public GradientStyle fillGradient = null;
    public ShadowStyle dropShadow = null;

    public GradientStyle maskGradient = null;
    public GradientStyle strokeGradient = null;
    public ShadowStyle innerShadow = null;

    public ShadowStyle getInnerShadow() {
        return innerShadow;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public GradientStyle getStrokeGradient() {
        return strokeGradient;
    }

    public GradientStyle getMaskGradient() {
        return maskGradient;
    }

    public String hint;

    public CornerStyle getCornerRadii() {
        return cornerRadii;
    }

    public CornerStyle cornerRadii = null;

    /**
     * Visibility depends on hidden alone; no other field affects it.
     */
    public boolean isVisible() {
        return !hidden;
    }

    public String getTextColor() {return textColor;}

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {return caption2;}

    public String getPadding() {
        return padding;
    }

    public String getTint() {return tint;}
    public String getStrokeWidth() {return strokeWidth;}

    public boolean isEnabled() {
        return enabled;
    }

    public Decoration getDecoration() {
        return decoration;
    }

    public IconConfig getTransition() {
        return transition;
    }

    public int getZIndex() {
        return zIndex;
    }

    public Decoration decoration = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setCallback(ColorSettings callback) {
        this.callback = callback;
    }


    /**
     * Example: cornerRadius 24 with clipped false returns 0; with clipped true it returns 24.
     */
    public int getEffectiveCornerRadius() {
        return clipped ? cornerRadius : 0;
    }

    /**
     * Returns the action string stored by setAction; the content field is read through
     * getContentText and getAnchor instead.
     */
    public String getContent() {
        return action;
    }

    public String getFormat() {
        return format;
    }

    public String getTooltip() {
        return tooltip;
    }
    public String getCaption() {
        return caption;
    }

    public String getHint() {
        return hint;
    }

    public ShadowStyle getDropShadow() {
        return dropShadow;
    }

    public Integer getColor() {
        return color;
    }
    public GradientStyle getFillGradient() {
        return fillGradient;
    }

    public Integer getBorderColor() {
        return borderColor != null ? ViewUtils2.parseColorWithAlpha(borderColor, 1) : null;
    }

    public int getElevation() {
        return elevation;
    }

    public ColorSettings getCallback() {
        return callback;
    }
    public String getExtraText() {
        return extraText;
    }

    public String getLabel() {
        return label;
    }

    public void setStrokeWidth(String strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setPadding(String padding) {
        this.padding = padding;
    }

    public void setHeightSpec(String heightSpec) {
        this.heightSpec = heightSpec;
    }

    /**
     * With measure true the text goes through ActivityProvider.parseDimension with reference 1 and
     * the int result is widened to double; with measure false it must be a plain number, since
     * Double.parseDouble throws NumberFormatException on text such as "14px".
     */
    public void setFontSize(String fontSize,boolean measure) {
        this.fontSize = measure ? ActivityProvider.parseDimension("fontSize",fontSize, 1) : Double.parseDouble(fontSize) ;
    }




    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
     * gives false.
     */
    public void setSelected(String selected) {
        this.selected = Boolean.parseBoolean(selected);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    /**
     * The Double alpha is unboxed, so a null alpha throws NullPointerException; the parsed colour
     * goes straight into color and colorHex is not changed.
     */
    public void setColor(String colorHex, Double alpha) {
        this.color = ViewUtils2.parseColorWithAlpha(colorHex, alpha.floatValue());
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * A trailing "px" is removed before parsing, yet the number still goes through dpToPx, so
     * "8px" and "8" both store dpToPx(8.0) truncated to an int; text that is not a number throws
     * NumberFormatException.
     */
    public void setCornerRadius(String cornerRadius) {
        Double mPx = (double) ViewUtils2.dpToPx(Double.parseDouble(cornerRadius.endsWith("px") ? cornerRadius.replace("px", "") : cornerRadius));
        this.cornerRadius = mPx.intValue();
    }

    /**
     * Converted the same way as setCornerRadius: optional "px" suffix removed, value treated as
     * dp, result truncated to an int.
     */
    public void setElevation(String elevation) {
        Double mPx = (double) ViewUtils2.dpToPx(Double.parseDouble(elevation.endsWith("px") ? elevation.replace("px", "") : elevation));
        this.elevation = mPx.intValue();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.caption2 = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Stores the text in content as is; no JSON parsing happens here.
     */
    public void setContentJsonObject(String content) {
        this.content = content;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setAlpha(Double alpha) {
        this.alpha=alpha!=null? alpha.floatValue():null;
    }

    public void setDecoration(Decoration decoration) {
        this.decoration = decoration;
    }

    public void  setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Each JSON setter from here wraps a non-null object in the matching style class and sets the
     * field to null when given null; failures inside those constructors are logged, not thrown.
     */
    public void setCornerRadii(JSONObject cornerRadii) {
        this.cornerRadii = cornerRadii!=null? new CornerStyle(cornerRadii) : null;
    }

    public void setFillGradient(JSONObject gradient) {
        this.fillGradient = gradient!=null? new GradientStyle(gradient) : null;
    }

    public void setMaskGradient(JSONObject gradient) {
        this.maskGradient = gradient!=null? new GradientStyle(gradient) : null;
    }

    public void setStrokeGradient(JSONObject gradient) {
        this.strokeGradient = gradient!=null? new GradientStyle(gradient) : null;
    }

    public void setDropShadow(JSONObject dropShadow) {
        this.dropShadow = dropShadow!=null? new ShadowStyle(dropShadow) : null;
    }

    public void setInnerShadow(JSONObject innerShadow) {
        this.innerShadow = innerShadow!=null? new ShadowStyle(innerShadow) : null;
    }

    public void setTransition(IconConfig transition) {
        this.transition = transition;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTint(String tint) {
        this.tint = tint;
    }

    /**
     * The value is cast, not converted, so anything but an Integer, such as a Long or Double taken
     * from JSON, throws ClassCastException; null stores null.
     */
    public void setMaxWidth(Object maxWidth) {
        this.maxWidth = maxWidth!=null?(Integer) maxWidth:null;
    }

    public void setMaxHeight(Object maxHeight) {
        this.maxHeight = maxHeight!=null?(Integer) maxHeight:null;
    }


    public void setWidthSpec(String widthSpec) {
        this.widthSpec = widthSpec;
    }

    public void setLeft(String leftStr) {
       this.left = ActivityProvider.parseDimension("left",leftStr, 1);
    }

    public void setRight(String rightStr) {
        this.right = ActivityProvider.parseDimension("right",rightStr, 1);
    }

    public void setClipped(boolean clip) {
        this.clipped = clip;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setTop(String topStr) {
        this.top = ActivityProvider.parseDimension("top",topStr, 1);
    }

    public void setBottom(String bottomStr) {
        this.bottom = ActivityProvider.parseDimension("bottom",bottomStr, 1);
    }

    public void setExtraText(String text) {
        this.extraText = text;
    }

    /**
     * Resolved against the screen height captured by the constructor, or against 1 when screenSize
     * is null; setMarginLeft does the same with the screen width. screenSize is public, so
     * replacing it before these calls changes the reference.
     */
    public void setMarginTop(String top) {
        this.marginTop = ActivityProvider.parseDimension("y",top, this.screenSize!=null?this.screenSize.y:1);
    }

    public void setMarginLeft(String left) {
        this.marginLeft = ActivityProvider.parseDimension("x",left, this.screenSize!=null?this.screenSize.x:1);
    }


    /**
     * Uses colorHex, not color, with alpha or 1 when alpha is null; a colour set through setColor
     * plays no part here.
     */
    public Integer resolveColor() {
       return ViewUtils2.parseColorWithAlpha(this.colorHex, alpha!=null?alpha:1);
    }

    /**
     * Gradient settings read once from JSON in the constructor; colours stay as the raw JSON array
     * until getColors converts them.
     */
    public static class GradientStyle {
        public  String type;
        public  JSONArray colors;

        public int getAngle() {
            return angle;
        }

        public int angle;
        public  String position;

        /**
         * An empty or missing type leaves every other field unset, colors included. "linear" reads
         * angle with default 90, "radial" reads position, and any other non-empty type reads only
         * colors, so angle stays 0 and position null.
         */
        public GradientStyle(JSONObject data) {
            try {
                type = data.optString("type");
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("linear")) {
                        angle = data.optInt("angle", 90);
                    } else if (type.equals("radial")) {
                        position = data.optString("position");
                    }
                    colors = data.optJSONArray("colors");
                }
            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
        }

        /**
         * Builds one int per array entry; an entry that is not an object, or whose colour does not
         * parse, stays 0. Each entry's "opacity" defaults to 1. Returns null when colors is null
         * or any step throws.
         */
        public int[] getColors() {
            try {
                if(colors!=null) {
                    int templen = colors.length();
                    int[] gradientColors = new int[templen];
                    Integer colorTemp;
                    for (int i = 0; i < colors.length(); i++) {
                        JSONObject colorConfig = colors.optJSONObject(i);
                        if(colorConfig!=null){
                            colorTemp = ViewUtils2.parseColorWithAlpha(colorConfig.optString("color"), Double.valueOf(colorConfig.optDouble("opacity", 1)).floatValue());
                            if(colorTemp != null) gradientColors[i] = colorTemp;

                        }
                    }
                    return gradientColors;
                }
            } catch (Exception e) {
                SdkLog.error("failed to get gradient colors array " + e.getMessage());
            }
            return null;
        }

        public String getType() {
            return type;
        }

        public String getPosition() {
            return position;
        }

        /**
         * Same value as getPosition.
         */
        public String getAnchor() {
            return getPosition();
        }
    }
    /**
     * Shadow settings read from JSON; every field keeps its Java default (0 or null) unless the
     * object has "show" set to true.
     */
    public static class ShadowStyle {
        public int radius;
        public int distance;
        public float shadowAngle;

        public String shadowColor;
        public Float opacity;
        public ShadowStyle(JSONObject data) {
            try {
                if(data.optBoolean("show",false)) {
                    shadowColor = data.optString("color");
                    shadowAngle = Double.valueOf(data.optDouble("angle", 90)).floatValue();
                    radius = data.optInt("radius", 10);
                    // An explicit radius of 0 is stored as 1; negative values pass through
                    // unchanged.
                    if (radius == 0) {
                        radius = 1;
                    }
                    distance = data.optInt("distance", 4);
                    opacity = Double.valueOf(data.optDouble("opacity", 0.2)).floatValue();
                    // Only an opacity of exactly 1 is lowered to 0.99; every other value,
                    // including ones above 1, is kept.
                    if ((float) opacity == 1) opacity = 0.99f;
                }

            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
        }

        // the angle is given in degrees
        public int getOffsetX() {
            // Example: angle 90 and distance 4 give cos(90°)·4, about 2e-16, which truncates to 0
            // while the sine gives 4, so the default offset is (0, 4) before scaleToPx. Truncation
            // is toward zero: angle 45 gives 2.83, stored as 2.
            int offsetX = Double.valueOf(Math.cos(shadowAngle*0.017453292519943295)*distance).intValue();
            return ViewUtils2.scaleToPx(offsetX);
        }

        public int getOffsetY() {
            int offsetY = Double.valueOf(Math.sin(shadowAngle*0.017453292519943295)*distance).intValue();
            return ViewUtils2.scaleToPx(offsetY);
        }

        /**
         * A null opacity, as on a shadow whose "show" was false, falls back to full opacity;
         * shadowColor is also null in that case.
         */
        public Integer getColor() {

            return ViewUtils2.parseColorWithAlpha(shadowColor, opacity!=null?opacity:1);
        }

        /**
         * The radius is stored in dp and converted on each read; getRadius returns this same pixel
         * value.
         */
        public int getBlurRadius() {
           return ViewUtils2.dpToPx(radius);
        }

        public int getRadius() {
            return getBlurRadius();
        }
    }

    /**
     * Corner radii from the JSON keys "tl", "tr", "br" and "bl", each converted from dp to pixels
     * once in the constructor; a missing key reads as 0.
     */
    public static class CornerStyle {

        public CornerStyle(JSONObject data) {

            try {
                bottomLeft = ViewUtils2.dpToPx(data.optInt("bl"));
                bottomRight = ViewUtils2.dpToPx(data.optInt("br"));
                topLeft = ViewUtils2.dpToPx(data.optInt("tl"));
                topRight = ViewUtils2.dpToPx(data.optInt("tr"));
            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
        }

        public int bottomLeft;
        public int bottomRight;
        public int topRight;
        public int topLeft;


        /**
         * Each corner appears twice, as its x and y radius, in the order top-left, top-right,
         * bottom-right, bottom-left, the eight-value layout Android corner-radii arrays use.
         */
        public float[] toFloatArray(){
            return new float[] { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight,bottomLeft,bottomLeft };
        }

        public float[] getRadii() {
            return toFloatArray();
        }

    }

    public String fontFamily;
    public String fontWeight;
    /**
     * textWeight and textStyle default to the string "none" rather than null.
     */
    public String textWeight = "none";
    public String textStyle = "none";
    public String textDecoration;
    public double aspectRatio = 1;
    public String verticalAlign;
    public String horizontalAlign;
    public String relativeVerticalAlign;
    public String relativeHorizontalAlign;
    public String relativeX;
    public String relativeY;
    /**
     * The four offsets start at -1, and nothing in this class changes them.
     */
    public int leftOffset = -1;
    public int topOffset = -1;
    public int rightOffset = -1;
    public int bottomOffset = -1;

    public String getWidthSpec() {
        return widthSpec;
    }

    public String getHeightSpec() {
        return heightSpec;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * getX and getY return the pixel margins produced by setMarginLeft and setMarginTop.
     */
    public int getX() {
        return getMarginLeft();
    }

    public int getY() {
        return getMarginTop();
    }

    public int getLeftOffset() {
        return leftOffset;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getRightOffset() {
        return rightOffset;
    }

    public int getBottomOffset() {
        return bottomOffset;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public String getHorizontalAlign() {
        return horizontalAlign;
    }

    public String getRelativeVerticalAlign() {
        return relativeVerticalAlign;
    }

    public String getRelativeHorizontalAlign() {
        return relativeHorizontalAlign;
    }

    public String getRelativeX() {
        return relativeX;
    }

    public String getRelativeY() {
        return relativeY;
    }

    public String getTextAlign() {
        return getGravity();
    }

    public int getTextPadding() {
        return padding != null ? (int) Double.parseDouble(padding.replace("px", "")) : 0;
    }

    public int getBorderWidth() {
        return strokeWidth != null ? ViewUtils2.dpToPx(Double.parseDouble(strokeWidth.replace("px", ""))) : 0;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * The alias getters from here return the same objects as the underlying fields: corner style
     * is cornerRadii, button style is transition, callback ref is callback, shadow is dropShadow,
     * text shadow is innerShadow, background gradient is fillGradient, border gradient is
     * strokeGradient and text gradient is maskGradient.
     */
    public CornerStyle getCornerStyle() {
        return getCornerRadii();
    }

    public IconConfig getButtonStyle() {
        return getTransition();
    }

    public ColorSettings getCallbackRef() {
        return getCallback();
    }

    public ShadowStyle getShadow() {
        return getDropShadow();
    }

    public ShadowStyle getTextShadow() {
        return getInnerShadow();
    }

    public GradientStyle getBackgroundGradient() {
        return getFillGradient();
    }

    public GradientStyle getBorderGradient() {
        return getStrokeGradient();
    }

    public GradientStyle getTextGradient() {
        return getMaskGradient();
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public String getTextWeight() {
        return textWeight;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public String getTextDecoration() {
        return textDecoration;
    }

    public String getAccessibilityLabel() {
        return getLabel();
    }

    public String getAccessibilityHint() {
        return getHint();
    }

    public String getPosition() {
        return getExtraText();
    }

    public void setPosition(String position) {
        setExtraText(position);
    }

    public void setContent(String position) {
        setExtraText(position);
    }

    /**
     * Returns content, the text stored by setContentJsonObject, whereas setContent writes
     * extraText.
     */
    public String getAnchor() {
        return getContentText();
    }

    /**
     * A backcover is the coloured backdrop behind a promotion; it is set by a selected style.
     */
    public boolean hasBackcover() {
        return isSelected();
    }

    /**
     * Any exception while reading the screen size is logged and leaves screenSize null.
     */
    public ElementStyle() {
        try {
            if (SdkFacade.getApplication() != null) {
                this.screenSize = ViewUtils2.getUsableScreenSize();
            }
        } catch (Exception e) {
            SdkLog.error("failed ro get screenSize "+e.getMessage());
        };
    }
}
