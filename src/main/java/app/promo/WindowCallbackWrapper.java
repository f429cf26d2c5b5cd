/*
 * Installs itself as the Window.Callback of activity windows and other window roots, remembering
 * the callback each had before. Every callback method is forwarded to the remembered callback of
 * the window currently in front with focus. Activity callbacks are kept in savedCallbacks, keyed
 * by weak activity references, and other roots in viewEntries. onActivityDetached and onStopped
 * install the wrapper, onActivityAttached restores the originals and empties viewEntries, and
 * onActivityReleased drops saved entries. Touches, focus changes and back-key releases also go to
 * MappedViewTouchListener.
 */
package app.promo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;

public class WindowCallbackWrapper implements ActivityHooks, Window.Callback {
    /**
     * Static, so it is shared by every wrapper instance. onActivityDetached holds it while it
     * rechecks and replaces an activity's callback.
     */
    public static final Object LOCK = new Object();
    /**
     * Activity last passed to onActivityDetached, or that ActivityGroup's current child.
     * getActivityCallback and getCurrentCallback read it.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public final MappedViewTouchListener touchListener;
    /**
     * Non-activity window roots the wrapper sits on, each paired with the callback to forward to
     * and later restore.
     */
    public final List<ViewEntry> viewEntries = new ArrayList();
    // Callbacks whose class name starts with one of these prefixes are left unwrapped
    public String[] ignoredPrefixes = {"clf.miracle", "io.sentry", "com.dynatrace", "com.instabug.library"};

    /**
     * WeakReference does not override equals, so every saveCallback adds a new entry even for the
     * same activity. Lookups scan all entries and compare referents.
     */
    public final Map<WeakReference<Activity>, Window.Callback> savedCallbacks = new HashMap();

    /**
     * Pairs a window root with the callback it had before wrapping. Both are weak and may read as
     * null after collection.
     */
    public class ViewEntry {
        public WeakReference<View> viewRef;
        public WeakReference<Window.Callback> callbackRef;

        public ViewEntry(View rootView) {
            this.viewRef = new WeakReference<>(rootView);
            Window.Callback originalWindowCallback = ViewUtils2.getWindowCallback(rootView);
            // If the view already carries this wrapper, the saved callback is null, so the entry
            // never forwards or restores to the wrapper itself.
            if (originalWindowCallback == null || !originalWindowCallback.equals(WindowCallbackWrapper.this)) {
                this.callbackRef = new WeakReference<>(originalWindowCallback);
            } else {
                this.callbackRef = new WeakReference<>(null);
            }
        }

        public Window.Callback getCallback2() {
            if (this.callbackRef != null) {
                return this.callbackRef.get();
            }
            return null;
        }

        /**
         * Points the entry at a new root. The saved callback is replaced only when the new view's
         * callback is not this wrapper, so a view that is already wrapped keeps its earlier
         * original.
         */
        public void updateView(View newView) {
            this.viewRef = new WeakReference<>(newView);
            Window.Callback newCallback = ViewUtils2.getWindowCallback(newView);
            if (newCallback != WindowCallbackWrapper.this) {
                this.callbackRef = new WeakReference<>(newCallback);
            }
        }

        public View getView() {
            return this.viewRef.get();
        }
    }

