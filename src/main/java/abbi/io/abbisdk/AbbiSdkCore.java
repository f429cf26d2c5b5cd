/*
 * Keeps one shared record of which screen path the app is on and reports analytics events about it
 * to a stats endpoint, along with a few configuration and content requests. Screen changes arrive
 * through setCurrentView, sendViewTransition, the list and tab variants and the web-bridge
 * callbacks. Each of these stores the old path in lastView, updates viewState, then calls
 * notifyViewTransition, which counts the new path, sends a view_transition event and restarts the
 * per-view timer. Every event goes through dispatchEvent, which checks the tracking flag and the
 * excluded-type list, builds a session body, posts it, and on failure hands the body to the
 * offline store. Stored batches are re-posted one after another when a data-fetched bus message
 * arrives, and the offline store exists only after updateViewLimits has run.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.promo.TaskExecutors;
import app.promo.FlowStateHolder;
import app.promo.HttpCallback;
import app.promo.OfflineEventStore;
import app.promo.ScreenPathTracker;
import app.promo.SdkDataManager;
import app.promo.ViewUtils2;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core of the SDK: tracks the current view and reports events to the server.
 */


public class AbbiSdkCore implements ElementBridge.PageObserver, EventBus.BusListener {


    /**
     * Holds whether a screen change is pending; setScreenChanged flips it and broadcasts only when
     * it goes from false to true.
     */
    public final AtomicBoolean screenChangeFlag = new AtomicBoolean(false);
    /**
     * Volatile so that the double-checked lock in getInstance gives other threads a fully built
     * object.
     */
    public static volatile AbbiSdkCore instance = null;
    public static final Object instanceLock = new Object();

    /**
     * Gate for dispatchEvent. While it is false, dispatchEvent sends no event and makes no
     * follow-up users call. It starts false, so nothing is reported from there until
     * setEnabled(true) is called.
     */
    public boolean tracking = false;
    public Environment eventManager;
    /**
     * Number of times each screen path has been entered, keyed by the path from
     * viewState.buildPath(); hasBeenShown reads it.
     */
    public HashMap<String, Integer> viewCounts;
    /**
     * Null until updateViewLimits runs; every use checks for null, so failed sends are not kept
     * before that call.
     */
    public OfflineEventStore eventStore;

    public ScreenPathTracker viewState;

    /**
     * Path sent as from_view; it changes only when notifyViewTransition sees a real change, or in
     * onReset.
     */
    public String previousView;
    /**
     * Path taken just before viewState is changed, so that notifyViewTransition can tell whether
     * the built path actually moved.
     */
    public String lastView;
    /**
     * Sent as views_cnt with each event; init and startSession set it to zero.
     */
    public int  viewsCount;

    /**
     * Counts consecutive failed re-posts of a stored batch in postEvents; it goes back to zero
     * after any successful post.
     */
    public int retryCount;

