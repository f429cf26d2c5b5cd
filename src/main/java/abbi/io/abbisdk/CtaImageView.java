/*
 * Holds the identity of a call-to-action image (numeric id, action string, promotion id) and
 * passes the view itself to the listener's onCtaBound when it is activated. Activation comes
 * through the click handler that setCtaListener installs, or through accessibility click events
 * when appAccessibilityEnabled is set and the API level is above 24. The click handler stays
 * silent while app accessibility is on, the API level is above 24 and the system accessibility
 * manager reports itself enabled. Bitmaps set on the view go through corner rounding first when
 * the style asks for it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatImageView;

public class CtaImageView extends AppCompatImageView implements ActionHost {

    public long ctaId;
    public String cta;
    /**
     * Starts as an empty string rather than null, so getPromotionId returns a string even if
     * setPromotionId is never called.
     */
    public String promotionId = "";
    public CtaEventListener ctaListener;
    public ElementStyle style;
    public boolean appAccessibilityEnabled;

    public CtaImageView(Context context, ElementStyle style) {
        super(context);
        this.style = style;
    }

    @Override
    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }


    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // forward accessibility clicks to the listener
        if (appAccessibilityEnabled) {
            if (ctaListener != null) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    // Accessibility clicks are forwarded only above API 24 and only when the app
                    // enabled it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        ctaListener.onCtaBound(this);
                    }
                }
            }
        }
    }

    public void setAppAccessibilityEnabled(boolean appAccessibilityEnabled) {
        this.appAccessibilityEnabled = appAccessibilityEnabled;
    }

    /**
     * The click handler is installed only here, so the view reacts to no taps until a listener is
     * set. Calling this again replaces the listener, and the handler reads the field at click
     * time.
     */
    public void setCtaListener(CtaEventListener ctaListener) {
        this.ctaListener = ctaListener;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the accessibility click event is forwarded above, it reports this click.
                if (CtaImageView.this.ctaListener != null && !(appAccessibilityEnabled && Build.VERSION.SDK_INT > 24
                        && ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled())) {
                    CtaImageView.this.ctaListener.onCtaBound(CtaImageView.this);
                }
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

        // A null bitmap or null style skips rounding, and the bitmap goes to the superclass as is.
        // Rounding runs when the style has custom radii, a positive elevation or a positive
        // effective radius.
        if (bitmap != null && style != null) {

            if (style.getCornerRadii() != null || style.getElevation() > 0 || style.getEffectiveCornerRadius() > 0) {
                bitmap = WidgetFactory2.roundCornersBitmap(bitmap, style);
            }
        }

        super.setImageBitmap(bitmap);
    }

}
