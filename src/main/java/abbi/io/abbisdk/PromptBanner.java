/*
 * Builds a sliding banner: a narrow dark close bar on the left beside a white area holding a
 * header (icon, title, subtitle, logo), a divider and a bottom area. Subclasses supply the title
 * text and the icon view, both requested while this constructor runs. show detaches the banner
 * from any parent, adds it to the content root below the bar offset and slides it in from the
 * right. hide slides it out, removes it and notifies the DismissListener only for user-initiated
 * hides. The visible flag ties these together with isShown and the detach listener. relayout
 * reapplies the orientation-dependent sizes after the screen shape changes.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.promo.SdkIcons;
import app.promo.ImageCache;
import app.promo.ViewUtils;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;

import animation.EaseOutInterpolator;

import java.util.List;

public abstract class PromptBanner extends LinearLayout {

    /**
     * Each created child takes the next value, so RelativeLayout rules such as BELOW and RIGHT_OF
     * can name it; ids are unique only within this banner.
     */
    public int nextId = 1;

    public RelativeLayout bottomLayout;

    /**
     * When set, relayout gives it the same orientation-dependent placement that createMenu builds.
     */
    public LinearLayout footer;

    public RelativeLayout contentLayout;

    public View dividerView;

    /**
     * True from show until hide starts. isShown reports it, and the detach listener uses it to
     * decide whether to dismiss.
     */
    public boolean visible;

    public TextView titleView, subtitleView;

    public ImageView iconView;

    public ImageButton logoButton;

    /**
     * Width greater than height; computed in the constructor and again in relayout.
     */
    public boolean landscape;

    public DismissListener listener;

    public PromptBanner(Context context, DismissListener listener) {
        super(context);

        this.listener = listener;

        setOrientation(HORIZONTAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setTag("WALKME_VIEW");

        try {
            Point screenSize = ViewUtils2.getUsableScreenSize();

            // A square screen counts as portrait.
            landscape = screenSize.x > screenSize.y;
            // Added first, so it sits at the left of the horizontal layout.
            addView(createCloseBar(context));


            // Built before the divider, because the divider is placed inside this header and
            // aligned to its bottom.
            contentLayout = createHeader(context);
            dividerView = new View(context);
            dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));
            RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.scaleToPx(1));
            dlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dlp.leftMargin = ViewUtils2.scaleToPx(15);
            dlp.rightMargin = ViewUtils2.scaleToPx(15);
            contentLayout.addView(dividerView, dlp);

            // The divider starts visible, so this call finds the header already unraised and
            // changes nothing.
            setRaised(false);

            RelativeLayout contentWrapper = new RelativeLayout(context);
            contentWrapper.setBackgroundColor(Color.WHITE);

            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            // Against the close bar's weight of 1, the content gets 6.5 / 7.5 of the width: on
            // 1080 px, about 936 px versus 144 px.
            lp.weight = 6.5f;
            addView(contentWrapper, lp);

            contentWrapper.addView(contentLayout);

            bottomLayout = new RelativeLayout(context);
            bottomLayout.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Relies on the id createHeader gave contentLayout; without it the bottom area could
            // not be placed under the header.
            rlp.addRule(RelativeLayout.BELOW, contentLayout.getId());
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            rlp.leftMargin = ViewUtils2.scaleToPx(0);
            rlp.bottomMargin = ViewUtils2.scaleToPx(1);

            contentWrapper.addView(bottomLayout, rlp);

            setClickable(true);
            // Base elevation; show raises it further if a sibling in the root sits higher.
            ViewCompat.setElevation(this, 10.0f);

            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

                @Override
                public void onViewDetachedFromWindow(View v) {

                    // A detach while still visible is treated as a user dismissal, though hide
                    // notifies the listener only if the banner still has a parent when its slide
                    // ends.
                    if (visible) {
                        dismiss();
                    }
                }

                @Override
                public void onViewAttachedToWindow(View v) {

                }
            });
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public boolean isShown() {
        // Reports the banner's own flag rather than View's window and visibility check.
        return visible;
    }

    /**
     * Builds the left column with weight 1, whose X button hides the banner as a user action.
     */
    public final RelativeLayout createCloseBar(Context context) {

        RelativeLayout closeBar = new RelativeLayout(context);

        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        closeBar.setLayoutParams(lp);

        closeBar.setBackgroundColor(ViewUtils2.multiplyAlpha(Color.BLACK, 0.7f));
        closeBar.setId(nextId++);

        Button button = new Button(context);
        button.setText("X");
        button.setTextColor(Color.parseColor("#aabed2"));
        button.setTextSize(20);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.topMargin = ViewUtils2.scaleToPx(34);

        closeBar.addView(button, rlp);

        return closeBar;
    }

    /**
     * Must run after landscape is set: the header is 96 scaled units tall in landscape and 200 in
     * portrait. It fills the iconView, titleView, subtitleView and logoButton fields, whose
     * positions relayout later reapplies.
     */
    public final RelativeLayout createHeader(Context context) {

        RelativeLayout header = new RelativeLayout(context);

        header.setId(nextId++);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.scaleToPx(landscape ? 96 : 200));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(rlp);
        header.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(64), ViewUtils2.scaleToPx(64));

        // In landscape the icon is centered vertically; in portrait it sits 40 units below the
        // top.
        if (landscape) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = ViewUtils2.scaleToPx(40);
        }

        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = ViewUtils2.scaleToPx(16);

        // Called from the superclass constructor, so subclass field initializers have not run yet
        // when this executes; the same holds for getMainTitle below.
        iconView = createIconView(context);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });
        iconView.setId(nextId++);
        header.addView(iconView, lp);

        titleView = new TextView(context);
        titleView.setId(nextId++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20);
        titleView.setText(getMainTitle());
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(200), ViewUtils2.scaleToPx(24));
        tlp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        tlp.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        tlp.leftMargin = ViewUtils2.scaleToPx(5);
        header.addView(titleView, tlp);

        // Given no id because no rule anchors to it; its text stays on one line and is cut with an
        // ellipsis at the end.
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.BLACK);
        subtitleView.setTextSize(24);
        subtitleView.setTypeface(null, Typeface.BOLD);

        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setMaxLines(1);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(200), ViewUtils2.scaleToPx(40));
        lp2.addRule(RelativeLayout.BELOW, titleView.getId());
        lp2.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());

        header.addView(subtitleView, lp2);

        logoButton = new ImageButton(context);
        logoButton.setVisibility(View.GONE);
        logoButton.setBackground(null);

        // The callback null-checks the held button, which may be gone by the time the bitmap is
        // ready.
        ImageCache.getInstance().loadImage(SdkIcons.LOGO_IMAGE_URL, new WeakHolder<ImageView>(logoButton) {

            @Override
            public void onBitmapReady(Bitmap bitmap) {

                ImageView ctaIcon = get();
                if (ctaIcon != null) {
                    ctaIcon.setImageBitmap(bitmap);
                }
            }
        });

        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(66), ViewUtils2.scaleToPx(66));

        llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        llp.topMargin = ViewUtils2.scaleToPx(landscape ? 6 : 24);
        // The negative margin pushes the logo 9 scaled units past the header's right edge.
        llp.rightMargin = ViewUtils2.scaleToPx(-9);

        header.addView(logoButton, llp);

        return header;
    }

    /**
     * Adds one equal-weight cell per item, in list order; an empty list yields an empty menu. In
     * landscape it is a 240 by 64 block, vertically centered, 48 units from the right edge. In
     * portrait it is a full-width strip 72 units tall at the bottom.
     */
    public LinearLayout createMenu(Context context, List<MenuItem2> items) {

        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.HORIZONTAL);

        for (MenuItem2 item : items) {
            menu.addView(createMenuItem(context, item.getText(), item.getImageUrl(), item.getListener()));
        }

        RelativeLayout.LayoutParams lp;

        if (landscape){
            lp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(240), ViewUtils2.scaleToPx(64));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.rightMargin = ViewUtils2.scaleToPx(48);
        }
        else{
            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.scaleToPx(72));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        menu.setLayoutParams(lp);
        return menu;
    }

    /**
     * Stacks a 24-unit icon near the top over a one-line caption at the bottom. The whole cell
     * takes the click listener. Weight 1 with zero width splits the menu evenly, so three items in
     * a 240-unit menu get 80 units each.
     */
    public final RelativeLayout createMenuItem(Context context, String text, String url, final View.OnClickListener listener) {

        RelativeLayout rl = new RelativeLayout(context);

        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(Color.parseColor("#202225"));
        title.setTextSize(11);
        title.setGravity(Gravity.CENTER_HORIZONTAL);


        RelativeLayout.LayoutParams tllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.scaleToPx(14));
        tllp.bottomMargin = ViewUtils2.scaleToPx(8);
        tllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addView(title, tllp);


        ImageView icon = new ImageView(context);

        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(24), ViewUtils2.scaleToPx(24));
        llp.topMargin = ViewUtils2.scaleToPx(10);
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        rl.addView(icon, llp);

        WeakHolder<ImageView> holder = new WeakHolder<ImageView>(icon) {
            @Override
            public void onBitmapReady(Bitmap b) {
                ImageView iconView = get();
                if (iconView != null) {
                    iconView.setImageBitmap(b);
                }
            }
        };
        // Same null-checking holder as the logo, so a cell discarded before its image arrives is
        // simply skipped.
        ImageCache.getInstance().loadImage(url, holder);


        rl.setOnClickListener(listener);

        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        rl.setLayoutParams(lp);

        return rl;
    }

    /**
     * Animates translationX for 300 ms with an ease-out curve. On a 1080 px wide screen, sliding
     * in runs 1080 → 0 and sliding out runs 0 → 1080. Returns null if building fails, and callers
     * then skip the animation.
     */
    public final ObjectAnimator createSlideAnimator(final boolean slideIn) {

        try {

            Point screenSize = ViewUtils2.getUsableScreenSize();

            // sliding in starts off-screen to the right, sliding out ends there
            float startX = (float) screenSize.x;

            if (!slideIn) {

                startX = 0.0f;
            }

            ObjectAnimator va = ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofFloat(PromptBanner.TRANSLATION_X, startX, slideIn ? 0.0f : (float) screenSize.x));
            va.setDuration(300);
            va.setInterpolator(new EaseOutInterpolator());

            return va;

        } catch (Exception e) {

            SdkLog.error(e.getMessage());
        }

        return null;
    }

    public abstract String getMainTitle();

    public abstract ImageView createIconView(Context context);

    /**
     * Recomputes landscape and reapplies the sizes createHeader and createMenu chose. The icon and
     * footer get new params objects, while the logo and header params are edited in place and take
     * effect on the next layout pass.
     */
    public void relayout() {

        Point screenSize = ViewUtils2.getUsableScreenSize();

        landscape = screenSize.x > screenSize.y;

        if (iconView != null) {

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(64), ViewUtils2.scaleToPx(64));

            if (landscape) {
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.topMargin = ViewUtils2.scaleToPx(40);
            }

            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.leftMargin = ViewUtils2.scaleToPx(16);

            iconView.setLayoutParams(lp);
        }

        if (logoButton != null) {

            // The casts rely on these views sitting in RelativeLayouts, as createHeader and the
            // constructor arrange.
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) logoButton.getLayoutParams();
            lp2.topMargin = ViewUtils2.scaleToPx(landscape ? 6 : 24);

        }

        if (contentLayout != null) {

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            lp.height = ViewUtils2.scaleToPx(landscape ? 96 : 200);
        }

        if (footer != null) {
            RelativeLayout.LayoutParams lp;

            if (landscape){
                lp = new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(240), ViewUtils2.scaleToPx(64));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.rightMargin = ViewUtils2.scaleToPx(48);
            }
            else{
                lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.scaleToPx(72));
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            footer.setLayoutParams(lp);
        }
    }

    public void show() {

        try {

            // Cleared before removal from the old parent, so the detach listener does not dismiss
            // a banner that is only being re-shown.
            visible = false;
            if (getParent() != null) {

                ((ViewGroup) getParent()).removeView(this);
            }
            visible = true;

            // With no content root the banner stays marked visible but is never added.
            ViewGroup rootView = ViewUtils2.getContentRoot();
            if (rootView != null) {

                final Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                Point screenSize = ViewUtils2.getUsableSizeExcludingBars(rootView);

                int actionBarHeight = 0;
                // The top margin is nonzero only when the current activity has an action bar.
                if (ActivityProvider.hasActionBar(currentActivity)) {

                    actionBarHeight = ViewUtils2.getStatusBarOffset(currentActivity);
                }

                ObjectAnimator slideAnimator = createSlideAnimator(true);
                if (slideAnimator != null) {
                    slideAnimator.start();
                }

                ViewGroup.MarginLayoutParams lp;
                // A FrameLayout root gets FrameLayout params. Any other root gets RelativeLayout
                // params pinned to the top. Both are sized to the usable area minus bars.
                if (rootView instanceof FrameLayout) {

                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(screenSize.x, screenSize.y);
                    lp = flp;
                    lp.topMargin = actionBarHeight;

                } else {

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rlp.topMargin = actionBarHeight;
                    lp = rlp;
                }

                // keep the banner above every other child of the root
                float maxZ = ViewUtils.maxChildZ(rootView);

                // Elevation only ever goes up here: with a sibling at 12 and the banner at 10 it
                // becomes 13. Math.min caps an infinite maxZ at Float.MAX_VALUE.
                if (maxZ > ViewCompat.getElevation(this)){

                    ViewCompat.setElevation(this, Math.min(maxZ + 1, Float.MAX_VALUE));
                }

                rootView.addView(this, lp);
            }
        } catch (Exception e) {

            SdkLog.error(e.getMessage());
        }
    }

    public void hide(final boolean fromUser) {

        // Cleared at once, so isShown is false during the slide and a detach meanwhile does not
        // trigger a second dismiss.
        visible = false;

        try {

            ObjectAnimator slideAnimator = createSlideAnimator(false);
            if (slideAnimator != null) {

                slideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        super.onAnimationEnd(animation);

                        // If something already removed the banner, the listener is not notified
                        // even for a user hide.
                        if (getParent() != null){

                            ((ViewGroup)getParent()).removeView(PromptBanner.this);

                            if (fromUser && listener != null){

                                listener.onDismissed();
                            }
                        }
                    }
                });
                slideAnimator.start();
            }

        } catch (Exception e) {

            SdkLog.error(e.getMessage());
        }
    }

    /**
     * The divider's visibility holds the raised state: raising hides it and lifts the header to
     * elevation 20, lowering restores both. Repeating the current state does nothing.
     */
    public void setRaised(boolean raised) {

        if (contentLayout != null && dividerView != null) {

            try {

                // the divider is hidden while the header is raised
                boolean currentlyRaised = dividerView.getVisibility() == View.INVISIBLE;
                if (raised != currentlyRaised) {

                    dividerView.setVisibility(raised ? View.INVISIBLE : View.VISIBLE);
                    ViewCompat.setElevation(contentLayout, raised ? 20.0f : 0.0f);
                }

            } catch (Exception e) {

                SdkLog.error(e.getMessage());
            }
        }
    }

    public void dismiss() {
        // Always counts as user-initiated, so the DismissListener fires once the slide-out ends.
        hide(true);
    }

    /**
     * Holds the caption, image URL and click listener that createMenu turns into one cell.
     */
    public static class MenuItem2 {

        public String text, imageUrl;
        public View.OnClickListener listener;

        public MenuItem2(String text, String imageUrl, View.OnClickListener listener){

            this.text = text;
            this.imageUrl = imageUrl;
            this.listener = listener;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public OnClickListener getListener() {
            return listener;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Called after the banner is removed following a user-initiated hide.
     */
    public interface DismissListener{

        void onDismissed();
    }
}
