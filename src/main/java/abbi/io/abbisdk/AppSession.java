/*
 * Tracks one app session across background and foreground changes and decides, from the seconds
 * spent in the background, whether to pause, resume, start a new local session or restart the
 * whole SDK. The constructor starts a session at once. After that, setAppInBackground drives
 * pauseSession, resumeSession, startSession or SdkCore.restartSdk. pauseTimestamp and
 * sessionActive are shared between those paths. The listener is told onSessionActive after each
 * start or resume and onSessionInactive after each pause or stop. A session counter in user
 * storage is raised on every start.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import app.promo.ComponentRegistry;
import app.promo.FlowStateHolder;
import app.promo.PromoManager;
import app.promo.SdkDataManager;
import app.promo.TaskExecutors;

import java.lang.ref.WeakReference;

public class AppSession
{
    /**
     * The session's user and device data are UserData's.
     */
    public static UserData getInstance()
    {
        return UserData.getInstance();
    }

    public RuleBasedGoalTracker sessionData;
    /**
     * Wall-clock millis of the last pause, -1 until pauseSession first runs; the foreground branch
     * subtracts it to get the paused seconds, and the local restart persists it as the last
     * session end time.
     */
    public long pauseTimestamp = -1;
    /**
     * Held weakly so a session does not keep its listener alive; every notification checks get()
     * for null before calling.
     */
    public WeakReference<SessionListener> listener;
    /**
     * Minimum background time, in seconds, before returning to the foreground counts as a new
     * session rather than a resume.
     */
    public long minSessionSeconds;
    /**
     * Background time, in seconds, above which a new session refetches data through
     * SdkCore.restartSdk instead of restarting locally.
     */
    public long fetchThresholdSeconds;

    /**
     * Guards setAppInBackground so repeated background calls pause only once; set true by start
     * and resume, false by pause and stop, always in their finally blocks.
     */
    public boolean sessionActive;

    /**
     * startSession runs before the constructor returns, so the listener can receive
     * onSessionActive during construction.
     */
    public AppSession(SessionListener listener, long minSessionSeconds, long fetchThresholdSeconds, RuleBasedGoalTracker dataTrackerListener)
    {
        this.listener = new WeakReference<>(listener);
        this.minSessionSeconds = minSessionSeconds;
        this.fetchThresholdSeconds = fetchThresholdSeconds;
        this.sessionActive = true;
        this.sessionData = dataTrackerListener;
        startSession();
    }

    /**
     * Stored counter "4" becomes "5"; with no stored value the counter is seeded from the promo
     * session id. A non-numeric stored value throws in parseInt and is only logged, so neither
     * UserData nor storage changes.
     */
    public final void incrementSessionCounter()
    {
        try
        {
            String lastSessionCounterStr = SdkDataManager.getInstance().readUserValue("session_counter");
            if(lastSessionCounterStr != null)
            {
                int lastSessionCounter = Integer.parseInt(lastSessionCounterStr.trim());
                int newSessionCounter = lastSessionCounter + 1;
                lastSessionCounterStr = Integer.toString(newSessionCounter);
            }
            else
            {
                lastSessionCounterStr = PromoManager.getInstance().getSessionId();
            }
            UserData.getInstance().setSessionCount(lastSessionCounterStr);
            SdkDataManager.getInstance().putUserValue("session_counter", lastSessionCounterStr);
        }
        catch(Exception ex)
        {
            SdkLog.error("failed to set session counter " + ex.getMessage());
        }
    }

    public final void broadcastForeground(boolean isForeground)
    {
        Bundle bundle = new Bundle();
        // The same string is used both as the broadcast action and as the boolean key inside the
        // bundle.
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", isForeground);
        BroadcastRegistry.getInstance().broadcast("walkme.sdk.IS_APP_FOREGROUND", bundle);
    }

    public final void pauseSession()
    {
        // Sent before the try so listeners learn of the background state even if the pause steps
        // below throw.
        broadcastForeground(false);
        SdkLog.debug("pauseSession");
        try
        {
            pauseTimestamp = System.currentTimeMillis();
            PromotionManager.getInstance().pauseState();
            SdkCore.getInstance().resetViewState();
        }
        catch(Exception | Error e)
        {
            SdkLog.error("pauseSession " + e.getLocalizedMessage());
        }
        finally
        {
            if(listener != null && listener.get() != null)
            {
                listener.get().onSessionInactive();
            }
            sessionActive = false;
        }
    }

    /**
     * Synchronized on the session, so concurrent background and foreground calls run one at a
     * time; the serial task queued in the local-restart branch runs later, outside this lock.
     */
    public synchronized void setAppInBackground(boolean isInBackground)
    {
        SdkLog.debug("setAppInBackground: " + isInBackground);
        if(isInBackground)
        {
            if(sessionActive)
            {
                SdkCore.getInstance().onAppEnteredBackground();
                pauseSession();
            }
        }
        else
        {
            // The foreground branch does not check sessionActive; integer division truncates, so
            // 1999 ms counts as 1 second.
            long diff = System.currentTimeMillis() - pauseTimestamp;
            long paused = diff / 1000;
            UserData.getInstance().addPausedTime(paused);

            broadcastForeground(true);
            SdkCore.getInstance().onAppEnteredForeground();

            // Example with minSessionSeconds 60 and fetchThresholdSeconds 300: paused 30 resumes;
            // paused 90 restarts locally; paused 400 restarts the SDK. Either path needs no active
            // flow state or a blocking one, otherwise the session just resumes.
            if(paused >= minSessionSeconds && (!FlowStateHolder.getInstance().hasActiveState() || FlowStateHolder.getInstance().isBlockingState()))
            {
                // Strictly greater: paused equal to the threshold takes the local-restart branch.
                if(paused > fetchThresholdSeconds)
                {
                    // fetch data
                    SdkLog.debug("time passed: " + paused + " should fetch the data");
                    // isAutomatic false skips restartSdk's 30-second minimum.
                    SdkCore.restartSdk(false);
                }
                else
                {
                    // restart session without fetching the data
                    SdkLog.debug("time passed: " + paused + " restart session without fetching the data");

                    // Queued through executeSerial, so the restart runs after this method returns
                    // and sessionActive keeps its current value until startSession at the end.
                    TaskExecutors.executeSerial(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The dismiss broadcast and session reset come before
                                // reinitialising core and promo data, so nothing from the old
                                // session is shown over the new one.
                                BroadcastRegistry.getInstance().broadcast("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                                UserData.resetSession();

                                SdkCore.getInstance().reinitialize();
                                ElementStateManager.initInstance();
                                if(sessionData != null)
                                {
                                    sessionData.reloadRules();
                                }
                                PromoManager.getInstance().restartPromoData2();

                                // persist the last end session time
                                SdkDataManager.getInstance().putObjectForUser("io.abbi.app", "user.last_session_end_ts", pauseTimestamp);

                                // Core session then this session: startSession raises the session
                                // counter and tells the listener the session is active again.
                                SdkCore.getInstance().startSession();
                                startSession();
                            }
                            catch(Exception ex)
                            {
                                SdkLog.error("Failed to reset session " + ex.getMessage());
                            }
                        }
                    });
                }
            }
            else
            {
                resumeSession();
            }
        }
    }

    /**
     * Resumes promotion state only; unlike startSession it neither raises the session counter nor
     * resets promotion counters.
     */
    public final void resumeSession()
    {
        SdkLog.debug("session resumed");
        try
        {
            PromotionManager.getInstance().resumeState();
        }
        catch(Exception | Error e)
        {
            SdkLog.error("startSession " + e.getLocalizedMessage());
        }
        finally
        {
            if(listener != null && listener.get() != null)
            {
                listener.get().onSessionActive();
            }
            sessionActive = true;
        }
    }

    /**
     * Order: start the component registry, raise the counter, reset promotion counters, then
     * resume promotion state. incrementSessionCounter catches its own exceptions, so a bad stored
     * counter does not stop the later steps.
     */
    public final void startSession()
    {
        SdkLog.debug("startSession");
        SdkLog.debug("##### New Session #####");
        try
        {
            ComponentRegistry.getInstance().start();
            incrementSessionCounter();
            PromotionManager.getInstance().resetCounters();
            PromotionManager.getInstance().resumeState();
        }
        catch(Exception | Error e)
        {
            SdkLog.error("startSession " + e.getLocalizedMessage());
        }
        finally
        {
            if(listener != null && listener.get() != null)
            {
                listener.get().onSessionActive();
            }
            sessionActive = true;
        }
    }

    /**
     * Like pauseSession but also reinitialises the core and persists the current time, not
     * pauseTimestamp, as the session end.
     */
    public void stopSession()
    {
        broadcastForeground(false);
        SdkLog.debug("stopSession");
        try
        {
            PromotionManager.getInstance().pauseState();

            SdkCore.getInstance().reinitialize();
            // persist the last end session time
            SdkDataManager.getInstance().putObjectForUser("io.abbi.app", "user.last_session_end_ts", System.currentTimeMillis());
        }
        catch(Exception | Error e)
        {
            SdkLog.error("stopSession " + e.getLocalizedMessage());
        }
        finally
        {
            if(listener != null && listener.get() != null)
            {
                listener.get().onSessionInactive();
            }
            sessionActive = false;
        }
    }

    /**
     * Callbacks the session sends to its weakly held listener when it becomes active or inactive.
     */
    public interface SessionListener
    {
        void onSessionActive();
        void onSessionInactive();
    }
}
