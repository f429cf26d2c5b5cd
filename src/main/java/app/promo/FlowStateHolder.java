/*
 * Keeps one process-wide holder of the current flow state, a BaseAction, and manages its
 * lifecycle: a new state is registered as it is installed and the old one unregistered, while
 * pause and resume forward to the state's stopSdk and refreshSdk. The instanceof predicates
 * classify the current state, and the PowerModeScreen installed by ensureDefaultState counts as
 * idle rather than active.
 */
package app.promo;

import abbi.io.abbisdk.ActiveWalkthroughState;
import abbi.io.abbisdk.BaseAction;
import abbi.io.abbisdk.PowerModeScreen;
import abbi.io.abbisdk.PowerModePreview;
import abbi.io.abbisdk.PowerModeTokenRefresher;
import abbi.io.abbisdk.SimulationController;

public class FlowStateHolder {
    /**
     * Shared monitor for both the lazy singleton creation and the lazy default-state creation.
     */
    public static final Object lock;
    public volatile BaseAction state;
    public static FlowStateHolder instance;

    public PowerModeTokenRefresher eventBus = new PowerModeTokenRefresher();

    static {
        lock = new Object();
    }

    public static FlowStateHolder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FlowStateHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Switches to a new flow state, (unregister old one and register the new one)
     */
    public void setState(BaseAction newState) {
        // The old state is unregistered before the new one registers; newState must be non-null
        // because register() is called on it without a check.
        if (state != null) {
            state.unregister();
        }

        state = newState;
        state.register();
    }

    /**
     * @return true if there is an active state and its promotion is active
     */
    public boolean isReady() {
        return hasActiveState() && state != null && state.isPromotionActive();
    }

    public void pause() {
        if (state != null) {
            state.stopSdk();
        }
    }

    public boolean isSecondaryState() {
        return state != null && state instanceof ActiveWalkthroughState;
    }

    public boolean isOverlayState() {
        return state != null && (state instanceof PowerModePreview ||
                state instanceof ActiveWalkthroughState);
    }

    public boolean isBlockingState() {
        return state != null && state instanceof SimulationController;
    }

    /**
     * A PowerModeScreen is the idle default, so after ensureDefaultState alone this returns false
     * and isReady does too.
     */
    public boolean hasActiveState() {
        return state != null && !(state instanceof PowerModeScreen);
    }

    public void resume() {
        if (state != null) {
            state.refreshSdk();
        }
    }

    /**
     * Installs the idle PowerModeScreen, built on a SessionHolder tied to this holder, only when
     * no state exists; the second null check under the lock keeps two callers from both creating
     * and registering one.
     */
    public void ensureDefaultState() {
        if (state == null) {
            synchronized (lock) {
                if (state == null) {
                    SessionHolder session = new SessionHolder(this);
                    state = new PowerModeScreen(session);
                    state.register();
                }
            }
        }
    }

    public void clearState() {
        if (state != null) {
            state.unregister();
            state = null;
        }
    }

    /**
     * Simulation runs in the blocking state.
     */
    public boolean isSimulationMode() {
        return isBlockingState();
    }
}
