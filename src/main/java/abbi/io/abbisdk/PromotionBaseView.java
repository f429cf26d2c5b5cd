/*
 * Base container for promotion overlays: it animates its parts in and out with AnimationFactory
 * and takes itself out of its parent when leaving. The constructor centres it in its parent, and
 * overlayView and backdropView are set from outside this class. show stores the style config that
 * hide later reuses, so hide is meant to follow show. Each out-animation removes this whole view
 * once it ends, not only the animated child.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.promo.AnimationConfig;
import app.promo.CompletionListener;

@SuppressLint("ViewConstructor")
public class PromotionBaseView extends RelativeLayout {

    public AnimationConfig styleConfig;

    public RoundedContainer overlayView;

    public FrameLayout backdropView;

    public CompletionListener listener;

    public RelativeLayout.LayoutParams layoutParams;

    public PromotionBaseView(Context context, RelativeLayout.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        // The rule is added to the same params object that was just set on the view, so it takes
        // effect; the caller's params object is changed too.
        params.addRule(CENTER_IN_PARENT, TRUE);
        this.layoutParams = params;
        setTag("WALKME_VIEW");
    }

    /**
     * Empty hook; nothing here calls it.
     */
    public void onAnimatedOut() {
    }

    private void removeFromParent() {
        try {
            // The parent check turns a second removal into a no-op, which matters because hide
            // starts two animations that both remove this view.
            if (getParent() != null)
                ((ViewGroup)getParent()).removeView(this);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void animateIn(View view, AnimationConfig styleConfig) {
        try {
            // AnimationFactory may return null, in which case the view is left as it is with no
            // animation.
            ObjectAnimator animator = AnimationFactory.animateTransition(view, styleConfig, true);
            if (animator != null) animator.start();
        } catch (Exception e){
            SdkLog.error(e.getMessage());
        }
    }

    public void show(AnimationConfig styleConfig) {
        this.styleConfig = styleConfig;
        // The container itself animates with a null config; only the overlay and backdrop use the
        // given style.
        animateIn(this, null);
        if (this.overlayView != null) {
            animateIn(this.overlayView, styleConfig);

            // The backdrop is animated only when an overlay exists.
            if (this.backdropView != null) {
                animateIn(this.backdropView, styleConfig);
            }
        }
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public final void animateOut(View view, AnimationConfig transitionStyle) {
        try {
            ObjectAnimator animator = AnimationFactory.animateTransition(view, transitionStyle, false);
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        // Removes this view from its parent, whichever view was animated.
                        removeFromParent();
                    }
                });
                animator.start();
            } else {
                // Without an animator, or if starting one fails, the view is removed at once.
                removeFromParent();
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            removeFromParent();
        }
    }

    public void hide() {
        // Reuses the config stored by show; before any show it is null.
        if (this.overlayView != null)
            animateOut(this.overlayView, this.styleConfig);
        animateOut(this, null);
    }
}
