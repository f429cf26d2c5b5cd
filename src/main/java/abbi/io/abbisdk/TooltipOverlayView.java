/*
 * An image view that shows a TooltipOverlayDrawable and exposes a margin of 8 passed through
 * ViewUtils2.scaleToPx.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ui.tooltip.TooltipOverlayDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.promo.ViewUtils2;

public class TooltipOverlayView extends AppCompatImageView {
    /**
     * Computed once in setupOverlay and read through getLayoutMargins.
     */
    public int layoutMargins;

    public TooltipOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupOverlay(context);
    }

    public final void setupOverlay(Context context) {
        Drawable originalDrawable = new TooltipOverlayDrawable(context);
        setImageDrawable(originalDrawable);

        layoutMargins = ViewUtils2.scaleToPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargins;
    }
}
