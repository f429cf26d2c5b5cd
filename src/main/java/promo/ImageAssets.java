package promo;

import app.promo.SdkIcons;

/**
 * Image addresses of the launcher's own icons, on the SDK assets host.
 */
public class ImageAssets {
    /**
     * Built when the class loads, from SdkIcons.IMAGES plus the file name.
     */
    public static final String CLOSE_CIRCLE_IMAGE = SdkIcons.IMAGES + "close_circle.png";
}
