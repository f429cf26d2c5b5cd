/*
 * Turns a stream of touch events on one view into swipe callbacks. The constructor maps a
 * sensitivity, read as a percentage, onto a speed limit and a distance limit; handleTouch records
 * the down event, marks any move as a swipe, and on release tests speed and distance against those
 * limits and the gesture's direction against the configured side before calling the listener. A
 * touch outside the view's visible area goes to the listener at once. Listener and view are held
 * through weak references, so callbacks are skipped once they are collected.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import app.promo.ViewUtils2;

import java.lang.ref.WeakReference;

public class SwipeDismissTracker {

    public int distanceLimit;
    public float speedLimit;
    public MotionEvent downEvent = null;
    public boolean swiping = false;
    public String direction;

    public interface SwipeListener {
        void onSwipe(MotionEvent touchEvent);
    }

    public WeakReference<SwipeListener> listenerRef;
    public WeakReference<View> viewRef;

    public int minThreshold = 10;
    public int maxThreshold = 240;

    public float minSpeed = 0.5f;
    public float maxSpeed = 8f;

    public SwipeDismissTracker(int inputSensitivity, String direction, View swipableView, SwipeListener listener) {

        this.listenerRef = new WeakReference<>(listener);
        this.viewRef = new WeakReference<>(swipableView);

        // Example: sensitivity 50 gives a factor of 0.5, a speed limit of 0.5 + 0.5·7.5 = 4.25 and
        // a distance limit of 10 + (int)(0.5·230) = 125; sensitivity 0 gives 0.5 and 10,
        // sensitivity 100 gives 8 and 240.
        float distanceThreshold = inputSensitivity / 100.0f;

        speedLimit = minSpeed + (distanceThreshold * (maxSpeed - minSpeed));
        distanceLimit = minThreshold + (int) (distanceThreshold * (maxThreshold - minThreshold));

        this.direction = direction;
    }
    public void handleTouch(MotionEvent event) {

        try {
            // A touch outside the view resets the swipe state and is passed on as a copy, with no
            // speed, distance or direction check.
            if (viewRef.get() != null && !isTouchInside(viewRef.get(), event)) {
                swiping = false;
                if (listenerRef.get() != null) {
                    listenerRef.get().onSwipe(MotionEvent.obtain(event));
                }
                return;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Kept as a copy made by obtain, since the incoming event object can be reused
                    // by the system after this call.
                    downEvent = MotionEvent.obtain(event);
                    swiping = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    swiping = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    if (swiping && downEvent != null) {

                        // Speeds are in pixels per millisecond, because event times are in
                        // milliseconds; the distances below are converted to dp before being
                        // compared with distanceLimit.
                        float speedX = Math.abs(downEvent.getRawX() - event.getRawX()) / (event.getEventTime() - downEvent.getEventTime());
                        float speedY = Math.abs(downEvent.getRawY() - event.getRawY()) / (event.getEventTime() - downEvent.getEventTime());

                        int distanceX = ViewUtils2.pxToDp((int) Math.abs(downEvent.getRawX() - event.getRawX()));
                        int distanceY = ViewUtils2.pxToDp((int) Math.abs(downEvent.getRawY() - event.getRawY()));

                        // Either axis passing either limit is enough here; the direction test
                        // below then decides whether the gesture went toward the configured side.
                        if ((speedX > this.speedLimit || distanceX > this.distanceLimit) || (speedY > this.speedLimit || distanceY > this.distanceLimit)) {
                            if (listenerRef.get() != null) {
                                boolean match = false;

                                // Each side needs movement toward it with that axis dominant, so
                                // "top" requires raw Y to decrease and the vertical distance to be
                                // larger. "any_side" accepts every gesture, any other string
                                // matches none, and a null direction throws here and is only
                                // logged.
                                switch (this.direction) {
                                    case "top":
                                        if (downEvent.getRawY() > event.getRawY() && distanceX < distanceY) {
                                            match = true;
                                        }
                                        break;
                                    case "bottom": {
                                        if (downEvent.getRawY() < event.getRawY() && distanceX < distanceY) {
                                            match = true;
                                        }
                                        break;
                                    }
                                    case "right": {
                                        if (downEvent.getRawX() < event.getRawX() && distanceX > distanceY) {
                                            match = true;
                                        }
                                        break;
                                    }
                                    case "left": {
                                        if (downEvent.getRawX() > event.getRawX() && distanceX > distanceY) {
                                            match = true;
                                        }
                                        break;
                                    }
                                    case "any_side":
                                        match = true;
                                        break;
                                }
                                if (match) {
                                    listenerRef.get().onSwipe(MotionEvent.obtain(event));
                                }
                            }
                        }
                    }
                    // Reset on every release, so the next gesture must begin with a new down and
                    // move.
                    swiping = false;
                    break;
                }
            }
        }catch (Exception e){

            SdkLog.error(e.getMessage());
        }
    }

    // true when the touch lies within the view's visible area; web views always accept it
    public final boolean isTouchInside(View view, MotionEvent event) {
        if (view == null) {
            return false;
        }
        try {
            if (view instanceof WebView) return true;
            Rect outRect = new Rect();
            // The rectangle is in screen coordinates, which is why the event's raw coordinates are
            // compared against it.
            view.getGlobalVisibleRect(outRect);
            return outRect.contains((int) event.getRawX(), (int) event.getRawY());
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
        return false;
    }



}
