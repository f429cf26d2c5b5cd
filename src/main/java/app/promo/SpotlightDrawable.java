/*
 * Draws a dimmed full-screen overlay with a cut-out around a highlighted area. Each draw clears an
 * off-screen bitmap the size of the screen, fills it with the overlay color, lets the
 * HighlightOverlay cut its shape out with a clearing paint, and copies the bitmap onto the target
 * canvas. The view is held weakly, and refresh and updateBounds only redraw while the overlay, its
 * activity and the view still exist. An optional style config supplies the cut-out radii and the
 * overlay color and alpha.
 */
package app.promo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

import abbi.io.abbisdk.ElementStyle;
import abbi.io.abbisdk.SdkLog;

public class SpotlightDrawable extends Drawable {

    /**
     * Weak, so this drawable does not keep the view alive; get can return null once the view is
     * collected.
     */
    public WeakReference<View> viewRef;
    public ElementStyle overlayConfig;
    public HighlightOverlay spotlight;
    public Bitmap cachedBitmap;
    public Canvas bitmapCanvas;
    public final Paint clearPaint;

    public SpotlightDrawable(HighlightOverlay spotlight) {
        this.spotlight = spotlight;
        this.viewRef = new WeakReference<View>(this.spotlight.getView());
        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases every pixel it covers, which makes the overlay transparent wherever
        // the highlight shape is drawn.
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SpotlightDrawable(HighlightOverlay spotlight, ElementStyle config) {
        this.spotlight = spotlight;
        this.viewRef = new WeakReference<View>(this.spotlight.getView());
        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.overlayConfig = config;
        if (this.overlayConfig != null) {
            // The cut-out radii come from the style's max width and max height.
            spotlight.setRadiusX(this.overlayConfig.getMaxWidth());
            spotlight.setRadiusY(this.overlayConfig.getMaxHeight());
        }
    }

    /**
     * Alpha and color filters set through the Drawable API are ignored; the overlay's transparency
     * comes only from the overlay color.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void refresh() {
        if (this.spotlight == null || this.spotlight.getActivity() == null || this.viewRef.get() == null) {
            return;
        }
        try {

            this.invalidateSelf();
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void updateBounds(RectF rect) {
        if (this.spotlight == null || this.spotlight.getActivity() == null) {
            return;
        }
        if (rect == null || this.viewRef.get() == null) {
            return;
        }
        // The overlay object is replaced with one built for the new rect, so the radii have to be
        // applied again, which the next lines do.
        this.spotlight = new HighlightOverlay(this.spotlight.getActivity(), this.viewRef.get(), rect);
        if (this.overlayConfig != null) {
            this.spotlight.setRadiusX(this.overlayConfig.getMaxWidth());
            this.spotlight.setRadiusY(this.overlayConfig.getMaxHeight());
        }
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // The bitmap is created on the first draw. A null canvas also recycles the bitmap and
            // rebuilds it at the current screen size, without drawing anything out.
            if (this.cachedBitmap == null || canvas == null) {
                if (this.cachedBitmap != null) {
                    this.cachedBitmap.recycle();
                }
                if (this.spotlight != null) {
                    this.cachedBitmap = Bitmap.createBitmap(this.spotlight.getScreenWidth(), this.spotlight.getScreenHeight(), Bitmap.Config.ARGB_8888);
                    this.bitmapCanvas = new Canvas(this.cachedBitmap);
                }
            }
            if (this.bitmapCanvas != null) {
                // The bitmap is reused between frames, so the previous frame is wiped before
                // painting.
                this.bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                int overlayColor = UiDefaults.overlayColor;
                if (this.overlayConfig != null && this.overlayConfig.getUrl() != null) {
                    try {
                        // The config's url value is parsed as a color and its title as an alpha
                        // factor for ViewUtils.multiplyAlpha. If either fails to parse, the
                        // default overlay color is used.
                        int color = Color.parseColor(this.overlayConfig.getUrl());
                        float alpha = Float.parseFloat(this.overlayConfig.getTitle());
                        overlayColor = ViewUtils.multiplyAlpha(color, alpha);
                    } catch (Exception e) {

                        overlayColor = UiDefaults.overlayColor;
                    }
                }
                this.bitmapCanvas.drawColor(overlayColor);
                if (this.spotlight != null) {
                    this.spotlight.draw(this.bitmapCanvas, this.clearPaint);
                }
            }
            if (canvas != null && this.cachedBitmap != null) {
                canvas.drawBitmap(this.cachedBitmap, 0.0f, 0.0f, null);
            }

        } catch (Exception e) {
            SdkLog.error("Draw spotlight error: %s", e.getMessage());
        }
    }
}
