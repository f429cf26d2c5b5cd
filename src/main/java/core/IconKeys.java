package core;

import app.promo.Constants3;

/**
 * Image addresses of the picker screen's toolbar icons (on the SDK assets host).
 */
public class IconKeys {
    public static final String SEARCH_ICON = Constants3.IMAGES + "search.png";
    public static final String SEARCH_EXPANDED_ICON = Constants3.IMAGES + "search_expanded.png";
    public static final String SIMULATE_ICON = Constants3.IMAGES + "simulate_toolbar.png";
    public static final String NAVIGATION_ICON = Constants3.IMAGES + "navigation.png";
    public static final String FILTER_ICON = Constants3.IMAGES + "filter.png";
    public static final String FILTER_ACTIVE_ICON = Constants3.IMAGES + "filter_active.png";
}
