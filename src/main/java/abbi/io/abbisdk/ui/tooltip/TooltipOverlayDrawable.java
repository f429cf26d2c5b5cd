/*
 * Draws a pulse marker. An endlessly repeating 0-to-1 animator stores its value in progress and
 * invalidates the drawable, and draw turns progress into two filled circles whose radius grows as
 * their alpha falls. setVisible starts and cancels the animator, so the pulse runs only while the
 * drawable is shown.
 */
package abbi.io.abbisdk.ui.tooltip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Two circles that grow from the centre and fade out, one after the other, marking the point a
 * tooltip refers to. The pulse starts when the drawable becomes visible and stops when it is hidden.
 */
public class TooltipOverlayDrawable extends Drawable {

    public static final long DURATION = 800;

    public final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * With the default restart mode, each 800 ms cycle begins again at 0, which snaps the outer
     * circle back to the centre.
     */
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    public float progress;

    public TooltipOverlayDrawable(Context context) {
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(Color.parseColor("#3F51B5"));
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.parseColor("#3F51B5"));
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the shorter side, so the largest circle fits inside the bounds even when they are
        // not square.
        float maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The inner circle runs half a cycle behind the outer one.
        float inner = (progress + 0.5f) % 1f;
        // Alpha falls as the radius grows: at progress 0.25 the outer circle has a quarter of
        // maxRadius and alpha 191, while the inner one, at 0.75, has three quarters of it and
        // alpha 63.
        outerPaint.setAlpha((int) (255 * (1 - progress)));
        canvas.drawCircle(cx, cy, maxRadius * progress, outerPaint);
        innerPaint.setAlpha((int) (255 * (1 - inner)));
        canvas.drawCircle(cx, cy, maxRadius * inner, innerPaint);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // The isStarted check keeps repeated visible calls from restarting a pulse that is already
        // running.
        if (visible && !animator.isStarted()) {
            animator.start();
        } else if (!visible) {
            animator.cancel();
        }
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        // Lasts only until the next draw, which sets each paint's alpha from progress again.
        outerPaint.setAlpha(alpha);
        innerPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        outerPaint.setColorFilter(colorFilter);
        innerPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
