/*
 * Each constant is the SdkIcons.IMAGES prefix followed by a PNG file name, so all of them move
 * together when that prefix changes.
 */
package promo;

import app.promo.SdkIcons;

/**
 * Image addresses of the step-type icons in the power-mode step list, on the SDK assets host.
 */
public final class StepIcons {
    public static final String CHECK_ICON = SdkIcons.IMAGES + "step_check.png";
    /**
     * The generic step icon uses the tap image, not a file named after the step.
     */
    public static final String STEP_ICON = SdkIcons.IMAGES + "step_tap.png";
    public static final String RECAPTURE_ICON = SdkIcons.IMAGES + "step_recapture.png";
    public static final String WAIT_ICON = SdkIcons.IMAGES + "step_wait.png";
    public static final String SWIPE_ICON = SdkIcons.IMAGES + "step_swipe.png";
    public static final String READ_ICON = SdkIcons.IMAGES + "step_read.png";
    public static final String SPLIT_ICON = SdkIcons.IMAGES + "step_split.png";
    public static final String CAPTURE_ICON = SdkIcons.IMAGES + "step_capture.png";
    public static final String SCREENSHOT_ICON = SdkIcons.IMAGES + "step_screenshot.png";
    public static final String DOUBLE_PRESS_ICON = SdkIcons.IMAGES + "step_double_press.png";
    public static final String REQUIRED_ICON = SdkIcons.IMAGES + "step_required.png";
}
