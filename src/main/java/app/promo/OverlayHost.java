/*
 * Keeps one OverlayView over the current activity's window and forwards back presses, touches and
 * focus changes to a delegate listener. Attaching is posted to the main looper and retried every
 * second until the activity has a decor view. Both removal and attachment detach any earlier
 * overlay first, so the host holds at most one.
 */
package app.promo;

import abbi.io.abbisdk.OverlayView;
import abbi.io.abbisdk.SdkLog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class OverlayHost implements ActivityHooks, MappedViewTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OverlayView overlayView;
    private Activity activity;
    private final MappedViewTouchListener delegate;

    public OverlayHost(MappedViewTouchListener listener) {
        this.delegate = listener;
    }

    @Override
    public boolean handleBackPressed() {
        return delegate.handleBackPressed();
    }

    @Override
    public void dispatchTouchEvent(MotionEvent event) {
        delegate.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onNamesReceived(String[] names) {
    }

    @Override
    public void onStarted() {
        if(overlayView != null && overlayView.getParent() != null)
            overlayView.bringToFront();
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onActivityAttached(Activity activity) {
        // Remove overlay
        removeOverlay();
    }

    /**
     * Stores the activity for attachRunnable and posts the attach to the main thread; a later call
     * replaces the stored activity before the runnable reads it.
     */
    @Override
    public void onActivityDetached(Activity activity) {
        // attach overlay
        this.activity = activity;
        handler.post(attachRunnable);
    }

    @Override
    public void onActivityReleased(Activity activity) {
    }

    private void removeOverlay() {
        if(overlayView != null && overlayView.getParent() != null)
            ((ViewGroup)overlayView.getParent()).removeView(overlayView);
        // Cleared even when the overlay had no parent, so onStarted does nothing afterwards.
        overlayView = null;
    }
    
    /**
     * While the activity is null or has no decor view yet, the runnable posts itself again every
     * second, with no limit on retries.
     */
    Runnable attachRunnable = new Runnable() {
        @Override
        public void run() {
            if(activity != null && activity.getWindow().peekDecorView() != null) {
                attachOverlay(activity);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    
    private void attachOverlay(Activity activity) {
        try {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if(overlayView != null && overlayView.getParent() != null)
                ((ViewGroup)overlayView.getParent()).removeView(overlayView);

            overlayView = new OverlayView(activity, this);

            // The decor view is checked again when the attach actually runs; without it the
            // overlay is created but never added.
            if(activity.getWindow().peekDecorView() != null)
                activity.getWindow().addContentView(overlayView, params);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }
}
