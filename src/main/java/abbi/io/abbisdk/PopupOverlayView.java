package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import promotion.Campaign;

/**
 * Overlay of a targeted walkthrough step that has no tooltip: the step's canvas is shown over the
 * screen while its target stays reachable, and a tap on the target closes the overlay.
 */
@SuppressLint("ViewConstructor")
public class PopupOverlayView extends BaseOverlayView {

    public PopupOverlayView(Context context, RelativeLayout.LayoutParams params, Campaign campaign, CtaProvider.CtaEventListener listener) {
        super(context, params, campaign, listener);
        // Without an adItem no container is added, and offset changes then do nothing.
        if (adItem != null) {
            overlayView = new RoundedContainer(context, adItem, styleConfig2, new RelativeLayout.LayoutParams(params), listener);
            addView(overlayView);
        }
    }

    @Override
    public boolean handleTouchDown(View source, MotionEvent ev) {
        // A touch on the target dismisses the overlay. The method returns false either way.
        if (isTouchInside(ev)) {
            dismiss();
        }
        return false;
    }

    @Override
    public void onOffsetChanged(int xOffset, int yOffset) {
        if (overlayView != null) {
            // Offsets are applied as translation, so the container's layout position is untouched.
            overlayView.setTranslationX(xOffset);
            overlayView.setTranslationY(yOffset);
        }
    }

    @Override
    public void onRegionChanged(RectF region) {
    }
}
