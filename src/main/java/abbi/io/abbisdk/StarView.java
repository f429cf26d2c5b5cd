package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import app.promo.ViewUtils2;

/**
 * Star shape for a quantitative scale rating
 *
 * NOTE: We assume that on resize the view reset (need to create a new instance to
 * reuse and change color or width etc)
 *
 */
public class StarView extends View {

	/** Color of the shape on idle and hover/selected */
	public int color;

	/** Canvas style to draw the shape */
	public Paint paint;

	/** If to fill or not the star shape. Defaults to false */
	public boolean filled = false;

	/** The 10 connection points of the star */
	public Path starPath;

	public StarView(Context context, int color) {

		super(context);

		this.color = color;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Paint and path are built once, from the size at the first draw; a later resize keeps the
		// old path, as the class note says.
		if (this.paint == null) {

			// Init the shape rendering
			this.paint = new Paint();
			this.paint.setColor(this.color);
			this.paint.setStrokeWidth(ViewUtils2.scaleToPx(2));
			this.paint.setStyle(this.filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

			this.starPath = new Path();
			this.starPath.reset();

			// Sizes of the minimal embedding rectangle
			float width = this.getWidth();
			float height = this.getHeight();

			// Fill these accordingly to the rectangle to make the star pointy
			this.starPath.moveTo(width / 2, 0);
			// The ten points trace the five tips and five inner corners, scaled to the view's
			// bounds.
			this.starPath.lineTo(width * 0.652f, height * 0.314f);
			this.starPath.lineTo(width, height * 0.3625f);
			this.starPath.lineTo(width * 0.75f, height * 0.639f);
			this.starPath.lineTo(width * 0.81f, height);
			this.starPath.lineTo(width / 2, height * 0.829f);
			this.starPath.lineTo(width * 0.2f, height);
			this.starPath.lineTo(width * 0.268f, height * 0.639f);
			this.starPath.lineTo(0, height * 0.3625f);
			this.starPath.lineTo(width * 0.347f, height * 0.314f);
			this.starPath.lineTo(width / 2, 0);
			this.starPath.close();
		}

		// Draw my star
		if (this.paint != null && this.starPath != null)
			canvas.drawPath(this.starPath, this.paint);

		// Call all default redraw hooks
		super.onDraw(canvas);
	}

	public void setIsFilled(boolean filled) {

		this.filled = filled;

		// Before the first draw there is no paint yet, so the filled flag is read when the paint
		// is made.
		if (this.paint != null)
			this.paint.setStyle(this.filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

		this.invalidate();
	}
}
