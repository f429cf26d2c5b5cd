package abbi.io.abbisdk;

import android.view.View;

import app.promo.ViewUtils;

/**
 * The name some callers reach the screen and screenshot helpers through: {@link ActivityProvider}.
 */
public class ScreenUtils extends ActivityProvider {

    /**
     * Returns the view's screen position from ViewUtils, unchanged.
     */
    public static int[] getLocationOnScreen(View view) {
        return ViewUtils.getLocationOnScreen(view);
    }
}
