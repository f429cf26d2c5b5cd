package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import app.promo.Decoration;
import app.promo.RatingControl;
import app.promo.ViewUtils2;

/**
 * Responsible for creating a star rating bar and managing the filling
 * of the stars' shapes
 *
 */
public class StarRatingBar extends LinearLayout implements RatingControl, View.OnClickListener {

	/**
	 * The actual value chosen. -1 until a value is set
	 */
	public int currentValue = -1;

	/**
	 * Stays 0 if the config has no usable decoration color; a color that fails to parse is only
	 * logged.
	 */
	public int activeColor;

	public RatingBar.OnRatingBarChangeListener ratingListener;

	/**
	 * config must not be null, because calling getDecoration on null throws inside the try and is
	 * only logged.
	 */
	public StarRatingBar(Context context, ElementStyle config) {

		super(context);

		this.setOrientation(LinearLayout.HORIZONTAL);

		try {
			if (config.getDecoration() != null) {
				Decoration decoration = config.getDecoration();
				if (!TextUtils.isEmpty(decoration.getColor())) {
					this.activeColor = Color.parseColor(decoration.getColor());
				}
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	/**
	 * Fills the stars up to the current value
	 *
	 */
	public final void updateStars() {
		// In the init phase this is undefined
		if (this.currentValue == -1)
			return;

		// Assumes every child is a StarView tagged with its 1-based index, as populate adds them;
		// any other child breaks the cast.
		for (int i = 0; i < this.getChildCount(); i++) {
			StarView childStar = (StarView)this.getChildAt(i);

			// Trick to convert tag into int and compare to the current selected
			childStar.setIsFilled(((Integer)childStar.getTag()) <= this.currentValue);
		}
	}

	/**
	 * val must be above 0 or the division throws. Each star's side is the per-star width minus
	 * both margins, unless that is larger than maxHeightDp, in which case the per-star width
	 * becomes maxHeightDp. Example: 300 / 5 = 60, minus 2 * margin. Each call adds more stars
	 * without removing earlier ones.
	 */
	public void populate(int val, int maxWidthDp, int maxHeightDp) {

		// 4pt margin between stars
		int horizontalMargin = ViewUtils2.scaleToPx(4);

		// Center the bar on the available space (if any left)
		this.setGravity(Gravity.CENTER);

		int maxWidthPx = maxWidthDp / val;

		if ((maxWidthPx - (horizontalMargin * 2)) > maxHeightDp)
			maxWidthPx = maxHeightDp;

		// Add shapes one by one to match the size
		for (int i = 1 ; i <= val ; i++) {

			// Use my custom shape
			StarView star = new StarView(this.getContext(), this.activeColor);
			// Each star's content description is its rating value.
			star.setContentDescription(Integer.toString(i));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					maxWidthPx - (horizontalMargin * 2), maxWidthPx - (horizontalMargin * 2));

			layoutParams.setMargins(horizontalMargin, horizontalMargin, horizontalMargin, horizontalMargin);

			star.setTag(i);
			star.setOnClickListener(this);

			this.addView(star, layoutParams);
		}
	}

	@Override
	public int getValue() {

		return this.currentValue;
	}

	@Override
	public void onClick(View v) {

		// The tag is the star's 1-based index, so the rating is the number of filled stars.
		this.currentValue = (Integer) v.getTag();

		// 1. Fill and render selected
		this.updateStars();

		// 2. Notify anyone listening
		if (this.ratingListener != null)
			this.ratingListener.onRatingChanged(null, this.currentValue, true);
	}

	@Override
	public void setListener(RatingBar.OnRatingBarChangeListener ratingListener) {
		this.ratingListener = ratingListener;
	}

	@Override
	public void setValue(int val) {

		// Any value is accepted; -1 returns without redrawing, so earlier fill states stay shown.
		this.currentValue = val;
		this.updateStars();
	}
}
