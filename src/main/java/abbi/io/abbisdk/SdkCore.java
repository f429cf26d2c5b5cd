/*
 * Static entry point of the SDK: it starts, stops and restarts it, forwards user, event and
 * campaign calls, and loads the app definition. Most public calls wrap their work in a Runnable
 * and pass it to runOnSdkThread, which queues it until credentials exist; initSdk sets
 * credentials, runs the queue, then activates the SDK and fetches app data. Fetched or cached data
 * goes through processAppData to applyAppDefinition, which caches the raw response for offline
 * reuse. The static flags sdkEnabled and sdkStopped, the Application reference and the pending
 * campaign key, deep link and id are shared by all these paths. restartSdk and stopSdk tear the
 * state down in a fixed order.
 */
package abbi.io.abbisdk;

import app.promo.ViewUtils2;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import promotion.CampaignEnums;

import app.promo.AppDefinition;
import app.promo.EventTracker;
import app.promo.FlowStateHolder;
import app.promo.HeaderChecker;
import app.promo.HttpCallback;
import app.promo.JsonCallback;
import app.promo.LifecycleForwarder;
import app.promo.LocalStorage;
import app.promo.PreferenceUtils;
import app.promo.PromoManager;
import app.promo.SdkDataManager;
import app.promo.TaskExecutors;
import app.promo.TranslationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SdkCore
{
    /**
     * Campaign key saved by triggerCampaignInternal while promotions are not yet fetched; the
     * DATA_FETCHED listener from activateSdk replays it and then clears it.
     */
    public static String pendingCampaignKey;
    /**
     * Deep link saved together with pendingCampaignKey and replayed and cleared with it.
     */
    public static String pendingDeepLink;
    /**
     * Campaign id saved by triggerCampaignById while the activity tracker is not started;
     * processAppData triggers and clears it when an enabled definition arrives.
     */
    public static String pendingAppId;
    /**
     * Volatile so the unlocked null check in getOrCreateApplication sees a value written under
     * lock by another thread.
     */
    public static volatile Application application;
    /**
     * Set true by activateSdk and false as the last step of stopSdk; restartSdk and stopSdk refuse
     * to act while it is false.
     */
    public static boolean sdkEnabled;
    /**
     * Set true by stopSdk and false at the end of initSdk's start task; most entry points return
     * early while it is true.
     */
    public static boolean sdkStopped;
    /**
     * Kept so activateSdk can unregister the previous DATA_FETCHED listener before registering a
     * new one, leaving one listener after repeated starts.
     */
    public static BroadcastRegistry.BroadcastListener dataFetchedReceiver;
    public static final Object lock = new Object();

    public static AbbiSdkCore getInstance() {
        return AbbiSdkCore.getInstance();
    }

    /**
     * The stopped and enabled checks run on the caller's thread, but the teardown runs later as a
     * serial task. isAutomatic true is refused within 30 seconds of session duration, and any
     * active non-blocking flow state refuses every restart.
     */
    public static void restartSdk(final boolean isAutomatic)
    {
        if(isStopped()) return;

        if (sdkEnabled)
        {
            TaskExecutors.executeSerial(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        if ((UserData.getInstance().getSessionDurationSeconds() < 30) && isAutomatic){
                            Log.d(SdkFacade.class.getName(), "CORE_SDK | Error | Restart SDK is possible only after 30 seconds from app start");
                            return;
                        }

                        if ((FlowStateHolder.getInstance().hasActiveState() && !FlowStateHolder.getInstance().isBlockingState()))
                        {
                            Log.d(SdkFacade.class.getName(), "CORE_SDK | Error | Can't restart SDK when power mode is on");
                            return;
                        }

                        Log.i(SdkFacade.class.getName(), "CORE_SDK | Restarting SDK");

                        // Teardown order: dismiss and pause what is shown, stop view tracking,
                        // reset translation, user session and core state, restart events, clear
                        // promo and flow state, rebuild element state, clear the current activity,
                        // refetch app data and reset promotion state.
                        CampaignManager.getInstance().dismissCurrent();
                        PromotionManager.getInstance().pauseState();
                        ActivityTracker.getInstance().stopSessionFilter();
                        ActivityTracker.getInstance().releaseViewTracker();

                        TranslationManager.resetInstance();
                        UserData.resetSession();
                        SdkCore.reset();

                        EventTracker.start();

                        PromoManager.getInstance().reset();
                        FlowStateHolder.getInstance().clearState();

                        if(SdkCredentials.isDebugEnabled())
                        {
                            ElementBridge.getInstance().clearSession();
                        }

                        ElementStateManager.initInstance();
                        ActivityTracker.getInstance().setCurrentActivity(null);

                        reloadAppData();

                        PromotionManager.getInstance().resetState();
                    }
                    catch(Exception ex)
                    {
                        SdkLog.error("failed to restart core " + ex.getMessage());
                    }
                }
            });
            return;
        }
        else
        {
            Log.d(SdkFacade.class.getName(), "CORE_SDK | Error | Can't restart because SDK is not enabled yet");
        }
    }

    public static void reloadAppData()
    {
        fetchAppData();
    }

    public static void triggerCampaign(String key, String deepLink)
    {
        if(SdkCore.isStopped()) return;

        triggerCampaignInternal(key, deepLink);
    }

    /**
     * Both null or empty counts as unchanged, as does "en" to "en"; "en" to "fr" stores the
     * language and calls restartSdk(false), which queues its own task, so the restart runs after
     * this one finishes.
     */
    public static void setLanguage(final String language)
    {
        runOnSdkThread(new Runnable() {
            @Override
            public void run()
            {
                if(SdkCore.isStopped()) return;

                SdkLog.info("CORE_SDK | setLanguage : " + language);

                String oldLanguage = UserData.getInstance().getLanguage();
                if ((TextUtils.isEmpty(language) && TextUtils.isEmpty(oldLanguage)) || (oldLanguage != null && oldLanguage.equals(language))) {
                    SdkLog.debug("setLanguage was called with the same language " + language);
                } else {

                    UserData.getInstance().setLanguage(language);
                    SdkDataManager.getInstance().putUserValue("language", language);

                    restartSdk(false);
                }
            }
        });
    }

    public static boolean isStopped()
    {
        return sdkStopped;
    }

    public static void loadCachedAppDefinition()
    {
        loadCachedAppDefinition2();
    }

    /**
     * Parentheses become square brackets before the id is used: "Home(1)" becomes "Home[1]"; null
     * passes through unchanged.
     */
    public static void setScreenId(final String screenId)
    {
        runOnSdkThread(new Runnable() {
            @Override
            public void run()
            {
                if(SdkCore.isStopped()) return;

                String screenID = screenId;
                if (screenId != null) {
                    screenID = screenId.replace("(", "[");
                    screenID = screenID.replace(")", "]");
                }

                SdkLog.info("CORE_SDK | setScreenID : " + screenID);

                SdkCore.getInstance().setCurrentView(screenID);
            }
        });
    }

    /**
     * Unlike most calls it has no stopped check; failures such as missing session data are only
     * logged.
     */
    public static void clearPrivateAttributes()
    {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData.getInstance().getSessionData().getPrivateAttributes().clear();
                } catch (Exception ex) {
                    SdkLog.error("Can't clearPrivateAttributes, err " + ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * No stopped check, so a user id set after stopSdk is still passed to UserData.
     */
    public static void setUserId(final String userId)
    {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                SdkLog.info("CORE_SDK | User ID was set to: " + userId);
                UserData.getInstance().identifyUser(userId);
            }
        });
    }

    /**
     * Runs on the caller's thread as a stop-campaign broadcast rather than through runOnSdkThread.
     */
    public static void dismissCampaign()
    {
        if(SdkCore.isStopped()) return;

        SdkLog.info("CORE_SDK | dismissCampaign");

        BroadcastRegistry.getInstance().broadcast("walkme.sdk.BUS_KEY_STOP_CAMPAIGN", null);
    }

    public static void triggerCampaign(String key)
    {
        if(SdkCore.isStopped()) return;

        triggerCampaignInternal(key, null);
    }

    /**
     * Fetches the campaign with this id and shows it. Before the app definition is applied the id
     * is kept in pendingAppId, which applyAppDefinition triggers.
     */
    public static void triggerCampaignById(final String campaignId)
    {
        if(SdkCore.isStopped()) return;

        runOnSdkThread(new Runnable() {
            @Override
            public void run()
            {
                SdkLog.info("CORE_SDK | Triggered campaign with id: " + campaignId);
                // Campaigns are triggered directly only once the activity tracker has started.
                if (ActivityTracker.getInstance().isStarted()) {
                    PromoManager.getInstance().triggerCampaignById(campaignId);
                } else {
                    pendingAppId = campaignId;
                }
            }
        });
    }

    /**
     * May trigger the reflective lookup in getOrCreateApplication and can return null.
     */
    public static Context getContext()
    {
        return getOrCreateApplication();
    }

    public static Application getApplication()
    {
        return application;
    }

    public static void fetchAppData()
    {
        try
        {
            // The network executor is restarted before each fetch, so a pool shut down by stopSdk
            // is replaced.
            TaskExecutors.restartNetworkExecutor();
            SdkCore.getInstance().getIsSdkEnabled(new HttpCallback()
            {
                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers)
                {
                    onAppDataFetched(result, headers, false);
                }

                @Override
                public void onFailure(JSONObject result, Error error)
                {
                    // A "thread interrupted" error is treated as a request cut off by a stop, so
                    // no cache fallback follows.
                    if(error != null && "thread interrupted".equals(error.getMessage()))
                    {
                        SdkLog.debug("Stop was called");
                        return;
                    }

                    SdkLog.error("Offline mode, loading app data from file");
                    // The cached definition is loaded only when the failure carries no body; a
                    // failure with a body does nothing more.
                    if(result == null)
                    {
                        loadCachedAppDefinition();
                    }
                }
            });
        }
        catch (Exception e)
        {
            SdkLog.error("Failed. error: %s", e.getMessage());
        }
    }

    /**
     * Double-checked initialisation: the unlocked check skips the lock once set, and the check
     * under lock keeps two threads from both running the lookup. A failed reflective lookup is
     * logged and null is returned.
     */
    public static Application getOrCreateApplication(){
        if(application == null){
            try
            {
                synchronized(lock)
                {
                    if (application == null){
                        application = getCurrentApplication();
                    }
                }
            }
            catch(Exception ex)
            {
                SdkLog.info("Failed get APP from Reflection..");
            }
        }
        return application;
    }

    public static Application getCurrentApplication() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Method method = activityThread.getMethod("currentApplication");
        // currentApplication is static, so invoke is given a null receiver.
        return (Application) method.invoke(null,null);
    }

    /**
     * Created once in initSdk; attached to the activity tracker when an enabled definition
     * arrives, detached in stopSdk, and unregistered and nulled when the definition is disabled.
     */
    public static LifecycleForwarder activityCallbacks;

    /**
     * Replays the response that applyAppDefinition stored under "APP_DEF", with no headers and
     * isFromCache true; a missing or unreadable cache leaves nothing to do.
     */
    public static void loadCachedAppDefinition2(){
        JSONObject data = null;
        try
        {
            data = LocalStorage.getInstance().getJson("APP_DEF");
        }
        catch (Exception e)
        {
            SdkLog.error(e.getLocalizedMessage());
        }
        if (data != null)
            processAppData(data, null, true);
    }

    /**
     * Runs on the caller's thread. It is refused while any flow state is active, stricter than
     * restartSdk, which allows a blocking state.
     */
    public static void stopSdk()
    {
        if (!sdkEnabled)
        {
            Log.d(SdkFacade.class.getName(), "CORE_SDK | Error | Can't stop because SDK is not enabled yet");
            return;
        }

        try
        {
            if (!FlowStateHolder.getInstance().hasActiveState())
            {
                Log.i(SdkFacade.class.getName(), "CORE_SDK | Stopping SDK");

                TaskExecutors.shutdownNetworkExecutor();
                // A fresh pool carries session_stopped; the shut one interrupted the requests in
                // flight and takes no new ones.
                TaskExecutors.restartNetworkExecutor();
                // Session, campaigns, flow and element state are torn down before callbacks,
                // events, user data, tracker and credentials are released.
                SdkCore.getInstance().endSession();
                CampaignManager.getInstance().destroyAllCampaigns();
                FlowStateHolder.getInstance().clearState();
                ElementStateManager.destroyInstance();
                PromotionManager.getInstance().resetState();
                if (activityCallbacks != null)
                {
                    activityCallbacks.setCallbacks(null);
                }
                EventTracker.stop();
                UserData.release();
                ActivityTracker.getInstance().reset();
                SdkCredentials.reset();
                // From here entry points that check isStopped return early; sdkEnabled is cleared
                // last, which lets a later initSdk start again.
                sdkStopped = true;
                SdkLog.enabled = false;
                SdkDataManager.resetInstance();
                sdkEnabled = false;
            }
            else
            {
                Log.d(SdkFacade.class.getName(), "CORE_SDK | Error | Can't stop SDK when power mode is on");
            }
        }
        catch (Exception ex)
        {
            SdkLog.error("CORE_SDK | Failed to stop SDK " + ex.getMessage());
        }

    }

    public static String getPendingCampaignKey()
    {
        return pendingCampaignKey;
    }

    /**
     * Returns the value it stored, so a caller can set and use it in one expression.
     */
    public static String setPendingCampaignKey(String pendingCampaignKey)
    {
        SdkCore.pendingCampaignKey = pendingCampaignKey;
        return pendingCampaignKey;
    }

    /**
     * Only these four codes act and any other is ignored: 0 and 1111 choose the API environment,
     * 1578 sets the credentials debug flag, and 1739 turns SDK logging on.
     */
    public static void setDebugMode(int mode)
    {
        switch(mode)
        {
            case 0:
                ApiClient.setEnvironment("QA");
                break;

            case 1111:
                ApiClient.setEnvironment("STAGING");
                break;

            case 1578:
                SdkCredentials.setDebugEnabled(true);
                break;

            case 1739:
                SdkLog.enabled = true;
                SdkLog.info("CORE_SDK | Logs enabled");
                break;
        }

    }

    public static void setCampaignInfoListener(final SdkFacade.CampaignListener campaignInfoListener)
    {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if(SdkCore.isStopped()) return;

                SdkLog.info("CORE_SDK | Campaign info delegate was set");
                // The campaign info listener is stored through SdkCredentials.setLoginListener.
                SdkCredentials.setLoginListener(campaignInfoListener);
            }
        });
    }

    public static void setExternalListener(final SdkFacade.BridgeHandler bridgeHandler)
    {
        runOnSdkThread(new Runnable() {
            @Override
            public void run() {
                if(SdkCore.isStopped()) return;

                SdkLog.info("CORE_SDK | External Listener was set");
                ElementBridge.getInstance().setBridge(bridgeHandler);
            }
        });
    }

    public static void setAnalyticsListener(final JsonCallback callback)
    {
        runOnSdkThread(new Runnable()
        {

            @Override
            public void run()
            {
                if(SdkCore.isStopped()) return;

                SdkLog.info("CORE_SDK | Analytics Listener was set");
                SdkCredentials.setCallbackListener(callback);
            }
        });
    }

    public static void onDefinitionLoaded(AppDefinition appDefinition, boolean isFromCache, JSONObject responseBody)
    {
        applyAppDefinition(appDefinition, isFromCache, responseBody);
    }

    /**
     * Commands queued here are run by runPendingSerial in initSdk once credentials are set; calls
     * made after that go straight to the serial executor.
     */
    public static void runOnSdkThread(Runnable command)
    {
        // while the app key is still "-1" the command is queued instead of run
        if(SdkCredentials.getAppKey().equals("-1"))
        {
            TaskExecutors.queueSerial(command);
        }
        else
        {
            TaskExecutors.executeSerial(command);
        }
    }

    public static void startSdkInternal(String appKey, Application app)
    {
        activateSdk(appKey, app);
    }

    /**
     * No stopped check; the value is put into the session's private attributes when the task runs.
     */
    public static void setPrivateUserAttribute(final String key, final Object value)
    {
        runOnSdkThread(new Runnable()
        {
            @Override
            public void run()
            {
                UserData.getInstance().getSessionData().getPrivateAttributes().put(key, value);
            }
        });
    }

    /**
     * No stopped check; the DATA_FETCHED listener calls this to replay a pending trigger.
     */
    public static void triggerCampaignWithDeepLink(String key, String deepLink)
    {
        triggerCampaignInternal(key, deepLink);
    }

    /**
     * The activity is attached to the tracker before initSdk, and its Application is the one used
     * for startup.
     */
    public static void startSdk(String appKey, String appSecret, Activity activity)
    {
        ActivityTracker.getInstance().attachActivity(activity);
        SdkCore.initSdk(appKey, appSecret, activity.getApplication());
    }

    public static void initSdk(final String appKey, final String appSecret, final Application app) {

        // The lifecycle forwarder is created once, even when the key check below then rejects the
        // start.
        if (activityCallbacks == null) {
            activityCallbacks = new LifecycleForwarder(app);
        }

        // already started and not stopped
        if (sdkEnabled && !sdkStopped) return;

        if (!appKey.isEmpty() && !appSecret.isEmpty()) {
            SdkCredentials.setCredentials(appKey, appSecret);
            // Commands queued by runOnSdkThread before credentials existed are released here, once
            // credentials are set.
            TaskExecutors.runPendingSerial();
            TaskExecutors.executeSerial(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Managed app restrictions: wmSDKDisabled true returns before
                        // startSdkInternal, so the SDK never activates. Any failure reading them
                        // is logged and startup continues.
                        RestrictionsManager restrictionsManager = (RestrictionsManager) app
                                .getApplicationContext().getSystemService(
                                        Context.RESTRICTIONS_SERVICE);

                        Bundle b = restrictionsManager.getApplicationRestrictions();

                        boolean disabled = b.getBoolean("wmSDKDisabled", false);
                        if (disabled)
                            return;

                        String sdkOrg = b.getString("wmSDKOrg", null);
                        if (!TextUtils.isEmpty(sdkOrg))
                        {
                            // setUserAttribute queues its own task, so this attribute is stored
                            // after the current start task ends.
                            setUserAttribute("wmSDKOrg", sdkOrg);
                            UserData.getInstance().setSdkOrg(sdkOrg);
                        }
                    } catch (Exception error) {
                        SdkLog.error(error.getMessage());
                    }

                    // Activate, then fetch app data, then clear the stopped flag, all inside the
                    // same serial task.
                    SdkCore.startSdkInternal(appKey, app);
                    SdkCore.reloadAppData();

                    SdkCore.setStopped(false);
                }
            });
        } else {
            Log.d(SdkFacade.class.getName(), "CORE_SDK | Error | Can't start SDK with empty app key or secret");
        }
    }

    public static void sendTrackedEvent(final String eventName, final Map eventProperties, final String screenId)
    {
        runOnSdkThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(SdkCore.isStopped()) return;

                if(eventName == null || eventName.isEmpty())
                {
                    Log.e(SdkFacade.class.getName(), "CORE_SDK | Error | Can't send empty tracked event");
                    SdkLog.info("CORE_SDK | Error | Can't send empty tracked event");
                    return;
                }

                SdkLog.info("CORE_SDK | Send tracked event with name: " + eventName);
                // A null property map is replaced by an empty one; a null or empty name is refused
                // above.
                EventTracker.getInstance().track(eventName, eventProperties == null ? new HashMap() : eventProperties, screenId);
            }
        });
    }

    public static void setEventsFilter(final List<String> eventsKeys)
    {
        runOnSdkThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(SdkCore.isStopped()) return;

                SdkLog.info("CORE_SDK | setEventsFilter : " + String.valueOf(eventsKeys));

                // The keys are added to the tracker's extra keys; processAppData skips sending
                // users when these contain "users".
                ActivityTracker.getInstance().addExtraKeys(eventsKeys);
            }
        });
    }

    /**
     * Each entry is queued as its own task; a null map throws in keySet and is only logged.
     */
    public static void setPrivateUserAttributes(Map<String, Object> attributes)
    {
        try
        {
            for(String key : attributes.keySet())
            {
                setPrivateUserAttribute(key, attributes.get(key));
            }
        }
        catch(Exception ex)
        {
            SdkLog.error("Failed to setPrivateUserAttributes  , err " + ex.getLocalizedMessage());
        }
    }

    /**
     * Network responses enter here with isFromCache false.
     */
    public static void onAppDataFetched(JSONObject result, Map<String, List<String>> headers, boolean isFromCache)
    {
        processAppData(result, headers, isFromCache);
    }

    /**
     * Returns the stored value.
     */
    public static boolean setStopped(boolean stopped)
    {
        SdkCore.sdkStopped = stopped;
        return stopped;
    }

    public static String getPendingDeepLink()
    {
        return pendingDeepLink;
    }

    public static String setPendingDeepLink(String pendingDeepLink)
    {
        SdkCore.pendingDeepLink = pendingDeepLink;
        return pendingDeepLink;
    }

    /**
     * The definition is loaded into the tracker first, then the raw response is cached under
     * "APP_DEF" even when it came from that cache, then view limits are refreshed.
     */
    public static void applyAppDefinition(AppDefinition appDefinition, boolean isFromCache, JSONObject responseBody)
    {
        ActivityTracker.getInstance().loadDefinition(appDefinition, isFromCache);
        // cache the app data for offline use
        LocalStorage.getInstance().putString("APP_DEF", responseBody.toString());

        SdkCore.getInstance().updateViewLimits();
    }

    public static void setUserAttribute(final String key, final Object value)
    {
        runOnSdkThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null value is logged as "null" instead of calling toString.
                SdkLog.info("CORE_SDK | User attribute was set\nKey = " + key + "\nValue = " + (value != null ? value.toString() : "null"));
                UserData.getInstance().getSessionData().putAttribute(key, value);
            }
        });
    }

    /**
     * Only the first campaign of the key's list is launched: with list ["c1", "c2"] and no deep
     * link, c1 becomes the pending campaign.
     */
    public static void triggerCampaignInternal(final String key, final String deepLink)
    {
        runOnSdkThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkLog.info("CORE_SDK | Triggered campaign with key: " + key);
                List<String> campaigns;
                try
                {
                    // keep the trigger until the promotions are fetched
                    if(!PromoManager.getInstance().isDataFetched())
                    {
                        SdkLog.debug("Downloading Promotions, Can't show promotion yet");
                        SdkCore.setPendingCampaignKey(key);
                        SdkCore.setPendingDeepLink(deepLink);
                        return;
                    }

                    // An empty key, or an active flow state that is not blocking, falls to the
                    // empty-trigger error below.
                    if (!TextUtils.isEmpty(key) && (!FlowStateHolder.getInstance().hasActiveState() || FlowStateHolder.getInstance().isBlockingState()))
                    {
                        if (PromoManager.getInstance().getCampaignList(key).isEmpty())
                        {
                            SdkLog.error("CORE_SDK | Error | Can't show campaign with key " + key + " because key does not exist");
                            return;
                        }
                        else
                        {
                            campaigns = PromoManager.getInstance().getCampaignList(key);
                            if(!campaigns.isEmpty())
                            {
                                if(!TextUtils.isEmpty(deepLink))
                                {
                                    SdkLog.info("Campaign %s triggered with key %s with deep link %s", campaigns.get(0), key, deepLink);

                                    // With a deep link, the campaign id and URL are put in JSON,
                                    // Base64-encoded and appended to a safestart URL that
                                    // ClickActionHandler handles as a pending promotion.
                                    JSONObject campaignData = new JSONObject();
                                    campaignData.put("promotion_id", campaigns.get(0));
                                    campaignData.put("url", deepLink);

                                    String dataStr = ViewUtils2.base64Encode(campaignData.toString());
                                    String rawEvent = "abbi://safestart/" + dataStr;

                                    ClickActionHandler.handlePendingPromotion(rawEvent, CampaignEnums.LaunchType.TRIGGER_API, "", "");
                                }
                                else
                                {
                                    SdkLog.info("Campaign %s triggered with key %s", campaigns.get(0), key);
                                    CampaignManager.getInstance().setPendingCampaign(campaigns.get(0), CampaignEnums.LaunchType.TRIGGER_API, "", "", null);
                                }
                            }
                        }
                    }
                    else
                    {
                        SdkLog.error("CORE_SDK | Error | Can't show campaign with empty trigger");
                        return;
                    }
                }
                catch (Exception e)
                {
                    SdkLog.info("CORE_SDK | Error | Failed to launch trigger API campaign with key " + key);
                    return;
                }
            }
        });
    }

    public static void setUserAttributes(final Map<String, Object> attributes)
    {
        runOnSdkThread(new Runnable()
        {
            @Override
            public synchronized void run()
            {
                // toString can throw if another thread changes the map while it is read, so the
                // log line is guarded separately and storing still happens.
                try {

                    SdkLog.info("CORE_SDK | User attributes were set\nAttributes = " + (attributes != null ? attributes.toString() : "null"));

                } catch (Exception ex) {
                    Log.e(SdkFacade.class.getName(), "attributes concurrency");
                }

                if(attributes != null)
                {
                    UserData.getInstance().getSessionData().putAttributes(attributes);
                }
            }
        });
    }


    /**
     * Parses the definition and makes it the current session, then applies resources and the debug
     * settings. What follows depends on whether the definition is enabled. Each optional step
     * catches its own failures; a failure in parsing is logged by the outer catch and nothing is
     * applied.
     */
    public static void processAppData(final JSONObject resObj, Map<String, List<String>> headers, boolean isFromCache)
    {
        try
        {
            final AppDefinition appDefinition = new AppDefinition(resObj);
            UserData.getInstance().setCurrentSession(appDefinition);
            try
            {
                Application app = getOrCreateApplication();
                if(app != null)
                {
                    // Resources come from "__ctx__"."resources"; a missing "__ctx__" throws and is
                    // logged without stopping the rest.
                    PreferenceUtils.applyResources(app, resObj.getJSONObject("__ctx__").optJSONObject("resources"));
                }
            }
            catch(Exception e)
            {
                SdkLog.printIfEnabled(e);
                SdkLog.error("Failed to parse resources: %s", e.getMessage());
            }

            try
            {
                // Either the debug response header or a stored "debug_from_pm" value of "true"
                // turns SDK logging on through setDebugMode(1739).
                String debugVal = HeaderChecker.getHeader(headers, "x-abbi-debug");
                if(debugVal != null)
                {
                    setDebugMode(1739);
                }
                debugVal = SdkDataManager.getInstance().readSystemValue("debug_from_pm");
                if(debugVal != null && Boolean.parseBoolean(debugVal))
                {
                    setDebugMode(1739);
                }
            }
            catch(Exception e)
            {
                SdkLog.printIfEnabled(e);
                SdkLog.error("Failed to parse resources: %s", e.getMessage());
            }

            if (appDefinition.isEnabled())
            {
                Application app = getOrCreateApplication();
                if (app != null)
                {
                    if (activityCallbacks != null)
                    {
                        activityCallbacks.setCallbacks(ActivityTracker.getInstance());
                    }
                    ActivityTracker.getInstance().startInspector(app);
                }
                SdkLog.info("SDK is enabled. Start gathering data..");

                try
                {
                    // A campaign id saved by triggerCampaignById before startup is triggered now
                    // and then cleared.
                    if(!TextUtils.isEmpty(pendingAppId))
                    {
                        PromoManager.getInstance().triggerCampaignById(pendingAppId);
                        pendingAppId = null;
                    }
                }
                catch (Exception e)
                {
                    SdkLog.error(e.getMessage() + "");
                }

                // With non-empty session data and no "users" extra key, users are sent first and
                // the definition is applied from the callback, on success or failure alike;
                // otherwise it is applied at once.
                if (!UserData.getInstance().getSessionData().isEmpty() && !ActivityTracker.getInstance().getExtraKeys().contains("users") ){
                    SdkCore.getInstance().sendUsers(new HttpCallback()
                    {
                        @Override
                        public void onSuccess(JSONObject result, Map<String, List<String>> headers)
                        {
                            onDefinitionLoaded(appDefinition, isFromCache, resObj);
                        }

                        @Override
                        public void onFailure(JSONObject result, Error error)
                        {
                            // continue with the definition even if sending users failed
                            onDefinitionLoaded(appDefinition, isFromCache, resObj);
                        }
                    });
                }
                else
                {
                    applyAppDefinition(appDefinition, isFromCache, resObj);
                }

            }
            else
            {
                // A disabled definition resets the tracker and unregisters and drops the lifecycle
                // callbacks when the Application is known; the error is logged only if the
                // response has "__ctx__".
                ActivityTracker.getInstance().reset();
                if(application != null)
                {
                    application.unregisterActivityLifecycleCallbacks(activityCallbacks);
                    application.unregisterComponentCallbacks(activityCallbacks);
                    activityCallbacks = null;
                }
                JSONObject envJson = resObj.optJSONObject("__ctx__");
                if (envJson != null)
                {
                    Log.i(SdkFacade.class.getName(), "CORE_SDK | Error | Can't get data because SDK is disabled");
                    SdkLog.error("CORE_SDK | Error | Can't get data because SDK is disabled");
                }
            }
        }
        catch (Exception error)
        {
            SdkLog.error("Failed. error: %s", error.getMessage());
        }
    }

    public static void activateSdk(String appKey, Application app)
    {
        sdkEnabled = true;
        // Stored directly, so later getOrCreateApplication calls skip the reflective lookup.
        application = app;

        Log.i(SdkFacade.class.getName(), "CORE_SDK | Started with SDK (v" + UserData.getInstance().getSdkVersion() + ") with app " + UserData.getInstance().getAppName() + " (v" + UserData.getInstance().getAppVersion() + ") with app key " + appKey);

        // Unregistering the previous listener keeps a pending trigger from firing once per earlier
        // activation.
        if(dataFetchedReceiver != null)
        {
            BroadcastRegistry.getInstance().unregister(dataFetchedReceiver);
        }

        dataFetchedReceiver = new BroadcastRegistry.BroadcastListener()
        {
            @Override
            public void onBroadcast(String action, Bundle data)
            {
                try
                {
                    if(action.equals("walkme.sdk.DATA_FETCHED") && SdkCore.getPendingCampaignKey() != null)
                    {
                        // The key and deep link are passed as arguments, so clearing them right
                        // after does not affect the queued trigger.
                        SdkCore.triggerCampaignWithDeepLink(SdkCore.getPendingCampaignKey(), SdkCore.getPendingDeepLink());
                        SdkCore.setPendingCampaignKey(null);
                        SdkCore.setPendingDeepLink(null);
                    }
                }
                catch(Exception ex)
                {
                    SdkLog.error("error handle broadcast Event " + ex);
                }
            }
        };

        BroadcastRegistry.getInstance().register(dataFetchedReceiver, "walkme.sdk.DATA_FETCHED");
    }

    public static void reset()
    {
        AbbiSdkCore.reset();
    }

    /**
     * Sends an SDK-made event the way a tracked event is sent, with no trigger.
     */
    public static void sendEvent(String eventName, JSONObject properties)
    {
        Map<String, Object> map = new HashMap<>();
        if (properties != null)
        {
            // Top-level keys are copied with opt; nested objects and arrays stay as JSON values,
            // and null properties give an empty map.
            java.util.Iterator<String> keys = properties.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                map.put(key, properties.opt(key));
            }
        }
        sendTrackedEvent(eventName, map, null);
    }
}
