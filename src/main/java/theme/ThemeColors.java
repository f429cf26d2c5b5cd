package theme;

/**
 * Colours of the SDK's own screens: the fallback colour and the picker screen's bars and tabs.
 */
public class ThemeColors {
    public static final int defaultColor = 0xFF222222;

    public static final String PRIMARY_COLOR = "#338FFC";
    public static final String STATUS_BAR_COLOR = "#2A75CF";
    public static final String TAB_TEXT_COLOR = "#FFFFFF";
    public static final String TAB_INDICATOR_COLOR = "#FFFFFF";
}
