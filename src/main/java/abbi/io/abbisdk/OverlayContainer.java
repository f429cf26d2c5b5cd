/*
 * Owns the overlay views drawn over the current activity: the bubble inside its root layout, the
 * navigate view, the survey label, the progress tracker and the power mode view. It creates them
 * on the main thread and attaches them to the activity's decor view. As touch listener for the
 * bubble and the tracker, it records start positions on press, treats moves beyond 50 pixels as a
 * drag, and hit-tests a non-drag release against the tracker and the bubble's sub-views to call
 * the bubble listener. A configuration-changed broadcast re-centers an off-screen bubble and
 * re-lays out the tracker. Several alias methods route to the same few setters and getters.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import app.promo.LinkedPromotionsTask;
import app.promo.ViewCallbacks;
import app.promo.ViewUtils2;
import app.promo.VisibilityListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates the views presented on top of the application layer,
 * such as {@link NavigateView}, {@link TooltipLabel} and {@link BubbleLayout},
 * and processes their touch events.
 */
public class OverlayContainer implements View.OnTouchListener, BubbleLayout.BubbleActionListener, PowerModeView.OnStateChangeListener, NavigateView.SelectionListener, BroadcastRegistry.BroadcastListener {

    public RelativeLayout rootLayout;
    public BubbleLayout bubbleView;
    public NavigateView navigateView;
    public TooltipLabel surveyView;
    public PowerModeView powerModeView;
    public ProgressTrackerView progressTrackerView;
    /**
     * Set once a move passes the 50-pixel threshold; the next release reads and clears it, so a
     * drag is not also taken as a tap.
     */
    public AtomicBoolean dragged = new AtomicBoolean(false);
    /**
     * Raw screen coordinates of the last press, used as the origin for drag offsets.
     */
    public float touchDownX, touchDownY;
    /**
     * Bubble and tracker positions at the last press; during a drag, the finger's raw offset is
     * added to these.
     */
    public int bubbleStartX, bubbleStartY, progressStartY;
    public VisibilityListener bubbleListener = null;
    public ViewCallbacks preciseCaptureListener = null;
    public LinkedPromotionsTask progressListener = null;
    //whether the progress tracker is expanded
    public Boolean progressExpanded = true;

