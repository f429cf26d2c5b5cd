/*
 * Routes touch, back-press, focus and lifecycle signals from the host app into the SDK. The
 * constructor picks one touch host: an overlay host when useOverlay is TRUE, and a window-callback
 * wrapper otherwise, including when it is null. Lifecycle calls forward to that host and to an
 * ActivityTouchTracker. A touch on a mapped view is reported as a tab or list transition and then
 * passed to the element state manager.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import app.promo.ActivityHooks;
import app.promo.Callback;
import app.promo.FlowStateHolder;
import app.promo.MappedViewTouchListener;
import app.promo.OverlayHost;
import app.promo.WindowCallbackWrapper;

import java.lang.ref.WeakReference;

public class SdkEventHandler implements ViewMapper.ViewTouchListener, MappedViewTouchListener {
    public final ActivityTouchTracker activityTouchTracker;
    public final ActivityHooks touchHandler;

    public SdkEventHandler(Callback callback, Boolean useOverlay) {
        activityTouchTracker = new ActivityTouchTracker(this, callback);
        touchHandler = Boolean.TRUE.equals(useOverlay) ? new OverlayHost(this) : new WindowCallbackWrapper(this);
    }

    public void pauseTouchHandling() {
        touchHandler.onStopped();
    }

    @Override
    public boolean onViewTouched(View v, int x, int y) {
        SdkLog.debug("on mapped view touch");
        // The view reaches ElementStateManager only through this WeakReference, never as a direct
        // reference.
        WeakReference<View> weakView = new WeakReference<>(v);
        try {
            // A ViewPager reports its current page, while an AdapterView reports its selected
            // position, which is INVALID_POSITION (-1) when nothing is selected.
            if (weakView.get() instanceof ViewPager) {
                SdkCore.getInstance().sendTabbedViewTransition(((ViewPager) weakView.get()).getCurrentItem());
            } else if (weakView.get() instanceof AdapterView) {
                SdkCore.getInstance().sendListViewTransition(((AdapterView) weakView.get()).getSelectedItemPosition());
            }
            ElementStateManager.getInstance().onViewInteracted(weakView);
        } catch (Exception e) {
            SdkLog.error("onMappedViewTouch() exception at: %s", e.getMessage());
        }
        // Always returns false, so the touch is never consumed here.
        return false;
    }


    public void onActivityResumed(Activity activity) {
        touchHandler.onActivityReleased(activity);
    }

    @Override
    public boolean handleBackPressed() {
        //returns true when the back press is consumed
        boolean result = false;
        // The press is consumed without a view transition when the flow state is ready. Otherwise
        // a transition is sent, and the press is consumed only while a promotion is running, after
        // a back-button broadcast.
        if (FlowStateHolder.getInstance().isReady()) {
            result = true;
        } else {
            SdkCore.getInstance().sendViewTransition();
            if (CampaignManager.getInstance().hasRunningPromotion()) {
                BroadcastRegistry.getInstance().broadcast("walkme.sdk.BACK_BUTTON_PRESSED", null);
                result = true;
            }
        }
        return result;
    }

    public void onPermissionsRequested(String[] permissions) {
        touchHandler.onNamesReceived(permissions);
    }

    @Override
    public void dispatchTouchEvent(MotionEvent event) {
        TouchDispatcher.getInstance().dispatchTouch(event);
    }

    public void resumeTouchHandling() {
        touchHandler.onStarted();
    }

    public void onActivityPaused(Activity activity) {
        activityTouchTracker.onActivityDetached(activity);
        touchHandler.onActivityDetached(activity);
    }

    public void onActivityStopped(Activity activity) {
        activityTouchTracker.onActivityAttached(activity);
        touchHandler.onActivityAttached(activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Losing focus notifies the tracker, and gaining it sends a view transition only once the
        // tracker reports started.
        if (!hasFocus) {
            activityTouchTracker.onFocusLost();
        }
        else if (ActivityTracker.getInstance().isStarted()){

            SdkCore.getInstance().sendViewTransition();
        }
        // Touch dispatching is switched on or off to match focus, but only while there is a
        // current activity.
        if ( ActivityTracker.getInstance().getCurrentActivity() != null  ) {
            TouchDispatcher.getInstance().dispatchEnabled(hasFocus);
        }
    }

}
