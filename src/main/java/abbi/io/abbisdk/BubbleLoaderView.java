/*
 * A bubble view that stacks a centred icon image and an indeterminate spinner, and switches
 * between them by an integer state. The constructor sizes the outer view from baseSize and the
 * inner icon from sizeFromCms, both scaled to pixels. It then styles the spinner and calls
 * setMainBubbleState(0), so a new bubble starts on the uncollapsed icon. Later callers change the
 * look only through setMainBubbleState and read it back with getState.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.promo.SdkIcons;
import app.promo.ViewUtils2;

public class BubbleLoaderView extends RelativeLayout {

    public final ProgressBar progressBar;
    public final RelativeLayout.LayoutParams bubbleParams;
    public final ImageView imageView;
    /**
     * Holds the last value passed to setMainBubbleState, including values that match no case.
     */
    public int state;

    public BubbleLoaderView(Context context, int baseSize, int sizeFromCms, int horizontalMargin) {
        super(context);

        int size = ViewUtils2.scaleToPx(sizeFromCms);
        baseSize = ViewUtils2.scaleToPx(baseSize);
        // The outer params are LinearLayout params, so the bubble expects a LinearLayout parent.
        // The scaled horizontal margin is applied on both sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(baseSize, baseSize);
        layoutParams.leftMargin =  ViewUtils2.scaleToPx(horizontalMargin);
        layoutParams.rightMargin =  ViewUtils2.scaleToPx(horizontalMargin);
        setLayoutParams(layoutParams);                  // set the original size

        imageView = new ImageView(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
        // These square params are reapplied to the icon on every state change. States 3, 9 and 10
        // swap in match-parent params, and the reset stops that full-size layout from carrying
        // over into later states.
        bubbleParams = new RelativeLayout.LayoutParams(size, size);
        bubbleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ViewCompat.setElevation(BubbleLoaderView.this, 15);

        setupLoader();
        addView(imageView);
        addView(progressBar);

        setMainBubbleState(0);
    }

    public final void setupLoader()
    {
        try
        {
            int padding = ViewUtils2.scaleToPx(10);     // scale to px
            {
                // progress bar
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                progressBar.setPadding(padding, padding, padding, padding);
                // SRC_IN keeps only the shape of the spinner drawable and paints it white. A
                // failure anywhere in this setup is logged, and the bubble is still built with the
                // spinner unstyled.
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
            }

        }catch (Exception ex)
        {
            SdkLogger.error("setLoaderView error: " + ex.getMessage());
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Each call first hides both children and restores the square icon params, then shows only
     * what the new state needs. States 1 (spinner), 2 (close icon) and 3 (full-size icon) set
     * visibility themselves and return early. States 0 and 4 to 10 break to the shared visibility
     * call at the end. Any other value, such as 11, leaves both children hidden while state still
     * records it.
     */
    public void setMainBubbleState(int newState) {

        state = newState;

        imageView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        imageView.setLayoutParams(bubbleParams);

        switch (newState) {
            case 2: {
                imageView.setVisibility(VISIBLE);
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(5), SdkIcons.closeIcon, imageView);
                return;
            }
            case 0: {
                ActivityProvider.loadImageIntoView(3, SdkIcons.uncollapsedIcon, imageView);
                imageView.animate().alpha(1);
                break;
            }
            case 1: {
                progressBar.setVisibility(VISIBLE);
                return;
            }
            case 4: {
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.tooltipIcon, imageView);
                break;
            }
            case 5: {
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.panelIcon, imageView);
                break;
            }
            case 6: {
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.revertedIcon, imageView);
                imageView.animate().alpha(1);
                break;
            }
            case 9:{
                // States 9 and 10 stretch the icon to fill the whole bubble instead of using the
                // square bubbleParams size.
                imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(5), SdkIcons.fullScreenIcon, imageView);
                imageView.animate().alpha(1);
                break;
            }
            case 10:{
                imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(5), SdkIcons.closeAudioIcon, imageView);
                imageView.animate().alpha(1);
                break;
            }
            case 3: {
                imageView.setVisibility(VISIBLE);
                imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));                // set parent size
                ActivityProvider.loadImageIntoView(0, SdkIcons.fullSizeIcon, imageView);
                return;
            }
            case 8: {
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.freeIcon, imageView);
                break;
            }
            case 7: {
                ActivityProvider.loadImageIntoView(ViewUtils2.scaleToPx(1), SdkIcons.collapsedIcon, imageView);
                imageView.animate().alpha(1);
                break;
            }
            default:
                return;
        }
        imageView.setVisibility(VISIBLE);
    }
}
