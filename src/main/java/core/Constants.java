package core;

import app.promo.Constants4;

/**
 * The name some callers reach the colour constants through: {@link Constants4}.
 */
public class Constants extends Constants4 {
}
