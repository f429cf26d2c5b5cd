/*
 * Detects a multi-finger hold. When a move event shows exactly the configured number of pointers,
 * it posts a timer on the main looper for the configured delay; if the pointer count changes or
 * the gesture lifts before then, the timer is cancelled, otherwise onHold fires. The pending flag
 * ties the two together: it stops a second timer from being posted while one waits and tells the
 * cancel paths that there is something to cancel.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

public class LongPressDetector {
    public interface HoldCallback {
        void onHold();
    }

    public Handler handler;
    public HoldCallback callback;
    public boolean pending;
    public final int pointerCount;
    /**
     * Both values are read from ActivityTracker once in the constructor, so later changes there do
     * not affect a detector that already exists.
     */
    public final int holdDelay;

    public LongPressDetector(HoldCallback callback) {
        this.callback = callback;
        this.holdDelay = ActivityTracker.getInstance().getPowerModeTapDuration();
        this.pointerCount = ActivityTracker.getInstance().getPowerModeTapCount();
    }

    public final void onHoldTimeout() {
        // Clearing pending before the callback lets a later move event start a new hold.
        pending = false;
        if (this.callback != null) {
            this.callback.onHold();
        }
    }

    public void handleTouch(MotionEvent event) {
        try {
            // This local count is compared against the configured field of the same name.
            int pointerCount = event.getPointerCount();
            int action = event.getAction();
            switch (action) {
                // A down event starts nothing. Pointer-down, pointer-up and cancel actions match
                // no case and also change nothing.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // start the hold timer once the configured number of pointers is down
                    if (pointerCount == this.pointerCount && !pending) {
                        pending = true;
                        // A new Handler is created for each hold, and
                        // removeCallbacksAndMessages(null) on it drops that pending timer.
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onHoldTimeout();
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                }
                            }
                        }, holdDelay);
                    }
                    // Adding or lifting a finger during the wait, so that the count no longer
                    // matches, cancels the hold.
                    if (pointerCount != this.pointerCount && pending) {
                        pending = false;
                        if (handler == null) return;
                        handler.removeCallbacksAndMessages(null);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    pending = false;
                    if (handler == null) return;
                    handler.removeCallbacksAndMessages(null);
                    break;
            }
        } catch (Exception e) {
            Logger.error("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
    }
}
