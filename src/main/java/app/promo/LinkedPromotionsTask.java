/*
 * Declares a callback contract with one apply method for each of five SDK view types, letting an
 * implementation configure bubbles, progress trackers, survey labels, power-mode and navigate
 * views.
 */
package app.promo;

import abbi.io.abbisdk.BubbleLayout;
import abbi.io.abbisdk.NavigateView;
import abbi.io.abbisdk.PowerModeView;
import abbi.io.abbisdk.ProgressTrackerView;
import abbi.io.abbisdk.TooltipLabel;

public interface LinkedPromotionsTask {

    void applyBubbles(BubbleLayout layout);

    void applyProgress(ProgressTrackerView view);

    void applySurvey(TooltipLabel surveyView);

    void applyPowerMode(PowerModeView view);

    void applyNavigate(NavigateView view);
}
