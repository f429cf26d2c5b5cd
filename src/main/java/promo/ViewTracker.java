package promo;

import app.promo.ActivityTracker;

/**
 * The name the SDK's activity tracker holds the per-activity view tracker under: {@link ActivityTracker}.
 */
public class ViewTracker extends ActivityTracker {

    public ViewTracker(Boolean orchestratePopup) {
        super(orchestratePopup);
    }
}
