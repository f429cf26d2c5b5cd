/*
 * Relays Application activity lifecycle events and one trim-memory signal to an
 * ActivityLifecycleListener. The constructor registers the instance with the Application at once,
 * but events are dropped until setCallbacks supplies a non-null listener. Save-state,
 * configuration and low-memory callbacks do nothing.
 */
package app.promo;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class LifecycleForwarder implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Each forwarding method checks this for null, so setting it to null silences forwarding.
     */
    public ActivityLifecycleListener callbacks;

    public void setCallbacks(ActivityLifecycleListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Registration happens in the constructor, so creating a second instance registers a second
     * set of callbacks.
     */
    public LifecycleForwarder(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(callbacks != null)
            callbacks.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(callbacks != null)
            callbacks.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(callbacks != null)
            callbacks.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(callbacks != null)
            callbacks.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(callbacks != null)
            callbacks.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(callbacks != null)
            callbacks.onActivityDestroyed(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {}

    /**
     * Only TRIM_MEMORY_UI_HIDDEN, sent when the app's UI is no longer visible, is forwarded, as
     * onAppForegrounded; other levels are ignored.
     */
    @Override
    public void onTrimMemory(int level) {
        if(level == TRIM_MEMORY_UI_HIDDEN && callbacks != null)
            callbacks.onAppForegrounded();
    }
}
