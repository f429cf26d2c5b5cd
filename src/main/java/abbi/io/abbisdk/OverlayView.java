/*
 * A transparent full-size view that lies over its sibling views and passes touches, the Back key
 * and focus changes to a MappedViewTouchListener, while still letting touches reach the views
 * beneath. Each touch goes first to the controller, then a copy goes to the other visible children
 * of the parent, top to bottom, until one handles it. The overlay reports every touch as consumed
 * unless an exception is thrown, in which case it returns false.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.promo.MappedViewTouchListener;

public class OverlayView extends View {

    public final MappedViewTouchListener controller;

    public OverlayView(Context context, MappedViewTouchListener controller) {
        super(context);
        this.controller = controller;
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(0);
        this.setClickable(true);
        // It has to be focusable in touch mode to hold focus and so receive key events such as
        // Back.
        this.setFocusableInTouchMode(true);
        // Tagged, and hidden from accessibility services so they skip the overlay.
        this.setTag("WALKME_VIEW");
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled only on key release and only while the tracker reports started. If the
        // controller returns false, the event goes on to normal dispatch.
        if (ActivityTracker.getInstance().isStarted() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (controller.handleBackPressed()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            controller.dispatchTouchEvent(event);

            if (this.getParent() != null) {
                boolean result = false;
                ViewGroup parent = (ViewGroup) this.getParent();

                // Pass a copy of the event on to the visible sibling views, topmost first
                for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                    View child = parent.getChildAt(i);

                    if (child != this && child.getVisibility() == View.VISIBLE) {
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        result = child.dispatchTouchEvent(cancelEvent);

                        if (result) {
                            result = true;
                            break;
                        }
                    }
                }

                // Whatever the siblings returned, the overlay claims the touch; returning true on
                // ACTION_DOWN keeps the rest of the gesture coming here.
                result = true;
                return result;
            } else {
                return true;
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The controller is told first. On gaining focus the overlay requests focus so that Back
        // key events reach dispatchKeyEvent.
        controller.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            requestFocus();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
