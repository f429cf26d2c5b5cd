/*
 * Draws a round icon bubble: an ImageView centred in this RelativeLayout with an oval
 * GradientDrawable behind it, sized and spaced by values scaled through ViewUtils2. setState picks
 * the fill colour, padding and icon URL for a numeric state, applies the drawable and loads the
 * bitmap through ImageCache. The callback holds the view weakly, so the view can be collected
 * before the image arrives.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.ImageCache;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;

public class BubbleIconLayout extends RelativeLayout {
    public GradientDrawable background;
    public ImageView imageView;
    /**
     * The last value passed to setState; 0 until it is first called.
     */
    public int state;

    /**
     * size and padding are unscaled units. padding becomes the left and right margins, and size
     * becomes the oval's and icon's width and height.
     */
    public BubbleIconLayout(Context context, int size, int padding) {
        super(context);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleParams.leftMargin = ViewUtils2.scaleToPx(padding);
        bubbleParams.rightMargin = ViewUtils2.scaleToPx(padding);
        setLayoutParams(bubbleParams);

        int sz = ViewUtils2.scaleToPx(size);
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setSize(sz, sz);
        imageView = new ImageView(context);

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(sz, sz);
        layoutParams.addRule(CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);
        // An elevation of 12 casts a shadow on API levels that support elevation.
        androidx.core.view.ViewCompat.setElevation(imageView, 12.0F);
        addView(imageView);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        String url = null;
        this.state = state;

        // States 3 and 4 use the same icon and padding (5 left, 7 on the other sides) and differ
        // only in colour. State 2 uses the summary icon and leaves the padding as it was. Any
        // other state leaves url null, so only the background is applied and an error is logged.
        switch (state) {

            case 3:
                int padding = ViewUtils2.scaleToPx(7);
                imageView.setPadding(ViewUtils2.scaleToPx(5), padding, padding, padding);
                background.setColor(Color.parseColor(UiDefaults.promoBubbleColor));
                url = SdkIcons.bubbleIconUrl;

                break;

            case 4:
                padding = ViewUtils2.scaleToPx(7);
                imageView.setPadding(ViewUtils2.scaleToPx(5), padding, padding, padding);
                background.setColor(Color.parseColor(UiDefaults.standardBubbleColor));
                url = SdkIcons.bubbleIconUrl;

                break;

            case 2:
                background.setColor(Color.parseColor(UiDefaults.summaryBubbleColor));
                url = SdkIcons.summaryIconUrl;

                break;
        }

        ViewUtils2.setBackground(imageView, background);

        if (url != null) {
            // If the ImageView has been collected by the time the bitmap is ready, the result is
            // dropped.
            WeakHolder<ImageView> iconHolder = new WeakHolder<ImageView>(imageView) {
                @Override
                public void onBitmapReady(final Bitmap bitmap) {
                    ImageView view = get();
                    if (view != null) view.setImageBitmap(bitmap);
                }
            };
            ImageCache.getInstance().loadImage(url, iconHolder);
        } else {
            Logger.error("Failed to load secondary bubble image");
        }
    }
}
