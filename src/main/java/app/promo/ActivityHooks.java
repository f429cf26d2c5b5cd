/*
 * Callback contract for activity attach, release and detach events, start and stop, and received
 * name arrays.
 */
package app.promo;

import android.app.Activity;

public interface ActivityHooks {
    void onActivityAttached(Activity activity);
    void onActivityReleased(Activity activity);
    void onActivityDetached(Activity activity);
    void onStarted();
    void onStopped();
    void onNamesReceived(String[] names);
}
