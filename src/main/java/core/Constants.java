package core;

import app.promo.UiDefaults;

/**
 * The name some callers reach the colour constants through: {@link UiDefaults}.
 */
public class Constants extends UiDefaults {
}
