/*
 * Keeps one flow-state holder supplied at construction, one UserSession created with it, and an
 * OverlayContainer made only on first request. getOrCreateSession builds the overlay lazily, and
 * enableDebug, getTracker and getCaptureController all return that same object. closeSession calls
 * refreshViews and drops the overlay so that the next request builds a fresh one, while
 * stopSession calls refreshViews and keeps it.
 */
package app.promo;

import abbi.io.abbisdk.CampaignManager;
import abbi.io.abbisdk.OverlayContainer;
import abbi.io.abbisdk.WalkthroughPlayer;

public class SessionHolder {

    public FlowStateHolder flowState;
    public OverlayContainer overlay;
    public UserSession userSession;

    public SessionHolder(FlowStateHolder flowState) {
        this.flowState = flowState;
        this.userSession = new UserSession();
    }

    public void closeSession() {
        if (overlay != null) {
            overlay.refreshViews();
            overlay = null;
        }
    }

    public UserSession getBuffer() {
        return userSession;
    }

    public FlowStateHolder getConfig() {
        return flowState;
    }

    public OverlayContainer getOrCreateSession() {
        // Builds at most one overlay until closeSession clears the field.
        return overlay == null ? (overlay = new OverlayContainer()) : overlay;
    }

    public void stopSession() {
        if (overlay != null) {
            overlay.refreshViews();
        }
    }

    public boolean hasSession() {
        return overlay != null;
    }

    public void pauseSession() {
        if (overlay != null) {
            overlay.updateAll();
        }
    }

    public OverlayContainer enableDebug() {
        return getOrCreateSession();
    }

    public OverlayContainer getTracker() {
        return getOrCreateSession();
    }

    public OverlayContainer getCaptureController() {
        return getOrCreateSession();
    }

    public UserSession getSettings() {
        return userSession;
    }

    /**
     * The player of the walkthrough now playing.
     */
    public WalkthroughPlayer getEventBus() {
        return CampaignManager.getInstance().walkthroughPlayer;
    }
}
