/*
 * Keeps one shared list of touch listeners and forwards each MotionEvent, and each enabled-state
 * change, to them in the order they were added.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchDispatcher {

    //region // -------- Interfaces --------

    public interface TouchListener {
        void onEnabledChanged(boolean isEnabled);
        void onTouchEvent(MotionEvent event);
    }

    //endregion

    //region // -------- Members --------

    public static TouchDispatcher instance;

    /**
     * addListener refuses duplicates by equals, so each listener is called at most once per
     * dispatch.
     */
    public List<TouchListener> listeners = new ArrayList<>();

    //endregion

    //region // -------- Main Methods --------

    public static TouchDispatcher getInstance() {
        // Created lazily on the first call and shared by all later callers.
        if (instance == null)
            instance = new TouchDispatcher();
        return instance;
    }

    public void addListener(TouchListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(TouchListener listener) {
        try {
            if (listeners.contains(listener)) listeners.remove(listener);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * The try wraps the whole loop, so an exception from one listener, or a change to the list
     * during the loop, is logged and the remaining listeners miss this event.
     */
    public void dispatchTouch(MotionEvent ev) {
        try {
            for (TouchListener listener : listeners) {
                if (listener != null)
                    listener.onTouchEvent(ev);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Same loop as dispatchTouch: a failure stops delivery to the listeners after the one that
     * failed.
     */
    public void dispatchEnabled(boolean isEnabled) {
        try {
            for (TouchListener listener : listeners) {
                if (listener != null)
                    listener.onEnabledChanged(isEnabled);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    //endregion
}
