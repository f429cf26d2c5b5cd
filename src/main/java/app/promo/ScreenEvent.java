/*
 * Builds the presets that set up the SDK's overlay views: the bubble layout, progress tracker,
 * power-mode panel, tooltip label and navigate cursor. Each factory returns a new anonymous
 * DefaultMessage whose overrides change only some of those views. The base methods hide their
 * view, so an override that calls super first starts from a hidden state, while one that skips
 * super keeps whatever the last applied message left. Several overrides read the current campaign
 * or activity when they run, not when the message is built. The short aliases at the end only
 * forward to the factories.
 */
package app.promo;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.BubbleIconLayout;
import abbi.io.abbisdk.BubbleLayout;
import abbi.io.abbisdk.BubbleLoaderView;
import abbi.io.abbisdk.CampaignManager;
import abbi.io.abbisdk.NavigateView;
import abbi.io.abbisdk.PowerBubbleView;
import abbi.io.abbisdk.PowerModeView;
import abbi.io.abbisdk.ProgressTrackerView;
import abbi.io.abbisdk.TooltipLabel;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import promo.AppUtils;
import promotion.Campaign;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class ScreenEvent {
    /**
     * Public, non-final and read each time a text or step message applies its tooltip, so changing
     * it also affects messages already built. For example, a 70-character text with the value 50
     * shows its first 50 characters.
     */
    public static int maxTextLength = 50;

    public static int getMaxTextLength() {
        return ScreenEvent.maxTextLength;
    }

    /**
     * Its applyBubbles never calls super, so views it leaves alone keep their prior state,
     * including the layout transition. With precise true the main bubble gets state 10 and the
     * navigate bubble state 3; otherwise they get 9 and 2.
     */
    public static LinkedPromotionsTask createPreciseMessage(final boolean precise) {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                final BubbleLoaderView mainBubble = layout.getMainBubbleView();
                BubbleIconLayout secondaryBubble = layout.getSecondaryBubbleView();
                PowerBubbleView navigateBubbleView = layout.getNavigateBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                // The capture buttons are set back to state 0 before they are hidden, so a later
                // message that only makes them visible does not bring back an old state.
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                // The default of 9 is for the non-precise case and is replaced by 10 when precise.
                int state = 9;
                if (precise) {
                    navigateBubbleView.setState(3);
                    state = 10;
                } else {
                    navigateBubbleView.setState(2);
                }
                mainBubble.setMainBubbleState(state);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.whiteColor));
                secondaryBubble.setVisibility(View.VISIBLE);
                secondaryBubble.setState(2);
            }


            @Override
            public void applySurvey(TooltipLabel surveyView) {
                // INVISIBLE keeps the label's space in the layout, unlike GONE, so the precise
                // case keeps the layout size while hiding the text.
                surveyView.setVisibility(precise ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void applyNavigate(NavigateView view) {
                // The view shows only when there is no partial window and precise is false. The
                // cursor is centred in every case, even when the view is hidden.
                view.setVisibility(!AppUtils.hasPartialWindow() && !precise ? View.VISIBLE : View.GONE);
                view.centerCursor();
            }

        };
    }

    /**
     * The element may be null. Progress and the secondary bubble also depend on the current
     * campaign, which is fetched each time a method runs, so the same message can look different
     * once the campaign changes.
     */
    public static LinkedPromotionsTask createElementMessage(final Step element) {
        return new DefaultMessage() {
            @Override
            public void applyProgress(ProgressTrackerView view) {
                super.applyProgress(view);
                Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
                // If any check fails the tracker stays hidden by super. Examples are a null
                // campaign, an inactive campaign, an SWT campaign or a null element.
                if(campaign != null && campaign.isActive() && campaign.getMessageType() != MessageType.SWT && element != null) {
                    view.setVisibility(View.VISIBLE);
                    view.bindElement(element);
                }
            }

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                final BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(7);

                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.highlightColor));

                // The current activity is checked on each apply. Inside WMPromotionsActivity the
                // badge and secondary bubble stay hidden from super, whatever the campaign is.
                Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                final TextView tv = layout.getEditWtBadge();
                if (currentActivity instanceof WMPromotionsActivity) {
                    tv.setVisibility(View.GONE);
                } else {
                    final Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
                    if(campaign != null && campaign.isActive() && campaign.getMessageType() != MessageType.SWT) {
                        final BubbleIconLayout secondaryBubble = layout.getSecondaryBubbleView();
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(4);
                        // This cast requires the current campaign to implement ActionHost;
                        // otherwise it throws ClassCastException.
                        final int badgeCount = ((ActionHost) campaign).getBadgeCount();
                        // A count of zero or less leaves the badge hidden, as super set it. For
                        // example, a count of 3 shows "3" on a white pill in the highlight colour.
                        if (badgeCount > 0) {
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setCornerRadius(100f);
                            gradientDrawable.setColor(Color.WHITE);
                            tv.setTextColor(Color.parseColor(ColorsProvider.highlightColor));
                            tv.setBackground(gradientDrawable);
                            tv.setVisibility(View.VISIBLE);
                            // The text is posted to the main looper, so it is set after this
                            // method returns even when already on the main thread. badgeCount is
                            // final so the Runnable can capture it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setText(String.valueOf(badgeCount));
                                }
                            });
                        }
                    }
                }

            }
            @Override
            public void applyPowerMode(PowerModeView powerModeView) {
                super.applyPowerMode(powerModeView);
                // With a null element the panel stays as super left it. With details the step is
                // bound and the panel expanded; without them it is collapsed. No visibility is set
                // after super's GONE here.
                if (element != null) {
                    if (element.hasDetails()) {
                        powerModeView.bindStep(element);
                        powerModeView.expand();
                    } else {
                        powerModeView.collapse();
                    }
                }
            }

        };
    }

    /**
     * Same shape as the element message, but progress depends on the element's own message type,
     * not the campaign's. The secondary bubble gets state 3 instead of 4, and no badge is shown.
     */
    public static LinkedPromotionsTask createSecondaryMessage(final Step element) {
        return new DefaultMessage() {
            @Override
            public void applyProgress(ProgressTrackerView view) {
                super.applyProgress(view);
                if (element != null) {
                    // An SWT element makes the tracker INVISIBLE rather than GONE, so it still
                    // takes up its space.
                    if (element.getMessageType() == MessageType.SWT) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        // A completed element clears the tracker before binding, so the bound
                        // element starts from a reset tracker.
                        if (element.isCompleted()) {
                            view.resetProgress();
                        }
                        view.bindElement(element);
                    }
                }
            }

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                final BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(4);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.primaryColor));
                Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
                // The secondary bubble needs all of these: an active campaign, a non-null element,
                // a visible element and a non-SWT type. Otherwise it stays hidden from super.
                if(campaign != null && campaign.isActive()) {
                    if(element != null) {
                        if(element.isVisible() && element.getMessageType() != MessageType.SWT) {
                            final BubbleIconLayout secondaryBubble = layout.getSecondaryBubbleView();
                            secondaryBubble.setVisibility(View.VISIBLE);
                            secondaryBubble.setState(3);
                        }
                    }
                }
            }


            @Override
            public void applyPowerMode(PowerModeView powerModeView) {
                super.applyPowerMode(powerModeView);
                if (element != null) {
                    // An SWT element collapses the panel even when it has details.
                    if (element.hasDetails() && element.getMessageType() != MessageType.SWT) {
                        powerModeView.bindStep(element);
                        powerModeView.expand();
                    } else {
                        powerModeView.collapse();
                    }
                }
            }
        };
    }

    /**
     * applyBubbles skips super, so the partial-window branch leaves the layout transition and
     * other unset views as they were. Outside a partial window, active gives state 6 on the alert
     * colour with the bubble enabled; inactive gives state 9 on white with the bubble disabled.
     */
    public static LinkedPromotionsTask createTextMessage(final boolean active, final String text, final boolean round) {
        return new DefaultMessage() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                final BubbleLoaderView mainBubble = layout.getMainBubbleView();
                BubbleIconLayout secondaryBubble = layout.getSecondaryBubbleView();
                PowerBubbleView navigateBubbleView = layout.getNavigateBubbleView();
                navigateBubbleView.setVisibility(View.VISIBLE);
                navigateBubbleView.setState(2);
                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                // A partial window overrides active: the bubble always gets state 2 and the alert
                // colour, and the secondary bubble is hidden.
                if (AppUtils.hasPartialWindow()) {
                    mainBubble.setMainBubbleState(2);
                    AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.alertColor));
                    secondaryBubble.setVisibility(View.GONE);
                } else {
                    mainBubble.setMainBubbleState(active ? 6 : 9);
                    AppUtils.setBackground(mainBubble, createDrawable(active ? ColorsProvider.alertColor : ColorsProvider.whiteColor));
                    mainBubble.setEnabled(active);
                    secondaryBubble.setVisibility(View.VISIBLE);
                    secondaryBubble.setState(2);
                    layout.setLayoutTransition(new LayoutTransition());
                }
            }

            @Override
            public void applySurvey(TooltipLabel surveyView) {
                surveyView.setVisibility(View.VISIBLE);
                // round true turns the highlight off, and round false turns it on.
                surveyView.setHighlighted(!round);
                // text must be non-null, since its length is read before anything is shown.
                surveyView.setText(text.length() > maxTextLength ? text.substring(0, maxTextLength) : text);
            }

            @Override
            public void applyNavigate(NavigateView navigateView) {
                if (AppUtils.hasPartialWindow()) {
                    navigateView.setVisibility(View.GONE);
                } else {
                    navigateView.setVisibility(View.VISIBLE);
                    // Only an inactive message centres the cursor; an active one leaves it where
                    // it is.
                    if (!active) {
                        navigateView.centerCursor();
                    }
                }
            }
        };
    }

    /**
     * capture picks main state 1, otherwise 8. showBadge turns the edit badge into a bold amber
     * "!" on a charcoal pill. ColorsProvider strings go through Color.parseColor, so they must be
     * in a format it accepts, or it throws IllegalArgumentException.
     */
    public static LinkedPromotionsTask createEditBadgeMessage(final boolean showBadge, final boolean capture) {
        return new DefaultMessage() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.primaryColor));
                TextView tv = layout.getEditWtBadge();
                if (capture) {
                    mainBubble.setMainBubbleState(1);
                } else {
                    mainBubble.setMainBubbleState(8);
                }
                if (showBadge) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setTextColor(Color.parseColor(ColorsProvider.amberColor));
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setText("!");
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    // A corner radius of 100 turns a small badge into a fully rounded pill shape.
                    gradientDrawable.setCornerRadius(100f);
                    gradientDrawable.setColor(Color.parseColor(ColorsProvider.charcoalColor));
                    tv.setBackground(gradientDrawable);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Only the main bubble is shown, in state 6 on the highlight colour; every other view is
     * hidden by the base methods.
     */
    public static LinkedPromotionsTask createMainOnlyMessage() {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                final BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.highlightColor));
            }
        };
    }

    /**
     * A plain DefaultMessage, so each of its five apply methods hides its view.
     */
    public static LinkedPromotionsTask createEmptyMessage() {
        return new DefaultMessage();
    }


    /**
     * The last argument works like round in the text message: true removes the tooltip highlight.
     * type goes straight to the capture buttons state, and types 8 and 10 also set levels state 4
     * and hide the navigate view.
     */
    public static LinkedPromotionsTask createStepMessage(final boolean active, final boolean showSecondary,
                                                         final String text, final int type, final boolean hideBorder) {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                final BubbleIconLayout secondaryBubble = layout.getSecondaryBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                PowerBubbleView navigateBubbleView = layout.getNavigateBubbleView();
                navigateBubbleView.setVisibility(View.VISIBLE);
                navigateBubbleView.setState(2);
                // The compact branch is taken only when a partial window is open and no popup is
                // shown. With a popup shown, a partial window falls through to the normal branch.
                if (AppUtils.hasPartialWindow() && !AppUtils.isPopupShown()) {
                    mainBubble.setMainBubbleState(3);
                    AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.alertColor));
                    secondaryBubble.setVisibility(View.GONE);
                    layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                } else {
                    // As in the text message, active decides the state, enabled flag and colour.
                    // Here an active bubble gets state 3 rather than 6.
                    int state = active ? 3 : 9;
                    mainBubble.setMainBubbleState(state);
                    mainBubble.setEnabled(active);
                    AppUtils.setBackground(mainBubble, createDrawable(active ? ColorsProvider.alertColor : ColorsProvider.whiteColor));
                    if (showSecondary) {
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(2);
                    } else {
                        secondaryBubble.setVisibility(View.GONE);
                    }
                    layout.setLayoutTransition(new LayoutTransition());
                    layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(type);
                    // The capture buttons' visibility is not set in this branch, so with no super
                    // call they stay as the previous message left them.
                    if (type == 8 || type == 10) {
                        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                    }
                }
            }

            @Override
            public void applySurvey(TooltipLabel surveyView) {
                surveyView.setHighlighted(!hideBorder);
                surveyView.setVisibility(View.VISIBLE);
                surveyView.setText(text.length() > maxTextLength ? text.substring(0, maxTextLength) : text);
            }

            @Override
            public void applyNavigate(NavigateView navigateView) {
                // This check ignores isPopupShown. With a partial window and a popup shown, the
                // bubbles take the normal branch but the navigate view is still hidden.
                if (AppUtils.hasPartialWindow()) {
                    navigateView.setVisibility(View.GONE);
                } else {
                    if (type == 8 || type == 10) {
                        navigateView.setVisibility(View.GONE);
                        navigateView.centerCursor();
                    } else {
                        navigateView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Its bubbles, tooltip and navigate view are set exactly as createPreciseMessage(true) sets
     * them. The progress tracker and power-mode panel are hidden by the base methods.
     */
    public static LinkedPromotionsTask createHiddenMessage() {
        return new DefaultMessage() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                final BubbleLoaderView mainBubble = layout.getMainBubbleView();
                BubbleIconLayout secondaryBubble = layout.getSecondaryBubbleView();
                PowerBubbleView navigateBubbleView = layout.getNavigateBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                navigateBubbleView.setState(3);
                int mainState = 10;
                mainBubble.setMainBubbleState(mainState);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.whiteColor));
                secondaryBubble.setVisibility(View.VISIBLE);
                secondaryBubble.setState(2);
            }


            @Override
            public void applySurvey(TooltipLabel surveyView) {
                surveyView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void applyNavigate(NavigateView view) {
                view.setVisibility(View.GONE);
                view.centerCursor();
            }
        };
    }

    /**
     * applyBubbles only shows the main bubble without calling super, so all other bubble views
     * keep their prior state. The empty applyPowerMode leaves the panel untouched instead of
     * hiding it.
     */
    public static LinkedPromotionsTask createCaptureMessage(final boolean completed) {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                layout.getMainBubbleView().setVisibility(View.VISIBLE);
            }

            @Override
            public void applyProgress(ProgressTrackerView view) {
                // This shows the complete or in-progress look without setting the tracker's
                // visibility, so it only appears if it is already visible.
                if (completed) {
                    view.showComplete();
                } else {
                    view.showInProgress();
                }
            }

            @Override
            public void applyPowerMode(PowerModeView view) {

            }
        };
    }

    /**
     * State 6 on the success colour. The empty applyProgress leaves the tracker as the previous
     * message set it instead of hiding it.
     */
    public static LinkedPromotionsTask createFrameMessage() {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.successColor));
            }


            @Override
            public void applyProgress(ProgressTrackerView view) {

            }
        };
    }

    /**
     * State 1 on the primary colour. applyProgress only calls super, so the tracker is hidden just
     * as in the base class.
     */
    public static LinkedPromotionsTask createNotifyMessage() {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.primaryColor));
            }


            @Override
            public void applyProgress(ProgressTrackerView view) {
                super.applyProgress(view);
            }
        };
    }

    /**
     * Same state 1 as the notify message, but no background is set, so the main bubble keeps
     * whatever drawable it last had. The tracker is also left untouched.
     */
    public static LinkedPromotionsTask createIdleMessage() {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
            }

            @Override
            public void applyProgress(ProgressTrackerView view) {

            }
        };
    }

    /**
     * State 5 on the primary colour, with every other view hidden by the base methods.
     */
    public static LinkedPromotionsTask createPausedMessage() {
        return new DefaultMessage() {

            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(5);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.primaryColor));
            }


        };
    }

    /**
     * State 0 on the success colour. The tracker is hidden first and then reset, so its progress
     * is cleared while it is out of view.
     */
    public static LinkedPromotionsTask createZeroMessage() {
        return new DefaultMessage() {
            @Override
            public void applyBubbles(BubbleLayout layout) {
                super.applyBubbles(layout);
                BubbleLoaderView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(0);
                AppUtils.setBackground(mainBubble, createDrawable(ColorsProvider.successColor));
            }

            @Override
            public void applyProgress(ProgressTrackerView view) {
                super.applyProgress(view);
                view.resetProgress();
            }
        };
    }


    /**
     * Each alias below builds a new message on every call, with nothing cached. For example,
     * getCurrent() returns a fresh zero message, not a stored current one.
     */
    public static LinkedPromotionsTask forStep(Step element) {
        return createElementMessage(element);
    }

    /**
     * round is passed as hideBorder, so true here turns the tooltip highlight off.
     */
    public static LinkedPromotionsTask of(boolean active, boolean showSecondary, String text, int type, boolean round) {
        return createStepMessage(active, showSecondary, text, type, round);
    }

    public static LinkedPromotionsTask forStatus(boolean active, String text, boolean round) {
        return createTextMessage(active, text, round);
    }

    /**
     * Same result as forStatus with the same arguments.
     */
    public static LinkedPromotionsTask capturing(boolean active, String text, boolean round) {
        return createTextMessage(active, text, round);
    }

    public static LinkedPromotionsTask loading(boolean precise) {
        return createPreciseMessage(precise);
    }

    /**
     * Same as loading(boolean). The no-argument loading() below is a different message.
     */
    public static LinkedPromotionsTask forLoading(boolean precise) {
        return createPreciseMessage(precise);
    }

    public static LinkedPromotionsTask playing(boolean completed) {
        return createCaptureMessage(completed);
    }

    public static LinkedPromotionsTask empty() {
        return createEmptyMessage();
    }

    public static LinkedPromotionsTask idle() {
        return createIdleMessage();
    }

    public static LinkedPromotionsTask active() {
        return createNotifyMessage();
    }

    public static LinkedPromotionsTask overlay() {
        return createMainOnlyMessage();
    }

    public static LinkedPromotionsTask campaignList() {
        return createFrameMessage();
    }

    /**
     * This overload takes no argument and returns the paused message (main state 5), not the
     * precise message built by loading(boolean).
     */
    public static LinkedPromotionsTask loading() {
        return createPausedMessage();
    }

    public static LinkedPromotionsTask none() {
        return createHiddenMessage();
    }

    public static LinkedPromotionsTask getCurrent() {
        return createZeroMessage();
    }

    // Base message: hides every view; subclasses show only what they need.
    public static class DefaultMessage implements LinkedPromotionsTask {
        /**
         * Resets the bubble layout: hides each bubble view, the edit badge and the capture
         * buttons. It re-enables the main bubble, undoing setEnabled(false) from an inactive text
         * or step message. Subclasses that call super first build on this clean state.
         */
        public void applyBubbles(BubbleLayout layout) {
            layout.getMainBubbleView().setVisibility(View.GONE);
            layout.getMainBubbleView().setEnabled(true);
            layout.getSecondaryBubbleView().setVisibility(View.GONE);
            layout.getNavigateBubbleView().setVisibility(View.GONE);
            layout.getEditWtBadge().setVisibility(View.GONE);
            layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            // Without a transition, the visibility changes above are not animated. Only the text
            // and step messages set a new LayoutTransition afterwards.
            layout.setLayoutTransition(null);
        }

        @Override
        public void applyPowerMode(PowerModeView view) {
            view.setVisibility(View.GONE);
        }

        public void applyProgress(ProgressTrackerView view) {
            view.setVisibility(View.GONE);
        }

        public void applySurvey(TooltipLabel surveyView) {
            surveyView.setVisibility(View.GONE);
        }

        public void applyNavigate(NavigateView view) {
            view.setVisibility(View.GONE);
        }

        /**
         * Each call makes a new oval filled with the parsed colour, so views never share a
         * drawable. The string must be accepted by Color.parseColor.
         */
        public GradientDrawable createDrawable(String color) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor(color));
            return drawable;
        }
    }
}
