/*
 * Keeps one shared mapper that walks an activity's view tree on a worker thread and installs
 * itself as touch listener on every view it tags, saving any previous listener in a tag. On each
 * ACTION_DOWN it notifies the registered `ViewTouchListener`s, and it forwards a touch to the
 * saved listener when theirs did not consume it. A bounded queue of recent event keys drops repeat
 * deliveries of the same touch and lets callers mark an event time to be ignored. In debug mode it
 * also attaches visible WebViews to the web bridge and reports whether one was found. When a
 * ViewPager comes to rest it sends a delayed view transition.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.promo.TaskExecutors;
import app.promo.ViewIds;
import app.promo.ViewUtils2;
import app.promo.WorkerThread;
import sdk.webbridge.WebViewBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class ViewMapper implements View.OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Tag key under which a view's previous touch listener is saved so `onTouch` can forward to
     * it.
     */
    public final int listenerTagKey = ViewIds.touchListenerTag;
    /**
     * Tag key for the scan position: 0 for a normal root, 1 for a small root and 2 for the topmost
     * view.
     */
    public final int positionTagKey = ViewIds.positionTag;
    public final ArrayList<WeakReference<ViewTouchListener>> listeners = new ArrayList<>();
    /**
     * Holds at most 20 keys. When `offer` fails because the queue is full, callers drop the oldest
     * key and offer again.
     */
    public final Queue<String> recentEvents = new ArrayBlockingQueue<>(20);
    /**
     * Reset at the start of every scan and set when a debug-mode WebView is attached; the value is
     * passed to the analytics tracker after the scan.
     */
    public volatile boolean webViewFound = false;
    /**
     * Scans are posted to this single worker, so they run one after another and off the main
     * thread.
     */
    public final WorkerThread logger = new WorkerThread("ViewsMapper");

    public static volatile ViewMapper instance;
    public static final Object instanceLock = new Object();

    public interface ViewTouchListener {
        boolean onViewTouched(View view, int x, int y);
    }

    /**
     * Double-checked locking on a volatile field: the local copy avoids a second volatile read
     * once the instance exists.
     */
    public static ViewMapper getInstance() {
        ViewMapper localRef = instance;
        if (localRef == null) {
            synchronized (instanceLock) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new ViewMapper();
                }
            }
        }
        return localRef;
    }

    /**
     * Builds the key from the view id, or from `toString` when the id is -1 (View.NO_ID), then
     * appends the event time and action. For example, id 42, time 1000 and ACTION_DOWN (0) give
     * "42_1000_0".
     */
    public final String buildEventKey(View v, MotionEvent event) {
        String eventKey;

        if(v.getId() != -1) {
            eventKey = String.valueOf(v.getId());
        } else {
            eventKey = v.toString();
        }

        eventKey += "_" + event.getEventTime() + "_" + event.getAction();

        return eventKey;
    }

    /**
     * Returns early if a live reference already equals the listener; references whose targets were
     * collected stay in the list.
     */
    public void addListener(ViewTouchListener listener) {
        if(listener != null) {
            try {
                for (WeakReference<ViewTouchListener> listenerRef : listeners) {
                    if (listenerRef.get() != null && listenerRef.get().equals(listener)) {
                        return;
                    }
                }

                listeners.add(new WeakReference<>(listener));
            } catch (Exception ignore) {}
        }
    }

    public void scanActivity(final Activity activity) {
        scanActivityViews(activity, true);
    }

    /**
     * When `checkForDecorView` is true, the decor view group, if present, replaces the root found
     * by `findRootView`.
     */
    public final void scanActivityViews(final Activity activity, final boolean checkForDecorView) {
        logger.post(new Runnable(){
            @Override
            public void run() {
                try {
                    webViewFound = false;
                    if(ViewUtils2.isActivityReady(activity)) {
                        ViewGroup decor = (ViewGroup) ViewUtils2.findRootView(activity, true);

                        if(checkForDecorView) {
                            ViewGroup decorView = ViewUtils2.getDecorViewGroup(activity);
                            if(decorView != null) {
                                decor = decorView;
                            }
                        }

                        if (decor != null) {
                            int position = ViewUtils2.isSmallView(decor) ? 1 : 0;
                            scanChildViews(new WeakReference<>(decor), position);

                            View view = ViewUtils2.findTopmostView();
                            if(view instanceof ViewGroup) {
                                scanChildViews(new WeakReference<>((ViewGroup)view), 2);
                            }

                            // Runs only when a root was found, after both the root and the topmost
                            // view have been scanned.
                            AnalyticsTracker.getInstance().setViewFlag(webViewFound);
                        }
                    }
                } catch (Exception ex) {
                    SdkLog.error("error: %s", ex.getMessage());
                }
            }
        });
    }

    /**
     * Any later touch with the same event time, on any view, is turned away by `onTouch` before
     * listeners are notified.
     */
    public void ignoreEvent(MotionEvent event) {
        String key = "IGNORE_" + event.getEventTime();
        if(!recentEvents.contains(key)) {
            if(!recentEvents.offer(key)) {
                recentEvents.poll();
                recentEvents.offer(key);
            }
        }
    }

    public final void tagView(View view, final int position) {
        // Views tagged with this marker string are left alone.
        if(view != null && view.getTag() != null && view.getTag() instanceof String && (view.getTag().equals("WALKME_VIEW"))) {
            return;
        }

        View.OnTouchListener listener = ViewUtils2.getOnTouchListener2(view);
        // Skips views already wired to this mapper; the check is repeated on the main thread
        // before the listener is saved.
        if (listener != null && listener.equals(this)) {
            return;
        }

        final WeakReference<View> viewRef = new WeakReference<>(view);
        // The scan runs on the worker thread, so tags and listeners are set on the main looper.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (viewRef.get() != null) {
                                viewRef.get().setTag(positionTagKey, position);
                                // keep the original listener so touches can be forwarded to it
                                View.OnTouchListener l = ViewUtils2.getOnTouchListener2(viewRef.get());
                                // Never saves this mapper as the previous listener, which would
                                // make `onTouch` forward to itself.
                                if (l != null && l != ViewMapper.this) {
                                    viewRef.get().setTag(listenerTagKey, l);
                                }
                                ViewUtils2.setTouchListener(viewRef.get(), ViewMapper.this);
                            }
                        } catch (Exception ex) {
                            SdkLog.error(ex.getMessage());
                        }
                    }
                });
    }

    public final void scanChildViews(WeakReference<ViewGroup> parent, int position) {
        try {
            // A group carrying the marker tag is skipped together with its whole subtree.
            if (parent.get() == null || (parent.get().getTag() != null && parent.get().getTag() instanceof String && (parent.get().getTag().equals("WALKME_VIEW")))) {
                return;
            }

            // The weak reference is checked on every pass, because the parent may be collected
            // while it is being walked.
            for (int i = 0; parent.get() != null && i < parent.get().getChildCount(); i++) {
                View v = parent.get().getChildAt(i);
                if (v instanceof ViewGroup) {
                    // Groups other than WebViews are recursed into and not tagged themselves,
                    // because of the `continue`. WebViews are not entered and fall through to
                    // `tagView`.
                    if (!(v instanceof WebView)) {
                        WeakReference<ViewGroup> vg;
                        // Removing before adding keeps repeated scans from registering this
                        // listener twice on the same pager.
                        if(v instanceof ViewPager) {
                            ((ViewPager) v).removeOnPageChangeListener(this);
                            ((ViewPager) v).addOnPageChangeListener(this);
                            vg = new WeakReference<>((ViewGroup) v);
                        } else {
                            vg = new WeakReference<>((ViewGroup) v);
                        }
                        scanChildViews(vg, position);
                        continue;
                    } else if (SdkCredentials.isDebugEnabled() && isVisibleOnScreen(v)) {
                        WebViewBridge.getInstance().attachWebView((WebView) v);
                        this.webViewFound = true;
                    }
                }

                tagView(v, position);
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    /**
     * A view counts as visible when it and up to 5 ancestors are VISIBLE with alpha above 0.3. The
     * walk stops early at a class whose name contains "DecorView", and ancestors beyond 5 levels
     * are not checked.
     */
    public final boolean isVisibleOnScreen(View view) {
        if(view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0.3f) {
            return false;
        }

        View parent = (View) view.getParent();
        int maxHeight = 5;

        while (parent != null && maxHeight > 0 && !parent.getClass().getName().contains("DecorView")) {
            if(!(parent.getVisibility() == View.VISIBLE && parent.getAlpha() > 0.3f)) {
                return false;
            }

            maxHeight--;
            parent = (View) parent.getParent();
        }

        return true;
    }

    /**
     * Rescans without preferring the decor view. In debug mode a second scan of the same activity
     * is queued 2000 ms later on the worker thread.
     */
    public void rescanCurrentActivity() {
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            this.scanActivityViews(activity, false);
        }

        if (SdkCredentials.isDebugEnabled()) {
            this.logger.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        ViewMapper.this.scanActivityViews(activity, false);
                    }
                }
            }, 2000);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        Object listener = null;
        try {
            listener = v.getTag(listenerTagKey);

            String key = buildEventKey(v, event);
            String ignoreKey = "IGNORE_" + event.getEventTime();

            // Repeats and ignored event times return false without notifying listeners or
            // forwarding to the saved listener.
            if(recentEvents.contains(key) || recentEvents.contains(ignoreKey)) {
                return false;
            }

            if(!recentEvents.offer(key)) {
                recentEvents.poll();
                recentEvents.offer(key);
            }

            // Only ACTION_DOWN reaches the listeners. Each live listener is called, and `consumed`
            // keeps only the last one's result.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                for (WeakReference<ViewTouchListener> listenerRef : listeners) {
                    try {
                        if (listenerRef.get() != null) {
                            consumed = listenerRef.get().onViewTouched(v, (int) event.getX(), (int) event.getY());
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception ex){
            SdkLog.error(ex.getMessage());
            // After an error the touch is not forwarded, and false is returned unless a listener
            // had already consumed it.
            return consumed;
        }

        try {
            // forward to the view's original listener when no one consumed the touch
            if (!consumed && (listener instanceof View.OnTouchListener)) {
                View.OnTouchListener l2 = (View.OnTouchListener)listener;
                // Guards against forwarding to this mapper, which would recurse.
                if (l2 != this) {
                    return l2.onTouch(v, event);
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }

        return consumed;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int newIndex) {
    }

    public void removeListener(ViewTouchListener listener) {
        if(listener != null) {
            try {
                for (WeakReference<ViewTouchListener> listenerRef : listeners) {
                    if (listenerRef.get() != null && listenerRef.get().equals(listener)) {
                        // Removing inside the for-each is followed at once by `return`, so
                        // iteration never resumes on the modified list.
                        listeners.remove(listenerRef);
                        return;
                    }
                }
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager.SCROLL_STATE_IDLE; once the pager has settled, a view transition is
        // sent after 100 ms.
        if (state == 0) {
            TaskExecutors.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    AnalyticsTracker.getInstance().sendViewTransition();
                }
            }, 100L);
        }
    }
}
