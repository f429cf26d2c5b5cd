package promo;

import app.promo.Constants3;

/**
 * Image addresses of the launcher's own icons, on the SDK assets host.
 */
public class ImageAssets {
    public static final String CLOSE_CIRCLE_IMAGE = Constants3.IMAGES + "close_circle.png";
}
