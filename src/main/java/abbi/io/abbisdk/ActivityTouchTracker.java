package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.promo.Callback;

/**
 * Maps the touches of the current activity's views to the event handler. The handler's hooks are
 * named the other way round: onActivityDetached comes when an activity starts and
 * onActivityAttached when it ends.
 */
public class ActivityTouchTracker {
    public final SdkEventHandler handler;
    public final Callback callback;

    public ActivityTouchTracker(SdkEventHandler handler, Callback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Listens to the mapped views' touches and scans the activity's views; the callback is told on
     * the main thread once the scan has run.
     */
    public void onActivityDetached(Activity activity) {
        final ViewMapper mapper = ViewMapper.getInstance();
        mapper.addListener(handler);
        mapper.scanActivity(activity);
        // The callback goes through mapper.logger's queue first and then the main looper, so it
        // never runs inside this call. A null callback is skipped.
        mapper.logger.post(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
            }
        });
    }

    /**
     * This only removes the handler from the mapper's listeners.
     */
    public void onActivityAttached(Activity activity) {
        ViewMapper.getInstance().removeListener(handler);
    }

    /** a dialog or popup took the focus: its views are mapped too */
    public void onFocusLost() {
        ViewMapper.getInstance().rescanCurrentActivity();
    }
}
