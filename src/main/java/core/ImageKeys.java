package core;

import app.promo.SdkIcons;

/**
 * Image addresses of the progress tracker's collapse and expand buttons (on the SDK assets host).
 */
public class ImageKeys {
    /**
     * Both are built by appending a file name to SdkIcons.IMAGES.
     */
    public static final String ICON_COLLAPSE = SdkIcons.IMAGES + "collapse.png";
    public static final String ICON_EXPAND = SdkIcons.IMAGES + "expand.png";
}
