package sdk.pendo.io.ui

import android.graphics.Rect
import android.view.View

object ViewUtils {

    /**
     * True when the view is shown and at least threshold percent of its area is on screen.
     */
    fun isViewVisible(view: View?, threshold: Int): Boolean {
        if (view == null || !view.isShown) {
            return false
        }
        val visibleRect = Rect()
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return false
        }
        // Long products keep width × height × 100 from overflowing Int on large views.
        val area = view.width.toLong() * view.height
        // A zero-area view is never visible. For example, 100×50 with 60×50 on screen at threshold
        // 50: 300000 ≥ 250000, so visible.
        return area > 0 && visibleRect.width().toLong() * visibleRect.height() * 100 >= area * threshold
    }
}
