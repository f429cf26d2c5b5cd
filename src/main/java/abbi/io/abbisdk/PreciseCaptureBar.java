/*
 * Builds a white, fully rounded horizontal bar of six square image buttons, stored in the buttons
 * map under their keys and all hidden by the end of construction. Each icon arrives from
 * ImageCache through a BitmapHolder callback. Capture, start and toggle taps go to the
 * ViewCallbacks listener, level down and level up go to the BubbleActionListener as onSkip and
 * onNext, and the greyed start button ignores taps. Callers then pick what shows:
 * setPreciseCaptureButtonsState drives every key not starting with "level", and
 * setPreciseCaptureLevelsState drives the "level" keys, so the two groups change independently.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import promo.BitmapHolder;
import app.promo.SdkIcons;
import app.promo.ImageCache;
import app.promo.ViewCallbacks;
import app.promo.ViewUtils2;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a horizontal bar with action buttons for controlling the
 * precise capture flow: Capture; Start; Started Greyed-out; On;
 * Level Up; Level Down
 */
public class PreciseCaptureBar extends LinearLayout {

	/**
	 * A HashMap, so the visibility loops run in no fixed order; this is harmless because each
	 * button is handled on its own, and the on-screen order comes only from the addView calls:
	 * capture, start, greyed start, level down, level up, toggle.
	 */
	public HashMap<String, ImageButton> buttons = new HashMap<>();

	/**
	 * Read at tap time by the two level buttons; while it is null those buttons do nothing.
	 */
	public BubbleLayout.BubbleActionListener actionHandler;

	// Greyed-out start button. When tapped it does nothing.
	public static String KEY_START_PRECISE_GREYED = "startPreciseGreyed";

	/**
	 * Checked for null on every tap, so capture, start and toggle taps before
	 * setPreciseCaptureListener are dropped silently.
	 */
	public ViewCallbacks listener;

	public static String KEY_TOGGLE = "v";
	/**
	 * Both level keys must keep the "level" prefix: the two state methods split the buttons by
	 * startsWith("level"), so a renamed level key would move to the other method's control.
	 */
	public static String KEY_LEVEL_UP = "levelUp";
	public static String KEY_LEVEL_DOWN = "levelDown";
	public static String KEY_START_PRECISE = "startPrecise";
	public static String KEY_CAPTURE = "x";

	public PreciseCaptureBar(Context context,
							 BubbleLayout.BubbleActionListener actionHandler,
							 int height,
							 int spaceFromParent) {

		super(context);

		// One pixel size serves as the bar height and as both sides of every button, which keeps
		// the buttons square.
		final int resizeHeight = ViewUtils2.scaleToPx(height);

		this.actionHandler = actionHandler;

		// The bar itself takes no taps or focus; only its buttons react.
		this.setClickable(false);
		this.setFocusable(false);

		// Layout of the bar itself
		LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, resizeHeight);

		barLayoutParams.leftMargin = ViewUtils2.scaleToPx(spaceFromParent);
		barLayoutParams.rightMargin = ViewUtils2.scaleToPx(spaceFromParent);

		this.setLayoutParams(barLayoutParams);

		// Forcing left-to-right keeps the buttons in the order they are added, even under a
		// right-to-left locale; any Throwable is logged and construction carries on with the
		// default direction.
		try {
			this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
		} catch (Throwable e) {
			Logger.error(e.getMessage());
		}

		this.setOrientation(LinearLayout.HORIZONTAL);

		ViewCompat.setElevation(this, 12f);

		// Container rounding
		GradientDrawable shape = new GradientDrawable();
		// GradientDrawable caps the radius at half the shorter side, so a bar up to 200 px tall
		// gets fully semicircular ends, for example a radius of 60 for a 120 px bar.
		shape.setCornerRadius(100f);
		shape.setColor(Color.WHITE);
		ViewUtils2.setBackground(this, shape);

		// Buttons shared layout params
		LinearLayout.LayoutParams resizeParams = new LinearLayout.LayoutParams(
				resizeHeight, resizeHeight);

