/*
 * Touch listener that records the down time and point on the panel and, on the up event, calls
 * handleTap(null) when the touch was a quick, nearly still tap.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public class TapListener implements View.OnTouchListener {
    public final BasePanel panel;

    public TapListener(BasePanel panel){
        this.panel = panel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            panel.setTouchDownTime(System.currentTimeMillis());
            panel.setTouchDownPoint(new Point((int) event.getX(), (int) event.getY()));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // a short touch that stayed near its start point counts as a tap
            if ((System.currentTimeMillis() - panel.getTouchDownTime()) < 500 && panel.getTouchDownPoint() != null) {
                int screenDiffX = Math.abs((int) event.getX() - panel.getTouchDownPoint().x);
                int screenDiffY = Math.abs((int) event.getY() - panel.getTouchDownPoint().y);
                // Down at (50,50) and up at (140,120) within 500 ms gives differences of 90 and
                // 70, which counts as a tap; an up at (160,50) gives 110 and does not. Both
                // thresholds are raw event pixels.
                if (screenDiffX < 100 && screenDiffY < 100) {
                    panel.handleTap(null);
                }
            }
        }
        // Returning false leaves the event to the view, so this listener receives the up event
        // only if the view's own touch handling consumes the down.
        return false;
    }

}
