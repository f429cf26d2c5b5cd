package abbi.io.abbisdk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.promo.UiDefaults;
import app.promo.ViewUtils2;

/** Spotlight overlay
 * Supports both circular and rounded rectangular spotlights
 * */
public class SpotlightView extends View {
    public Paint clearPaint;
    public int screenWidth, screenHeight;
    public Canvas overlayCanvas;
    public Bitmap overlayBitmap;
    public Rect targetRect;
    public int targetWidth, targetHeight;
    public boolean useRoundRect;
    public int defaultRadius;
    public String backColor;
    public float backCoverAlpha;
    public String backCoverAlphaText;
    public float revealProgress = 0; // For animation
    public int radiusPadding;
    /**
     * Lower bound for computeDefaultRadius, in pixels scaled from 8.
     */
    public int minRadius = ViewUtils2.scaleToPx(8);
    public Integer customRadiusX = null;
    public Integer customRadiusY = null;
    public boolean enabled;

    /** Initialize a new spotlight view
     * targetRect - rect of the target view
     * targetWidth / targetHeight - size of the overlay bitmap
     */
    public SpotlightView(Context context, Rect targetRect, int targetWidth, int targetHeight,
            ElementStyle coverStyle, boolean enabled) {
        super(context);
        this.enabled = enabled;
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Point pt = ViewUtils2.getUsableScreenSize();
        screenWidth = pt.x;
        screenHeight = pt.y;

        this.targetRect = targetRect;
        // The bitmap uses the size passed in, while the targetWidth and targetHeight fields are
        // then overwritten with the rect's size.
        overlayBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);

        this.targetWidth = this.targetRect.right - this.targetRect.left;
        this.targetHeight = this.targetRect.bottom - this.targetRect.top;

        useRoundRect = shouldUseRoundRect(this.targetWidth, this.targetHeight,
                screenWidth, screenHeight);
        defaultRadius = computeDefaultRadius(this.targetWidth, this.targetHeight);
        radiusPadding = computeRevealRadius(new RectF(this.targetRect.left,
                this.targetRect.top, this.targetRect.right, this.targetRect.bottom));

        //Extract style
        if(coverStyle != null) {
            //"Max-width" and "Max-height" properties are used to store custom spotlight radiuses
            customRadiusX = coverStyle.getMaxWidth();
            customRadiusY = coverStyle.getMaxHeight();
            backColor = coverStyle.getUrl();
            backCoverAlphaText = coverStyle.getTitle();
        }

