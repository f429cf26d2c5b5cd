/*
 * Reads a carousel group's pager settings on top of what WidgetGroup parses. Swiping and
 * indicators default to on and the start index defaults to 0, while the indicator colour is parsed
 * only when one is given.
 */
package app.promo;

import org.json.JSONObject;

/**
 * A "carousel" group: its child widgets are the slides, plus the pager settings.
 */
public class CarouselConfig extends WidgetGroup {
    public boolean swipeEnabled;
    public boolean showIndicators;
    public Integer indicatorColor;
    public int currentIndex;

    public CarouselConfig(JSONObject group, String itemName) {
        super(group, itemName);
        this.swipeEnabled = group.optBoolean("swipeEnabled", true);
        this.showIndicators = group.optBoolean("showIndicators", true);
        String color = group.optString("indicatorColor", null);
        // A missing indicatorColor stays null, so callers get no colour rather than a default.
        this.indicatorColor = color != null ? ViewUtils2.parseColorWithAlpha(color, 1) : null;
        this.currentIndex = group.optInt("currentIndex", 0);
    }

    public Boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public Boolean isShowIndicators() {
        return showIndicators;
    }

    public Integer getIndicatorColor() {
        return indicatorColor;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Unboxes the argument, so a null index throws NullPointerException.
     */
    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }
}
