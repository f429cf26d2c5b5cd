/*
 * Automates one walkthrough step on the main thread after schedulePlayStep's delay. It computes a
 * tap point from the target, picks a root view, and either shows a ripple and leaves the tap to
 * PulseRunnable 600 ms later, or taps at once. After an immediate tap it reports an automated
 * click and advances the player.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.promo.ActionHost;
import app.promo.TouchSimulator;
import app.promo.ViewTarget;
import app.promo.ViewUtils2;

public class StepRunnable implements Runnable {
    public final CampaignManager manager;
    public final ViewTarget target;
    public final Step step;
    public final ActionHost promotion;


    public StepRunnable(CampaignManager manager, ViewTarget target, Step step, ActionHost promotion) {
        this.manager = manager;
        this.target = target;
        this.step = step;
        this.promotion = promotion;
    }

    @Override
    public void run() {
        try {

            float tapX = 0;
            float tapY = 0;

            // A target on screen taps the center of its element frame, or (0,0) when the
            // description or web description is missing. For a frame from (100,200) to (300,260),
            // the tap is at (200,230). Otherwise it taps the center of the view's visible
            // rectangle; a null view leaves an empty rectangle, so again (0,0).
            if (target.isShownOnScreen()) {
                WMElementDescription desc = target.getTargetInfo().getDescription();

                if (desc != null) {
                    ElementDescription elementDescription = desc.getWebElemDesc();

                    if (elementDescription != null) {
                        RectF clickableRect = elementDescription.getFrame();
                        tapX = clickableRect.centerX();
                        tapY = clickableRect.centerY();
                    }
                }
            } else {
                View view = target.getView();
                Rect clickableRect = new Rect();
                if (view != null) {
                    view.getGlobalVisibleRect(clickableRect);
                }

                tapX = clickableRect.centerX();
                tapY = clickableRect.centerY();
            }

            // A step on visible text uses the topmost view as tap root and ripple parent; any
            // other step uses the front root view.
            int clickType = 0;
            if (step.getElement() != null && step.getElement().getData() != null
                    && step.getElement().getData().isVisibleText()) {
                clickType = 1; // text
            }

            View top = clickType == 0 ?
                    ViewUtils2.getFrontRootView() :
                    ViewUtils2.findTopmostView();

            // With no root view, nothing is tapped and the player does not advance.
            if (top != null) {
                if (step.hasTapEffect()) {
                    StepOverlay ripple;
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                    // With no current activity there is no ripple and no tap, so the walkthrough
                    // does not advance.
                    if (activity != null) {
                        ripple = new StepOverlay(activity, (int) tapX, (int) tapY);


                        // For a text tap, the point is shifted into the coordinates of the
                        // target's top-level view by subtracting that view's window position; a
                        // tap at (200,230) with the view at (0,50) becomes (200,180). The shifted
                        // point is also what PulseRunnable taps later.
                        if (clickType != 0 && target.getView() != null) {
                            ViewGroup decor = (ViewGroup) ViewUtils2.findTopmostView();
                            View commonParent = ViewUtils2.getTopLevelView(target.getView());
                            final int[] loc = new int[2];
                            commonParent.getLocationInWindow(loc);
                            tapX -= loc[0];
                            tapY -= loc[1];

                            ripple.setCenter((int) tapX, (int) tapY);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    commonParent.getWidth(), commonParent.getHeight()
                            );
                            ripple.setLayoutParams(params);
                            if (decor != null) {
                                decor.addView(ripple);
                            }
                        } else {
                            // Any other tap keeps its screen coordinates and puts the ripple on
                            // the activity decor.
                            ViewUtils2.attachToDecor(activity, ripple, true);
                        }

                        ripple.startRipple();

                        Handler handler = new Handler(Looper.getMainLooper());
                        PulseRunnable runnable = new PulseRunnable(this, ripple, top, tapX, tapY);
                        handler.postDelayed(runnable, 600);

                    }
                } else {
                    // Without a tap effect, the tap happens now, and the click report and advance
                    // follow immediately instead of after the ripple.
                    TouchSimulator.simulateTap(top, tapX, tapY);
                    if (manager.walkthroughPlayer != null) {
                        try {
                            AnalyticsEvents.sendStepClick(promotion,
                                    step, manager.walkthroughPlayer.getPrevStep(), 5);
                            manager.walkthroughPlayer.advance();
                        } catch (Exception e) {
                            //non fatal
                            SdkLog.error("Walkthrough player step main " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }
}
