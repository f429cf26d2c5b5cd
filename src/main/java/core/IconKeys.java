package core;

import app.promo.SdkIcons;

/**
 * Image addresses of the picker screen's toolbar icons (on the SDK assets host).
 */
public class IconKeys {
    /**
     * Each address is SdkIcons.IMAGES followed by a file name. They are built once, when the class
     * loads.
     */
    public static final String SEARCH_ICON = SdkIcons.IMAGES + "search.png";
    public static final String SEARCH_EXPANDED_ICON = SdkIcons.IMAGES + "search_expanded.png";
    public static final String SIMULATE_ICON = SdkIcons.IMAGES + "simulate_toolbar.png";
    public static final String NAVIGATION_ICON = SdkIcons.IMAGES + "navigation.png";
    public static final String FILTER_ICON = SdkIcons.IMAGES + "filter.png";
    public static final String FILTER_ACTIVE_ICON = SdkIcons.IMAGES + "filter_active.png";
}
