/*
 * Horizontal row of tappable rating images that stores the chosen value and reports it to a
 * RatingBar change listener. In mode 2 it shows two large fixed-size images with internal indices
 * 2 and 4, reported as 1 and 2. Any other mode shows five weighted images, indexed and reported 1
 * to 5. Each image's tag holds its internal index, which ties clicks, setValue and the
 * selected-image swap together.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import app.promo.SdkIcons;
import app.promo.ImageCache;
import app.promo.RatingControl;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;

import java.util.Locale;

public class StarRatingView extends LinearLayout implements View.OnClickListener, RatingControl {
	public final int mode;
	public RatingBar.OnRatingBarChangeListener listener;
	/**
	 * -1 means nothing is selected; it matches no image tag, so every image is shown unselected.
	 */
	public int selectedValue = -1;

	public StarRatingView(Context context, int mode) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		this.mode = mode;

		int paddingPx = ViewUtils2.scaleToPx(5);

		int maxStars = 5;
		int minStartIdx = 1;

		// Mode 2 replaces the vertical gravity with horizontal centering and skips the side
		// padding.
		if (mode == 2) {
			setGravity(Gravity.CENTER_HORIZONTAL);
			minStartIdx = 2;
			maxStars = 4;
		} else {
			setPadding(paddingPx, 0, paddingPx, 0);
		}

		// The step equals the start index, so the loop visits 1, 2, 3, 4, 5 normally and 2, 4 in
		// mode 2. i / step gives content descriptions 1 to 5, or 1 and 2.
		int step = minStartIdx;

		for (int i = minStartIdx; i <= maxStars; i += step) {
			SquareImageView image = new SquareImageView(context);
			image.setContentDescription(Integer.toString(i / step));

			String selectionImage = String.format(Locale.US, SdkIcons.RATING_IMAGE_FORMAT, i);
			// The holder keeps the image weakly, so a bitmap that arrives after the view is gone
			// is dropped.
			ImageCache.getInstance().loadImage(selectionImage, new WeakHolder<ImageView>(image) {
				@Override
				public void onBitmapReady(Bitmap b) {
					ImageView imageView = get();

					if (imageView != null) {
						imageView.setImageBitmap(b);
					}
				}
			});

			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.setMargins(paddingPx, 5, paddingPx, 5);

			//Fixed size and margins for mode 2
			if (this.mode == 2) {
				int stepSize = ViewUtils2.scaleToPx(72);
				params = new LayoutParams(stepSize, stepSize);
				int margin = ViewUtils2.scaleToPx(16);
				params.setMargins(margin, 0, margin, 0);
			}

			// The tag carries the internal index (2 or 4 in mode 2) that onClick and
			// setSelectedImage read.
			image.setTag(i);
			image.setOnClickListener(this);

			addView(image, params);
			String factSelectionImage = String.format(Locale.US, SdkIcons.RATING_SELECTED_IMAGE_FORMAT, i);
			// Requests the selected-state image up front without a callback; nothing is shown from
			// it here.
			ImageCache.getInstance().loadImage(factSelectionImage, null);
		}
	}

	/**
	 * Reloads every child's image, using the selected variant only for the child whose tag equals
	 * idx and the normal variant for the rest.
	 */
	private void setSelectedImage(int idx) {
		for (int i = 0; i < this.getChildCount(); ++i) {
			ImageView view = (ImageView) getChildAt(i);
			int stepIdx = (Integer) view.getTag();
			String previewImage;

			if (stepIdx == idx) {
				previewImage = String.format(Locale.US, SdkIcons.RATING_SELECTED_IMAGE_FORMAT, stepIdx);
			} else {
				previewImage = String.format(Locale.US, SdkIcons.RATING_IMAGE_FORMAT, stepIdx);
			}

			ImageCache.getInstance().loadImage(previewImage, new WeakHolder<ImageView>(view) {
				@Override
				public void onBitmapReady(Bitmap b) {
					ImageView imageView = get();

					if (imageView != null) {
						imageView.setImageBitmap(b);
					}
				}
			});
		}
	}

	@Override
	public int getValue() {
		if (mode == 2 && selectedValue != -1) {
			// Converts the internal index back to the reported value, so tag 4 gives 2.
			return selectedValue / 2;
		}

		return selectedValue;
	}

	@Override
	public void onClick(View view) {
		try {
			int idx = (Integer) view.getTag();
			selectedValue = idx;

			if (listener != null) {
				//rating bar is not used here, so passing null
				listener.onRatingChanged(null, getValue(), false);
			}

			setSelectedImage(idx);
		} catch(Exception e) {
			SdkLog.error(e.getMessage());
		}
	}

	@Override
	public void setListener(RatingBar.OnRatingBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setValue(int value) {
		selectedValue = value;

		if (mode == 2) {
			// Inverse of getValue: a value of 2 becomes internal index 4, so the matching image is
			// highlighted.
			selectedValue = value * 2;
		}

		setSelectedImage(selectedValue);
	}
}
