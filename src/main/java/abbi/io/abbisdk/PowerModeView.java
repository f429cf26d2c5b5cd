/*
 * A panel that slides down from the top over a dimmed overlay and shows the current walk-thru
 * step: campaign name, step number, a modified or new badge, the screen name or a countdown, and
 * the step's text. The constructor builds the views once and parks the panel above the screen.
 * bindStep fills them from a Step, expand attaches the overlay to the current activity and slides
 * the panel in, and dismiss or collapse hides it. The expanded flag, the Handler and the tick
 * runnable are shared: bindStep starts the countdown, and stopTicking, used when closing, cancels
 * it and tells the listener the panel is closed.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.promo.CampaignCache;
import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.ImageCache;
import app.promo.ScreenData;
import app.promo.Step;
import app.promo.ViewIds;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;
import app.promo.Widget;

import promotion.Campaign;
import promotion.CampaignEnums;

import java.util.List;

public class PowerModeView extends RelativeLayout {

    public Context context;
    public LinearLayout contentLayout;
    public RelativeLayout overlayView;
    public TextView powerModeCheckoutLabel, screenLabel, textLabel, stepTextView;
    public ImageButton toggleButton;
    public TextView stepNumberView, badgeView, timerView;
    public GradientDrawable badgeBackground;
    /**
     * True from expand until stopTicking; collapse acts only while it is set.
     */
    public boolean expanded = false;
    /**
     * Counts tickTask runs, one per 500 ms, so it counts half-seconds rather than seconds.
     * bindStep resets it to zero.
     */
    public int elapsedSeconds = 0;
    /**
     * Non-null only while a countdown runs; tickTask reposts itself only while this is set.
     */
    public Handler h;

    /**
     * Told true when expand starts and false whenever stopTicking runs.
     */
    public OnStateChangeListener stateListener;

    public interface OnStateChangeListener {
        void onStateChanged(boolean isOpen);
    }

    public PowerModeView(Context context, OnStateChangeListener listener) {
        super(context);
        this.context = context;
        setMainLayout(context);
        this.stateListener = listener;
    }

    private void setMainLayout(Context context) {
        // Create the main content layout
        contentLayout = new LinearLayout(context);
        // The id lets the toggle button be placed below this layout with a RelativeLayout BELOW
        // rule.
        contentLayout.setId(ViewIds.UI_ID);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParams);
        ViewCompat.setElevation(contentLayout, ViewUtils2.scaleToPx(10));

        // Create UI components
        LinearLayout header = createHeaderRow();
        LinearLayout titleRow = createTitleRow();
        titleRow.addView(createDivider());
        header.addView(titleRow);
        LinearLayout screenRow = createScreenRow();
        titleRow.addView(screenRow);
        contentLayout.addView(header);
        LinearLayout textLayout = createTextColumn();
        contentLayout.addView(textLayout);
        // The button is created after contentLayout has its id and is added after it, so its BELOW
        // rule resolves. The overlay is built here but attached to the activity's decor only in
        // expand.
        createToggleButton();
        createOverlay();
        // Add views to the layout
        addView(contentLayout);
        addView(toggleButton);
        // Set initial translation
        setTranslationY(-ViewUtils2.scaleToPx(300));
    }

    /**
     * Turns the half-second tick count into a five-minute countdown: 600 ticks in total, remaining
     * ticks halved to seconds, clamped at zero. Example: 125 ticks give (600 - 125) / 2 = 237 s,
     * shown as "3:57". 0 gives "5:00", and 600 or more gives "0:00".
     */
    public final String formatTime(int seconds) {
        final int TOTAL_TIME = 600;
        int remainingTime = TOTAL_TIME - seconds;
        remainingTime = remainingTime / 2;
        if (remainingTime < 0) remainingTime = 0;
        int m = remainingTime / 60;
        int s = remainingTime % 60;
        return String.format("%d:%02d", m, s);
    }

    /**
     * A non-empty step name wins. Otherwise each tooltip or promotion component's canvas id is
     * used as the index into the step's screens. The first widget of type "text" with non-empty
     * text on that screen is returned. Any exception during the scan is logged, and an empty
     * string is returned when nothing matches.
     */
    public final String findStepText(Step step) {
        try {
            if (step.getData() != null) {
                if (!TextUtils.isEmpty(step.getData().getName())) {
                    return step.getData().getName();
                }
                if (step.getData() != null) {
                    List<ActionRef> refs = step.getData().getComponents();
                    for (ActionRef ref : refs) {
                        if (ref.getComponentType() == ActionRef.ComponentType.COMPONENT_TYPE_TOOLTIP ||
                                ref.getComponentType() == ActionRef.ComponentType.COMPONENT_TYPE_PROMOTION) {
                            int screenIndex = ref.getCanvasId();
                            ScreenData screenData = (ScreenData) step.getData().getScreens().get(screenIndex);
                            if (screenData != null) {
                                List<Widget> widgets = screenData.getWidgets();
                                if (widgets != null) {
                                    for (Widget widget : widgets) {
                                        String widgetType = widget.getType();
                                        if (widgetType.equals("text") && !TextUtils.isEmpty(widget.getText())) {
                                            return widget.getText();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return "";
    }

    /**
     * Each run advances the tick count, redraws the countdown and posts itself again 500 ms later.
     * Removing it from h in stopTicking ends the chain.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            try {
                elapsedSeconds++;
                if (timerView != null) {
                    timerView.setText(formatTime(elapsedSeconds));
                }
                if (h != null) {
                    h.postDelayed(this, 500);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    };

    /**
     * Closes without animation: the overlay is removed at once, but the panel keeps its current
     * translation and visibility. Does nothing unless the panel is expanded and the overlay
     * exists.
     */
    public void collapse() {
        if (expanded && overlayView != null) {
            stopTicking();
            ViewUtils2.removeFromParent(overlayView);
        }
    }

    /**
     * Clears the expanded flag, cancels any pending tick and drops the Handler, so a later
     * bindStep must create a new one. Then it reports the closed state.
     */
    public final void stopTicking() {
        expanded = false;
        if (h != null) {
            h.removeCallbacks(tickTask);
            h = null;
        }
        if (stateListener != null) stateListener.onStateChanged(false);
    }

    /**
     * Fills the labels from a step. Launch types that come from another campaign get "(linked from
     * name)" appended to the title. A step that waits for a timeout shows a running countdown in
     * the timer view. Any other step shows its screen name there, and its name or first text
     * below. Step number and badge are set in both cases. Any failure is logged and can leave the
     * views partly updated.
     */
    public void bindStep(Step s) {
        try {
            if (powerModeCheckoutLabel != null) {
                powerModeCheckoutLabel.setText(s.getCampaignName());
                // The plain campaign name set just above stays as the label if building the linked
                // label throws.
                if (s.getLaunchType() == CampaignEnums.LaunchType.LINKED_PROMOTION ||
                        s.getLaunchType() == CampaignEnums.LaunchType.CONNECT_TO_CAMPAIGN ||
                        s.getLaunchType() == CampaignEnums.LaunchType.SAFE_START) {
                    try {
                        String sourceCampaignName = "";
                        // The linked campaign is looked up in the cache, whose lookup matches ids;
                        // if it is not cached the label ends with an empty "(linked from )".
                        Campaign sourceCampaign = CampaignCache.getInstance().findCampaignByName(s.getLinkedCampaignName());
                        if (sourceCampaign != null)
                            sourceCampaignName = sourceCampaign.getName();
                        String labelWithFrom = s.getCampaignName() + " (linked from " + sourceCampaignName + ")";
                        powerModeCheckoutLabel.setText(labelWithFrom);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }

            }


            // Resets the count and shows "5:00" at once, then starts ticking on a new Handler. A
            // Handler built with no arguments posts to the calling thread's looper.
            if (s.getData() != null && s.getData().isWaitForTimeout()) {
                if (screenLabel != null)
                    screenLabel.setText("Wait for time out:");
                if (textLabel != null)
                    textLabel.setText("Wait for:");

                elapsedSeconds = 0;
                if (timerView != null) timerView.setText(formatTime(elapsedSeconds));
                if (stepTextView != null)
                    stepTextView.setText(s.getData().getName());

                h = new Handler();
                h.postDelayed(tickTask, 500);
            } else {
                if (screenLabel != null)
                    screenLabel.setText("Screen:");

                // The label says which source stepTextView will show: the step name when one is
                // set, otherwise the text found by findStepText.
                if (textLabel != null && s.getData() != null)
                    textLabel.setText(!TextUtils.isEmpty(s.getData().getName()) ? "Step name:" : "Step text:");

                String stepTxt = findStepText(s);

                if (stepTextView != null)
                    stepTextView.setText(stepTxt);

                // In this branch the timer view holds the screen name instead of a countdown.
                if (this.timerView != null && s.getData() != null) {
                    this.timerView.setText(s.getData().getScreenName());
                }
            }
            if (this.stepNumberView != null) {
                // The index is zero-based, so index 0 shows "Step 1".
                this.stepNumberView.setText("Step " + (s.getIndex() + 1));
            }
            String badgeText = null;
            if (s.getData() != null) {
                // State 0 hides the badge. State 1 shows "Modified Step" in the brand color, and
                // states 2 and 3 show "New Step" in the accent color. Any other value, or a step
                // with no data, leaves the badge as the previous bind left it.
                switch (s.getData().getActionStateValue()) {
                    case 0:
                        if (this.badgeView != null) {
                            this.badgeView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 1:
                        badgeText = " Modified Step ";
                        if (badgeBackground != null)
                            badgeBackground.setColor(Color.parseColor(UiDefaults.brandColor));
                        ViewUtils2.setBackground(badgeView, badgeBackground);
                        break;
                    case 2:
                    case 3:
                        badgeText = " New Step ";
                        if (badgeBackground != null)
                            badgeBackground.setColor(Color.parseColor(UiDefaults.accentColor));
                        ViewUtils2.setBackground(badgeView, badgeBackground);
                        break;
                    default:
                        break;
                }
            }
            // Only the shown states set badgeText, so a badge hidden by state 0 stays hidden here.
            if (this.badgeView != null && badgeText != null) {
                this.badgeView.setText(badgeText);
                this.badgeView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Both the overlay tap and the toggle button call this, so closing through them is always
     * animated.
     */
    public void dismiss() {
        animateClose();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Builds the white lower section: a small label above the larger step text view. bindStep
     * switches the label between "Step text:", "Step name:" and "Wait for:". Both views are kept
     * in fields for bindStep.
     */
    public final LinearLayout createTextColumn() {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(layout,
                ViewUtils2.scaleToPx(20),
                ViewUtils2.scaleToPx(10),
                ViewUtils2.scaleToPx(20),
                ViewUtils2.scaleToPx(10));

        ViewCompat.setElevation(layout, ViewUtils2.scaleToPx(7));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);


        this.textLabel = new TextView(context);
        this.textLabel.setText("Step text:");
        this.textLabel.setTextColor(Color.BLACK);
        this.textLabel.setTextSize(15);
        LinearLayout.LayoutParams textStyleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textStyleParams.bottomMargin = ViewUtils2.scaleToPx(10);
        this.textLabel.setLayoutParams(textStyleParams);
        layout.addView(this.textLabel);

        this.stepTextView = new TextView(context);
        this.stepTextView.setTextColor(Color.BLACK);
        this.stepTextView.setTextSize(18);
        LinearLayout.LayoutParams checkoutTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.stepTextView.setLayoutParams(checkoutTextParams);
        layout.addView(this.stepTextView);

        return layout;
    }


    /**
     * Create a horizontal divider line
     */
    public final RelativeLayout createDivider() {
        RelativeLayout divider = new RelativeLayout(context);
        divider.setBackgroundColor(Color.parseColor(UiDefaults.dividerColor));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewUtils2.scaleToPx(3)
        );
        // The divider is a scaled 3 tall and sits a scaled 10 below the title line.
        params.topMargin = ViewUtils2.scaleToPx(10);
        divider.setLayoutParams(params);

        return divider;
    }

    /**
     * Create overlay view with click listener
     */
    public final void createOverlay() {
        // The overlay starts invisible and unattached; expand attaches it and fades it in. Being
        // clickable and focusable, it takes taps on the dimmed area and closes the panel, so they
        // do not reach the screen below.
        overlayView = new RelativeLayout(context);
        overlayView.setBackgroundColor(Color.parseColor(UiDefaults.shadowColor));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(params);
        overlayView.setVisibility(View.INVISIBLE);
        overlayView.setClickable(true);
        overlayView.setFocusable(true);
        overlayView.setId(ViewIds.UI_ID_TWO);
        // 4 is the platform's no-hide-descendants value, so accessibility services ignore the
        // overlay and everything in it.
        ViewCompat.setImportantForAccessibility(overlayView, 4);
        overlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("click on background in edit");
                dismiss();
            }
        });
    }

    /**
     * Create and setup toggle button
     */
    public final void createToggleButton() {
        toggleButton = new ImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewUtils2.scaleToPx(47),
                ViewUtils2.scaleToPx(47)
        );
        // The negative top margin pulls the button up by a scaled 22. The BELOW rule puts it under
        // contentLayout, so it overlaps that layout's bottom edge at the right.
        params.setMargins(0, -ViewUtils2.scaleToPx(22), ViewUtils2.scaleToPx(22), 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, ViewIds.UI_ID);


        toggleButton.setLayoutParams(params);
        // The default button background is cleared; the circle drawable set below becomes the
        // background.
        toggleButton.setBackground(null);
        toggleButton.setElevation(ViewUtils2.scaleToPx(10));

        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        int size = ViewUtils2.scaleToPx(40);
        circleDrawable.setSize(size, size);
        circleDrawable.setColor(Color.parseColor(UiDefaults.dimmedColor));
        ViewUtils2.setBackground(toggleButton, circleDrawable);

        // The icon loads through the image cache. The callback sets the bitmap only if the holder
        // still returns the view.
        final ImageView imageView = toggleButton;
        WeakHolder<ImageView> imageHolder = new WeakHolder<ImageView>(imageView) {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ImageView iv = get();
                if (iv != null) {
                    iv.setImageBitmap(bitmap);
                }
            }
        };
        ImageCache.getInstance().loadImage(SdkIcons.toggleIcon, imageHolder);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Marks the panel open and informs the listener before any animation runs. Over 300 ms the
     * overlay fades in while the panel slides from its hidden offset to the offset ViewUtils2
     * reports for the current activity.
     */
    public void expand() {
        expanded = true;
        if (stateListener != null) stateListener.onStateChanged(true);
        try {
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(overlayView, "alpha", 0f, 1f);
            fadeAnimator.setDuration(300);

            // Create slide animation
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(this, "translationY", ViewUtils2.getStatusBarOffset(ActivityTracker.getInstance().getCurrentActivity()));
            slideAnimator.setDuration(300);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(slideAnimator).with(fadeAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.debug("onAnimationStart open edit");
                    // Needed because animateClose leaves the panel GONE.
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Show overlay and start animations
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            // The overlay is attached and set to zero alpha before it is made visible, so it does
            // not flash at full opacity before the fade starts.
            if (activity != null)
                ViewUtils2.attachToDecor(activity, overlayView, true);
            if (overlayView != null) {
                overlayView.setAlpha(0);
                overlayView.setVisibility(View.VISIBLE);
            }
            animatorSet.start();
        } catch (Exception e) {
            Logger.error(e.getMessage());
            // On failure the overlay is taken off the screen, so no dimmed layer is left behind.
            ViewUtils2.removeFromParent(overlayView);
        }
    }


    /**
     * Animate closing sequence
     */
    public final void animateClose() {
        // Stops the countdown and reports the closed state before animating. Over 300 ms the
        // overlay then fades out while the panel slides up by contentLayout's current height. The
        // overlay is removed and the panel set GONE only when the animation ends. On an exception
        // the overlay is removed right away.
        try {
            stopTicking();
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(overlayView, "alpha", 1f, 0f);
            fadeAnimator.setDuration(300);

            // Create slide animation (back to starting position)
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(this, "translationY", -contentLayout.getHeight());
            slideAnimator.setDuration(300);

            // Start close animations immediately
            AnimatorSet closeAnimatorSet = new AnimatorSet();
            closeAnimatorSet.play(slideAnimator).with(fadeAnimator);
            closeAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.debug("onAnimationEnd close edit");
                    ViewUtils2.removeFromParent(overlayView);
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            closeAnimatorSet.start();
        } catch (Exception e) {
            Logger.error(e.getMessage());
            ViewUtils2.removeFromParent(overlayView);
        }
    }

    /**
     * Returns an outer vertical layout holding one horizontal row: the gray "Walk-Thru:" label
     * and, after it, the campaign label that bindStep fills. setMainLayout later appends the
     * divider and the screen row to the returned outer layout.
     */
    public final LinearLayout createTitleRow() {
        // Create layout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ViewUtils2.scaleToPx(23);
        layout.setLayoutParams(layoutParams);
        LinearLayout titlerow = new LinearLayout(context);
        titlerow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams titlerowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titlerow.setLayoutParams(titlerowParams);
        TextView title = new TextView(context);
        title.setText("Walk-Thru:");
        title.setTextColor(Color.parseColor(UiDefaults.grayColor));
        title.setTextSize(15);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.weight = 1;
        title.setLayoutParams(titleParams);
        titlerow.addView(title);
        this.powerModeCheckoutLabel = new TextView(context);
        this.powerModeCheckoutLabel.setTextColor(Color.BLACK);
        this.powerModeCheckoutLabel.setTextSize(15);
        LinearLayout.LayoutParams checkoutMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.powerModeCheckoutLabel.setLayoutParams(checkoutMessageParams);
        titlerow.addView(this.powerModeCheckoutLabel);
        layout.addView(titlerow);
        return layout;
    }


    /**
     * Builds the light top section with one horizontal row: the large step-number view, weighted
     * to take the spare width, and the badge beside it. badgeBackground is kept in a field so
     * bindStep can recolor it for each step state.
     */
    public final LinearLayout createHeaderRow() {
        LinearLayout headerrow = new LinearLayout(context);
        headerrow.setBackgroundColor(Color.parseColor(UiDefaults.lightBackgroundColor));
        headerrow.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(headerrow,
                ViewUtils2.scaleToPx(20),
                ViewUtils2.scaleToPx(25),
                ViewUtils2.scaleToPx(20),
                ViewUtils2.scaleToPx(10));


        LinearLayout.LayoutParams headerrowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerrow.setLayoutParams(headerrowParams);
        LinearLayout headerrow2 = new LinearLayout(context);
        headerrow2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams headerrow2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        headerrow2.setLayoutParams(headerrow2Params);
        // Create TextView for header title
        stepNumberView = new TextView(context);
        stepNumberView.setTextColor(Color.BLACK);
        stepNumberView.setTextSize(24);
        LinearLayout.LayoutParams headerTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTitleParams.weight = 1;
        stepNumberView.setLayoutParams(headerTitleParams);
        headerrow2.addView(stepNumberView);
        // Create badge
        badgeBackground = new GradientDrawable();
        // This radius is in raw pixels and is not passed through scaleToPx like the other sizes.
        badgeBackground.setCornerRadius(10); // Set corner radius
        badgeBackground.setColor(Color.parseColor(UiDefaults.brandColor));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.gravity = Gravity.CENTER;
        badgeView = new TextView(context);
        ViewUtils2.setBackground(badgeView, badgeBackground);
        badgeView.setLayoutParams(badgeParams);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTextSize(15);
        badgeView.setPadding(ViewUtils2.scaleToPx(10), ViewUtils2.scaleToPx(5), ViewUtils2.scaleToPx(10), ViewUtils2.scaleToPx(5));
        // The badge only displays text, so it takes neither clicks nor focus.
        badgeView.setClickable(false);
        badgeView.setFocusableInTouchMode(false);
        badgeView.setFocusable(false);
        badgeView.setTypeface(null, Typeface.BOLD);

        headerrow2.addView(badgeView);
        headerrow.addView(headerrow2);
        return headerrow;
    }

    /**
     * Builds the row whose left label reads "Screen:" or "Wait for time out:". Its right view,
     * timerView, shows either the screen name or the countdown, as bindStep decides.
     */
    public final LinearLayout createScreenRow() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = ViewUtils2.scaleToPx(18);
        layoutParams.topMargin = ViewUtils2.scaleToPx(7);
        layout.setLayoutParams(layoutParams);
        this.screenLabel = new TextView(context);
        this.screenLabel.setText("Screen:");
        this.screenLabel.setTextColor(Color.parseColor(UiDefaults.grayColor)); // Custom gray color
        this.screenLabel.setTextSize(15); // Font size in SP
        LinearLayout.LayoutParams screenLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        screenLabelParams.weight = 1;
        this.screenLabel.setLayoutParams(screenLabelParams);
        layout.addView(this.screenLabel);

        this.timerView = new TextView(context);
        this.timerView.setTextColor(Color.BLACK);
        this.timerView.setTextSize(15); // Font size in SP
        LinearLayout.LayoutParams checkoutMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.timerView.setLayoutParams(checkoutMessageParams);
        layout.addView(this.timerView);
        return layout;
    }


}
