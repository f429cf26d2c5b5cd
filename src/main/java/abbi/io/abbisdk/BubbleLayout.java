package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.promo.UiDefaults;
import app.promo.ViewIds;
import app.promo.ViewUtils2;

/**
 * The layout which contains all the bubble views.
 */
public class BubbleLayout extends LinearLayout {

    public BubbleActionListener listener;
    public BubbleLoaderView mainBubble;
    public PowerBubbleView navigateBubble;
    public BubbleIconLayout secondaryBubbleView;
    public PreciseCaptureBar preciseCaptureButtons;
    public TextView editWtBadge;

    public BubbleLayout(Context context, BubbleActionListener listener) {
        // The listener is stored before setMainLayout because the precise-capture bar is built
        // with it.
        super(context);
        this.listener = listener;
        setMainLayout(context);
    }

    private void setMainLayout(Context context) {

        // init bubble loader view
        mainBubble = new BubbleLoaderView(context, 80, 45, 10);
        mainBubble.setId(ViewIds.MAIN_BUBBLE);

        // init extra buttons for precise capture
        preciseCaptureButtons = new PreciseCaptureBar(context, listener, 45, 10);

        // init secondary bubble view
        secondaryBubbleView = new BubbleIconLayout(context, 45, 10);
        secondaryBubbleView.setId(ViewIds.SECONDARY_BUBBLE);

        // edit walkthrough mode badge
        editWtBadge = createBadge(context);

        // navigate bubble view
        navigateBubble = new PowerBubbleView(context, 45, 10);

        // Clipping is turned off so the badge, which has negative margins, can draw outside the
        // child bounds.
        setClipToPadding(false);
        setClipChildren(false);
        setGravity(Gravity.CENTER_VERTICAL);
        try {
            // Layout direction is forced to LTR so the bubble order stays the same under RTL
            // locales; the catch covers platforms where this call is not available.
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
        setClipToOutline(false);

        // set layout params
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        // The status-bar height as top margin keeps the bar below the status bar.
        params.topMargin = ViewUtils2.getStatusBarHeight(context);

        setLayoutParams(params);

        // add views into main view
        addView(secondaryBubbleView);
        addView(preciseCaptureButtons);
        addView(mainBubble);
        addView(editWtBadge);
        addView(navigateBubble);

        // set visibility as gone by default for child views
        mainBubble.setVisibility(View.GONE);
        secondaryBubbleView.setVisibility(View.GONE);
        preciseCaptureButtons.setVisibility(View.GONE);
        editWtBadge.setVisibility(View.GONE);
        navigateBubble.setVisibility(View.GONE);

    }


    /**
     * Create a badge like view showing "!" and attach it to top
     * -right of main bubble.
     *
     * @param context context for creating the badge element and its layout params
     * @return textview
     */
    public final TextView createBadge(Context context) {
        TextView badge = new TextView(context);
        // The 25 dp size is converted to pixels and used for both width and height, so the badge
        // is square before its corners are rounded.
        int size = ViewUtils2.scaleToPx(25);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // These are RelativeLayout rules, but the badge is added to this LinearLayout; only the
        // size and margins apply there.
        params.addRule(RelativeLayout.ALIGN_RIGHT, ViewIds.MAIN_BUBBLE);
        // A negative left margin of 20 dp pulls the badge back over the right part of the main
        // bubble.
        params.setMargins(-ViewUtils2.scaleToPx(20), ViewUtils2.scaleToPx(4), 0, 0);
        badge.setText("!");
        badge.setGravity(Gravity.CENTER);
        // With a single argument, setTextSize takes sp.
        badge.setTextSize(12);
        badge.setTextColor(Color.parseColor(UiDefaults.highlightColor));
        badge.setTypeface(null, Typeface.BOLD);

        GradientDrawable shape = new GradientDrawable();
        // A radius of 100 is larger than the 25 dp size on common densities, so the badge is drawn
        // round.
        shape.setCornerRadius(100);
        shape.setColor(Color.WHITE);

        badge.setBackground(shape);
        // The elevation of 20 is in raw pixels, not scaled like the sizes above. It draws the
        // badge above the main bubble it overlaps.
        ViewCompat.setElevation(badge, 20);
        badge.setLayoutParams(params);
        return badge;
    }

    /**
     * Get the edit walkthrough badge in the bubble.
     *
     * @return textview
     */
    public TextView getEditWtBadge() {
        return editWtBadge;
    }

    /**
     * Get the main bubble view
     *
     * @return BubbleLoaderView
     */
    public BubbleLoaderView getMainBubbleView() {
        return mainBubble;
    }


    /**
     * Get the navigate bubble view
     *
     * @return PowerBubbleView
     */
    public PowerBubbleView getNavigateBubbleView() {
        return navigateBubble;
    }

    /**
     * Get the preciseCaptureButtons container
     *
     * @return PreciseCaptureBar instance
     */
    public PreciseCaptureBar getPreciseCaptureButtonsLayout() {
        return preciseCaptureButtons;
    }


    /**
     * Get the secondary bubble view in edit mode.
     *
     * @return BubbleIconLayout
     */
    public BubbleIconLayout getSecondaryBubbleView() {
        return secondaryBubbleView;
    }

    /**
     * An interface containing all possible actions within this class
     */
    public interface BubbleActionListener {
        void onSkip();

        void onNext();
    }
}