        // The alpha comes from the style's title text; a non-numeric value throws
        // NumberFormatException from the constructor.
        backCoverAlpha = backCoverAlphaText != null ? Float.parseFloat(backCoverAlphaText) :
                0.2F;
    }

    /**
     * Compute default spotlight radius. If any dimension of the spotlight
     * rectangle is smaller than minRadius, set the spotlight radius to minradius
     */
    public final int computeDefaultRadius(int width, int height) {
        // Example: a 400x200 target gives 200/20 = 10 px, which is raised to minRadius if it falls
        // below it.
        int radius = Math.min(width, height) / 20;
        return radius < minRadius ? minRadius : radius;
    }

    /** Compute half of the larger dimension, scaled by sqrt(2) so the circle covers the rect
     */
    public final int computeRevealRadius(RectF rect) {
        double maxRadius = Math.max((int)rect.width()/2, (int)rect.height()/2);
        // This equals sqrt(2) (about 1.414). For a 100x60 rect: max(50, 30) * 1.414 gives 70.
        double resizeStep = Math.sqrt(2)/2 * 2;
        return (int)(maxRadius * resizeStep);
    }

    /** Called to start the reveal animation */
    public void startReveal() {
        // The animation runs the reveal value from 0 up to the cover alpha over 500 ms, redrawing
        // on every frame.
        animateRevealProgress(0, backCoverAlpha);
    }

    /** Animate reveal progress over time */
    public final void animateRevealProgress(float start, float end) {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(500L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                revealProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.start();
    }
    /** Select shape according to the following rules:
     * average of w,h > 40% of smallest display dimension => rounded rect
     * otherwise h,w within 20% of each other, or average < 40 dp => circle */
    public final boolean shouldUseRoundRect(int w, int h, int displayWidth, int displayHeight) {
        int avg = (w + h) / 2;
        int displayMin = Math.min(displayHeight, displayWidth);
        // Integer division happens first: a display minimum of 1079 gives 107 * 4 = 428.
        int minDimensionThreshold = displayMin / 10 * 4;

        if (avg > minDimensionThreshold)
            return true;

        int minSize = ViewUtils2.scaleToPx(40);
        // Width and height must be within about 20% of each other to count as near square. For
        // example, 100x110 is near square and 100x130 is not.
        boolean nearSquare = (w * 1.2 > h && h > w * 0.8) || (h * 1.2 > w && w > h * 0.8);

        if (nearSquare)
            return false;

        // Shapes that are not near square and are smaller than 40 dp on average become circles.
        // Larger ones become rounded rects.
        return avg >= minSize;
    }

    public int getBackCoverColor() {
        if (backColor != null) {
            try {
                // An unparsable color string falls back to the default overlay color.
                int colorMask = Color.parseColor(backColor);
                return ViewUtils2.multiplyAlpha(colorMask, backCoverAlpha);
            } catch (Exception e) {
            }
        }

        return UiDefaults.overlayColor;
    }

    public Rect getRect() {
        return this.targetRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Spotlight disabled, draw nothing
        if (!enabled)
            return;

        //Clear bitmap
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        //Read cover color and apply needed alpha
        int backCoverColor = UiDefaults.overlayColor;

        if (backColor != null) {
            try {
                int colorMask = Color.parseColor(backColor);
                // The animated value is used here instead of backCoverAlpha, so the cover fades in
                // while it is revealed. The default overlay color does not animate.
                backCoverColor = ViewUtils2.multiplyAlpha(colorMask, revealProgress);
            } catch (Exception e) {
            }
        }

        overlayCanvas.drawColor(backCoverColor);

        //Draw spotlight
        if (useRoundRect) {
            //Rounded rect variant
            int radiusX = customRadiusX != null ? customRadiusX : defaultRadius;
            int radiusY = customRadiusY != null ? customRadiusY : defaultRadius;

            //If we have enough room for a rounded rect, draw rounded rect centered inside +- radius
            //If not enough room on an axis, that axis is not padded
            boolean canPadX = (targetRect.left - radiusX) > 0 && (targetRect.left + radiusX + targetWidth) < screenWidth;
            boolean canPadY = (targetRect.top - radiusY) > 0 && (targetRect.top + radiusY + targetHeight) < screenHeight;

            //Compute padding
            int leftCoord = canPadX ? targetRect.left - radiusX : targetRect.left;
            leftCoord = leftCoord >= 0 ? leftCoord : 0;

            int topCoord = canPadY ? targetRect.top - radiusY : targetRect.top;
            topCoord = topCoord >= 0 ? topCoord : 0;

            // When an axis cannot be padded and its start was clamped to 0, the end is the clamped
            // start plus the size, so the hole moves rather than shrinks.
            int rightCoord = canPadX ? (targetRect.left + targetWidth + radiusX) : (leftCoord + targetWidth);
            int bottomCoord = canPadY ? targetRect.top + targetHeight + radiusY : topCoord + targetHeight;

            RectF spotlightRect = new RectF(leftCoord, topCoord, rightCoord, bottomCoord);
            overlayCanvas.drawRoundRect(spotlightRect, radiusX, radiusY, clearPaint);
            SdkLog.debug("Spotlight: Left: " + leftCoord + "; Top: " + topCoord +
                    "; Right: " + rightCoord + "; Bottom: " + bottomCoord);
        } else {
            //Oval variant
            //spotlight radius plus padding
            int centerX = targetRect.centerX();
            int centerY = targetRect.centerY();
            // A custom radius replaces half the default radius. radiusPadding is always added so
            // the oval covers the target.
            int spotlightX = (customRadiusX != null ? customRadiusX : defaultRadius/2) + radiusPadding;
            int spotlightY = (customRadiusY != null ? customRadiusY : defaultRadius/2) + radiusPadding;
            overlayCanvas.drawOval(new RectF(centerX - spotlightX, centerY - spotlightY,
                    centerX + spotlightX, centerY + spotlightY), clearPaint);
        }

        if (canvas != null) {
            // The view draws nothing until the overlay is composited here. The clear paint only
            // cuts the hole inside the bitmap.
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }
}
