/*
 * Watches the soft keyboard by attaching a global layout listener to the content view of the front
 * window and telling a KeyboardToggleListener when the keyboard opens or closes. addToggleListener
 * builds one watcher per listener and keeps it in the static listeners map, and
 * removeToggleListener detaches it and drops it. Each layout pass is handed to a serial background
 * executor. That task takes the keyboard height as the gap between the root view height and the
 * visible window rect, updates the stored heights and timestamp, and posts the callback to the
 * main thread. Keyboard height, maxKeyboardHeight and the last layout time are static, so every
 * instance shares them, while previous height and open state belong to each instance. Separate
 * static helpers hide the keyboard for a given view or for the current activity.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import app.promo.TaskExecutors;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class to register global layout listener for an activity. Is used to monitor the open/close keyboard
 */
@TargetApi(16)
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Weak, so the watcher does not keep the view alive. It is the first child of the content
     * group, and it stays null when no content group was found or the group was empty; layout
     * passes then skip the height update.
     */
    public WeakReference<View> rootView;
    /**
     * Static, so every instance shares the last computed height in pixels; it is 0 until a layout
     * pass runs.
     */
    public static int keyboardHeight = 0;
    /**
     * -1 means no value yet. onGlobalLayout sets it to the first height and afterwards replaces it
     * only with smaller ones, so it holds the smallest height seen.
     */
    public static int maxKeyboardHeight = -1;
    /**
     * Static time of the last processed layout, used to tell whether a repeat of the same height
     * arrived within 1000 ms.
     */
    public static long lastLayoutTime = System.currentTimeMillis();
    /**
     * Screen density used to turn pixels into dp; it stays 1.0 when the constructor found no
     * content group.
     */
    public float density = 1.0f;
    /**
     * Height from this instance's previous layout pass; -1 until the first pass seeds it with the
     * current height.
     */
    public int previousHeight = -1;
    /**
     * Holds one watcher per toggle listener; keys are matched by the listener's equals/hashCode.
     */
    public static HashMap<KeyboardToggleListener, KeyboardVisibilityListener> listeners = new HashMap<>();
    /**
     * Set once a same-height repeat has been reported, so that repeat is not reported again until
     * a height change clears it.
     */
    public boolean keyboardOpen = false;
    /**
     * Last reported visibility; while it is null the first layout pass always notifies.
     */
    public AtomicBoolean keyboardVisible = null;
    public KeyboardToggleListener toggleListener;

    /**
     * Constructor to create the ViewTreeObserver.OnGlobalLayoutListener implementation
     *
     * @param activity the activity which to create layout listener to
     * @param listener the KeyboardToggleListener to notify when the keyboard is opened/closed
     */
    public KeyboardVisibilityListener(Activity activity, KeyboardToggleListener listener) {
        toggleListener = listener;
        // When a topmost view is present and there are at least two window roots, the next-to-last
        // root in getWindowRoots order replaces the front root as the window to watch.
        View peekWindow = ViewUtils2.getFrontRootView();
        boolean translucent = ViewUtils2.hasTopmostView();
        if (translucent) {
            List<View> windowRoots = ViewUtils2.getWindowRoots();
            if (windowRoots.size() > 1) {
                peekWindow = windowRoots.get(windowRoots.size() - 2);
            }
        }

        ViewGroup contentGroup = ViewUtils2.getContentViewGroup(peekWindow);

        //fall back to the activity view tree
        if (contentGroup == null) {
            View peekDecorView = activity.getWindow().peekDecorView();
            if (peekDecorView != null) {
                contentGroup = peekDecorView.findViewById(android.R.id.content);
            }
        }
        // The listener is only registered when the content group has a child; otherwise rootView
        // stays null and no layout callbacks arrive.
        if (contentGroup != null && contentGroup.getChildCount() > 0) {
            rootView = new WeakReference<>(contentGroup.getChildAt(0));
            ViewTreeObserver native_view = contentGroup.getViewTreeObserver();
            if (native_view != null)
                native_view.addOnGlobalLayoutListener(this);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }
    }

    /**
     * return current keyboard height or zero if unknown
     *
     * @return height in pixels
     */
    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Detaches the watcher registered for this listener and removes it from the map; does nothing
     * if the listener was never added.
     */
    public static void removeToggleListener(KeyboardToggleListener listener) {
        SdkLog.debug("KeyboardUtils() remove - KeyboardToggleListener");
        if (listeners.containsKey(listener)) {
            KeyboardVisibilityListener activityWatcher = listeners.get(listener);
            activityWatcher.detach();
            listeners.remove(listener);
        }
    }

    /**
     * Hides the keyboard for the window that holds view; a null view or any other failure is
     * caught and logged.
     */
    public static void forceCloseKeyboard(final View view) {
        try {
            InputMethodManager imm = (InputMethodManager) (view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            SdkLog.error("forceCloseKeyboard " + e.getMessage());
        }
    }

    /**
     * Method to add a KeyboardToggleListener to an activity.
     * The listener will be notified when the keyboard toggle state has changed.
     *
     * @param activity the activity which to register the OnGlobalLayoutListener implementation
     * @param listener the KeyboardToggleListener implementation
     */
    public static void addToggleListener(WeakReference<Activity> activity, KeyboardToggleListener listener) {
        SdkLog.debug("KeyboardUtils() add - KeyboardToggleListener");

        // remove any existing listener
        removeToggleListener(listener);

        // The old watcher for this listener was already detached, so adding the same listener
        // again leaves one observer, not two. Nothing is registered if the activity has already
        // been collected.
        if (activity.get() != null) {
            listeners.put(listener, new KeyboardVisibilityListener(activity.get(), listener));
        }
    }

    /**
     * Clears toggleListener before unregistering, so a callback already posted to the main thread
     * finds it null and does nothing. The observer is reached through rootView, so nothing is
     * removed once that view has been collected.
     */
    public final void detach() {
        SdkLog.debug("KeyboardUtils() remove - removeListener");
        toggleListener = null;

        if (rootView != null && rootView.get() != null && rootView.get().getViewTreeObserver() != null) {
            rootView.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    public static int getMaxKeyboardHeight() {
        return maxKeyboardHeight;
    }

    public static int getCurrentKeyboardHeight() {
        return keyboardHeight;
    }

    @Override
    public void onGlobalLayout() {
        // Measuring on the serial executor handles layout passes one at a time, in the order they
        // arrive; only the listener call goes back to the main thread.
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public synchronized void run() {
                try {

                    if (rootView != null && rootView.get() != null) {
                        android.graphics.Rect r = ViewUtils.getVisibleWindowRect(rootView.get());

                        // Root height minus visible rect height; a 2000 px root with a visible
                        // rect from 0 to 1200 gives 800 px.
                        setKeyboardHeight(rootView.get().getRootView().getHeight() - (r.bottom - r.top));

                        if (getPreviousHeight() == -1)
                            setPreviousHeight(getKeyboardHeight());

                        // Keeps the smallest height seen in maxKeyboardHeight, starting from the
                        // first value.
                        if (getMaxKeyboardHeight() == -1 ||
                                getKeyboardHeight() < getMaxKeyboardHeight())
                            setMaxKeyboardHeight(getKeyboardHeight());

                    }

                    // Shown means more than 200 dp: 825 px at density 2.75 is 300 dp, so shown; 0
                    // px is hidden.
                    boolean isShown = (getKeyboardHeight() / getDensity()) > 200;

                    // A height that differs from both the previous height and the stored
                    // maxKeyboardHeight counts as a new size and clears keyboardOpen.
                    boolean isValidOpenKeyboardHeight = (getKeyboardHeight() != getPreviousHeight() && getKeyboardHeight() != getMaxKeyboardHeight());
                    if (isValidOpenKeyboardHeight)
                        setKeyboardOpen(false);

                    // True for a pass with an unchanged height within 1000 ms of the last pass, as
                    // long as no such repeat has been reported yet.
                    boolean openCurrentKeyboardHeight = getKeyboardHeight() == getPreviousHeight()
                            && System.currentTimeMillis() - getLastLayoutTime() < 1000 && !isKeyboardOpen();

                    // Notifies on the first pass, on a change in visibility, on a new height, or
                    // on the first quick repeat. The flag is updated before posting, so the posted
                    // Runnable reads the new value.
                    if (getKeyboardVisibleFlag() == null ||
                            getKeyboardVisibleFlag().get() != isShown ||
                            isValidOpenKeyboardHeight || openCurrentKeyboardHeight) {
                        if (getKeyboardVisibleFlag() == null)
                            setKeyboardVisibleFlag(new AtomicBoolean(isShown));
                        else
                            getKeyboardVisibleFlag().set(isShown);

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getToggleListener() != null && getKeyboardVisibleFlag() != null) {
                                        getToggleListener().onToggleSoftKeyboard(getKeyboardVisibleFlag().get());
                                    }
                                } catch (Exception e) {
                                    SdkLog.error("failed to call to onToggleSoftKeyboard " + e.getMessage());
                                }
                            }
                        });
                    }

                    // Set after the notify check so this repeat is reported only once; a later
                    // height change clears it again at the isValidOpenKeyboardHeight step.
                    if (openCurrentKeyboardHeight) {
                        setKeyboardOpen(true);
                    }

                    // Stored last so the next pass compares against this pass's height and time.
                    setPreviousHeight(getKeyboardHeight());
                    setLastLayoutTime(System.currentTimeMillis());
                } catch (Exception e) {
                    SdkLog.error("failed to getWindowVisibleDisplayFrame " + e.getMessage());
                }
            }
        });
    }

    public interface KeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    public static void setKeyboardHeight(int height) {
        keyboardHeight = height;
    }

    /**
     * @return the last recorded keyboard open status
     */
    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void setKeyboardOpen(boolean visible) {
        keyboardOpen = visible;
    }

    public static void setMaxKeyboardHeight(int maxHeight) {
        maxKeyboardHeight = maxHeight;
    }

    public int getPreviousHeight() {
        return previousHeight;
    }

    public float getDensity() {
        return density;
    }

    public static long getLastLayoutTime() {
        return lastLayoutTime;
    }

    public void setPreviousHeight(int previousHeight) {
        this.previousHeight = previousHeight;
    }

    public static void setLastLayoutTime(long time) {
        lastLayoutTime = time;
    }

    public AtomicBoolean getKeyboardVisibleFlag() {
        return keyboardVisible;
    }

    public void setKeyboardVisibleFlag(AtomicBoolean visibleFlag) {
        keyboardVisible = visibleFlag;
    }

    public KeyboardToggleListener getToggleListener() {
        return toggleListener;
    }

    /**
     * Posts the work to the main looper and takes the activity from ActivityTracker. When nothing
     * has focus, a new View is created so getWindowToken can still be called; failures are logged.
     */
    public static void hideKeyboardOnMainThread() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager) (activity.getSystemService(Context.INPUT_METHOD_SERVICE));
                        View view = activity.getCurrentFocus();
                        if (view == null)
                            view = new View(activity);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error("forceCloseKeyboard " + e.getMessage());
                }
            }
        });
    }

}
