/*
 * Tracks Compose layout nodes for two kinds of clients and polls them once a second on a worker
 * thread. Player elements sit in trackedElements, and their state listeners hear bound changes.
 * Segmentation elements sit in segmentedElements, and their visibility listeners hear VISIBLE,
 * INVISIBLE or GONE. Registration runs on a serial executor: it locates the node, stores a
 * TrackedElement and starts the poll if it is not running. Segmentation elements flagged isSquad
 * also get their screen rect cached, and the tracker listens for touches so that a press inside a
 * cached rect reaches the interaction listeners. The monitor of trackedElements guards both maps
 * and the worker fields.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.LayoutNode;

import app.promo.ElementSelector;
import app.promo.TextExtractor;
import app.promo.ViewTarget;
import app.promo.TaskExecutors;
import app.promo.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ViewElementTracker implements TouchDispatcher.TouchListener {
    /**
     * Enable changes are ignored; the touch subscription is managed through addListener and
     * removeListener instead.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
    }

    /**
     * Holds a tracked element and notifies its listeners about bounds and visibility changes
     */
    public static class TrackedElement {
        /**
         * Holds the last reported View constant (0 VISIBLE, 4 INVISIBLE, 8 GONE), or null before
         * any report, so each state is announced only on a transition.
         */
        public Integer lastVisibility = null;
        public final LayoutNode baseNode;
        public final ArrayList<ElementBridge.ElementListener> stateListeners = new ArrayList<>();
        public final ArrayList<ElementBridge.InputListener> visibilityListeners = new ArrayList<>();
        public Rect bounds;
        /**
         * This is the node found by findBringIntoViewParent, and its bounds serve as the area for
         * the outside-parent tests. When it is null, those tests are skipped.
         */
        public final LayoutNode initialBounds;
        public String elementId;
        public final ElementSelector segment;


        public TrackedElement(String elementId, LayoutNode baseNode, ElementSelector segment) {
            this.baseNode = baseNode;
            this.elementId = elementId;
            this.segment = segment;
            // The bounds may be null when the node cannot be measured yet.
            bounds = TextExtractor.getBoundsRect(baseNode);
            initialBounds = TextExtractor.findBringIntoViewParent(baseNode);
        }

        /**
         * Refreshes the bounds and notifies the state listeners when they change
         */
        public void refreshBounds() {
            try {
                Rect newBounds = TextExtractor.getBoundsRect(baseNode);
                // If either the old or the new bounds are missing, every listener gets
                // onFocusChanged(false) on every poll. The stored bounds are only filled in when
                // they are missing, so this repeats until the node is measurable again.
                if (newBounds != null && bounds != null) {
                    if (!bounds.equals(newBounds)) {
                        bounds = newBounds;
                        // notify listeners about the state change
                        for (ElementBridge.ElementListener listener : stateListeners) {
                            // Compose Rect edges are copied into an Android RectF for the
                            // listeners, together with the selector.
                            listener.onInputValue(new ElementDescription(new RectF(newBounds.getLeft(), newBounds.getTop(), newBounds.getRight(), newBounds.getBottom()), segment));
                        }
                        if (initialBounds != null) {
                            Rect parentBounds = TextExtractor.getBoundsRect(initialBounds);
                            // The element counts as outside only if it lies wholly beyond one
                            // parent edge. With a parent spanning x 0..100, an element whose left
                            // edge is 120 is outside. Because the comparisons are strict, an
                            // element whose right edge equals the parent's left edge still counts
                            // as inside.
                            if (parentBounds != null && ((newBounds.getRight() < parentBounds.getLeft()) || (newBounds.getBottom() < parentBounds.getTop()) || (newBounds.getLeft() > parentBounds.getRight()) || (newBounds.getTop() > parentBounds.getBottom())))
                                for (ElementBridge.ElementListener listener : stateListeners) {
                                    listener.onFocusChanged(false);
                                }
                        }
                    }
                } else {
                    if (bounds == null) bounds = newBounds;
                    for (ElementBridge.ElementListener listener : stateListeners) {
                        listener.onFocusChanged(false);
                    }
                }

            } catch (Exception e) {
                SdkLog.error("something went wrong with the checking " + e.getMessage());
            }
        }

        public void addVisibilityListener(ElementBridge.InputListener listener) {
            // Listeners are compared with equals, so registering the same listener twice has no
            // effect.
            if (visibilityListeners.contains(listener)) return;
            visibilityListeners.add(listener);
        }

        public void addStateListener(ElementBridge.ElementListener listener) {
            if (stateListeners.contains(listener)) return;
            stateListeners.add(listener);
        }

        public void removeStateListener(ElementBridge.ElementListener listeners) {
            stateListeners.remove(listeners);
        }

        /**
         * Reports visibility changes to the listeners; returns true once the element is gone
         */
        public boolean checkVisibility() {
            try {
                Rect parentBounds;
                Rect newBounds = TextExtractor.getBoundsRect(baseNode);
                // Visibility is only re-evaluated when the bounds have moved. Unchanged bounds
                // produce a single VISIBLE report, the first time, while lastVisibility is still
                // null.
                if (newBounds != null && bounds != null) {
                    if (!bounds.equals(newBounds)) {
                        // update bounds
                        bounds = newBounds;
                        // Without a parent node, the moved bounds are stored but no visibility
                        // report is made.
                        if (initialBounds != null) {
                            parentBounds = TextExtractor.getBoundsRect(initialBounds);
                            // check whether the element lies outside its parent's bounds
                            if (parentBounds != null) {
                                if ((newBounds.getRight() < parentBounds.getLeft()) || (newBounds.getBottom() < parentBounds.getTop()) || (newBounds.getLeft() > parentBounds.getRight()) || (newBounds.getTop() > parentBounds.getBottom())) {
                                    // Only a transition fires. Going from 0 to 4 notifies once,
                                    // and later ticks that are still outside the parent stay
                                    // silent.
                                    if (lastVisibility == null || lastVisibility != 4) {
                                        lastVisibility = 4;
                                        for (ElementBridge.InputListener listener : visibilityListeners) {
                                            listener.onValueChanged(elementId, View.INVISIBLE);
                                        }
                                    }
                                } else {
                                    if (lastVisibility == null || lastVisibility != 0) {
                                        lastVisibility = 0;
                                        for (ElementBridge.InputListener listener : visibilityListeners) {
                                            listener.onValueChanged(elementId, View.VISIBLE);
                                        }
                                    }

                                }
                            }
                        }
                    } else if (lastVisibility == null){
                        lastVisibility = 0;
                        for (ElementBridge.InputListener listener : visibilityListeners) {
                            listener.onValueChanged(elementId, View.VISIBLE);
                        }
                    }
                } else {
                    // A stored bounds of null also lands here, because this method never fills it
                    // in. True is returned only on the tick that first turns the element GONE.
                    if (lastVisibility == null || lastVisibility != 8){
                        lastVisibility = 8;
                        for (ElementBridge.InputListener listener : visibilityListeners) {
                            listener.onValueChanged(elementId, View.GONE);
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                SdkLog.error("something went wrong with the checking " + e.getMessage());
            }
            // False tells the poll to keep this element.
            return false;
        }

        public int getListenerCount() {
            // Only state listeners are counted, so visibility listeners do not keep an element in
            // trackedElements.
            return stateListeners.size();
        }
    }

    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * tracker.
     */
    public static volatile ViewElementTracker instance;
    public static final Object instanceLock = new Object();
    public final HashMap<String, TrackedElement> trackedElements = new HashMap<>();
    public final HashMap<String, TrackedElement> segmentedElements = new HashMap<>();
    /**
     * This list is shared across all segmentation elements, so every listener hears a touch on any
     * cached element.
     */
    public final ArrayList<ElementBridge.InputListener> interactionListeners = new ArrayList<>();
    public final int maxElements = 1000;
    public WorkerThread workerHandler = null;
    public Runnable workerTask = null;
    /**
     * A concurrent map is needed because touch checks read it on a parallel executor while the
     * poll writes it.
     */
    public final ConcurrentHashMap<String, RectF> rectCache = new ConcurrentHashMap<>();
    /**
     * This flag is set under the trackedElements lock by the register paths and cleared by
     * untrackElement, so the worker is started only once.
     */
    public boolean workerRunning = false;


    public static ViewElementTracker getInstance() {
        ViewElementTracker currentInstance = instance;
        if (currentInstance == null) {
            synchronized (instanceLock) {
                currentInstance = instance;
                if (currentInstance == null) {
                    instance = currentInstance = new ViewElementTracker();
                }
            }
        }
        return currentInstance;
    }

    public ViewElementTracker() {
    }

    /**
     * This may return null before getInstance has run. Otherwise it is the same object that gets
     * registered with or removed from the TouchDispatcher.
     */
    public static ViewElementTracker peekInstance() {
        return instance;
    }

    private TrackedElement getSegmentedElement(String elementId) {
        // The lock is taken on trackedElements even though segmentedElements is read, since that
        // single monitor guards both maps.
        synchronized (trackedElements) {
            return segmentedElements.get(elementId);
        }
    }

    public void trackElementForSegmentation(String elementId, Promotion promotion, boolean isSquad, ElementBridge.ElementCallback callback, ElementBridge.InputListener listener) {
        // An id that is already tracked skips the lookup. The stored description is reported only
        // when the promotion has data, and the method returns either way.
        if (getSegmentedElement(elementId) != null) {
            if (promotion.getData() != null)
                callback.onSuccess(promotion.getData().getWebElemDesc());
                return;
            }
        // The serial executor applies registrations in the order they were submitted.
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewTarget target = ViewFinder.locateElement(new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()), promotion, false, false);
                    if (target != null && target.getView() != null) {
                        WMElementDescription data = promotion.getData();
                        if (data != null) {
                            ElementDescription description = data.getWebElemDesc();
                            if (description != null) {
                                ElementSelector elemDesc = description.getCompElemDesc();
                                if (elemDesc != null) {
                                    LayoutNode node = ComposeViewFinder.findComposeNode(target.getView(), elemDesc, false);
                                    if (node != null) {
                                        Rect bounds = TextExtractor.getBoundsRect(node);
                                        if (bounds != null) {
                                            RectF newBounds = new RectF();
                                            newBounds.set(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom());
                                            // The frame is written into the description before the
                                            // callback runs, so the caller receives the current
                                            // screen rect.
                                            description.setFrame(newBounds);
                                            synchronized (trackedElements) {
                                            // A new tracker replaces any earlier segmentation
                                            // entry for the same id.
                                            TrackedElement composeTracker = new TrackedElement(elementId, node, elemDesc);
                                            segmentedElements.put(elementId, composeTracker);
                                            // For isSquad elements, the rect is cached so that
                                            // touches can be tested against it, and the tracker
                                            // subscribes to touch events.
                                            if(isSquad){
                                                rectCache.put(elementId, description.getFrame());
                                                TouchDispatcher.getInstance().addListener(ViewElementTracker.peekInstance());
                                            }
                                            composeTracker.addVisibilityListener(listener);
                                            if (!interactionListeners.contains(listener))
                                                interactionListeners.add(listener);
                                            if (!workerRunning) {
                                                workerRunning = true;
                                                startWorkerThread();
                                            }
                                            }
                                            // The callback runs outside the lock, and it is
                                            // reached only if every lookup step succeeded.
                                            // Otherwise the caller hears nothing.
                                            callback.onSuccess(description);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error("failed to trackElementForSegmentation " + e.getMessage());
                }
            }
        });
    }

    public void trackElementForWTPlayer(String elementId, View view, ElementDescription description, ElementBridge.ElementListener listener) {
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    ElementSelector elemDesc = description.getCompElemDesc();
                    if (elemDesc != null) {
                        LayoutNode node = ComposeViewFinder.findComposeNode(view, elemDesc, true);
                        if (node != null) {
                            synchronized (trackedElements) {
                            // An existing tracker for the id is reused, so several player
                            // listeners can share one node.
                            TrackedElement composeTracker = trackedElements.get(elementId);
                            if (composeTracker == null) {
                                composeTracker = new TrackedElement(elementId, node, elemDesc);
                                trackedElements.put(elementId, composeTracker);
                            }

                            composeTracker.addStateListener(listener);

                            if (!workerRunning) {
                                workerRunning = true;
                                startWorkerThread();
                            }
                            }
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error("failed to trackElementForWTPlayer " + e.getMessage());
                }
            }
        });
    }

    // Polls the tracked elements once a second on a worker thread
    public final void startWorkerThread() {
        if (workerHandler == null) {
            workerHandler = new WorkerThread("WMComposeViewElementTracker");
        }
        // The task is created once. A second call while it exists posts nothing, so only one tick
        // chain runs.
        if (workerTask == null) {
            workerTask = new Runnable() {

                public void run() {
                    try {
                        synchronized (trackedElements) {
                        // Player elements are refreshed first, then segmentation elements are
                        // checked, all within one lock hold.
                        for (TrackedElement tracker : trackedElements.values()) {
                            tracker.refreshBounds();
                        }
                        for (TrackedElement tracker : segmentedElements.values()) {
                            if (tracker.checkVisibility()) {
                                rectCache.remove(tracker.elementId);
                                // Once the last cached rect is gone, the tracker stops listening
                                // for touches.
                                if(rectCache.isEmpty()) {
                                    TouchDispatcher.getInstance().removeListener(ViewElementTracker.peekInstance());
                                }
                                segmentedElements.remove(tracker.elementId);
                                // Leaving the loop right after removing from the map avoids
                                // continuing to iterate over values that have just changed. As a
                                // result, at most one GONE element is dropped per tick, and any
                                // others are dropped on later ticks.
                                break;
                            } else {
                                // Cached rects for isSquad elements are rebuilt from the latest
                                // bounds, so touch tests use the current position.
                                if (rectCache.containsKey(tracker.elementId)) {
                                    if (tracker.bounds != null) {
                                        RectF rect = new RectF();
                                        rect.set(tracker.bounds.getLeft(), tracker.bounds.getTop(), tracker.bounds.getRight(), tracker.bounds.getBottom());
                                        rectCache.put(tracker.elementId, rect);
                                    }
                                }
                            }
                        }
                        }
                    } catch (Exception e) {
                        SdkLog.error("something went wrong with startWorkerThread " + e.getMessage());
                    } finally {
                        // Every tick, a failed one too, schedules the next, as workerRunning stays set.
                        synchronized (trackedElements) {
                            // After untrackElement clears workerTask, a tick that is still running
                            // sees a different task and stops rescheduling.
                            if (workerTask == this)
                                workerHandler.postDelayed(workerTask, 1000);
                        }
                    }
                }
            };
            // The first tick runs at once, and each later tick follows one second after the
            // previous one.
            workerHandler.post(workerTask);
        }
    }

    public void untrackElement(String elementId, ElementBridge.ElementListener listener) {
        try {
            synchronized (trackedElements) {
            TrackedElement tracker = trackedElements.get(elementId);
            if (tracker != null) {
                tracker.removeStateListener(listener);
                // The element leaves trackedElements only when its last state listener is removed.
                if (tracker.getListenerCount() == 0) {
                    trackedElements.remove(elementId);
                }
            }

            // Stop worker thread when no more tracked elements
            if (trackedElements.size() == 0 && segmentedElements.size() == 0) {
                workerRunning = false;
                // Quitting the thread and clearing the fields lets the next registration build a
                // new thread and task.
                workerHandler.quit();
                workerHandler = null;
                workerTask = null;
            }
            }
        } catch (Exception e){
            SdkLog.error("failed to unTrackElement");
        }


    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only the initial press of a gesture is tested; moves and releases are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            checkInteractedViews(event.getX(), event.getY());
    }

    public void checkInteractedViews(final float x, final float y) {
        // With no cached rects, the tracker unsubscribes itself and does no work.
        if (rectCache.isEmpty()){
            TouchDispatcher.getInstance().removeListener(this);
            return;
        }
        // Hit testing runs on a parallel executor off the touch-delivery thread, using the
        // captured coordinates.
        TaskExecutors.executeParallel(new Runnable() {
        @Override
        public void run() {
            try {
                for (String element : rectCache.keySet()) {
                    RectF viewRect = rectCache.get(element);
                    // RectF.contains treats the left and top edges as inside and the right and
                    // bottom edges as outside. For a rect (0,0,100,50), a touch at (100,10)
                    // misses.
                    if (viewRect != null && viewRect.contains(x, y)) {
                        for (ElementBridge.InputListener listener : interactionListeners)
                            listener.onValueCleared(element);
                    }
                }
            } catch (Exception e) {
                SdkLog.error("updateStateForInteractedView() exception at: %s", e.getMessage());
            }
        }
    });
    }
}
