/*
 * Builds a rounded, clipped RelativeLayout that holds the widgets of one campaign step. The
 * constructor stores the step, keeps the CTA listener only weakly, styles the background and sets
 * clickability. It then checks whether the step is a launcher message, and if so creates a touch
 * listener for it. Next it walks the visible components, looks up each one's screen data in the
 * step's canvas objects and adds one child view per widget. `cornerRadius`, set in
 * `applyCornerRadius`, is read again on every `dispatchDraw` to clip the children.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.promo.DraggableElement;
import app.promo.MessageType;
import app.promo.ScreenData;
import app.promo.ViewIds;
import app.promo.Widget;
import promotion.Campaign;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("ViewConstructor")
public class RoundedContainer extends RelativeLayout {

    public Campaign model;
    public int cornerRadius;
    public boolean isLauncher;
    public LauncherTouchListener launcherTouchListener;
    public boolean hasLauncherAction;
    /**
     * Held weakly so the container does not keep the listener alive; once it is cleared,
     * `addChildView` passes null to the factory.
     */
    public WeakReference<CtaProvider.CtaEventListener> listenerRef;

    public RoundedContainer(Context context, Step step, ElementStyle body, ViewGroup.LayoutParams lp, CtaProvider.CtaEventListener listener) {
        super(context);
        setLayoutParams(lp);
        this.model = step;
        this.listenerRef = new WeakReference<>(listener);

        applyCornerRadius(body);

        setId(ViewIds.containerId);

        boolean hasCTA = step != null && step.isStepType2();
        // Clickable when the step is not of type 0 or 1, or when it is of type 2; a null step
        // makes the container non-clickable.
        setClickable((step != null && !step.isStepType0Or1()) || hasCTA);

        try {
            if (model != null) {
                isLauncher = model.getMessageType() == MessageType.LAUNCHER;
                if (isLauncher) {
                    launcherTouchListener = new LauncherTouchListener(context, model, this, listener, body);
                    // The cast assumes launcher models are draggable elements. If it throws, the
                    // exception is logged below, `isLauncher` and `launcherTouchListener` stay set
                    // and `hasLauncherAction` stays false.
                    hasLauncherAction = ((DraggableElement)model).getDocking() != null;
                }
            }

        } catch (Exception ex){
            SdkLog.error("Cant handle with launcher " + ex.getMessage());
        }

        // Hidden components are skipped, and so is any component whose canvas id maps to no screen
        // data or to screen data without widgets.
        if(step != null && step.getComponents() != null) {
            for (ActionRef ref : step.getComponents()) {
                if(!ref.isVisible()) {
                    continue;
                }

                ScreenData screenData = (ScreenData) step.getCanvasObjects().get(ref.getCanvasId());
                if (screenData != null && screenData.getWidgets() != null) {
                    addChildViews(screenData.getWidgets());
                }
            }
        }
    }

    public final void applyCornerRadius(ElementStyle body) {
        try {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            WidgetFactory2.applyBackground(this, lp, body);

            // The clip radius is taken from the body style's elevation value. If anything above
            // throws, for example on a null body, it stays 0 and `dispatchDraw` clips to a plain
            // rectangle.
            cornerRadius = body.getElevation();
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public final void addChildView(Widget item) {
        try {
            if(model == null) {
                //Don't attempt to add views if model is null
                return;
            }

            item.setCampaignId(model.getId());

            View view = WidgetFactory2.createComponentView(getContext(), model, item, (LayoutParams) getLayoutParams(), listenerRef != null ? listenerRef.get() : null);
            if(view != null) {
                // The launcher touch listener is put on children only when the launcher model has
                // docking, so a launcher without docking gets plain children.
                if (isLauncher && hasLauncherAction){
                    if(launcherTouchListener != null) {
                        view.setOnTouchListener(launcherTouchListener);
                    }
                }
                this.addView(view);
            }
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public final void addChildViews(List<Widget> items) {
        if(items == null) {
            return;
        }

        for (Widget item : items) {
            addChildView(item);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The rounded path is rebuilt from the current clip bounds on every draw, so children are
        // cut at the corners whatever the container's size.
        Path clipPath = new Path();
        RectF rect = new RectF(canvas.getClipBounds());
        clipPath.addRoundRect(rect, cornerRadius , cornerRadius , Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
