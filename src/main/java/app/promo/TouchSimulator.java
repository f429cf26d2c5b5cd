/*
 * Imitates a tap by sending a DOWN, a MOVE and an UP event at the same point straight to the given
 * view.
 */
package app.promo;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class TouchSimulator {

    public static void simulateTap(View view, float x, float y) {
        int[] actions = new int[] {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP
        };

        for (int action : actions) {
            // Times are taken anew for each event, each event claiming a 200 ms span after its own
            // down time.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 200;

            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    action,
                    x,
                    y,
                    0 /* metaState */
            );

            view.dispatchTouchEvent(motionEvent);
        }
    }
}
