package app.promo;

import android.view.MotionEvent;

/**
 * Receives the touches, the back press and the focus changes of the windows that the SDK wraps.
 */
public interface MappedViewTouchListener {
    /** returns true when the back press is consumed */
    boolean handleBackPressed();
    /**
     * Returns nothing, so unlike the back press a touch cannot be marked as consumed.
     */
    void dispatchTouchEvent(MotionEvent event);
    void onWindowFocusChanged(boolean hasFocus);
}