		ImageButton initialState = new ImageButton(context);
		// The same pattern repeats for every button: the holder wraps its button, and
		// onBitmapReady sets the icon only if view() still returns a view when the bitmap arrives.
		BitmapHolder initialBitmap = new BitmapHolder<ImageView>(initialState) {
			@Override public void onBitmapReady(Bitmap bitmap) {
				ImageView view= view();
				if (view != null)
					view.setImageBitmap(bitmap);
			}
		};

		ImageCache.getInstance().loadImage(SdkIcons.ICON_CAPTURE, initialBitmap);
		initialState.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The capture button maps to listener.onShow3.
				if (listener != null)
					listener.onShow3();
			}

		});

		buttons.put(KEY_CAPTURE, initialState);
		this.addView(initialState);

		ImageButton startPrecise = new ImageButton(context);
		BitmapHolder bitmap2 = new BitmapHolder<ImageView>(startPrecise) {
			@Override public void onBitmapReady(Bitmap bitmap) {
				ImageView view= view();
				if (view != null)
					view.setImageBitmap(bitmap);
			}
		};

		ImageCache.getInstance().loadImage(SdkIcons.ICON_START_PRECISE, bitmap2);
		startPrecise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The active start button maps to listener.onClick2.
				if (listener != null)
					listener.onClick2();
			}

		});

		buttons.put(KEY_START_PRECISE, startPrecise);
		this.addView(startPrecise);

		ImageButton voidClick = new ImageButton(context);
		BitmapHolder bitmap3 = new BitmapHolder<ImageView>(voidClick) {
			@Override public void onBitmapReady(Bitmap bitmap) {
				ImageView view= view();
				if (view != null)
					view.setImageBitmap(bitmap);
			}
		};

		ImageCache.getInstance().loadImage(SdkIcons.ICON_START_PRECISE_GREYED, bitmap3);
		// The greyed start button takes the tap but does nothing, so while it is shown the start
		// action cannot fire.
		voidClick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				/* nothing */
			}

		});

		buttons.put(KEY_START_PRECISE_GREYED, voidClick);
		this.addView(voidClick);

		ImageButton levelChangeDown = new ImageButton(context);
		BitmapHolder bitmap4 = new BitmapHolder<ImageView>(levelChangeDown) {
			@Override public void onBitmapReady(Bitmap bitmap) {
				ImageView view= view();
				if (view != null)
					view.setImageBitmap(bitmap);
			}
		};

		ImageCache.getInstance().loadImage(SdkIcons.ICON_LEVEL_DOWN, bitmap4);
		levelChangeDown.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Level down maps to actionHandler.onSkip, and level up maps to onNext.
				if (PreciseCaptureBar.this.actionHandler != null)
					PreciseCaptureBar.this.actionHandler.onSkip();
			}

		});

		buttons.put(KEY_LEVEL_DOWN, levelChangeDown);
		this.addView(levelChangeDown);

		ImageButton levelChangeUp = new ImageButton(context);
		BitmapHolder bitmap5 = new BitmapHolder<ImageView>(levelChangeUp) {
			@Override public void onBitmapReady(Bitmap bitmap) {
				ImageView view= view();
				if (view != null)
					view.setImageBitmap(bitmap);
			}
		};

		ImageCache.getInstance().loadImage(SdkIcons.ICON_LEVEL_UP, bitmap5);
		levelChangeUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreciseCaptureBar.this.actionHandler != null)
					PreciseCaptureBar.this.actionHandler.onNext();
			}

		});

		buttons.put(KEY_LEVEL_UP, levelChangeUp);
		this.addView(levelChangeUp);

		ImageButton dismiss = new ImageButton(context);
		BitmapHolder bitmap6 = new BitmapHolder<ImageView>(dismiss) {
			@Override public void onBitmapReady(Bitmap bitmap) {
				ImageView view= view();
				if (view != null)
					view.setImageBitmap(bitmap);
			}
		};

		ImageCache.getInstance().loadImage(SdkIcons.ICON_TOGGLE, bitmap6);
		dismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle button maps to listener.onDismiss2.
				if (listener != null)
					listener.onDismiss2();
			}

		});

		buttons.put(KEY_TOGGLE, dismiss);
		this.addView(dismiss);

		// Set participating bar buttons layout and hide
		for (Map.Entry<String, ImageButton> b : buttons.entrySet()) {
			// All buttons share one LayoutParams object. Each icon is centred without scaling, and
			// the default ImageButton background is removed.
			b.getValue().setScaleType(ImageView.ScaleType.CENTER);
			b.getValue().setLayoutParams(resizeParams);
			b.getValue().setBackgroundResource(0);

			// Every button starts hidden, so nothing shows until one of the state methods runs.
			b.getValue().setVisibility(GONE);
		}
	}

	/**
	 * The internal logics of the SDK has to decide what bar action buttons
	 * are to be displayed
	 *
	 */
	public void setPreciseCaptureButtonsState(int state) {
		// Any state except 0 makes the bar visible; this method never hides the bar itself, even
		// when it hides every button.
		if (state != 0)
			this.setVisibility(View.VISIBLE);

		// Hide all buttons but the capture level ones, they will later show in the right state
		for (Map.Entry<String, ImageButton> b : this.buttons.entrySet())
			if (!b.getKey().startsWith("level"))
				b.getValue().setVisibility(View.GONE);

		// Finally set state for buttons apart from capture level buttons, they have a different logic
		switch (state) {
			// The cases map as follows: 8 shows the start button; 9 shows greyed start and
			// capture; 10 shows greyed start alone; 11 shows capture and toggle. Any other value
			// leaves every non-level button hidden. For example, state 9 after state 11 hides
			// toggle and keeps capture.
			case 8: {
				if (buttons.get(KEY_START_PRECISE) != null)
					buttons.get(KEY_START_PRECISE).setVisibility(View.VISIBLE);

				break;
			}
			case 9: {
				if (buttons.get(KEY_START_PRECISE_GREYED) != null)
					buttons.get(KEY_START_PRECISE_GREYED).setVisibility(View.VISIBLE);

				if (buttons.get(KEY_CAPTURE) != null)
					buttons.get(KEY_CAPTURE).setVisibility(View.VISIBLE);

				break;
			}
			case 10: {
				if (buttons.get(KEY_START_PRECISE_GREYED) != null)
					buttons.get(KEY_START_PRECISE_GREYED).setVisibility(View.VISIBLE);

				break;
			}
			case 11: {
				if (buttons.get(KEY_CAPTURE) != null)
					buttons.get(KEY_CAPTURE).setVisibility(View.VISIBLE);

				if (buttons.get(KEY_TOGGLE) != null)
					buttons.get(KEY_TOGGLE).setVisibility(View.VISIBLE);

				break;
			}
		}
	}

	/**
	 * At this point the internal logics has to decide what capture level
	 * buttons, if any, are to be displayed
	 *
	 */
	public void setPreciseCaptureLevelsState(int state) {
		// The level buttons are cleared first, so each call fully replaces the previous level
		// state.
		for (HashMap.Entry<String, ImageButton> b : buttons.entrySet()) {
			if (b.getKey().startsWith("level")) {
				b.getValue().setVisibility(View.GONE);
			}
		}

		// State 4 leaves the bar's visibility unchanged, and every other value makes it visible.
		if (state != 4)
			this.setVisibility(View.VISIBLE);

		// 6 shows level up and level down, 5 shows level up only, and 7 shows level down only. Any
		// other value, 4 included, leaves both hidden.
		switch (state) {
			case 6: {
				if (buttons.get(KEY_LEVEL_UP) != null)
					buttons.get(KEY_LEVEL_UP).setVisibility(View.VISIBLE);

				if (buttons.get(KEY_LEVEL_DOWN) != null)
					buttons.get(KEY_LEVEL_DOWN).setVisibility(View.VISIBLE);

				break;
			}
			case 7: {
				if (buttons.get(KEY_LEVEL_DOWN) != null)
					buttons.get(KEY_LEVEL_DOWN).setVisibility(View.VISIBLE);

				break;
			}
			case 5: {
				if (buttons.get(KEY_LEVEL_UP) != null)
					buttons.get(KEY_LEVEL_UP).setVisibility(View.VISIBLE);

				break;
			}
		}
	}

	/**
	 * Can be called after construction, because the click handlers read the field when they are
	 * tapped.
	 */
	public void setPreciseCaptureListener(ViewCallbacks listener) {
		this.listener = listener;
	}
}
