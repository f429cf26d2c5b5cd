/*
 * Holds fixed image addresses and type labels as static fields, with no instances or methods, so
 * callers read the fields directly. All addresses grow from one base that is resolved when the
 * class is first used, while the type labels are plain literals.
 */
package app.promo;

/**
 * Image addresses of the SDK's own icons (on the SDK assets host) and the campaign type labels
 * that links carry.
 */
public class SdkIcons {
    /**
     * Built by appending the images folder to the address the SDK's ApiClient returns when this
     * class initializes; as a static final field it does not pick up a later change to that
     * address, and neither does anything derived from it.
     */
    public static final String IMAGES = abbi.io.abbisdk.ApiClient.getSdkAssetsUrl() + "images/";

    /**
     * Each address below reads IMAGES during static initialization, so IMAGES must stay declared
     * first; none of them is a compile-time constant, so other classes load them through this
     * class at run time instead of inlining them.
     */
    public static final String CHECKED_ICON = IMAGES + "checked.png";
    public static final String UNCHECKED_ICON = IMAGES + "unchecked.png";
    public static final String WALKTHROUGH_TYPE_ICON = IMAGES + "type_walkthrough.png";
    public static final String SWT_TYPE_ICON = IMAGES + "type_swt.png";
    public static final String SHOUTOUT_TYPE_ICON = IMAGES + "type_shoutout.png";
    public static final String LAUNCHER_TYPE_ICON = IMAGES + "type_launcher.png";
    public static final String SURVEY_TYPE_ICON = IMAGES + "type_survey.png";
    public static final String dialogIcon = IMAGES + "dialog.png";
    public static final String DRAG_ICON = IMAGES + "drag.png";
    public static final String bubbleImagePrimary = IMAGES + "bubble_primary.png";
    public static final String bubbleImageAlt = IMAGES + "bubble_alt.png";
    public static final String refreshImageUrl = IMAGES + "refresh.png";
    public static final String stopImageUrl = IMAGES + "stop.png";
    public static final String languageImageUrl = IMAGES + "language.png";
    public static final String previewImageUrl = IMAGES + "preview_small.png";
    public static final String previewPanelIconUrl = IMAGES + "preview_panel.png";
    public static final String toggleIcon = IMAGES + "toggle.png";
    public static final String bubbleImageA = IMAGES + "bubble_a.png";
    public static final String bubbleImageB = IMAGES + "bubble_b.png";
    public static final String bubbleImageC = IMAGES + "bubble_c.png";
    public static final String bubbleImageD = IMAGES + "bubble_d.png";
    public static final String appInfoImage = IMAGES + "app_info.png";
    public static final String exitPowerModeImage = IMAGES + "exit_power_mode.png";
    public static final String powerModeIcon = IMAGES + "power_mode.png";
    public static final String newCaptureImage = IMAGES + "new_capture.png";
    public static final String capturedItemsImage = IMAGES + "captured_items.png";
    public static final String previewImage = IMAGES + "preview.png";
    public static final String simulateImage = IMAGES + "simulate.png";
    public static final String LOGO_IMAGE_URL = IMAGES + "logo.png";
    public static final String discardImageUrl = IMAGES + "discard.png";
    public static final String saveImageUrl = IMAGES + "save.png";
    public static final String editPanelIconUrl = IMAGES + "edit_panel.png";
    public static final String ICON_CAPTURE = IMAGES + "capture.png";
    public static final String ICON_START_PRECISE = IMAGES + "start_precise.png";
    public static final String ICON_START_PRECISE_GREYED = IMAGES + "start_precise_greyed.png";
    public static final String ICON_LEVEL_DOWN = IMAGES + "level_down.png";
    public static final String ICON_LEVEL_UP = IMAGES + "level_up.png";
    public static final String ICON_TOGGLE = IMAGES + "capture_toggle.png";
    public static final String CLOSE_BUTTON_IMAGE = IMAGES + "close_button.png";
    public static final String closeIcon = IMAGES + "close.png";
    public static final String uncollapsedIcon = IMAGES + "uncollapsed.png";
    public static final String tooltipIcon = IMAGES + "tooltip.png";
    public static final String panelIcon = IMAGES + "panel.png";
    public static final String revertedIcon = IMAGES + "reverted.png";
    public static final String fullScreenIcon = IMAGES + "full_screen.png";
    public static final String closeAudioIcon = IMAGES + "close_audio.png";
    public static final String fullSizeIcon = IMAGES + "full_size.png";
    public static final String freeIcon = IMAGES + "free.png";
    public static final String collapsedIcon = IMAGES + "collapsed.png";
    public static final String bubbleIconUrl = IMAGES + "bubble.png";
    public static final String summaryIconUrl = IMAGES + "summary.png";
    /**
     * A format pattern rather than an address: String.format(RATING_IMAGE_FORMAT, 3) gives IMAGES
     * followed by rating_3.png, and the argument must be an integer for the %d conversion.
     */
    public static final String RATING_IMAGE_FORMAT = IMAGES + "rating_%d.png";
    /**
     * Same pattern for the selected state, so index 3 resolves to IMAGES followed by
     * rating_selected_3.png.
     */
    public static final String RATING_SELECTED_IMAGE_FORMAT = IMAGES + "rating_selected_%d.png";

    /**
     * Unlike the addresses above, these labels are compile-time constants, so they are inlined
     * where used and can serve as switch case labels.
     */
    public static final String SURVEY_TYPE = "SURVEY";
    public static final String SWT_TYPE = "SWT";
    public static final String WALKTHROUGH_TYPE = "WALKTHROUGH";
    public static final String LAUNCHER_TYPE = "LAUNCHER";
    /**
     * The stored label, PROMOTION_BUILDER, differs from the constant's name, so code comparing
     * against it must use the constant rather than the word PROMOTION.
     */
    public static final String PROMOTION_TYPE = "PROMOTION_BUILDER";
}
