package core;

import app.promo.Constants3;

/**
 * Image addresses of the progress tracker's collapse and expand buttons (on the SDK assets host).
 */
public class ImageKeys {
    public static final String ICON_COLLAPSE = Constants3.IMAGES + "collapse.png";
    public static final String ICON_EXPAND = Constants3.IMAGES + "expand.png";
}
