/*
 * Shared UI constants: a line limit, a version string, margins converted to pixels, color strings
 * and two integer colors. Most fields are public static and not final, so any code can change them
 * at runtime.
 */
package app.promo;

import android.graphics.Color;

public class UiDefaults {
    public static int maxLines = 15;
    public static String sdkVersion = "1.4.2";
    /**
     * These three margins are converted to pixels once, when the class initializes, through
     * ViewUtils.scaleToPx.
     */
    public static int marginLarge = ViewUtils.scaleToPx(16);
    public static int marginMedium = ViewUtils.scaleToPx(8);
    public static int marginSmall = ViewUtils.scaleToPx(4);

    /**
     * Colors are kept as strings for Color.parseColor: six hex digits give an opaque RGB color,
     * and eight digits carry alpha first.
     */
    public static String brandColor = "#ff0960";
    public static String primaryColor = "#338FFC";
    public static String alertColor = "#EF5350";
    public static String dimmedColor = "#FF3B3B3B";
    public static String textColor = "#222222";
    public static String whiteColor = "#FFFFFF";
    public static String grayColor = "#FF939393";
    public static String borderColor = "#c0c6d5";
    public static String darkTextColor = "#FF333333";
    public static String secondaryTextColor = "#888888";
    public static String successColor="#FF00B768";
    public static String yellowColor="#FFEF00";
    public static String deepBlueColor="#0006ee";
    public static String greenColor="#FF1CD986";
    public static String blueAccentColor="#FF0058CB";
    public static String highlightColor="#be6e96";
    public static String amberColor="#FFE235";
    public static String wineColor="#FF6B0B3E";
    public static String pinkAccentColor="#FF7BB0";
    public static String errorColor="#d64518";
    public static String accentColor="#FFFF76A7";
    public static String infoColor="#FF0084FF";
    public static String buttonColor="#FF0078FF";
    public static String dividerColor="#E5E5E5";
    public static String disabledColor="#cccccc";
    public static String charcoalColor="#313131";
    public static String scrimColor="#82333333";
    public static String shadowColor="#4D000000";
    public static String linkColor="#FF0062D8";
    public static String lightBackgroundColor="#f0ffffff";
    public static String mediumGrayColor="#969696";
    public static String titleTextColor="#FF333333";
    public static String valueTextColor="#888888";
    public static String buttonTextColor="#FF0078FF";
    public static String promoBubbleColor="#ff0960";
    public static String standardBubbleColor="#338FFC";
    public static String summaryBubbleColor="#FF00B768";
    /**
     * Black at alpha 200 of 255; SpotlightDrawable uses it as the default dim when no valid style
     * color is given.
     */
    public static final int overlayColor = Color.argb(200, 0, 0, 0);
    /**
     * Read from the theme class when this class initializes.
     */
    public static final int fallbackColor =  theme.ThemeColors.defaultColor;

}