    public WindowCallbackWrapper(MappedViewTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onActivityAttached(Activity activity) {
        try {
            for (ViewEntry exposedView : this.viewEntries) {
                if (!(exposedView.getView() == null || exposedView.getCallback2() == null)) {
                    ViewUtils2.setWindowCallback(exposedView.getView(), exposedView.getCallback2());
                }
            }
            this.viewEntries.clear();
            if (!(activity == null || activity.getWindow().getCallback() == null || !activity.getWindow().getCallback().equals(this))) {
                activity.getWindow().setCallback(getActivityCallback());
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public void onNamesReceived(String[] names) {
        // Replaces the whole prefix list, so later isWrappable checks use only the new names.
        this.ignoredPrefixes = names;
    }

    @Override
    public void onStopped() {
        try {
            attachViews();
            if (!(this.activityRef.get() == null || this.activityRef.get().getWindow() == null)) {
                Window.Callback callback = this.activityRef.get().getWindow().getCallback();
                if (!(callback == null || callback.equals(this))) {
                    saveCallback(this.activityRef.get(), callback);
                    this.activityRef.get().getWindow().setCallback(this);
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public void onActivityDetached(Activity activity) {
        try {
            // For an ActivityGroup, the window wrapped is its current child's, when there is one.
            if (activity instanceof ActivityGroup) {
                ActivityGroup activityGroup = (ActivityGroup) activity;
                if (activityGroup.getCurrentActivity() != null) {
                    activity = activityGroup.getCurrentActivity();
                }
            }
            this.activityRef = new WeakReference<>(activity);
            if (activity.getWindow() != null && (activity.getWindow().getCallback() == null || !activity.getWindow().getCallback().equals(this))) {
                synchronized (LOCK) {
                    if (activity.getWindow().getCallback() == null || !activity.getWindow().getCallback().equals(this)) {
                        View activityView = activity.getWindow().peekDecorView();
                        if (isWrappable(activity.getWindow().getCallback())) {
                            // The decor view may not exist yet; the activity callback is saved and
                            // replaced either way.
                            if (activityView != null) {
                                this.viewEntries.add(new ViewEntry(activityView));
                            }
                            saveCallback(activity, activity.getWindow().getCallback());
                            activity.getWindow().setCallback(this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to start " + e.getMessage());
        }
    }

    @Override
    public void onActivityReleased(Activity activity) {
        removeActivityCallback(activity);
    }

    /**
     * Adds an entry without removing older ones for the same activity; findSavedCallback later
     * picks among them.
     */
    public final void saveCallback(Activity activity, Window.Callback originalCallback) {
        try {
            Map<WeakReference<Activity>, Window.Callback> map = this.savedCallbacks;
            map.put(new WeakReference(activity), originalCallback);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.dispatchGenericMotionEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key code 4 with action 1 is KeyEvent.KEYCODE_BACK with ACTION_UP. When the tracker is
        // started and the touch listener handles it, the event is consumed and the app never sees
        // it.
        if (ActivityTracker.getInstance().isStarted() && event.getKeyCode() == 4 && event.getAction() == 1 && this.touchListener.handleBackPressed()) {
            return true;
        }
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.dispatchKeyEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.dispatchKeyShortcutEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.dispatchPopulateAccessibilityEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch listener sees every touch before forwarding, and its result has no effect on
        // the return value.
        this.touchListener.dispatchTouchEvent(event);
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.dispatchTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.dispatchTrackballEvent(event);
        }
        return false;
    }

    /**
     * A null callback counts as wrappable. Otherwise the runtime class name is tested against each
     * prefix; with prefix "com.example", a callback of class com.example.Foo is refused.
     */
    public final boolean isWrappable(Window.Callback callback) {
        if (callback == null) {
            return true;
        }
        String callbackCanonicalName = callback.getClass().getName();
        for (String startWith : this.ignoredPrefixes) {
            if (callbackCanonicalName.startsWith(startWith)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses the target in three steps. First, the activity's saved callback when its decor view
     * is focused and is the front root. Next, the first viewEntries callback whose view equals the
     * front root. Last, the activity's saved callback again, which may be null. Exceptions are
     * logged and fall through to that last step.
     */
    public final Window.Callback getCurrentCallback() {
        try {
            View front = ViewUtils2.getFrontRootView();
            if (this.activityRef.get() != null && this.activityRef.get().getWindow() != null && this.activityRef.get().getWindow().peekDecorView() != null && this.activityRef.get().getWindow().peekDecorView().hasWindowFocus() && this.activityRef.get().getWindow().peekDecorView().equals(front)) {
                return getActivityCallback();
            }
            // A missing or unfocused front root is replaced by the root ViewUtils2.findRootView
            // returns for the tracked activity.
            if (this.activityRef.get() != null && (front == null || !front.hasWindowFocus())) {
                front = ViewUtils2.findRootView(this.activityRef.get(), true);
            }
            for (ViewEntry entry : this.viewEntries) {
                View currentRoot = entry.getView();
                if (currentRoot instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) currentRoot;
                    // Skip empty roots and roots whose activity lost focus or is inactive
                    if (group.getChildCount() == 0 || group.getChildCount() > 0 && group.getChildAt(0).getContext() instanceof Activity && (!((Activity) group.getChildAt(0).getContext()).hasWindowFocus() || ((Activity) group.getChildAt(0).getContext()).getWindow() != null && !((Activity) group.getChildAt(0).getContext()).getWindow().isActive())) {
                        continue;
                    }
                }
                // An entry is used only if its view still exists, equals the front root, and its
                // saved callback has not been collected or left null.
                if (!(currentRoot == null || entry.getCallback2() == null || !currentRoot.equals(front))) {
                    return entry.getCallback2();
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return getActivityCallback();
    }

    public final Window.Callback getActivityCallback() {
        return findSavedCallback(this.activityRef.get());
    }

    /**
     * Scans every entry and keeps the last value, in HashMap iteration order, whose live referent
     * equals the activity. Returns null for a null activity or no match.
     */
    public final Window.Callback findSavedCallback(Activity activity) {
        Window.Callback originalCallback = null;
        if (activity == null) {
            return null;
        }
        try {
            for (Map.Entry<WeakReference<Activity>, Window.Callback> entry : this.savedCallbacks.entrySet()) {
                if (entry.getKey().get() != null && entry.getKey().get().equals(activity)) {
                    originalCallback = entry.getValue();
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return originalCallback;
    }

    /**
     * Wraps every window root that does not carry the marker tag below. A root already in
     * viewEntries only has its entry refreshed. A new root is recorded and wrapped only when it
     * currently has a callback other than this wrapper.
     */
    public final void attachViews() {
        List<View> decoreViews = ViewUtils2.getWindowRoots();
        if (!decoreViews.isEmpty()) {
            for (View decor : decoreViews) {
                if (decor.getTag() == null || !decor.getTag().equals("WALKME_VIEW")) {
                    boolean found = false;
                    Iterator<ViewEntry> it = this.viewEntries.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        ViewEntry rootViewItem = it.next();
                        if (rootViewItem.getView() != null && rootViewItem.getView().equals(decor)) {
                            rootViewItem.updateView(decor);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ViewEntry exposedView = new ViewEntry(decor);
                        // Skipping roots without a callback keeps the wrapper off windows where
                        // there would be nothing to forward to.
                        if (!(exposedView.getCallback2() == null || exposedView.getCallback2() == this)) {
                            this.viewEntries.add(exposedView);
                            ViewUtils2.setWindowCallback(decor, this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every entry for the activity, including duplicates from repeated saves, and any
     * entry whose activity was collected. It uses the iterator's remove so the map can shrink
     * during the scan.
     */
    public final void removeActivityCallback(Activity activity) {
        try {
            Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> iter = this.savedCallbacks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<WeakReference<Activity>, Window.Callback> entry = iter.next();
                if (entry.getKey().get() == null || entry.getKey().get().equals(activity)) {
                    iter.remove();
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onActionModeFinished(mode);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onContentChanged();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onCreatePanelMenu(featureId, menu);
        }
        return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onCreatePanelView(featureId);
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onDetachedFromWindow();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onMenuItemSelected(featureId, item);
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onMenuOpened(featureId, menu);
        }
        return false;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        if (ActivityTracker.getInstance().isStarted()) {
            SdkCore.getInstance().sendViewTransition();
        }
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onPreparePanel(featureId, v, menu);
        }
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onSearchRequested();
        }
        return false;
    }

    @Override
    @TargetApi(23)
    public boolean onSearchRequested(SearchEvent searchEvent) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            return callback.onSearchRequested(searchEvent);
        }
        return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        Window.Callback callback = getCurrentCallback();
        if (callback != null) {
            callback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            this.touchListener.onWindowFocusChanged(hasFocus);
            Window.Callback callback = getCurrentCallback();
            if (callback != null) {
                callback.onWindowFocusChanged(hasFocus);
            }
        } catch (Exception e) {
            SdkLog.error("failed to handle with onWindowFocusChanged " + e.getMessage());
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        Window.Callback callbackTemp = getCurrentCallback();
        if (callbackTemp != null) {
            return callbackTemp.onWindowStartingActionMode(callback);
        }
        return null;
    }

    @Override
    @TargetApi(23)
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        Window.Callback callbackTemp = getCurrentCallback();
        if (callbackTemp != null) {
            return callbackTemp.onWindowStartingActionMode(callback, type);
        }
        return null;
    }
}
