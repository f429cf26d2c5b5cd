/*
 * Shared state and wiring for the step panels that power mode shows over a campaign, built on
 * PromptBanner. The constructor turns the PanelListener's onPanelClosed into the banner's dismiss
 * callback, and subclasses supply the panel type, its icon and its result handling. Callers set
 * the step and position through showAt, feed scroll deltas and touch-down data while the user
 * drags, and call reset to return to the first step with no scroll.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import promotion.Campaign;

/**
 * Base of the power-mode step panels (preview and edit). It keeps the campaign and the current
 * step, tracks the touch-down of a tap and the scrolled offset, and reports a user close of the
 * panel to its listener.
 */
public abstract class BasePanel extends PromptBanner {

    public interface PanelListener {
        void onGoToStep(Integer stepIndex);

        void onPanelClosed();

        void onEditStep(Integer stepIndex);
    }

    public Campaign campaign;
    public PanelListener panelListener;
    public Integer currentStep = 0;
    public int panelPosition = 0;
    public int scrollOffset = 0;
    public boolean scrolled = false;
    public long touchDownTime;
    public Point touchDownPoint;

    public BasePanel(Context context, Campaign campaign, final PanelListener listener, boolean landscape) {
        // A null listener passes a null dismiss callback to the banner, so a close is then not
        // reported to anyone.
        super(context, listener == null ? null : new DismissListener() {
            @Override
            public void onDismissed() {
                listener.onPanelClosed();
            }
        });
        this.campaign = campaign;
        this.panelListener = listener;
        // landscape is a field of the banner, so it is set only after the super call returns.
        this.landscape = landscape;
    }

    public abstract int getType();

    public abstract ImageView createIcon(Context context);

    public abstract void onResult(int stepNumber, String summary);

    @Override
    public ImageView createIconView(Context context) {
        return createIcon(context);
    }

    /**
     * Shows the panel at the given step; position 0 is the collapsed panel.
     */
    public void showAt(Integer stepIndex, int position) {
        setCurrentStep(stepIndex);
        panelPosition = position;
        show();
    }

    public void goToStep(Integer stepIndex) {
        setCurrentStep(stepIndex);
    }

    public void setCurrentStep(Integer stepIndex) {
        currentStep = stepIndex;
    }

    public void setConnectedPromotion(Campaign campaign) {
        this.campaign = campaign;
    }

    public void onLayout(Point currentLocation) {
        updateLayout();
    }

    public void updateLayout() {
        relayout();
    }

    public void dismissMenu() {
        hide(false);
    }

    /**
     * Campaign, panelPosition and touchDownTime keep their values; only the step, the scroll and
     * the touch point return to their start values.
     */
    public void reset() {
        currentStep = 0;
        scrollOffset = 0;
        scrolled = false;
        touchDownPoint = null;
    }

    /**
     * The tapped point is not read, so any tap asks the listener to edit the current step.
     */
    public void handleTap(Point point) {
        if (panelListener != null) {
            panelListener.onEditStep(currentStep);
        }
    }

    /**
     * Deltas add up: drags of 30 and then -10 leave an offset of 20. Only reset sets it back to 0.
     */
    public void accumulateScroll(int dy) {
        scrollOffset += dy;
    }

    public void updateScrollState(boolean scrolled) {
        // The banner's raised look follows the scrolled flag.
        this.scrolled = scrolled;
        setRaised(scrolled);
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getPanelPosition() {
        return panelPosition;
    }

    public long getTouchDownTime() {
        return touchDownTime;
    }

    public void setTouchDownTime(long touchDownTime) {
        this.touchDownTime = touchDownTime;
    }

    public Point getTouchDownPoint() {
        return touchDownPoint;
    }

    public void setTouchDownPoint(Point touchDownPoint) {
        this.touchDownPoint = touchDownPoint;
    }
}
