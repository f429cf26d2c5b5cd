/*
 * A full-size overlay view that strokes a single rectangle. setRect and setBorderColor both call
 * invalidate, so each change shows on the next frame. A null rectangle draws nothing beyond the
 * default view drawing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class SelectionBorderView extends View {

    public RectF rect;
    public Paint borderPaint = new Paint();

    /**
     * densityPixels is used as the stroke width as given, with no further scaling.
     */
    public SelectionBorderView(Context context, int densityPixels) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        // DEFAULT SETTINGS FOR BORDER
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setDither(true);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(densityPixels);
    }

    public void setRect(RectF rect) {
        this.rect = rect;
        invalidate();
    }

    public RectF getRect() {
        return this.rect;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The rectangle is drawn in this view's own coordinates, on top of whatever super.draw
        // painted.
        if (this.rect != null) {
            canvas.drawRect(this.rect, this.borderPaint);
        }
    }

    public void setBorderColor(int color) {
        this.borderPaint.setColor(color);
        this.invalidate();
    }

    public int getColor() {
        return borderPaint.getColor();
    }
}
