/*
 * A RelativeLayout that carries a promotion id, a CTA id and CTA text, and reports itself to a
 * CtaEventListener through onCtaBound when it is activated. The click listener installed at
 * construction reports ordinary clicks. When the app accessibility flag is set, the API level is
 * above 24 and the system accessibility service is on, reporting moves to
 * dispatchPopulateAccessibilityEvent for click events instead, so one activation is not reported
 * twice. setIsEnabled switches the view's enabled state and dims it when disabled.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;

import app.promo.EnableListener;

public class CtaButtonView extends RelativeLayout implements CtaProvider, EnableListener {
    /**
     * Defaults to an empty string, so getPromotionId returns "" until a promotion id is set.
     */
    public String promotionId = "";
    public long ctaId;
    public String cta;
    public CtaEventListener ctaListener;
    public boolean appAccessibilityEnabled;

    public CtaButtonView(Context context) {
        super(context);

        // The listener is installed here and reads ctaListener when a click happens, so
        // setCtaListener can be called after construction.
        bindClick();
    }

    public final void bindClick() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the accessibility click event is forwarded below, it reports this click.
                if (getCtaListener() != null && !(appAccessibilityEnabled && Build.VERSION.SDK_INT > 24
                        && ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled())) {
                    getCtaListener().onCtaBound(CtaButtonView.this);
                }
            }
        });
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setAppAccessibilityEnabled(boolean enabled) {
        this.appAccessibilityEnabled = enabled;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaEventListener eventListener) {
        this.ctaListener = eventListener;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.setEnabled(isEnabled);
        // Full opacity marks the view as enabled and 0.4 marks it as disabled; setEnabled(false)
        // also stops touch clicks from reaching the click listener.
        this.setAlpha(isEnabled ? 1 : 0.4f);
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    private CtaEventListener getCtaListener() {
        return ctaListener;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The return value of super is discarded, so this method's own result decides what the
        // framework sees.
        super.dispatchPopulateAccessibilityEvent(event);
        // Only click events are forwarded, and only when both the app flag and a listener are
        // present; on API 24 and below this falls through and the click listener reports instead.
        if(appAccessibilityEnabled && ctaListener!=null && event.getEventType()== AccessibilityEvent.TYPE_VIEW_CLICKED){
            if(Build.VERSION.SDK_INT>24){
                ctaListener.onCtaBound(this);
                return true;
            }
        }
        // Every path other than the forwarded click returns false.
        return false;
    }


}
