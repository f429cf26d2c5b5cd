package promo;

import abbi.io.abbisdk.TooltipOverlay;

/**
 * An overlay that is started and stopped with its screen and reports to a listener.
 */
public interface TooltipContract {
    /**
     * Called when the screen starts; onStop is its counterpart when the screen stops.
     */
    void onStart();

    void onStop();

    void setListener(TooltipOverlay.OverlayListener listener);
}
