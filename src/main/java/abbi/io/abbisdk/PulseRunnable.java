/*
 * Finishes an automated tap 600 ms after StepRunnable starts a ripple. It removes the ripple and
 * simulates a tap at the stored point on the stored root view. If a walkthrough is still active,
 * it then reports an automated click (type 5) and advances the player.
 */
package abbi.io.abbisdk;

import android.view.View;

import app.promo.TouchSimulator;
import app.promo.ViewUtils2;

public class PulseRunnable implements Runnable {
    public final StepRunnable stepRunnable;
    public final StepOverlay ripple;
    public final View top;
    public final float mapX;
    public final float mapY;


    public PulseRunnable(StepRunnable stepRunnable, StepOverlay ripple, View top, float mapX, float mapY) {
        this.stepRunnable = stepRunnable;
        this.ripple = ripple;
        this.top = top;
        this.mapX = mapX;
        this.mapY = mapY;
    }

    @Override
    public void run() {
        ViewUtils2.removeFromParent(ripple);
        TouchSimulator.simulateTap(top, mapX, mapY);
        // If the walkthrough ended during the 600 ms wait, the tap still happens, but nothing is
        // reported and nothing advances.
        if (stepRunnable.manager.walkthroughPlayer != null) {
            try {
                AnalyticsEvents.sendStepClick(stepRunnable.promotion,
                        stepRunnable.step,
                        stepRunnable.manager.walkthroughPlayer.getPrevStep(),
                        5);
                stepRunnable.manager.walkthroughPlayer.advance();
            } catch (Exception e) {
                //non fatal
                SdkLog.error("Walkthrough player step " + e.getMessage());
            }
        }
    }
}
