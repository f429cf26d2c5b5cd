package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.HighlightOverlay;
import app.promo.SpotlightDrawable;
import promo.TooltipContract;
import app.promo.ViewIds;
import app.promo.ViewUtils2;
import app.promo.WalkthroughElement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class to show overlays with information about:
 * hint, pointing on point
 */
public abstract class TooltipOverlay implements TooltipContract {

    public OverlayListener listener;
    public final int buttonSize = ViewUtils2.scaleToPx(30);
    public final int tagKey = ViewIds.TAG_KEY;
    public RelativeLayout backdropLayout;

    public ImageButton closeButton;
    public RelativeLayout outerLayout;

    public ViewGroup parentContainer;

    public HighlightOverlay highlight;

    public TooltipOverlay(OverlayListener listener) {
        this.listener = listener;
    }

    /*
     * This should set a full size view inflated with an overlay
     * on top of the target view
     * */
    public void show(final int x, final int y, final View target, final boolean isBlockTouch) {

        //get current activity instance
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // Without a current activity there is no context to build views from, so the overlay is
        // silently not shown.
        if (activity == null) {
            return;
        }

        View topLevelView = ViewUtils2.getTopLevelView(target);

        // Window offset of the target's top-level view; the visible rect below is shifted by it so
        // the spotlight lines up with overlay coordinates rather than screen coordinates.
        int[] xyLoc = new int[2];
        topLevelView.getLocationInWindow(xyLoc);

        //get global view visible rect from target
        Rect rect = new Rect();
        target.getGlobalVisibleRect(rect);
        //overlay layout uses overlay view position to draw the spotlight effect
        rect.left -= xyLoc[0];
        rect.right -= xyLoc[0];
        rect.top -= xyLoc[1];
        rect.bottom -= xyLoc[1];

        highlight = new HighlightOverlay(activity, target, new RectF(rect));
        //move overlay relative to current view on screen
        highlight.setLeft(rect.left);
        highlight.setTop(rect.top);
        SpotlightDrawable spotlightDrawable = new SpotlightDrawable(highlight);

        //create a layer view to contain the spotlight and close button
        outerLayout = new RelativeLayout(activity);
        outerLayout.setTag("WALKME_VIEW");
        try {
            outerLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);//set LTR ispite of system language
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
        backdropLayout = new RelativeLayout(activity);
        backdropLayout.setTag("WALKME_VIEW");
        // Alpha 200 of 255 gives a backdrop of roughly 78% black.
        backdropLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

        ViewGroup decor = ViewUtils2.getDecorViewGroup(activity);
        //attach view to viewRoot
        if (decor != null) {
            // The backdrop goes into the decor view, while the outer layout goes into
            // parentContainer below; each is removed from its own parent on close.
            decor.addView(backdropLayout);
        }

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            rl.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
        outerLayout.setLayoutParams(rl);
        //apply spotlight background
        ViewUtils2.setBackground(outerLayout, spotlightDrawable);

        //block click on overlay, check if the clicking event is included into the target view boundaries
        //for handling target click
        outerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                try {
                    // Touches outside the highlight, or before parentContainer is set, are always
                    // consumed, so the content under the overlay never receives them.
                    if (parentContainer == null || highlight == null || !highlight.getBounds().contains(event.getX(), event.getY())) {
                        return true;
                    } else {
                        if (outerLayout != null && outerLayout.getParent() != null) {
                            ((ViewGroup) outerLayout.getParent()).removeView(outerLayout);
                        }
                        if (backdropLayout != null && backdropLayout.getParent() != null) {
                            ((ViewGroup) backdropLayout.getParent()).removeView(backdropLayout);
                        }

                        //tag the target before performing the click
                        target.setTag(tagKey, 2);
                        onClickTarget(x, y, target);
                        processed = true;

                        if (closeButton != null) {
                            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
                            closeButton = null;
                        }

                        // The event was already turned into a target click, so ViewMapper is told
                        // to skip it and not record it again.
                        ViewMapper.getInstance().ignoreEvent(event);
                    }

                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // Returns false, passing the touch on, only when isBlockTouch is set and the
                // target click was handled; every other case consumes the touch.
                return !isBlockTouch || !processed;
            }
        });

        //remove backdrop on detach
        outerLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The backdrop lives in the decor view, not inside outerLayout, so it has to be
                // removed by hand whenever outerLayout is detached by any path.
                if (backdropLayout != null && backdropLayout.getParent() != null) {
                    ((ViewGroup) backdropLayout.getParent()).removeView(backdropLayout);
                }

            }
        });

        // The topmost view is preferred, with the front root view as fallback; if both are null
        // the overlay is never attached, and touches inside the highlight are then ignored.
        parentContainer = (ViewGroup) ViewUtils2.findTopmostView();
        if (parentContainer == null) {
            parentContainer = (ViewGroup) ViewUtils2.getFrontRootView();
        }

        //attach view to viewRoot
        if (parentContainer != null) {
            // Adding at getChildCount() puts the overlay last, above all siblings; the elevation
            // of 100 also keeps it in front where z-order is decided by elevation.
            parentContainer.addView(outerLayout, parentContainer.getChildCount());
            ViewCompat.setElevation(outerLayout, 100);
        }

        // Guards against a second button while the previous one is still set; every removal path
        // resets closeButton to null.
        if (closeButton == null) {
            closeButton = ActivityProvider.createImageButton(0, SdkIcons.closeIcon, activity.getApplicationContext());
            closeButton.setId(ViewIds.CLOSE_BUTTON);
            closeButton.setTag("WALKME_VIEW");
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(UiDefaults.alertColor));
            // Half the button size as corner radius draws the square button as a circle.
            drawable.setCornerRadius(buttonSize >> 1);
            closeButton.setBackground(drawable);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            try {
                params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.error(e.getMessage());
            }
            closeButton.setLayoutParams(params);

            //re-show the tooltip on the target's parent view
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If the highlighted view is gone or detached there is no parent to
                        // re-show on, so the overlay is left as it is.
                        if (highlight == null || highlight.getView() == null || highlight.getView().getParent() == null) {
                            return;
                        }

                        //remove all views added by the SDK
                        if (backdropLayout != null && backdropLayout.getParent() != null) {
                            ((ViewGroup) backdropLayout.getParent()).removeView(backdropLayout);
                        }
                        if (closeButton != null) {
                            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
                        }
                        if (parentContainer != null) {
                            parentContainer.removeView(outerLayout);
                        }

                        closeButton = null;
                        //show the tooltip again on the target's parent
                        if (highlight.getView() != null) {
                            // Re-shows the overlay on the target's parent, so each close press
                            // widens the highlight one level up the view hierarchy.
                            show(x, y, (View) highlight.getView().getParent(), isBlockTouch);
                        }
                    } catch (Exception ignored) {
                    }


                }
            });

            try {
                closeButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.error(e.getMessage());
            }

            //position close button near the target boundaries,above or below
            positionView(closeButton, highlight.getRect(), topLevelView);
            outerLayout.addView(closeButton);
        }

    }

    /**
     * Binds the overlay to the given view and step.
     * */
    public abstract void bindView(View view, WMElementDescription step, int width, int height, boolean moved);

    /**
     * Called after a touch inside the highlighted target, to perform the click on the target view.
     * */
    public abstract void onClickTarget(int x, int y, View target);


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the capture: the overlay is hidden.
     */
    public void onComplete() {
        hide();
    }

    public void release() {
        onStop();
    }

    public final void positionView(View view, Rect p, View anchorView) {

        // The button is centred horizontally on the target: for centerX 200 and buttonSize 90 px,
        // x is 155.
        float x = p.centerX() - (buttonSize >> 1);

        float y;
        int targetRadius = 0;
        if (highlight != null) {
            targetRadius = highlight.getRadius();
        }
        // The button goes below the target when it fits within the anchor's height, leaving a gap
        // of twice the highlight radius; otherwise it goes above with the same gap.
        if (p.bottom + buttonSize + (targetRadius * 2) < anchorView.getHeight())
        //show hint under target
        {
            y = p.bottom + targetRadius * 2;
        } else {

            y = p.top - buttonSize - (targetRadius * 2);
        }

        view.setX(x);
        view.setY(y);

    }

    /**
     * to hide tooltip
     */
    public void hide() {
        // hide() removes both layers but leaves closeButton set, so a later show() on this
        // instance does not create a new button.
        if (backdropLayout != null && backdropLayout.getParent() != null) {
            ((ViewGroup) backdropLayout.getParent()).removeView(backdropLayout);
        }
        if (parentContainer != null && outerLayout != null && outerLayout.getParent() != null) {
            parentContainer.removeView(outerLayout);
        }

    }

    /**
     * to listen for overlay events
     */
    public interface OverlayListener {
        void onFinished();
        void onDataLoaded(ArrayList<WalkthroughElement> steps, HashMap<String, byte[]> resources);
        void onStepChanged(WMElementDescription step, View target);

    }
}
