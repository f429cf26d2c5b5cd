/*
 * Callback contract for activity lifecycle events, one method per stage from creation to
 * destruction, plus a separate signal when the app returns to the foreground.
 */
package app.promo;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivityDestroyed(Activity activity);
    void onActivityStarted(Activity activity);
    void onActivityPaused(Activity activity);
    void onAppForegrounded();
}
