/*
 * Tracks whether configured UI elements exist and are visible on the current page, with one
 * ElementState per string key. applyStates creates or updates states from JSON and then reapplies
 * the last URL. That step narrows the states down to activeStates in the background and starts a
 * one-second polling loop on its own worker thread. Each poll locates native elements through
 * ViewFinder in the current activity and hands web elements to ElementBridge. The bridge callbacks
 * onValueChanged and onCountsUpdated later set the same exists, visible and pendingHide flags.
 * reportedKeys holds web elements whose description has arrived; it is cleared on URL changes and
 * bridge reloads so those elements get tracked again.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import promo.ElementState;
import app.promo.TaskExecutors;
import app.promo.ViewTarget;
import app.promo.ViewUtils2;
import app.promo.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ElementStateManager implements EventBus.BusListener, ElementBridge.InputListener, ElementBridge.PageObserver {
    /**
     * Volatile so the double-checked locking in getInstance only ever sees a fully constructed
     * instance.
     */
    public static volatile ElementStateManager instance;
    public final int capacity = 1000;
    public static final Object lock = new Object();
    /**
     * Every known element state. activeStates is the subset for the current page, replaced in one
     * assignment by applyUrl.
     */
    public final ConcurrentHashMap<String, ElementState> states;
    public ConcurrentHashMap<String, ElementState> activeStates;
    public final Set<String> reportedKeys;
    /**
     * Set by the bridge-loaded broadcast; lets syncStates track web elements even before
     * ElementBridge reports itself ready.
     */
    public boolean bridgeLoaded = false;
    public final WorkerThread scheduler;

    /**
     * Prevents a second polling loop from starting; stop clears it so the running loop stops
     * re-posting.
     */
    public boolean refreshScheduled = false;
    public Runnable refreshTask;
    /**
     * URL last applied; applyUrl sets it only once its background work has finished.
     */
    public String pendingUrl;

    /**
     * Stops the previous instance's worker before replacing it, so the old polling loop ends.
     */
    public static void initInstance() {
        if (instance != null) {
            instance.stop();
        }
        instance = new ElementStateManager();
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public static ElementStateManager getInstance() {
        ElementStateManager result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null)
                    instance = result = new ElementStateManager();
            }
        }
        return result;
    }

    public ElementStateManager() {
        states = new ConcurrentHashMap<>();
        activeStates = new ConcurrentHashMap<>();
        // Read and written from the poll thread, the parallel executors and the main thread.
        reportedKeys = ConcurrentHashMap.newKeySet();

        // Registers for the bridge-loaded key, which onBroadcast handles.
        EventBus.getInstance().register(this, "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        scheduler = new WorkerThread("WMElementStateManager");
    }

    /**
     * Each run syncs and then re-posts itself 1000 ms later, for as long as stop hasn't cleared
     * the flag or the task.
     */
    public final void scheduleRefresh() {
        if (!refreshScheduled) {
            refreshScheduled = true;
            int interval = 1000;
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    syncStates();
                    if (refreshScheduled && refreshTask != null) {
                        scheduler.postDelayed(refreshTask, interval);
                    }
                }
            };
            scheduler.postDelayed(refreshTask, interval);
        }
    }

    public void stop() {
        refreshScheduled = false;
        if (scheduler != null) {
            scheduler.quit();
        }
        refreshTask = null;
    }

    /**
     * Returns at once when there are no active states. A web element is sent to the bridge on each
     * poll until its key is reported, and only when the bridge is loaded or ready or the state is
     * forced; onSuccess stores the description and marks the key reported. A native element is
     * searched for in the current activity: a visible view means visible and existing, a found but
     * hidden view means existing only, and no view means neither. A displayed state that loses
     * visibility gets pendingHide.
     */
    public final void syncStates() {
        if (!hasActiveStates()) {
            return;
        }

        ElementState state;
        ElementState cachedState;
        ViewTarget target;
        try {
            for (String cacheKey : activeStates.keySet()) {
                String key = cacheKey;
                cachedState = activeStates.get(key);
                if (cachedState == null || cachedState.isWebElement()) {
                    if (!reportedKeys.contains(key) && cachedState != null && (
                            bridgeLoaded
                                    || ElementBridge.getInstance().isBridgeReady()
                                    || cachedState.isForced())) {

                        // The interactive flag is read from states, not from activeStates.
                        ElementBridge.getInstance().trackElement(key,
                                cachedState.getElement(),
                                states.get(key) != null
                                        && states.get(key).isInteractive(),
                                new ElementBridge.ElementCallback() {
                                    @Override
                                    public void onSuccess(@NonNull ElementDescription description) {
                                        ElementState state = states.get(key);
                                        if (state != null && state.getInfo() != null) {
                                            state.getInfo().setDescription(description);
                                            reportedKeys.add(key);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                }, ElementStateManager.this);
                    }
                } else {
                    state = states.get(key);

                    if (activeStates.get(key) != null && state != null) {
                        WeakReference<Activity> activity = new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity());
                        target = ViewFinder.locateElement(activity, activeStates.get(key).getElement(), false, true);

                        if (target != null && target.isVisible()) {
                            state.setVisible(true);
                            state.setExists(true);
                        } else if (target != null && target.getView() != null) {
                            state.setExists(true);
                            state.setVisible(false);

                            if (state.isDisplayed()) {
                                state.setPendingHide(true);
                            }
                        } else {
                            if (state.isDisplayed()) {
                                state.setPendingHide(true);
                            }
                            state.setVisible(false);
                            state.setExists(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends only this pass; the loop re-posts after syncStates returns, so the
            // next poll tries again.
            SdkLog.error(e.toString());
        }
    }

    @Override
    public void onEvent(String key) {
    }

    /**
     * Code 0 makes the element visible. Code 4 hides it but keeps it existing. Any other code
     * marks it gone and removes it from reportedKeys so the next poll tracks it again. In both
     * hiding cases a displayed state also gets pendingHide, and unknown keys are ignored.
     */
    @Override
    public void onValueChanged(String key, @NonNull Integer state) {
        ElementState targetState = states.get(key);
        if (targetState != null) {
            targetState.setExists(true);

            if (state == 0) {
                targetState.setVisible(true);
            } else if (state == 4) { //hidden
                if (targetState.isDisplayed()) {
                    targetState.setPendingHide(true);
                }
                targetState.setVisible(false);
            } else {
                reportedKeys.remove(key);
                if (targetState.isDisplayed()) {
                    targetState.setPendingHide(true);
                }
                targetState.setVisible(false);
                targetState.setExists(false);
            }
        }
    }

    /**
     * The reset runs on a parallel executor; null or unknown keys are ignored.
     */
    @Override
    public void onValueCleared(String key) {
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (key != null) {
                    ElementState state = states.get(key);
                    if (state != null) {
                        resetState(state);
                    }
                }
            }
        });
    }

    /**
     * Uses the same code mapping as onValueChanged, run on a parallel executor and applied only to
     * keys already in reportedKeys.
     */
    @Override
    public void onCountsUpdated(@NonNull HashMap<String, Integer> counts) {
        if (counts == null) {
            return;
        }
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (String key1 : counts.keySet()) {
                    if (reportedKeys.contains(key1) && counts.get(key1) != null) {
                        Integer numberOfMatches = counts.get(key1);
                        if (numberOfMatches == null) {
                            numberOfMatches = -1;
                        }
                        ElementState state = states.get(key1);
                        if (state == null) {
                            continue;
                        }
                        if (numberOfMatches == 0) {
                            state.setVisible(true);
                            state.setExists(true);
                        } else if (numberOfMatches == 4) {
                            state.setExists(true);

                            if (state.isDisplayed()) {
                                state.setPendingHide(true);
                            }
                            state.setVisible(false);
                        } else {
                            reportedKeys.remove(key1);
                            if (state.isDisplayed()) {
                                state.setPendingHide(true);
                            }
                            state.setVisible(false);
                            state.setExists(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onReset() {
    }

    /**
     * On bridge load it subscribes as observer, then clears reportedKeys so every web element is
     * tracked again on the next poll.
     */
    @Override
    public void onBroadcast(String key, Bundle data) {
        if (key.equals("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED")) {
            ElementBridge.getInstance().addObserver(this);
            bridgeLoaded = true;
            reportedKeys.clear();
        }
    }

    /**
     * Returns the first interactive active state whose located view is visible and matches the
     * interacted view directly or through isDescendant. It returns null as soon as the interacted
     * view has been collected, or when nothing matches. Matches are checked in map iteration
     * order, so with overlapping elements the winner isn't fixed.
     */
    public final ElementState findStateForView(@NonNull final WeakReference<View> interactedView) {
        for (ElementState state : activeStates.values()) {
            if (interactedView.get() == null) {
                return null;
            }

            if (!state.isInteractive()) {
                continue;
            }

            WeakReference<Activity> activity = new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity());
            ViewTarget target = ViewFinder.locateElement(activity, state.getElement(), false, true);
            if (target != null && target.isVisible()
                    && target.getView() != null
                    && interactedView.get() != null) {
                if (target.getView().equals(interactedView.get())
                        || ViewUtils2.isDescendant(
                        new WeakReference<>(target.getView()),
                        interactedView)) {
                    return state;
                }
            }
        }

        return null;
    }


    /**
     * Resets the state that matches the {@param interactedView}, either directly or because the
     * interacted view is a descendant of the state's view.
     *
     * @param interactedView
     */
    public void onViewInteracted(@NonNull final WeakReference<View> interactedView) {
        if (!hasActiveStates()) {
            return;
        }
        if (interactedView.get() != null) {
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Views the bridge reports as renderable are skipped; for any other view
                        // the matching state, if one exists, is reset.
                        if (!ElementBridge.getInstance().isRenderableView(interactedView.get())) {
                            ElementState state = findStateForView(interactedView);
                            resetState(state);
                        }

                    } catch (Exception e) {
                        SdkLog.error("updateStateForInteractedView() exception at: %s", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Null-safe; after reset the state is flagged as updating.
     */
    public final void resetState(@Nullable ElementState state) {
        if (state != null) {
            state.reset();
            state.setUpdating(true);
        }
    }

    public void applyState(@Nullable List<String> visibleElements, @Nullable JSONObject data) {
        applyStates(visibleElements, data);
    }

    /**
     * Synchronized so concurrent JSON updates don't interleave. A new key gets a state only when
     * its value is a JSON object, while an existing state is updated even with null. Visibility is
     * true only when the key appears in visibleElements.
     */
    public synchronized void applyStates(@Nullable List<String> visibleElements, @Nullable JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            boolean isVisible;
            JSONObject json;
            Promotion element;
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                json = data.optJSONObject(key);

                ElementState state = states.get(key);
                if (state == null) {
                    if (json != null) {
                        isVisible = visibleElements != null && visibleElements.contains(key);
                        element = new Promotion(json);
                        states.put(key, new ElementState(element, isVisible));
                    }
                } else {
                    isVisible = visibleElements != null && visibleElements.contains(key);
                    state.update(json, isVisible);
                }
            }

            // pendingUrl is cleared first so applyUrl's same-URL check passes. The last URL is
            // then applied again against the new states: after an update while on "home", "home"
            // is reapplied rather than ignored.
            String url = pendingUrl;
            pendingUrl = null;

            applyUrl(url);

            if (!refreshScheduled) {
                scheduleRefresh();
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    public ElementState getState(String key) {
        return states.get(key);
    }


    /**
     * The work runs on a parallel executor and pendingUrl changes only at the end, so a repeated
     * call for the same URL made before then is not filtered out.
     */
    public void applyUrl(@Nullable final String newUrl) {
        if (newUrl == null || newUrl.equals(pendingUrl)) {
            //Ignore when no value is being pass or url are the same
            return;
        }

        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    reportedKeys.clear();

                    // The previous active set is kept to find states the new URL drops; if there
                    // are no states at all, activeStates stays as it was.
                    ConcurrentHashMap<String, ElementState> collection = activeStates;
                    if (states.size() > 0) {
                        activeStates = collectStatesFor(newUrl);
                    }

                    ElementState state;
                    for (String key : collection.keySet()) {
                        state = states.get(key);
                        if (state != null && !activeStates.containsKey(key)) {
                            //The state no longer applies to the current URL
                            if (state.isDisplayed()) {
                                state.setVisible(false);
                                state.setPendingHide(true);
                            }
                            state.setExists(false);
                        }
                    }

                    pendingUrl = newUrl;
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        });
    }

    public final boolean hasActiveStates() {
        return activeStates.size() > 0;
    }

    /**
     * Builds a fresh map so the caller can swap activeStates in one assignment; states without
     * info are skipped.
     */
    public final ConcurrentHashMap<String, ElementState> collectStatesFor(String screen) {
        ConcurrentHashMap<String, ElementState> candidates = new ConcurrentHashMap<>();
        String pageScreen;
        for (String key : states.keySet()) {
            ElementState state = states.get(key);
            if (state == null || state.getInfo() == null) {
                continue;
            }
            pageScreen = state.getInfo().getScreen();

            //Keep always-active elements, elements of this screen and elements with no screen data
            if ((state.getElement().getSettings() != null && state.getElement().getSettings().isAlwaysActive())
                    || (pageScreen != null && pageScreen.equals(screen))
                    || TextUtils.isEmpty(pageScreen)) {
                candidates.put(key, state);
            }
        }

        return candidates;
    }
}
