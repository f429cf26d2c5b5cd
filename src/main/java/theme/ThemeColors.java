package theme;

import abbi.io.abbisdk.R;

/**
 * Colours of the SDK's own screens: the fallback colour and the picker screen's bars and tabs.
 */
public class ThemeColors {
    /**
     * UiDefaults.fallbackColor: the theme every power-mode AlertDialog.Builder is given.
     */
    public static final int defaultColor = R.style.WMDialogTheme;

    /**
     * #RRGGBB hex strings with no alpha part. defaultColor above holds a style resource id, not a
     * colour value.
     */
    public static final String PRIMARY_COLOR = "#338FFC";
    public static final String STATUS_BAR_COLOR = "#2A75CF";
    public static final String TAB_TEXT_COLOR = "#FFFFFF";
    public static final String TAB_INDICATOR_COLOR = "#FFFFFF";
}
