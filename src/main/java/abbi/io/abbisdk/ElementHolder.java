/*
 * Tracks an element found at a screen point and lets callers step to further levels and back.
 * startAt resolves the point: inside a view that ElementBridge reports as renderable, it asks the
 * bridge for the element under the point; otherwise it keeps the view itself. next and previous
 * move index, the number of levels from that first pick. Native views are walked by parent links
 * in resolveView, while bridged elements are cached in elements and fetched one level at a time in
 * notifyCurrent. stopIndex caps the walk, and each result is pushed to the NavigationListener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;

import promo.ViewLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ElementHolder {

    public interface ElementCallback {
        void onElementFound(ElementDescription element, boolean isForward);
        void onExhausted();
    }

    public interface NavigationListener {
        void onElementFocused (
            WeakReference<View> anchorRef,
            RectF rect,
            boolean isForward
        );
        void onDone();
    }

    /**
     * Weak so the holder never keeps the view alive; every reader has to handle get() returning
     * null.
     */
    public WeakReference<View> anchorRef;
    /**
     * Levels from the first pick; on the native path this is how many getParent steps resolveView
     * takes.
     */
    public int index = 0;
    /**
     * -1 means no cap is known yet; otherwise it is the level with nothing beyond it, which
     * canAdvance compares against index.
     */
    public int stopIndex = -1;

    public WMElementDescription description;
    /**
     * Cache for the bridged path, where entry i is the element of level i; startAt fills entry 0
     * and notifyCurrent appends later levels.
     */
    public final List<ElementDescription> elements;
    public final NavigationListener listener;

    public ElementHolder (
        NavigationListener listener
    ) {
        this.listener = listener;
        this.elements = new ArrayList<>();
    }

    /**
     * Starting from the anchor, climbs index parents when the anchor is not renderable, and
     * returns the anchor itself when it is renderable.
     */
    public final View resolveView(boolean shouldNotify) {
        View view = (anchorRef != null)
            ? anchorRef.get()
            : null;

        if (view != null) {
            if (!ElementBridge.getInstance()
                .isRenderableView(view)) {
                // With index 2 this returns the grandparent, or null if a parent is missing on the
                // way; a parent that is not a View throws ClassCastException, which is logged and
                // leaves view at the last View reached.
                try {
                    for (int i = 0; i < index; i++) {
                        if (view == null || view.getParent() == null) {
                            return null;
                        }
                        view = (View) view.getParent();
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // When the reached view has no View parent this level is the top, so pinning
                // stopIndex to it makes canAdvance false and stops next from going higher.
                boolean canAdvance = view.getParent() != null
                    && view.getParent() instanceof View;

                if (!canAdvance) {
                    stopIndex = index;
                }
            }
        }

        // The listener gets the view, which may be null, with no rect; isForward is passed as true
        // here.
        if (shouldNotify) {
            listener.onElementFocused(
                new WeakReference<>(view),
                null,
                true
            );
        }

        return view;
    }

    public final void notifyCurrent() {
        // A collected anchor means the element no longer exists on screen, so nothing is reported.
        if (anchorRef != null && anchorRef.get() == null) {
            return;
        }

        try {
            // A cached level is reused; isForward turns false once index reaches stopIndex, and
            // setCurrentElement then pins stopIndex to this level.
            if (index < elements.size()) {
                ElementDescription current = elements.get(index);
                boolean isForward = stopIndex == -1
                    || index < stopIndex;

                setCurrentElement(current, isForward);
                RectF rect = current.getFrame();

                listener.onElementFocused(
                    new WeakReference<>(null),
                    rect,
                    true
                );
            } else {
                // Not cached yet: the bridge is asked for the level that follows entry index - 1,
                // and the found element is appended, so it becomes entry index only when the list
                // held exactly index entries. A null result is ignored, and onExhausted ends
                // navigation through onDone.
                View anchorView = anchorRef.get();
                ElementBridge.getInstance().fetchElementRect(
                    anchorView,
                    elements.get(index - 1),
                    new ElementCallback() {
                        @Override
                        public void onExhausted() {
                            listener.onDone();
                        }

                        @Override
                        public void onElementFound(ElementDescription targetInfo, boolean isForward) {
                            if (targetInfo != null) {
                                setCurrentElement(targetInfo, isForward);
                                elements.add(targetInfo);
                                RectF rect = targetInfo.getFrame();
                                listener.onElementFocused(
                                    new WeakReference<>(null),
                                    rect,
                                    true
                                );
                            }
                        }
                    }
                );
            }
        } catch (Exception e) {
            Logger.error("failed to find Current Hybrid Description " + e.getMessage());
        }
    }

    /**
     * Replaces description with a fresh wrapper around the bridged element, tagged with the
     * current activity's class name (when there is one) and the current screen from SdkCore.
     */
    public void setCurrentElement(ElementDescription targetInfo, boolean isForward) {
        Activity activeActivity = ActivityTracker.getInstance().getCurrentActivity();
        description = new WMElementDescription();
        description.setWebElemDesc(targetInfo);
        if (activeActivity != null) {
            description.setActivityName(
                activeActivity.getClass().getCanonicalName()
            );
        }

        description.setScreen(SdkCore.getInstance().getCurrentView());
        // A backward result marks this level as the last one, so canAdvance stops further steps.
        if (!isForward) {
            stopIndex = index;
        }
    }

    /**
     * Starts a new selection: clears the level, cap and cache first, so that no level from an
     * earlier pick is reused.
     */
    public void startAt(
        WeakReference<View> anchorRef,
        int x,
        int y,
        boolean shouldNotify
    ) {
        this.anchorRef = anchorRef;

        index = 0;
        stopIndex = -1;
        elements.clear();

        try {
            View view = anchorRef.get();

            if (view != null && ElementBridge.getInstance().isRenderableView(view)) {
                // The bridge expects coordinates inside the view, so the window position is
                // subtracted: a tap at x 300 on a view whose left edge is at 100 becomes 200.
                int[] location = ViewLocation.getLocationInWindow(view);

                ElementBridge.getInstance().findElementAtPoint(
                    x - location[0],
                    y - location[1],
                    view,
                    new ElementBridge.ElementCallback() {
                        @Override
                        public void onFailure() {
                            listener.onDone();
                        }

                        @Override
                        public void onSuccess(ElementDescription targetInfo) {
                            setCurrentElement(targetInfo, true);
                            // Without notification nothing is cached and index goes back to 0, but
                            // the description is still set and the listener gets shouldNotify as
                            // its flag.
                            if(shouldNotify) {
                                elements.add(targetInfo);
                            } else {
                                index = 0;
                                elements.clear();
                            }
                            RectF rect = targetInfo.getFrame();
                            listener.onElementFocused(
                                new WeakReference<>(null),
                                rect,
                                shouldNotify
                            );
                        }
                    }
                );
            } else {
                // A native or already collected anchor is reported as is, with no rect and no
                // description; stopIndex becomes 0 when the view has no View parent.
                boolean canAdvance = view != null
                    && view.getParent() instanceof View;

                if (!canAdvance) {
                    stopIndex = index;
                }
                
                listener.onElementFocused(this.anchorRef, null, shouldNotify);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public WMElementDescription getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public View getCurrentView() {
        return resolveView(false);
    }

    /**
     * True while no cap is set or index is below it.
     */
    public boolean canAdvance() {
        return stopIndex == -1
                || index < stopIndex;
    }

    /**
     * Rebuilds description from the view at the current level. It fails when the anchor is gone,
     * or when a renderable anchor has no bridged element chosen yet.
     */
    public boolean refreshDescription() {
        if (anchorRef == null
                || anchorRef.get() == null
                || (ElementBridge.getInstance().isRenderableView(anchorRef.get()) && description == null)) {
            return false;
        }

        View view = resolveView(false);
        if (view == null) {
            return false;
        }

        try {
            ElementDescription element = null;
            // The bridged element is carried over to the rebuilt description only when the
            // resolved view is renderable; for native views the new node stands alone.
            if (description != null && ElementBridge.getInstance().isRenderableView(view)) {
                element = description.getWebElemDesc();
            }

            WMElementDescription updated =
                    ViewNodeBuilder.createViewNode(view, true);

            description = updated;
            if (description != null && element != null) {
                description.setWebElemDesc(element);
            }

            return true;
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
    }

    /**
     * The branch follows description: a description holding a bridged element moves through the
     * element cache, while any other description moves by parent links.
     */
    public void previous() {
        index--;

        if (description != null && description.hasWebElemDesc()) {
            notifyCurrent();
        } else {
            resolveView(true);
        }
    }

    public void next() {
        index++;

        if (description != null && description.hasWebElemDesc()) {
            notifyCurrent();
        } else {
            resolveView(true);
        }
    }

    /**
     * Returns the holder to its constructed state; the listener and the list object stay.
     */
    public void reset() {
        anchorRef = null;
        description = null;
        index = 0;
        stopIndex = -1;
        elements.clear();
    }

    /**
     * select and the methods after it are other names: select is startAt, selectParent is next,
     * selectChild is previous, getLevel is getIndex, hasParent is canAdvance, getView is
     * getCurrentView and getElement is getDescription.
     */
    public void select(WeakReference<View> anchorRef, int x, int y, boolean shouldNotify) {
        startAt(anchorRef, x, y, shouldNotify);
    }

    public void selectParent() {
        next();
    }

    public void selectChild() {
        previous();
    }

    public int getLevel() {
        return getIndex();
    }

    public boolean hasParent() {
        return canAdvance();
    }

    public View getView() {
        return getCurrentView();
    }

    public WMElementDescription getElement() {
        return getDescription();
    }

    public boolean hasResult() {
        return getDescription() != null;
    }
}
