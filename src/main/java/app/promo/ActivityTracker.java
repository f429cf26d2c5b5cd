/*
 * Forwards activity lifecycle calls and a completion callback to one SdkEventHandler built in the
 * constructor. The public enabled flag gates only the starting and ending hooks. stopTracking2
 * clears the flag and stops the current activity, and resumeTracking sets the flag again.
 */
package app.promo;

import android.app.Activity;

import abbi.io.abbisdk.ActivityMonitor;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkEventHandler;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.UserData;

public class ActivityTracker implements Callback {

    /**
     * Checked only by onActivityEnding and onActivityStarting; onActivityPaused and setFilters
     * forward whatever its value.
     */
    public boolean enabled = true;
    public final SdkEventHandler tracker;

    public ActivityTracker(Boolean orchestratePopup) {
        // This instance escapes into the handler's constructor, so a callback arriving before this
        // assignment completes would see tracker as null, which the null checks below tolerate.
        this.tracker = new SdkEventHandler( this, orchestratePopup);
    }


    @Override
    public void onDone() {
        try {
            Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
            // With no foreground activity nothing else runs: no view transition is sent and touch
            // handling is left unchanged.
            if (activity == null) {
                SdkLog.warn("couldn't find instance of current activity. UI won't be updated.");
                return;
            }
            SdkCore.getInstance().sendViewTransition();
            if (tracker != null) {
                // Touch handling is resumed first and paused again when the user has an active
                // session, so it ends up paused during a session and resumed otherwise.
                tracker.resumeTouchHandling();
                if(UserData.getInstance().hasActiveSession()){
                    tracker.pauseTouchHandling();
                }
            }
        } catch (Exception e) {
            // Any exception from the SDK calls is logged with its message and swallowed, so onDone
            // never throws to its caller.
            SdkLog.error("something went wrong. error: %s", e.getMessage());
        }
    }

    public void onActivityPaused(Activity activity) {
        if (tracker != null) {
            // Calls the handler's onActivityResumed with the same activity, with no enabled check.
            tracker.onActivityResumed(activity);
        }
    }

    public void setFilters(String[] list) {
        if(tracker != null){
            this.tracker.onPermissionsRequested(list);
        }
    }

    public void resumeTracking() {
        this.enabled = true;
    }

    public void onActivityEnding(Activity activity) {
        // The name is read before the check so both log lines can show it; a null activity throws
        // here.
        String name = activity.getClass().getCanonicalName();
        if (!enabled) {
            SdkLog.debug("activityEnding() tracking for %s disabled.", name);
            return;
        }
        SdkLog.verbose("activityEnding() called for %s",name);
        if (tracker != null) {
            tracker.onActivityStopped(activity);
        }

    }

    public void stopTracking2() {
        SdkLog.debug("stopTracking() called");
        // Cleared before stopping, so later starting and ending calls return early until
        // resumeTracking runs.
        this.enabled = false;
        if (tracker != null) {
            Activity current = ActivityMonitor.getInstance().getCurrentActivity();
            if(current != null){
                tracker.onActivityStopped(current);
            }
        }
    }

    public void onActivityStarting(Activity activity) {
        String name = activity.getClass().getCanonicalName();

        if (!enabled) {
            SdkLog.verbose("activityStarting() tracking for %s disabled.", name);
            return;
        }
        if (tracker != null) {
            // Calls the handler's onActivityPaused for the starting activity; the log line comes
            // after the forward.
            tracker.onActivityPaused(activity);
        }
        SdkLog.verbose("activityStarting() called for %s", name);
    }
}