    public OverlayContainer() {
        // The views are built in a posted task on the main looper. If no activity is tracked when
        // it runs, nothing is created and the view fields stay null, which the later null checks
        // allow for.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Activity at = ActivityTracker.getInstance().getCurrentActivity();

                if (at == null) {
                    return;
                }
                createBubbleView(at);
                createSurveyView(at);
                createNavigateView(at);
                createProgressTracker(at);
                createPowerModeView(at);

                // updateAll posts yet another task, so attachment happens after this creation task
                // finishes.
                updateAll();
            }
        });
        // Registration happens at once, before the posted creation runs, so an early broadcast can
        // find null views.
        BroadcastRegistry.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The action is not masked, so pointer-down and pointer-up events of extra fingers carry
        // index bits, match no case and are ignored.
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so offsets stay correct while the touched view
                // moves under the finger.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();

                if (bubbleView != null) {
                    bubbleStartX = (int) bubbleView.getX();
                    bubbleStartY = (int) bubbleView.getY();
                }

                if (progressTrackerView != null) {
                    progressStartY = (int) progressTrackerView.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // getAndSet clears the flag in the same step, so a finished drag ends without
                // firing any tap action.
                if (dragged.getAndSet(false)) {
                    break;
                }
                //check if user pressed the progress tracker or one of the bubbles
                if (v == progressTrackerView) {
                    try {
                        // The tracker's own start and end bounds are tested against view-local
                        // touch coordinates. A tap outside them, or on a hidden tracker, does
                        // nothing.
                        Rect rect = new Rect(progressTrackerView.getStartX(), progressTrackerView.getStartY(), progressTrackerView.getEndX(), progressTrackerView.getEndY());
                        if (progressTrackerView.getVisibility() == View.VISIBLE && rect.contains((int) event.getX(), (int) event.getY())) {
                            // Translation is reset before docking toggles, so applyBubbleLayout
                            // computes its margins with a zero tracker translation.
                            progressTrackerView.setTranslationY(0);
                            progressTrackerView.toggleDocking();
                            progressExpanded = !progressExpanded;
                            applyBubbleLayout();
                        }
                    } catch (Exception e) {
                        Logger.error("failed to handle with set new LayoutParams to mProgressTrackerView" + e.getMessage());
                    }
                } else if (bubbleView != null && bubbleListener != null) {
                    // Sub-views are tested in the order main, secondary, navigate, and the first
                    // hit wins. The main bubble counts only when enabled, the others only when
                    // visible. getHitRect gives bounds in the sub-view's parent coordinates, which
                    // are compared with the touch point relative to the touched view.
                    Rect bubbleRect = new Rect();
                    bubbleView.getMainBubbleView().getHitRect(bubbleRect);
                    if (bubbleView.getMainBubbleView().isEnabled() && bubbleRect.contains((int) event.getX(), (int) event.getY())) {
                        bubbleListener.onHide();
                    } else {
                        bubbleView.getSecondaryBubbleView().getHitRect(bubbleRect);
                        if (bubbleView.getSecondaryBubbleView().getVisibility() == View.VISIBLE && bubbleRect.contains((int) event.getX(), (int) event.getY())) {
                            bubbleListener.onShow2();
                        } else {
                            bubbleView.getNavigateBubbleView().getHitRect(bubbleRect);
                            if (bubbleView.getNavigateBubbleView().getVisibility() == View.VISIBLE && bubbleRect.contains((int) event.getX(), (int) event.getY())) {
                                bubbleListener.setLoading(bubbleView.getNavigateBubbleView().isSimulating());
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // Example: a press at (100, 100) that moves to (160, 100) exceeds 50 on x and
                // marks a drag. The flag stays set until release even if the finger comes back.
                if (Math.abs(event.getRawX() - touchDownX) > 50 || Math.abs(event.getRawY() - touchDownY) > 50) {
                    dragged.set(true);
                }

                // Moving views needs both views; if either is missing, the move only records the
                // drag.
                if (bubbleView == null || progressTrackerView == null) {
                    break;
                }

                //drag the bubble unless the touch is on the expanded progress tracker
                if ((v == progressTrackerView && !progressExpanded) || (v != progressTrackerView)) {
                    // Example: a bubble that started at x=200, with the finger moved from raw x
                    // 300 to 340, ends at x=240.
                    bubbleView.setX((int) (bubbleStartX + (event.getRawX() - touchDownX)));
                    bubbleView.setY((int) (bubbleStartY + (event.getRawY() - touchDownY)));

                    // While collapsed, the tracker is laid out below the bubble, so it follows the
                    // drag vertically only.
                    if (!progressExpanded) {
                        progressTrackerView.setY((int) (progressStartY + (event.getRawY() - touchDownY)));
                    }
                }
                break;
        }

        // Consuming every event keeps the rest of the down, move and up sequence coming to this
        // listener.
        return true;
    }

    /**
     * Gives the tracker full-size FrameLayout params whose top and bottom margins depend on
     * progressExpanded. Failures are logged, not thrown.
     */
    public final void applyBubbleLayout() {
        try {

            View introView = progressTrackerView;
            FrameLayout.LayoutParams introUsageBubbleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //expanded
            if (progressExpanded) {
                // Without an application, the expanded margins stay zero.
                Application app = SdkCore.getOrCreateApplication();

                if (app != null) {
                    // Expanded: the top margin is the status bar height minus the tracker's
                    // vertical translation, and the bottom margin grows by that same amount.
                    // Example: a 60 px status bar with a translation of 10 gives a top margin of
                    // 50.
                    introUsageBubbleLayoutParams.topMargin = ViewUtils2.getStatusBarHeight(app) - (progressTrackerView != null ? (int) progressTrackerView.getTranslationY() : 0);

                    introUsageBubbleLayoutParams.bottomMargin = ViewUtils2.getRealScreenSize().y - ViewUtils2.scaleToPx(20) - ViewUtils2.getStatusBarHeight(app) - ViewUtils2.scaleToPx(7) + (progressTrackerView != null ? (int) progressTrackerView.getTranslationY() : 0);
                }
            }
            //collapsed
            else {
                // Collapsed: bubbleTop holds the bubble's bottom edge (y plus height), and the
                // tracker starts 15 scaled units below it. Example: a bubble at y=300 with height
                // 100, and 15 units being 45 px, gives a top margin of 445.
                int bubbleTop = bubbleView != null ? (int) bubbleView.getY() + bubbleView.getHeight() : 0;
                introUsageBubbleLayoutParams.topMargin = ViewUtils2.scaleToPx(15) + bubbleTop;
                introUsageBubbleLayoutParams.bottomMargin = ViewUtils2.getRealScreenSize().y - ViewUtils2.scaleToPx(20) - bubbleTop - ViewUtils2.scaleToPx(15);
            }

            if (introView != null) {
                introView.setLayoutParams(introUsageBubbleLayoutParams);
            }
        } catch (Exception e) {
            Logger.error("handleWithProgressTrackerLayout failed " + e.getMessage());
        }
    }

    public void refreshViews() {
        // Detaches each overlay on the main thread but keeps the references, so updateAll can
        // attach the same views again.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils2.removeFromParent(navigateView);
                ViewUtils2.removeFromParent(surveyView);
                ViewUtils2.removeFromParent(powerModeView);
                //remove bubble from parent here
                ViewUtils2.removeFromParent(rootLayout);
                ViewUtils2.removeFromParent(progressTrackerView);
            }
        });
    }

    @Override
    public void onNext() {
        if (navigateView != null) {
            navigateView.stopCapture();
        }
    }

    @Override
    public void didChangeSelection(final int index, final boolean selected) {
        // The capture listener is called at once on the caller's thread, for index 0 whether
        // selected or not. The button state change is posted to the main thread.
        if (preciseCaptureListener != null && index == 0) {
            preciseCaptureListener.onHide2();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bubbleView == null) {
                    return;
                }

                // Index 0 selected gives state 5, any higher selected index gives 6, and a higher
                // deselected index gives 7. Index 0 deselected leaves the state unchanged.
                if (index == 0 && selected) {
                    bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
                } else if (index > 0 && selected) {
                    bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
                } else if (index > 0 && !selected) {
                    bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
                }
            }
        });

    }

    @Override
    public void onSkip() {
        if (navigateView != null) {
            navigateView.startCapture();
        }
    }

    @Override
    public void onStateChanged(boolean newState) {
        // A false state drops the progress listener, so later updateAll calls no longer reapply
        // it.
        if (!newState) {
            progressListener = null;
        }
    }

    @Override
    public void onBroadcast(final String key, Bundle bundle) {

        Logger.debug("onBroadcastEvent() called with key: %s", key);
        try {

            // A null key throws here and is only logged by the outer catch.
            if (key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (bubbleView != null) {
                                // During a drag, setX and setY are stored as translation, so
                                // clearing translation undoes any drag and puts the bubble back at
                                // its laid-out spot before the off-screen check.
                                bubbleView.setTranslationX(0);
                                bubbleView.setTranslationY(0);
                            }
                            repositionBubbleOnScreen();
                            // The tracker is reset and re-laid out only when visible.
                            if (progressTrackerView != null && progressTrackerView.getVisibility() == View.VISIBLE) {
                                progressTrackerView.setTranslationY(0);
                                progressTrackerView.setTranslationX(0);
                                applyBubbleLayout();
                            }
                        } catch (Exception e) {
                            Logger.error("failed to handleWithPowerModeLayout " + e.getMessage());
                        }
                    }
                });


            }
        } catch (Exception e) {
            Logger.error("Failed to handle with broadcast event " + e.getMessage());
        }
    }

    public void setBubbleListener(VisibilityListener bubbleListener) {
        this.bubbleListener = bubbleListener;
    }

    public void setPreciseCaptureListener2(ViewCallbacks listener) {
        this.preciseCaptureListener = listener;
        // The listener is also stored here, so createBubbleView can pass it to the buttons if the
        // bubble does not exist yet.
        if (bubbleView != null && bubbleView.getPreciseCaptureButtonsLayout() != null) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(listener);
        }
    }

    public void setProgressListener(LinkedPromotionsTask listener) {
        // Stores the listener, then on the main thread hands each existing view to its matching
        // apply method. Views not created yet are skipped; updateAll calls this again later.
        this.progressListener = listener;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is read again inside the task, so a listener cleared by
                    // onStateChanged before the task runs applies nothing.
                    if (progressListener != null) {
                        if (bubbleView != null) {
                            progressListener.applyBubbles(bubbleView);
                        }
                        if (navigateView != null) {
                            progressListener.applyNavigate(navigateView);
                        }
                        if (surveyView != null) {
                            progressListener.applySurvey(surveyView);
                        }
                        if (progressTrackerView != null) {
                            progressListener.applyProgress(progressTrackerView);
                        }
                        if (powerModeView != null) {
                            progressListener.applyPowerMode(powerModeView);
                        }
                    }
                } catch (Exception exc) {
                    Logger.error(exc.getMessage());
                }
            }
        });
    }

    public final void createNavigateView(Context context) {
        navigateView = new NavigateView(context, this);
        navigateView.setTag("WALKME_VIEW");
        navigateView.setVisibility(View.GONE);
    }

    public final void createProgressTracker(Context context) {
        progressTrackerView = new ProgressTrackerView(context);
        progressTrackerView.setTag("WALKME_VIEW");
        // Runs after the field is assigned, because applyBubbleLayout reads progressTrackerView.
        applyBubbleLayout();

        // The bubble uses the same listener, so onTouch tells the two apart by comparing the
        // touched view.
        progressTrackerView.setOnTouchListener(this);
        // Elevation orders overlapping views where they share a parent: the tracker at 2 sits
        // below the bubble root and survey label at 3, and the power mode view at 5 sits above
        // them.
        ViewCompat.setElevation(progressTrackerView, 2.0F);
    }

    public final void createPowerModeView(Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        powerModeView = new PowerModeView(context, this);
        powerModeView.setLayoutParams(layoutParams);
        ViewCompat.setElevation(powerModeView, 5.0F);
        powerModeView.setVisibility(View.GONE);
    }

    public final void createBubbleView(Context context) {
        bubbleView = new BubbleLayout(context, this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bubble is wrapped in a full-screen RelativeLayout, and that root, not the bubble, is
        // what gets attached and detached.
        rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(params);
        rootLayout.addView(bubbleView);
        rootLayout.setTag("WALKME_VIEW");

        bubbleView.setOnTouchListener(this);
        // Applies a capture listener that was set before the bubble existed.
        if (preciseCaptureListener != null && bubbleView.getPreciseCaptureButtonsLayout() != null) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(preciseCaptureListener);
        }
        ViewCompat.setElevation(rootLayout, 3.0F);
    }

    public final RelativeLayout.LayoutParams createProgressLayoutParams(Context context) {
        // Centered at the top and pushed below the status bar; the survey label uses these params.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.topMargin = ViewUtils2.getStatusBarHeight(context);
        return layoutParams;
    }

    public final void createSurveyView(Context context) {

        RelativeLayout.LayoutParams layoutParams = createProgressLayoutParams(context);
        surveyView = new TooltipLabel(context);
        surveyView.setTag("WALKME_VIEW");
        surveyView.setLayoutParams(layoutParams);
        ViewCompat.setElevation(surveyView, 3.0F);
        surveyView.setVisibility(View.GONE);
    }

    /**
     * Attaches different overlay views to the application Decor view.
     */
    public void updateAll() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Activity a = ActivityTracker.getInstance().getCurrentActivity();

                if (a != null) {
                    // Overlays are attached in a fixed order: navigate, survey, power mode, bubble
                    // root, tracker.
                    ViewUtils2.attachToDecor(a, navigateView, true);
                    ViewUtils2.attachToDecor(a, surveyView, false);
                    ViewUtils2.attachToDecor(a, powerModeView, false);
                    ViewUtils2.attachToDecor(a, rootLayout, true);
                    ViewUtils2.attachToDecor(a, progressTrackerView, false);

                }


                // Reapplying the progress listener lets it reach views created after it was set.
                if (progressListener != null) {
                    setProgressListener(progressListener);
                }

                // A zero size means the bubble has not been laid out yet, and centering it would
                // use a zero width and height.
                if (bubbleView != null && bubbleView.getWidth() > 0 && bubbleView.getHeight() > 0) {
                    repositionBubbleOnScreen();
                }
            }
        });
    }

    /**
     * Returns true only when an expanded power mode view was dismissed; otherwise nothing changes.
     */
    public boolean closeSurvey() {
        if (powerModeView != null && powerModeView.isExpanded()) {
            powerModeView.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Compares the bubble's top-left screen point with the visible frame of the decor view's first
     * child, and centers the bubble in that frame only when the point falls outside it. Example: a
     * 1080 by 1920 frame at the origin and a 200 by 100 bubble give x 440, y 910.
     */
    public final void repositionBubbleOnScreen() {
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();

            if (activity == null) {
                return;
            }

            View v = ViewUtils2.getDecorView(activity);
            if (bubbleView != null && v instanceof ViewGroup && (((ViewGroup) v).getChildCount() > 0)) {

                View decorView = (((ViewGroup) v).getChildAt(0));

                int[] bubbleLocation = new int[2];
                bubbleView.getLocationOnScreen(bubbleLocation);

                Rect appFrame = new Rect();
                decorView.getGlobalVisibleRect(appFrame);

                // An empty frame, as before layout, leaves the bubble where it is.
                if (appFrame.width() > 0 && appFrame.height() > 0 && !appFrame.contains(bubbleLocation[0], bubbleLocation[1])) {
                    int newBubbleLocationX = appFrame.centerX() - (bubbleView.getWidth() / 2);
                    int newBubbleLocationY = appFrame.centerY() - (bubbleView.getHeight() / 2);
                    bubbleView.setX(newBubbleLocationX);
                    bubbleView.setY(newBubbleLocationY);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to handleWithPowerModeLayout " + e.getMessage());
        }
    }

    public ElementHolder getResult() {
        // Null until the navigate view has been created.
        return navigateView != null ? navigateView.getResult() : null;
    }

    /**
     * register and the alias methods below all route to updateAll, setBubbleListener,
     * setPreciseCaptureListener2 or getResult. Each listener alias replaces the single stored
     * listener instead of adding another.
     */
    public void register() {
        updateAll();
    }

    public void setListener(VisibilityListener listener) {
        setBubbleListener(listener);
    }

    public void registerListener(VisibilityListener listener) {
        setBubbleListener(listener);
    }

    public void setOverlayListener(VisibilityListener listener) {
        setBubbleListener(listener);
    }

    public void registerCallbacks(ViewCallbacks listener) {
        setPreciseCaptureListener2(listener);
    }

    public void setViewCallbacks(ViewCallbacks listener) {
        setPreciseCaptureListener2(listener);
    }

    public ElementHolder getCursor() {
        return getResult();
    }

    public ElementHolder getSelectedElement() {
        return getResult();
    }

    public ElementHolder getCurrentCursor() {
        return getResult();
    }

    public void addViewCallbacks(ViewCallbacks listener) {
        setPreciseCaptureListener2(listener);
    }

    public void addOverlayListener(VisibilityListener listener) {
        setBubbleListener(listener);
    }

    public void addListener(VisibilityListener listener) {
        setBubbleListener(listener);
    }
}
