/*
 * Draws a ripple effect: a filled circle and a ring that grow outward from one point while fading
 * out, in a view that covers its whole parent. startRipple starts two 600 ms animators together,
 * ease-in for the fill and ease-out for the ring. Each animation frame writes a radius into a
 * shared field and an alpha into that circle's Paint, then calls invalidate so onDraw repaints
 * from those values. Nothing is drawn until startRipple has run.
 */
package abbi.io.abbisdk;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.promo.ViewUtils2;

public class StepOverlay extends View {

    /**
     * Pixel radii converted from dp once per process and shared by every instance, so changing
     * them affects every later ripple.
     */
    public static int startRadius = ViewUtils2.dpToPx(3);
    public static int endRadius = ViewUtils2.dpToPx(40);

    /**
     * -1 means this circle has not animated yet, and onDraw skips it.
     */
    public int fillRadius = -1;
    public Paint fillPaint;

    public int strokeRadius = -1;
    public Paint strokePaint;

    public int centerX;
    public int centerY;

    public StepOverlay(final Context context, int centerX, int centerY) {
        super(context);

        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        this.centerX = centerX;
        this.centerY = centerY;

        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.parseColor("#3393D2"));
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.strokePaint = new Paint();
        this.strokePaint.setColor(Color.parseColor("#3393D2"));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke width is in raw pixels, not dp.
        this.strokePaint.setStrokeWidth(4);
    }

    public void startRipple() {
        try {
            // The names "opacity" and "radius" are only keys read back through getAnimatedValue;
            // they are not properties set on the view.
            PropertyValuesHolder fillOpacityHolder = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder fillRadiusHolder = PropertyValuesHolder.ofInt("radius", startRadius, endRadius);
            ValueAnimator fillAnim = ValueAnimator.ofPropertyValuesHolder(fillOpacityHolder, fillRadiusHolder);
            // Ease-in keeps the fill small at first, so the ring, using ease-out, leads it
            // outward.
            fillAnim.setInterpolator(new Interpolators.EaseInInterpolator());
            fillAnim.setDuration(600);
            fillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    fillRadius = (int) valueAnimator.getAnimatedValue("radius");
                    fillPaint.setAlpha((int) valueAnimator.getAnimatedValue("opacity"));
                    invalidate();
                }
            });

            fillAnim.start();

            PropertyValuesHolder strokeOpacityHolder = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder strokeRadiusHolder = PropertyValuesHolder.ofInt("radius", startRadius, endRadius);
            ValueAnimator strokeAnim = ValueAnimator.ofPropertyValuesHolder(strokeOpacityHolder, strokeRadiusHolder);
            strokeAnim.setInterpolator(new Interpolators.EaseOutInterpolator());
            strokeAnim.setDuration(600);
            strokeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    strokeRadius = (int) valueAnimator.getAnimatedValue("radius");
                    strokePaint.setAlpha((int) valueAnimator.getAnimatedValue("opacity"));
                    invalidate();
                }
            });

            strokeAnim.start();
        } catch (Exception e) {
            // Failures are only logged, so callers get no signal that the ripple did not start.
            Logger.error(e.getMessage());
        }
    }

    /**
     * No invalidate here, so the new center appears only at the next redraw.
     */
    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // After the animation ends, the radius stays at endRadius with alpha 0, so the circle is
        // still drawn but cannot be seen.
        if (fillRadius != -1) {
            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }

        if (strokeRadius != -1) {
            canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
        }
    }
}
