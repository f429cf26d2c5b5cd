/*
 * Builds a round white bubble with a centred, padded icon, and swaps the icon image by state. The
 * constructor turns the margin and dimension into scaled pixels and uses one size for both the
 * oval and the icon box. setState records the state and reapplies the oval as the icon background.
 * It then asks the image cache to load that state's image through a holder. The holder's callback
 * checks that the holder still yields the icon before setting the bitmap.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.promo.SdkIcons;
import app.promo.ImageCache;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;

public class PowerBubbleView extends RelativeLayout {
    public ImageView icon;
    public int state;
    public GradientDrawable background;

    public PowerBubbleView(Context context, int dimension, int margin) {
        super(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewUtils2.scaleToPx(margin);
        params.rightMargin = ViewUtils2.scaleToPx(margin);
        setLayoutParams(params);

        // The same pixel size goes to the oval and the icon's layout box, so the icon square
        // exactly covers the circle.
        int pixels = ViewUtils2.scaleToPx(dimension);
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setSize(pixels, pixels);
        background.setColor(Color.WHITE);

        icon = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(pixels, pixels);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        icon.setCropToPadding(true);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // pixels is reused for the 10-unit padding, after the size has already gone into
        // iconParams and the oval.
        pixels = ViewUtils2.scaleToPx(10);
        icon.setPadding(pixels, pixels, pixels, pixels);

        icon.setLayoutParams(iconParams);
        androidx.core.view.ViewCompat.setElevation(icon, 12.0F);
        addView(icon);
    }

    /**
     * State 2 counts as simulating. setState gives image choices only for 2 and 3.
     */
    public boolean isSimulating() {
        return state == 2;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        String image = null;

        // Only states 2 and 3 pick an image. For any other value image stays null.
        switch (state) {
            case 2:
                image = SdkIcons.bubbleImagePrimary;
                break;

            case 3:
                image = SdkIcons.bubbleImageAlt;
                break;
        }

        ViewUtils2.setBackground(icon, background);
        // With no image, only the background is reapplied and an error is logged. The previous
        // bitmap stays on the icon.
        if(image != null) {
            WeakHolder<ImageView> holder = new WeakHolder<ImageView>(icon) {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    ImageView imageView = get();
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };

            ImageCache.getInstance().loadImage(image, holder);
        } else
            SdkLog.error("Failed to load secondary bubble image");
    }
}