    /**
     * Creates the shared instance on first use; the constructor runs init, which also registers
     * the object on the event bus.
     */
    public static AbbiSdkCore getInstance() {

        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AbbiSdkCore();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the instance and builds a new one straight away. Holders of the old reference keep
     * using the old object, but it is taken off the bus first, so only the current instance acts
     * on bus events.
     */
    public static void reset() {
        // The old object is taken off the bus before the reference is dropped, so it does not
        // handle the two subscribed actions alongside the new one.
        if (instance != null) EventBus.getInstance().unregister(instance);
        instance = null;
        // Builds the replacement at once, so instance is not left null and a fresh object is
        // already registered on the bus.
        getInstance();
    }

    public AbbiSdkCore() {
        init();
    }

    public Environment getEventManager() {
        return eventManager;
    }

    /**
     * The value string goes into the type field of a posted event and is what the excluded-keys
     * list is matched against. For USERS it is also the last segment of the users URL.
     */
    public enum EventType {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        USERS("users"),
        OB_ITM_COMPLETED("ob_itm_completed");

        public final String value;

        /**
         * Returns a new array on each call, so a caller may change it without affecting the enum.
         */
        public static EventType[] allTypes() {
            return new EventType[] {
                    SESSION_STARTED,
                    SESSION_STOPPED,
                    APP_ENTERED_FG,
                    APP_ENTERED_BG,
                    PROMO_IMP,
                    PROMO_CLK,
                    STEP_IMP,
                    STEP_CLK,
                    GOAL,
                    VIEW_TRANSITION,
                    USERS,
                    OB_ITM_COMPLETED
            };
        }

        EventType(String typeValue) {
            this.value = typeValue;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Follows the same path as trackEvent: both only call dispatchEvent, so both are subject to
     * its tracking and exclusion checks.
     */
    public void onTrackEvent(EventType type, JSONObject data) {
        dispatchEvent(type, data);
    }

    /**
     * Posts the session's user attributes to the stats users endpoint. The body comes from
     * buildUsersBody applied to the session JSON. If that returns null, or USERS is in the
     * excluded-keys list, nothing is sent and the callback is never called. Unlike dispatchEvent,
     * this method does not check the tracking flag.
     */
    public void sendUsers(final HttpCallback callback) {

        JSONObject body = AppSession.getInstance().toJson();


        try {
            JSONObject sessionData = AppSession.getInstance().getSessionData().buildUsersBody(body);

            if (sessionData != null) {
                if (!ActivityTracker.getInstance().getExtraKeys().contains(EventType.USERS.getValue())) {

                    // The analytics hook receives the same payload that is posted, before the
                    // request goes out.
                    if (AnalyticsHook.getCallbackListener() != null) {
                        AnalyticsHook.getCallbackListener().onResult(EventType.USERS.getValue(),sessionData);
                    }
                    eventManager.postWithSdkKey(sessionData, eventManager.getStatsUrl() + EventType.USERS.getValue(),  new HttpCallback() {
                        @Override
                        public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                            Logger.info("\"users\" event was sent to server (atts: %s)" , AppSession.getInstance().getSessionData().getAttributes());
                            if (callback != null) {
                                callback.onSuccess(response, responseHeaders);
                            }
                        }
                        @Override
                        public void onFailure(JSONObject response, Error error) {
                            Logger.error("send \"users\" FAILED");

                            // The users payload is kept for a later resend only when the store
                            // exists; the caller's callback gets a null response either way.
                            if (eventStore != null) {
                                eventStore.addEvent(sessionData);
                            }
                            if (callback != null) {
                                callback.onFailure(null, error);
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /*
     * This function should compare the name of the views with the current loaded view
     */
    public boolean isInCurrentView(String viewClassName) {
        // An empty or null name never matches.
        if (TextUtils.isEmpty(viewClassName)) {
            return false;
        }
        boolean isSameView = viewClassName.equals(viewState.buildPath());
        Logger.debug( " Eval : isInView() mCurrentView [ "
                + viewState.buildPath()
                + "] viewClassName ["
                + viewClassName
                + "] ==> isInCurrentView ["
                + isSameView + "]");
        return isSameView;
    }

    /**
     * True when a seen timestamp is stored for this promo id and it is earlier than the current
     * session start. Example: seen at 1000 with the session started at 2000 gives 1000 < 2000, so
     * true; a missing timestamp gives false.
     */
    public boolean isPromoExpired(String id) {
        long reInitializedAt = AppSession.getInstance().getStartTimeMillis();
        // The stored value is expected to be a Long; any other type makes the cast throw, and the
        // exception leaves this method.
        Long promoCreationAt = (Long) SdkDataManager.getInstance().getUserObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP",id);

        return promoCreationAt != null && promoCreationAt < reInitializedAt;
    }

    /**
     * Seconds spent on the current view: the session's active duration minus the mark that
     * updateTimeInView stored at the last transition. Example: 120 active seconds and a mark of 90
     * give 30.
     */
    public int getViewDuration() {
        return (int) AppSession.getInstance().getActiveDurationSeconds() - AppSession.getInstance().getScreenState();
    }

    /*
     * Overrides the current view name and reports the view transition
     */
    public void setCurrentView(String currentView) {
        // The order of steps matters. The screen-change flag is set from the old override path,
        // lastView is taken before the override changes, and notifyViewTransition runs last so
        // that it compares the old and new built paths. Flag traces: override A to B sets the flag
        // true, then false; A to A leaves it true; any value to null sets it true; null to A sets
        // it false.
        try {
            boolean isScreenChanged = currentView == null || !currentView.equals(viewState.getOverridePath());
            if (currentView != null && viewState.getOverridePath() != null) {
                setScreenChanged(true);
            }
            // Taken before the override changes so that notifyViewTransition can detect whether
            // the built path moved.
            lastView = viewState.buildPath();
            viewState.setOverridePath(currentView);
            // The element state manager receives the new path before the transition event is sent.
            ElementStateManager.getInstance().applyUrl(viewState.buildPath());
            if (isScreenChanged) {
                setScreenChanged(currentView == null);
            }
            notifyViewTransition();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Runs from the constructor and from reinitialize. It replaces the environment, the view
     * counts and the path tracker, counts the starting path once, and registers this object on the
     * bus for the two actions handled in onBroadcast. It changes neither tracking nor the offline
     * store.
     */
    public final void init() {
        eventManager = new Environment();
        viewCounts = new HashMap<String, Integer>();
        viewState = new ScreenPathTracker();
        // The starting path gets a count of 1. hasBeenShown treats that as not yet seen again
        // while the path is still the current view.
        incrementViewCount(viewState.buildPath());
        previousView = "";
        viewsCount = 0;
        retryCount = 0;
        // These are the two bus actions that onBroadcast handles. The two lists must stay in step.
        String[] eventsToSubscribe = new String[] {"walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED"};
        EventBus.getInstance().register(this , eventsToSubscribe);

    }

    /**
     * A missing or non-positive count is treated as zero, so a first visit always stores 1.
     * Example: an absent path becomes 1, then 2 on the next visit.
     */
    public final void incrementViewCount(String url) {
        Integer count = viewCounts.get(url);
        if (count == null || count < 1) {
            viewCounts.put(url, 1);
        } else {
            viewCounts.put(url, count + 1);
        }
    }

    /**
     * Builds a new offline store from the limits held by ActivityTracker. Until this has run once,
     * failed events are not stored. Each call replaces the store object this class uses.
     */
    public void updateViewLimits() {
        int staticLoadLimit = ActivityTracker.getInstance().getMaxStaticImpressions();
        int mStaticLoadDelay = ActivityTracker.getInstance().getRetryDelay();
        int sessionLoadLimit = ActivityTracker.getInstance().getMaxSessionImpressions();
        eventStore = new OfflineEventStore(staticLoadLimit, mStaticLoadDelay, sessionLoadLimit);
    }

    /**
     * Reports whether a path was visited before. The current path was counted when the app arrived
     * on it, so it needs a count above 1; any other path needs at least 1. Example: the current
     * path with count 1 gives false and with count 2 gives true; another path with count 1 gives
     * true. Empty or unknown paths give false.
     */
    public boolean hasBeenShown(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean currentView = url.equals(viewState.buildPath());
        if (viewCounts.get(url) != null) {
            Integer count = viewCounts.get(url);
            if (count != null) {
                int viewCount = count;
                if (currentView) {
                    return viewCount > 1;
                } else {
                    return viewCount >= 1;
                }
            }
        }
        return false;
    }

    /*
     * Reinitializes the tracking state
     */
    public void reinitialize() {
        // Rebuilds state the same way construction does, through init, which includes another bus
        // registration call.
        init();
    }

    /*
     * Resets the view state and counts the new current view
     */
    public void resetViewState() {
        // The new tracker's starting path is counted as a visit, as in init; previousView and
        // lastView keep their values.
        viewState = new ScreenPathTracker();
        incrementViewCount(viewState.buildPath());
    }

    /*
     * Track the event ENTER BG
     */
    public void onAppEnteredBackground() {
        // Goes through dispatchEvent, where a background event also flushes pending offline
        // events, whether the send succeeds or fails.
        dispatchEvent(EventType.APP_ENTERED_BG, null);
    }

    /*
     * Track the event ENTER FG
     */
    public void onAppEnteredForeground() {
        dispatchEvent(EventType.APP_ENTERED_FG, null);
    }

    /**
     * Runs on the serial executor, so store reads happen one at a time off the calling thread. A
     * null store or a null batch ends the chain. A success in postEvents calls this again, so
     * batches go out one per round trip until readEvents returns null.
     */
    public final void sendStoredEvents() {
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    if (eventStore != null) {
                        JSONArray events = eventStore.readEvents();
                        if (events != null) {
                            postEvents(events);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("failed to sendEventsStored " + e.getMessage());
                }
            }
        });
    }

    /*
     * Track the event SESSION START
     */
    public void startSession() {
        // views_cnt is set back to zero before the start event is built, so session_started
        // carries 0.
        viewsCount = 0;
        dispatchEvent(EventType.SESSION_STARTED, null);
    }

    /*
     * Track the event SESSION STOP
     */
    public void endSession() {
            // Passes through the same checks as every other event; no session state changes here.
            dispatchEvent(EventType.SESSION_STOPPED, null);
    }

    /*
     * Updates the current view and sends a VIEW_TRANSITION event when the view changed
     */
    public void sendViewTransition() {
        try {
            // Same order as in setCurrentView: take the old path, let the tracker recompute its
            // path, then notify.
            lastView = viewState.buildPath();
            viewState.updateCurrentPath();
            ElementStateManager.getInstance().applyUrl(viewState.buildPath());
            notifyViewTransition();
        } catch (Exception e) {
                Logger.error("===ERR sendViewTransition" + e.getMessage());
        }
    }

    /**
     * Synchronized on this instance, so concurrent callers cannot interleave the compare, the
     * count and the send.
     */
    public final synchronized void notifyViewTransition() {
        try {
            // A null lastView skips the comparison, so a transition is always reported and
            // previousView keeps its value. Example: lastView "Home" with current path "Home"
            // returns at once; lastView "Home" with current path "Cart" sets previousView to
            // "Home", counts Cart and sends the event.
            if (lastView != null) {
                if (lastView.equals(viewState.buildPath())) {
                    return;
                }
                previousView = lastView;
            }

            incrementViewCount(viewState.buildPath());
            // The event is built before updateTimeInView resets the mark, so its view_duration is
            // the time spent on the view being left.
            dispatchEvent(EventType.VIEW_TRANSITION, null);
            updateTimeInView();
        } catch (Exception e) {
            Logger.error("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /**
     * Stores the current active-session seconds as the start mark for the new view, which
     * getViewDuration subtracts. On an error the old mark stays in place.
     */
    public final void updateTimeInView() {
        try {
            int currentSessionTime = (int) AppSession.getInstance().getActiveDurationSeconds();
            AppSession.getInstance().setScreenState(currentSessionTime);
        } catch (Exception e) {
            Logger.error("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onReset() {
        // Keeps the current path as from_view for the next event and clears the web prefix; no
        // event is sent and lastView is unchanged.
        previousView = viewState.buildPath();
        viewState.setWebPrefix(null);
    }

    @Override
    public void onEvent(String overrideUrl) {
        // A null URL is ignored. Otherwise the URL is encoded into a screen name and becomes the
        // tracker's web prefix with web mode on. A transition is reported only if the built path
        // changed.
        if (overrideUrl != null) {
            String url = ActivityProvider.toEncodedScreenName(overrideUrl);
                lastView = viewState.buildPath();
                viewState.setWebPrefix(url);
                viewState.setWebEnabled(true);
                ElementStateManager.getInstance().applyUrl(viewState.buildPath());
                notifyViewTransition();
        }
    }

    /**
     * Count updates passed in here are ignored; viewCounts changes only through
     * incrementViewCount.
     */
    @Override
    public void onCountsUpdated(HashMap<String, Integer> viewState) {

    }

    @Override
    public void onBroadcast(String action, Bundle extraData) {

        // Only the two actions registered in init do anything; every other action falls to
        // default. A null action makes the string switch throw.
        switch (action) {
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                // Adds this object as an observer of ElementBridge once the JS bridge is loaded.
                ElementBridge.getInstance().addObserver(this);
                break;

            case "walkme.sdk.DATA_FETCHED":
                // Fresh data triggers a resend of the events stored offline.
                sendStoredEvents();
                break;
            default:
                break;
        }
    }

    /*
     * Provides a generic function to send ListViews
     */
    public void sendListViewTransition(int clickViewActivityHashCode) {
        // Reads the current activity and takes the old path. The tracker then builds a list-layout
        // path from the click hash and that activity, and the transition is reported if the path
        // changed.
        try {
            Activity selectedActivity = ActivityTracker.getInstance().getCurrentActivity();
            lastView = viewState.buildPath();
            viewState.setListLayoutPath(clickViewActivityHashCode, selectedActivity);
            notifyViewTransition();
        } catch (Exception e) {
            Logger.error("===ERR sendListOrRecyclerViewTransition" + e.getMessage());
        }
    }

    /*
     * Send the event given is is enabled in the configuration
     */
    public void trackEvent(EventType type, JSONObject params) {
        dispatchEvent(type, params);
    }

    /*
     * Perform the initial SDK call to the server
     */
    public void getIsSdkEnabled(final HttpCallback callback) {

        // Initial Request body
        final JSONObject body = AppSession.getInstance().toJson();

        try {
            // Power mode is added to the session body; if that fails it is only logged and the
            // request still goes out.
            body.put("x-abbi-pmode", AppSession.getInstance().getSimulatedPowerMode());
        } catch (Exception e) {
            Logger.error("failed to set x-abbi-pmode " + e.getMessage());
        }

        // Check for GDPR redirect
        try {
            // A redirect config saved by an earlier failed call is applied before the URL is
            // built, so the request goes to the redirected endpoints.
            String locationsString = SdkDataManager.getInstance().getStringValue("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(locationsString)) {
                JSONObject locations = new JSONObject(locationsString);
                Environment.applyServerConfig(locations);
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        eventManager.getFromUrl(body, eventManager.getEffectiveUrl() + "apps", false, new HttpCallback() {

            @Override
            public void onFailure(JSONObject response, Error error) {
                Logger.error("getIsSDKEnabled FAILED");
                // A null failure response is passed up. A response that carries "locations" stores
                // the new endpoints, applies them and repeats the request. Any other failure is
                // passed up as well.
                try {
                    if (response == null) {
                        callback.onFailure(response, error);
                    } else if (response.optJSONObject("locations") != null) {
                        JSONObject locations = response.optJSONObject("locations");
                        if (locations != null) {
                            SdkDataManager.getInstance().putObjectForUser("APP_URL_REDIRECT_GDPR", "env", locations.toString());
                            Environment.applyServerConfig(locations);
                        }
                        // Retries with the same callback once the new endpoints are applied; the
                        // caller hears nothing until a later attempt finishes.
                        getIsSdkEnabled(callback);
                    } else {
                        callback.onFailure(response, error);
                    }
                } catch (Exception e) {
                    Logger.error("getIsSDKEnabled FAILED " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                Logger.debug("getIsSDKEnabled Success");
                // optString returns an empty string when err is absent, so the equals checks need
                // no null check. The two listed codes are only logged, and the caller's onSuccess
                // is still called.
                String err = response.optString("err");
                if (err.equals("200814")){
                    Log.e(SdkFacade.class.getName(), "SAMPLE_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    Logger.error("SAMPLE_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                } else if (err.equals("090218")) {
                    Log.e(SdkFacade.class.getName(), "SAMPLE_SDK | Error | Application key not found");
                    Logger.error("SAMPLE_SDK | Error | Application key not found");
                }
                callback.onSuccess(response, responseHeaders);
            }
        });
    }

    /**
     * Sets whether the current view is a web view
     */
    public void setViewFlag(Boolean isWebView) {
        viewState.setWebEnabled(isWebView);
    }

    /**
     * Fetches translations for one app id by passing the request to getAppLanguages with caching
     * off.
     */
    public void getTranslations(String appId, final HttpCallback callback) {

        final JSONObject body = AppSession.getInstance().toJson();
        String url = eventManager.getEffectiveUrl() + "translations/" + appId;

        getAppLanguages(body, url, false, callback);
    }

    /**
     * Requests promotions for one app and revision; the reply's content field is decoded and
     * passed on as a JSON object.
     */
    public void getPromotions(String appId, String revisionId, final HttpCallback callback) {
        final JSONObject body = AppSession.getInstance().toJson();
        try {
            body.put("revision_id",revisionId);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        eventManager.getFromUrl(body, eventManager.getEffectiveUrl() + "promotions/" + appId, false, new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                Logger.error("getPromotions FAILED");
                callback.onFailure(response, error);
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                Logger.debug("getPromotions Success");

                try {
                    String content = response.optString("content");
                    if (content != null) {
                        // The content field holds Base64 text that decodes to UTF-8 JSON. A
                        // payload that does not decode or parse throws into the catch, which
                        // reports failure with a null error.
                        byte[] data = Base64.decode(content.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
                        String deObfuscated = new String(data, "UTF-8");
                        JSONObject promoContent = new JSONObject(deObfuscated);
                        // The top-level revision_id and context_id are copied into the decoded
                        // object, with "-1" when either is missing.
                        promoContent.put("revision_id",response.optString("revision_id","-1"));
                        promoContent.put("context_id",response.optString("context_id","-1"));

                        // Each of the three optional objects is copied only when present, so the
                        // caller sees them at the same level as the decoded content.
                        JSONObject filter = response.optJSONObject("steps_filter");
                        if (filter != null) {
                            promoContent.put("steps_filter",filter);
                        }

                        JSONObject startPoint =response.optJSONObject("start_point");
                        if (startPoint != null) {
                            promoContent.put("start_point",startPoint);
                        }

                        JSONObject elements =response.optJSONObject("elements");
                        if (elements != null) {
                            promoContent.put("elements",elements);
                        }
                        callback.onSuccess(promoContent,responseHeaders);
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    callback.onFailure(response,null);
                }
            }
        });
    }

    /**
     * Builds an onboarding-completed body with the two ids, the trigger and a JSON copy of the
     * session attributes. It then sends the body through dispatchEvent, which writes these keys
     * over its base fields.
     */
    public void sendOnboardingCompleted(String goalId, String promoId, String trigger) {

        try {
            JSONObject body = new JSONObject();
            body.put("promotion_id", promoId);
            body.put("goal_id", goalId);
            body.put("trigger", trigger);

            Map<String, Object> sessionData = AppSession.getInstance().getSessionData().getAttributes();

            JSONObject json = new JSONObject(sessionData);
            body.put("__attributes__", json);

            dispatchEvent(EventType.OB_ITM_COMPLETED, body);

        } catch (Exception e) {
            Logger.error("failed to send OB event " + e.getMessage());
        }
    }

    public void sendGoalReached(String naValue, JSONObject additionalAttributes, String trigger) {

        try {
            // In the blocking flow state, a simulated-goal message carrying the goal name is also
            // broadcast on the bus, in addition to the normal event.
            if (FlowStateHolder.getInstance().isBlockingState()) {
                Bundle bundle = new Bundle();
                bundle.putString("goalName", naValue);
                EventBus.getInstance().broadcast("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", bundle);
            }

            // Check if additionalAttributes is not null otherwise create its first instance
            if (additionalAttributes == null) {
                additionalAttributes = new JSONObject();
            }

            // Prepare a body to return as a request
            JSONObject body = new JSONObject();
            body.put("__attributes__", additionalAttributes);
            body.put("goal_id", naValue);

            if (trigger != null) {
                body.put("trigger", trigger);
            }

            // Should put the attributes into the request boy
            JSONObject sessionInfo = AppSession.getInstance().toJson();
            // Each key of body is copied onto the session JSON. __attributes__ keeps its object;
            // every other value is stored as a string through optString. Example: goal_id "g1" and
            // trigger "tap" are written as those strings and replace any session fields with the
            // same names.
            Iterator<String> keys = body.keys();
            while ( keys.hasNext() ) {
                String key = keys.next();
                if (key.equals("__attributes__")) {
                    sessionInfo.put("__attributes__",body.optJSONObject("__attributes__"));
                } else {
                    String value = body.optString(key,"-1");
                    sessionInfo.put(key,value);
                }
            }
            // dispatchEvent writes these keys once more over its own base body, so the goal fields
            // take precedence over its defaults.
            dispatchEvent(EventType.GOAL,sessionInfo);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /*
     * Send the error and crash logs to the server
     */
    public void sendErrorLog(Thread thread, Throwable ex) {
        // Builds an error report from the session JSON, the exception and the view paths, then
        // posts it to the logs endpoint. The post sits outside the try, so a body left partly
        // filled by an exception is still sent. Results are only logged.
        final JSONObject body = AppSession.getInstance().toJson();
        try {

            body.put("thread", thread);
            body.put("log_type", "Error");
            body.put("msg_type", ex.getClass().getName());
            body.put("msg_name", ex.getMessage());
            body.put("view_duration", getViewDuration());
            StringBuilder builder = new StringBuilder();
            /*
             * Send only the first 20 frames of the stack trace
             */
            for (int i = 0; i < 20 && i < ex.getStackTrace().length; i++) {
                // Each frame is followed by "-->", so three frames a, b, c give a-->b-->c-->. The
                // loop stops at 20 frames or at the end of the trace, whichever comes first.
                builder.append(ex.getStackTrace()[i]);
                builder.append("-->");
            }
            body.put("msg_content",builder.toString());
            // Both view paths are cut to 128 characters by truncate, as in dispatchEvent.
            body.put("cur_view", ViewUtils2.truncate(viewState.buildPath(), 128));
            body.put("prev_view", ViewUtils2.truncate(this.previousView, 128));
        } catch (Exception e) {
            Logger.printIfEnabled(e);
            Logger.error("==ERR Failed to send error log " + ex.getLocalizedMessage());
        }

        eventManager.postWithSdkKey(body, eventManager.getStatsUrl() + "logs", new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                Logger.error("sendErrorLog FAILED");
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                Logger.info("sendErrorLog Success");
            }
        });
    }

    /**
     * Posts one batch of stored events. A failure with a non-null response re-posts the same batch
     * while retryCount is below 5, so a run of failures gets at most five retries. A null response
     * stops without a retry. On success a stored file is removed through deleteOldestFile, the
     * counter is cleared and sendStoredEvents is asked for the next batch.
     */
    public final void postEvents(final JSONArray events) {
        eventManager.postWithSdkKey(events, eventManager.getStatsUrl() + "events", new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                // We got a failure response from the server -> try again
                if (response != null && retryCount < 5) {
                    retryCount++;
                    postEvents(events);
                }
            }
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                if (eventStore != null) {
                    eventStore.deleteOldestFile();
                }
                retryCount = 0;
                sendStoredEvents();
            }
        });
    }

    /**
     * Plain pass-through request: the caller's callback receives the same response or error, and
     * the cache flag is handed on to getFromUrl.
     */
    public void getAppLanguages(JSONObject body, String url, boolean cache, final HttpCallback callback) {

        eventManager.getFromUrl(body, url, cache, new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                Logger.error("getAppLanguages FAILED Event-manager");
                callback.onFailure(response, error);
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                Logger.info("getAppLanguages Success Event-manager");
                callback.onSuccess(response, responseHeaders);
            }
        });
    }

    /**
     * Switches dispatchEvent on or off; sendUsers and the fetch calls do not read this flag.
     */
    public void setEnabled(boolean enableTracking) {
        this.tracking = enableTracking;
    }

    /**
     * True when this promo was seen after the current session started; equal times or a missing
     * timestamp give false. Example: seen at 3000 with a session start of 2000 gives true.
     */
    public boolean isPromoActive(long id) {

        long launchedAt = AppSession.getInstance().getStartTimeMillis();
        Long promoCreationAt = (Long) SdkDataManager.getInstance().getUserObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(id));

        return promoCreationAt != null && promoCreationAt > launchedAt;
    }

    /**
     * The same path that hasBeenShown compares against and that events send as to_view.
     */
    public String getCurrentView() {
        return viewState.buildPath();
    }

    /*
     * Provides a generic function to send ControlViewPager
     */
    public void sendTabbedViewTransition(int positionClicked) {
        // Tab version of the list transition: the tracker builds the path from the clicked
        // position and the current activity.
        try {
            Activity selectedActivity = ActivityTracker.getInstance().getCurrentActivity();
            lastView = viewState.buildPath();
            viewState.setTabLayoutPath(positionClicked, selectedActivity);
            notifyViewTransition();
        } catch (Exception e) {
            Logger.error("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }

    public final void dispatchEvent(final EventType type, JSONObject params) {


        // While tracking is off nothing is sent from here, not even the follow-up users call.
        if (!tracking) {
            return;
        }

        // Event types excluded by configuration are not sent
        if (ActivityTracker.getInstance().getExtraKeys().contains(type.getValue())) {
            return;
        }

        JSONObject body = AppSession.getInstance().toJson();
        try {
            // Mode precedence: overlay gives pm_preview, otherwise blocking gives pm_simulate,
            // otherwise any active state gives pm, and with none of these the mode is player.
            String mode = "player"; // Default is "player"
            if (FlowStateHolder.getInstance().isOverlayState()) {
                mode = "pm_preview";
            } else if (FlowStateHolder.getInstance().isBlockingState()) {
                mode = "pm_simulate";
            } else if (FlowStateHolder.getInstance().hasActiveState()) {
                mode = "pm";
            }
            body.put("mode", mode);
            body.put("type", type.getValue());
            body.put("to_view", ViewUtils2.truncate(viewState.buildPath(), 128));
            body.put("from_view", ViewUtils2.truncate(this.previousView, 128));
            body.put("views_cnt", this.viewsCount);
            body.put("view_duration", getViewDuration());
            body.put("offline", "0");
            body.put("multi_lang", AppSession.getInstance().getLanguage());
            // Put params
            if (params != null) {
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    body.put(key, params.opt(key));
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        // The hook receives the body as it stands, even if building it stopped part way because of
        // an exception.
        if (AnalyticsHook.getCallbackListener() != null) {
            AnalyticsHook.getCallbackListener().onResult(type.getValue(), body);
        }

        // The caller gets no result. On failure the body is stored offline when a store exists; on
        // success the send is only logged.
        eventManager.postWithSdkKey(body, eventManager.getStatsUrl() + "events", new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                Logger.error("Couldn't send \"%s\" event to server", type.getValue());
                if (eventStore != null) {
                    eventStore.addEvent(body);
                    // A background event flushes queued offline events to storage on both
                    // outcomes, so they are not held only in memory.
                    if (type == EventType.APP_ENTERED_BG) {
                        eventStore.flushPendingEvents();
                    }
                }
            }
            @Override
            public void onSuccess(JSONObject responseObj, Map<String, List<String>> responseHeaders) {
                Logger.info("\"%s\" event was sent to server", type.getValue());
                if (type == EventType.APP_ENTERED_BG && eventStore != null) {
                    eventStore.flushPendingEvents();
                }
            }
        });

        /*
         * Each request to sent events to the server should check for user atts
         */
        sendUsers(null);
    }

    /*
     * Fetch the promotions from the server
     */
    public void getPromotionsFromServer(final HttpCallback callback) {
        // Builds the same session body with power mode as getIsSdkEnabled.
        final JSONObject body = AppSession.getInstance().toJson();
        try {
            body.put("x-abbi-pmode", AppSession.getInstance().getSimulatedPowerMode());
        } catch (Exception e) {
            Logger.error("failed to set x-abbi-pmode " + e.getMessage());
        }
        String url = eventManager.getEffectiveUrl() + "promotions";
        // When a custom URL is set, a different path name is used on the same base URL.
        if (eventManager.isCustomUrlSet()) {
            url = eventManager.getEffectiveUrl() + "promotionsSelfHosted";
        }

        Logger.debug("getPromotions Event-manager");
        eventManager.getFromUrl(body,url, false, new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                Logger.error("getPromotions FAILED Event-manager");
                callback.onFailure(response, error);
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> responseHeaders) {
                Logger.info("getPromotions Success Event-manager");
                callback.onSuccess(response, responseHeaders);
            }
        });
    }

    public void setScreenChanged(boolean changed) {
        // compareAndSet succeeds only when the flag holds the opposite of changed, so repeated
        // calls with the same value do nothing. Only a false-to-true change sends the bus message;
        // true-to-false is silent.
        if (screenChangeFlag.compareAndSet(!changed, changed)) {
            if (changed) {
                EventBus.getInstance().broadcast("walkme.sdk.SCREEN_CHANGED", null);
            }
        }
    }

    public boolean isViewActive(String className) {
        try {
            // Same comparison as isInCurrentView, without the log line; errors are caught and give
            // false.
            if (!TextUtils.isEmpty(className)) {
                return className.equals(getCurrentView());
            }
        } catch (Exception e) {
            Logger.error("failed to check screen " + e.getMessage());
        }
        return false;
    }

    public void refresh(String currentView) {
        // Alias for setCurrentView; passing null clears the override and marks the screen as
        // changed.
        setCurrentView(currentView);
    }

    public int getTimeOnScreen() {
        // Alias for getViewDuration.
        return getViewDuration();
    }

    /**
     * Writes the offline events still queued in memory to the store, so that the resend that
     * follows a data fetch (DATA_FETCHED) includes them.
     */
    public void flush() {
        // With no store yet, as before updateViewLimits runs, this does nothing.
        if (eventStore != null) {
            eventStore.flushPendingEvents();
        }
    }
}
