/*
 * Keeps one shared tracker that follows the app's activity lifecycle, keyboard visibility and
 * session activity, and drives loading of the SDK's configuration. applyAppConfig stores the
 * definition and then either restores cached promotion data from LocalStorage or starts a network
 * chain: loadLists downloads each list asynchronously, the last completion calls fetchLanguageMap,
 * which always ends in fetchPromotions, whose callbacks call startSessionTimer. Lifecycle
 * callbacks keep two weak references to the current activity, forward start and end events to the
 * view tracker and record which activities are started. installUncaughtHandler and reset swap the
 * process-wide uncaught-exception handler, with the handler saved at construction as the fallback.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import app.promo.ActivityLifecycleListener;
import app.promo.AppDefinition;
import app.promo.DeepLinkHandler;
import app.promo.DownloadListener;
import app.promo.ConfigSender;
import app.promo.FlowStateHolder;
import app.promo.FontCache;
import app.promo.HttpCallback;
import app.promo.ImageCache;
import app.promo.InputHelper;
import app.promo.ListDownloadTask;
import app.promo.LocalStorage;
import app.promo.PromoManager;
import app.promo.SdkDataManager;
import app.promo.TaskExecutors;
import app.promo.ViewUtils2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTracker implements ActivityLifecycleListener, KeyboardVisibilityListener.KeyboardToggleListener, AppSession.SessionListener {

    /**
     * Used only by getInstance for double-checked creation of the singleton.
     */
    public static final Object instanceLock = new Object();
    /**
     * Set by onAppForegrounded and cleared by the next onActivityStarted, which only then calls
     * setAppInBackground(false) on the session timer.
     */
    public boolean resumedFromBackground;
    /**
     * Keyed by simple class name, so activities with the same simple name in different packages
     * share one entry; true after onActivityStarted, false after onActivityStopped.
     */
    public androidx.collection.ArrayMap<String, Boolean> startedActivities = new androidx.collection.ArrayMap<>();
    public PromoManager promotions = null;
    /**
     * Registered for configuration-change broadcasts in startInspector.
     */
    public BroadcastReceiver configReceiver = new InputHelper();
    public boolean started = false;
    public boolean inBackground = false;
    /**
     * Holds the latest soft-keyboard visibility passed to onToggleSoftKeyboard; isSimulating
     * returns it.
     */
    public boolean simulating = false;
    public boolean autoLoadEnabled = true;
    public AppSession sessionTimer = null;
    public List<String> extraKeys = new ArrayList<>();
    /**
     * The references themselves are never null; they are replaced with empty WeakReferences
     * instead, so callers can always call get().
     */
    public WeakReference<Activity> startedActivityRef = new WeakReference<>(null);
    public WeakReference<Activity> resumedActivityRef = new WeakReference<>(null);
    /**
     * Captured when the instance is built, before installUncaughtHandler replaces the default;
     * reset restores it and handleUncaught delegates to it.
     */
    public Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler(); //save default handler
    public app.promo.ActivityTracker viewTracker = new app.promo.ActivityTracker(debugEnabled);
    public RuleBasedGoalTracker sessionFilter;
    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully constructed instance.
     */
    public static volatile ActivityTracker instance;
    public static Boolean debugEnabled;
    public AppDefinition appConfig;

    /**
     * Falls back to 10 when no definition is loaded; otherwise returns the definition's
     * getOfflineRecords value.
     */
    public int getMaxSessionImpressions() {
        return this.appConfig == null ? 10 : this.appConfig.getOfflineRecords();
    }

    /**
     * The outer null check avoids locking once the instance exists; the inner check stops two
     * threads that both passed the outer check from each creating one.
     */
    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }

        return instance;
    }
	
    /**
     * Falls back to 1000 when no definition is loaded; otherwise returns getOfflineFiles.
     */
    public int getRetryDelay() {
        return this.appConfig == null ? 1000 : this.appConfig.getOfflineFiles();
    }

    public int getPowerModeTapDuration() {
        return this.appConfig != null ? this.appConfig.getPowerModeIntervalMs() : 5000;
    }

    public int getPowerModeTapCount() {
        return this.appConfig != null ? this.appConfig.getPowerModeTaps() : 5;
    }


    /**
     * End of the loading chain. Both callbacks call startSessionTimer, so a session starts whether
     * or not the promotion request succeeds; failure also resets any promotions already held.
     */
    public final void fetchPromotions() {
        SdkLog.info("Fetching campaigns from server (getPromotions)");
        AnalyticsTracker.getInstance().getPromotionsFromServer(new HttpCallback() {
            @Override
            public void onFailure(JSONObject response, Error error) {
                SdkLog.error("httpCallCompletedWithError() promotion request went wrong. error: " + (response == null ? new JSONObject() : response).toString());
                if (promotions != null) {
                    promotions.resetPromotions();
                }
                startSessionTimer();
            }

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                showSimulateErrors(response);
                // Its return value is discarded.
                CampaignManager.getInstance();
                promotions = PromoManager.getInstance();
                // The false flag marks this as fresh server data; applyAppConfig passes true when
                // loading the same kind of data from local storage.
                promotions.setPromoData2(response, false);
                startSessionTimer();
            }
        });


    }


    /**
     * Each cap value prints "Unknown" when its key is absent from the caps object.
     */
    public final void logAppDataLoaded() {
        if (appConfig != null) {
            SdkLog.info("App data loaded successfully:\n" +
                    "Max impressions in a session: " + appConfig.getCaps().optString("max_session_imps", "Unknown") + "\n" +
                    "Max impressions of trigger API in a session: " + appConfig.getCaps().optString("max_session_api_imps", "Unknown") + "\n" +
                    "Max impressions of static campaigns in a session: " + appConfig.getCaps().optString("max_session_static_imps", "Unknown") + "\n" +
                    "Power mode number of taps: " + appConfig.getPowerModeTaps() + "\n" +
                    "Power mode duration of tap: " + appConfig.getPowerModeIntervalMs() + "\n");
        }
    }

    // routes uncaught exceptions through handleUncaught before the saved default handler
    public void installUncaughtHandler() {
        // Because defaultExceptionHandler was read at construction, installing again still chains
        // to that saved handler rather than to the previous wrapper.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaught(thread, ex);
            }
        });
    }

    /**
     * Each call builds a new AppSession; without a definition the fetch interval argument is 30 *
     * 60 = 1800.
     */
    public final void startSessionTimer() {
        sessionTimer = new AppSession(this,
                SdkCredentials.getSessionTimeoutSeconds(), (appConfig != null ? appConfig.getFetchInterval() : 30l * 60), sessionFilter);

        AnalyticsTracker.getInstance().startSession();
    }

    public void releaseViewTracker() {
        if (viewTracker != null) {
            viewTracker.stopTracking2();
        }
    }

    public void stopSessionFilter() {
        if (sessionFilter != null) {
            sessionFilter.stopSampling();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * handleUncaught sends the error log only while this flag is true.
     */
    @Override
    public void onSessionInactive() {
        inBackground = true;
    }

    /**
     * Both references point at the new activity. The activity class named in the string is
     * skipped; for others the definition's prefix filters are applied to the view tracker before
     * it starts tracking.
     */
    @Override
    public void onActivityCreated(Activity activity) {
        SdkLog.info("onActivityCreated : " + activity.getClass().getName());

        startedActivityRef = new WeakReference<>(activity);
        resumedActivityRef = new WeakReference<>(activity);
        if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName()) && viewTracker != null) {
            if (appConfig != null && appConfig.getCompetitiveLibraryPrefixes() != null) {
                viewTracker.setFilters(appConfig.getCompetitiveLibraryPrefixes());
            }
            viewTracker.onActivityStarting(activity);
        }
    }

    /**
     * Also sets resumedFromBackground so the next onActivityStarted calls
     * setAppInBackground(false) on the timer.
     */
    @Override
    public void onAppForegrounded() {
        if (sessionTimer != null) {
            sessionTimer.setAppInBackground(true);
        }
        resumedFromBackground = true;
    }

    /**
     * Clears both activity references, so getCurrentActivity falls back to ScreenUtils until a
     * lifecycle callback sets them again.
     */
    @Override
    public void onSessionActive() {
        startedActivityRef = new WeakReference<>(null);
        resumedActivityRef = new WeakReference<>(null);
        inBackground = false;
    }

    /**
     * When no resumed activity is known, the current one is looked up and attachActivity replays
     * its start and resume callbacks; any failure there is only logged.
     */
    public void startInspector(Application application) {
        SdkLog.info("App Inspector Started");
        started = true;
        application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        if (viewTracker != null) {
            viewTracker.resumeTracking();
        }
        try {
            if (resumedActivityRef.get() == null) {
                Activity activity = getCurrentActivity();
                attachActivity(activity);
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }

    }

    public void loadDefinition(AppDefinition appDef, boolean cachedConfig) {
        applyAppConfig(appDef, cachedConfig);
    }

    /**
     * appDef must be non-null because it is dereferenced at once. Any earlier sessionFilter is
     * stopped before the new one is built so its sampling does not keep running.
     */
    public void applyAppConfig(AppDefinition appDef, boolean cachedConfig) {
        this.appConfig = appDef;

        AnalyticsTracker.getInstance().setEnabled(this.appConfig.isEventsEnabled());
        logAppDataLoaded();

        if (autoLoadEnabled) {
            FlowStateHolder.getInstance().ensureDefaultState();
        }
        ImageCache.getInstance().init();
        FontCache.getInstance().ensureFontsCache();

        if (this.appConfig.getActions() != null) {

            if (sessionFilter != null) {
                sessionFilter.stopSampling();
                sessionFilter = null;
            }
            sessionFilter = new RuleBasedGoalTracker(this.appConfig);
            new ConfigSender().fetchVariables(this.appConfig.getActions(), this.appConfig.getAttributes());
        }

        // Cached data is used only when cachedConfig is true and the flow state is not blocking;
        // otherwise the network chain starts with loadLists. The cached branch does not reach
        // fetchPromotions or startSessionTimer from here.
        if (cachedConfig && !FlowStateHolder.getInstance().isBlockingState()) {
            try {
                JSONObject rules = LocalStorage.getInstance().getJsonValue("PROMOTION_DATA");
                if (rules != null) {
                    promotions = PromoManager.getInstance();
                    promotions.setPromoData2(rules, true);
                }
            } catch (Exception ex) {
                SdkLog.error(ex.getLocalizedMessage());
            }
        } else {
            loadLists();
        }

    }

    /**
     * Logs the error, sends an error log only while inBackground, waits 1000 ms, then hands the
     * exception to the saved handler or exits with status 1. If the wait throws, the catch blocks
     * do that hand-off themselves; the Exception branch returns so the final hand-off does not run
     * a second time, and the Throwable branch rethrows afterwards.
     */
    public final void handleUncaught(final Thread thread, final Throwable ex) {

        SdkLog.printStackTrace(ex);
        SdkLog.error("==ERR Failed to init handleUncaughtException " + ex.getLocalizedMessage());
        try {
            if (inBackground) {
                AnalyticsTracker.getInstance().sendErrorLog(thread, ex);
            }
            Thread.sleep(1000);
        } catch (Exception e) {
            if (this.defaultExceptionHandler != null) {
                this.defaultExceptionHandler.uncaughtException(thread, ex);
            } else {
                System.exit(1);
            }
            return;
        } catch (Throwable t) {
            if (this.defaultExceptionHandler != null) {
                this.defaultExceptionHandler.uncaughtException(thread, ex);
            } else {
                System.exit(1);
            }
            throw t;
        }

        if (defaultExceptionHandler == null)
            System.exit(1);
        else
            defaultExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Appends without removing duplicates.
     */
    public void addExtraKeys(List<String> keys) {
        extraKeys.addAll(keys);
    }

    /**
     * Reads __ctx__.promotions and, for each promotion whose filter.pmode.status is "FILTER",
     * appends "- " plus its msg and two line separators; one matching promotion with msg "x" gives
     * "- x" followed by two separators. A promotion whose entry lacks a filter throws inside the
     * loop, ending the loop, but messages already collected are still broadcast. A missing __ctx__
     * is caught by the outer block and nothing is broadcast.
     */
    public final void showSimulateErrors(JSONObject srvresp) {

        try {
            String errorsMsgs = "";
            JSONObject promotionsJson = srvresp.optJSONObject("__ctx__").optJSONObject("promotions");
            StringBuilder buff = new StringBuilder();
            try {
                JSONArray namesArray = promotionsJson.names();
                if (namesArray != null) {
                    for (int i = 0; i < namesArray.length(); i++) {
                        JSONObject filterObject = promotionsJson.optJSONObject((String) namesArray.get(i)).optJSONObject("filter");
                        JSONObject pmode = filterObject.optJSONObject("pmode");
                        if (pmode != null && pmode.optString("status").equals("FILTER")) {
                            String msg = pmode.optString("msg");
                            buff.append("- ").append(msg).append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
                        }
                    }
                }
            } catch (Exception ex) {
                SdkLog.printIfEnabled(ex);
            }
            errorsMsgs = buff.toString();

            SdkLog.debug("simulate dialog \n" + errorsMsgs);
            if (errorsMsgs.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("message", errorsMsgs);
                BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", bundle);
            }

        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        simulating = isVisible;
    }

    /**
     * Does nothing for null or not-ready activities; otherwise sets both references and replays
     * start then resume so the same bookkeeping runs as for a real lifecycle.
     */
    public void attachActivity(Activity activity) {
        if (activity != null) {
            if (ViewUtils2.isActivityReady(activity)) {
                resumedActivityRef = new WeakReference<>(activity);
                startedActivityRef = new WeakReference<>(activity);
                this.onActivityStarted(activity);
                this.onActivityResumed(activity);
            }
        }
    }

    /**
     * Unlike attachActivity, this only updates the references and runs no callbacks.
     */
    public void setCurrentActivity(Activity activity) {
        startedActivityRef = new WeakReference<>(activity);
        resumedActivityRef = new WeakReference<>(activity);
    }

    /**
     * Stops and drops the session timer, clears the started flag, the filter and both activity
     * references, and restores the handler saved at construction.
     */
    public void reset() {
        if (sessionTimer != null) {
            sessionTimer.stopSession();
            sessionTimer = null;
        }

        this.started = false;
        releaseViewTracker();
        this.sessionFilter = null;

        startedActivityRef = new WeakReference<>(null);
        resumedActivityRef = new WeakReference<>(null);

        Thread.setDefaultUncaughtExceptionHandler(this.defaultExceptionHandler);
    }

    /**
     * The view tracker receives onActivityPaused for a destroyed activity.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        SdkLog.info("onActivityDestroyed : " + activity.getClass().getName());
        if (viewTracker != null) {
            viewTracker.onActivityPaused(activity);
        }
    }

    /**
     * Marks the screen as changed; onActivityResumed clears the mark before sending the view
     * transition.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String activityName = activity.getClass().getCanonicalName();
            SdkLog.debug("onActivityPaused() for activity: %s", activityName);

            AnalyticsTracker.getInstance().setScreenChanged(true);

            if (!"com.google.android.gms.ads.AdActivity".equals(activityName)) {
                if (viewTracker != null) {
                    viewTracker.onActivityEnding(activity);
                }
            }
        } catch (Exception ex) {
            SdkLog.error("Error: %s", ex.toString());
        }
    }

    /**
     * A keyboard toggle listener is added on every resume, using the reference just set.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            startedActivityRef = new WeakReference<>(activity);
            resumedActivityRef = new WeakReference<>(activity);

            AnalyticsTracker.getInstance().setScreenChanged(false);

            if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName())) {
                if (viewTracker != null) {
                    viewTracker.onActivityStarting(activity);
                }
            }

            AnalyticsTracker.getInstance().sendViewTransition();

            //start tracking keyboard per activity
            KeyboardVisibilityListener.addToggleListener(startedActivityRef, this);

        } catch (Exception ex) {
            SdkLog.error("Error: %s", ex.toString());
        }
    }

    /**
     * The "wm__DONE" extra is put on the activity's own intent after the deep link is handled, so
     * later starts with the same intent skip it. A failure, such as from getIntent, is only
     * logged.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        try {
            String name = activity.getClass().getSimpleName();
            SdkLog.info("onActivityStarted : " + name);

            if (sessionTimer != null && resumedFromBackground)
                sessionTimer.setAppInBackground(false);

            resumedFromBackground = false;
            startedActivities.put(name, true);
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                DeepLinkHandler.handleDeepLink(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception ex) {
            SdkLog.error("cant handle with getIntent " + ex);
        }
    }

    /**
     * Flips an entry to false only when it exists and is true; unknown names are not added.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String name = activity.getClass().getSimpleName();
            SdkLog.info("onActivityStopped : " + name);

            if (this.startedActivities != null && this.startedActivities.containsKey(name))
                if (this.startedActivities.get(name)) {
                    this.startedActivities.put(name, false);
                }

        } catch (Exception ex) {
            SdkLog.error("Error: %s", ex.toString());
        }
    }

    public AppDefinition getAppConfig() {
        return appConfig;
    }

    /**
     * Prefers the started reference; otherwise asks ScreenUtils and caches whatever it returns,
     * including null.
     */
    public Activity getCurrentActivity() {
        Activity activity;
        if (startedActivityRef.get() != null) {
            activity = startedActivityRef.get();
        } else {
            activity = ScreenUtils.getCurrentActivity();
            startedActivityRef = new WeakReference<>(activity);
        }

        return activity;
    }

    public List<String> getExtraKeys() {
        return this.extraKeys;
    }


    public boolean isSimulating() {
        return simulating;
    }

    /**
     * Runs only when multi-language is enabled. With a stored language tag the id comes from
     * langNames. Otherwise the user's locale selects an entry in langLocales; for example
     * {"id":"7","name":"fr"} returns "7" and stores "fr" as the language, so the next call takes
     * the first branch. Non-empty ids become the session tag; the result is null when nothing
     * matched, or empty when optString found no value.
     */
    public final String fetchLanguageId() {
        String languageId = null;
        try {
            if (appConfig != null && appConfig.isMultiLanguageEnabled()) {
                String langTag = UserData.getInstance().getLanguage();
                if (!TextUtils.isEmpty(langTag)) {
                    JSONObject langNames = appConfig.getLangNames();
                    if (langNames != null)
                        languageId = langNames.optString(langTag);

                } else {
                    JSONObject langLocales = appConfig.getLangLocales();
                    if (langLocales != null) {
                        JSONObject locale = langLocales.optJSONObject(UserData.getInstance().getLocale());
                        if (locale != null) {
                            languageId = locale.optString("id");
                            langTag = locale.optString("name");
                            UserData.getInstance().setLanguage(langTag);
                        }
                    }
                }
                if (!TextUtils.isEmpty(languageId))
                    UserData.getInstance().setSessionTag(languageId);
            }
        } catch (Exception e) {
            SdkLog.error("failed to get language id " + e.getMessage());
        }
        return languageId;
    }

    /**
     * Every branch ends in fetchPromotions: no language id, failed request, or success. On success
     * the translations are saved only when no flow state is active and promotion caching is not
     * disabled.
     */
    public final void fetchLanguageMap() {
        String currentLangId = fetchLanguageId();

        if (!TextUtils.isEmpty(currentLangId)) {
            SdkLog.info("Fetching multi language map");
            AnalyticsTracker.getInstance().getTranslations(currentLangId, new HttpCallback() {
                @Override
                public void onFailure(JSONObject jsonObject, Error error) {
                    SdkLog.error("Fetching multi language map - httpCallCompletedWithError");
                    fetchPromotions();
                }

                @Override
                public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                    SdkLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                    if (jsonObject != null) {
                        promotions = PromoManager.getInstance();
                        if (!FlowStateHolder.getInstance().hasActiveState() && (appConfig == null || !appConfig.isDisablePromoCaching()))
                            SdkDataManager.getInstance().saveJson(jsonObject);
                    }
                    fetchPromotions();
                }
            });
        } else {
            fetchPromotions();
        }
    }

    /**
     * Deletes the files-dir lists folder first, which needs a current activity as context. All
     * names are collected before any task starts so an early finisher cannot empty the pending
     * list too soon; with keys a and b, completing a leaves [b] and completing b leaves [] and
     * calls fetchLanguageMap. With no lists, fetchLanguageMap runs at once.
     */
    public final void loadLists() {
        if (appConfig != null && appConfig.getLists() != null && appConfig.getLists().length() > 0) {
            final List<String> lisOfListsName = new ArrayList<>();
            try {
                Context context = getCurrentActivity();
                if (context != null) {
                    File listsFolder = new File(context.getFilesDir(), "/lists");
                    ViewUtils2.deleteRecursively(listsFolder);
                }
            } catch (Exception e) {
                SdkLog.error("failed to delete folder " + e.getMessage());
            }

            JSONObject jsonLists = appConfig.getLists();

            Iterator<?> keys = jsonLists.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                lisOfListsName.add(key);
            }
            keys = jsonLists.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                ListDownloadTask listDownloadTask = new ListDownloadTask(key, jsonLists.optString(key), new DownloadListener() {
                    @Override
                    public void onComplete(String key) {
                        lisOfListsName.remove(key);
                        if (lisOfListsName.isEmpty()) {
                            fetchLanguageMap();
                        }
                    }
                });

                TaskExecutors.executeAsyncTask(listDownloadTask);
            }
        } else {
            fetchLanguageMap();
        }
    }

    /**
     * Falls back to 5 when no definition is loaded; otherwise returns getOfflineDays.
     */
    public int getMaxStaticImpressions() {
        return this.appConfig == null ? 5 : this.appConfig.getOfflineDays();
    }
}
