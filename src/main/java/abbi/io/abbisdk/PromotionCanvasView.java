/*
 * Full-screen container for a promotion step. It paints the backdrop, builds the rounded content
 * view with an optional shadow and close button, and starts the show animation. The constructor
 * reads the step's style and sets either a tinted, touch-catching background or a transparent one.
 * It then optionally builds the canvas and, for a skippable type-2 step, listens for page events.
 * Those events and the end of the exit animation both go through notifyStepChanged, which either
 * reports a step CTA or completes the flow. When the promotion's orientation disagrees with the
 * given size, the content is built with swapped dimensions and rotated into place.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.promo.UiDefaults;
import app.promo.ElementStep;
import app.promo.StyleParser;
import app.promo.ViewUtils2;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionCanvasView extends PromotionBaseView {

    /**
     * Parsed from the step's promotion style; null when the step has none, in which case
     * createCanvas builds no content view or shadow.
     */
    public ElementStyle canvasConfig;
    public Step promotion;
    /**
     * Set only for skippable type-2 steps; hide unregisters it from ElementBridge.
     */
    public ElementBridge.PageObserver stateListener;
    public ActionHost.CtaEventListener listener2;

    public PromotionCanvasView(final Context context, RelativeLayout.LayoutParams layoutParams,
                        final Campaign campaign,
                        final ActionHost.CtaEventListener listener) {
        this(context, layoutParams, campaign, listener, true);

    }


    public PromotionCanvasView(final Context context, RelativeLayout.LayoutParams layoutParams,
                        final Campaign campaign,
                        final ActionHost.CtaEventListener listener, boolean withBG) {
        super(context, layoutParams);
        // Every campaign passed here must be a Step, or this cast throws ClassCastException.
        promotion = (Step) campaign;
        this.listener2 = listener;
        canvasConfig = null;
        final JSONObject style = promotion.getPromotionStyle();
        if (style != null) {
            canvasConfig = StyleParser.parse(style);
        }
        // getUrl and getTitle carry the background colour string and its opacity, which
        // multiplyAlpha combines. A missing value or a parse error leaves UiDefaults.overlayColor.
        if (canvasConfig != null && canvasConfig.isSelected()) {
            int color = UiDefaults.overlayColor;
            final String backgroundColorValue = canvasConfig.getUrl();
            final String opacityValue = canvasConfig.getTitle();
            if (backgroundColorValue != null && opacityValue != null) {
                try {
                    final int backgroundColor = Color.parseColor(backgroundColorValue);
                    final float opacity = Float.parseFloat(opacityValue);

                    color = ViewUtils2.multiplyAlpha(backgroundColor, opacity);

                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }

            this.setBackgroundColor(color);
            final String actionUrl = TextUtils.isEmpty(promotion.getBackcoverCta()) ? "abbi://none" : promotion.getBackcoverCta();
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (actionUrl != null && !actionUrl.equals("abbi://none")) {
                            if (null != listener2)
                                listener2.onCtaSelected(-1, actionUrl, campaign.getCampaignId());
                        }
                    }
                    return true;
                }
            });
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
        if (withBG) {
            createCanvas(context, layoutParams, listener, campaign);
        }

        // Lets a page change seen by ElementBridge end this step as skipped through
        // notifyStepChanged.
        if (promotion.isStepType2() && promotion.getElement() != null && promotion.getElement().isSkippable()) {
            // register to page change events
            stateListener = new ElementBridge.PageObserver() {

                @Override
                public void onCountsUpdated(HashMap<String, Integer> counts) {

                }

                @Override
                public void onEvent(String targetStepId) {
                    notifyStepChanged();
                }

                @Override
                public void onReset() {

                }
            };

            ElementBridge.getInstance().addObserver(stateListener);
        }
    }


    @Override
    public void hide() {
        super.hide();
        if (stateListener != null) {
            ElementBridge.getInstance().removeObserver(stateListener);
        }
    }

    @Override
    public void onAnimatedOut() {
        super.onAnimatedOut();
        notifyStepChanged();
    }


    /**
     * Turns a view a quarter turn to match the display rotation and moves it with translations;
     * the margins are zeroed afterwards. Because rotation pivots on the view's centre, the
     * (viewWidth - viewHeight) / 2 terms realign its corner. Example for ROTATION_90 with a
     * 400x200 view, top 10, left 20 and height 1000: translationX = 10 - 100 = -90 and
     * translationY = 1000 - 400 - 20 + 100 = 680. Nothing moves when no activity is tracked.
     */
    public final void rotateView(int width, int height, View view) {
        try {
            float viewWidth = view.getLayoutParams().width;
            float viewHeight = view.getLayoutParams().height;
            float translationX = 0;
            float translationY = 0;
            float top = ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;
            float left = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity != null) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_270:
                        view.setRotation(90);
                        translationX = width - viewHeight - top - (viewWidth - viewHeight) / 2;
                        translationY = left - (viewHeight - viewWidth) / 2;
                        break;
                    case Surface.ROTATION_180:
                        view.setRotation(270);
                        float landscapeStatusBarHeight270 = ViewUtils2.getLandscapeStatusBarHeight(activity);
                        translationX = top - (viewWidth - viewHeight) / 2 + landscapeStatusBarHeight270;
                        translationY = left - (viewHeight - viewWidth) / 2;
                        break;
                    case Surface.ROTATION_90:
                        view.setRotation(270);
                        translationX = top - (viewWidth - viewHeight) / 2;
                        translationY = height - viewWidth - left - (viewHeight - viewWidth) / 2;
                        break;
                    case Surface.ROTATION_0:
                        view.setRotation(90);
                        float landscapeStatusBarHeight0 = ViewUtils2.getLandscapeStatusBarHeight(activity);
                        translationX = width - viewHeight - top - (viewWidth - viewHeight) / 2 - landscapeStatusBarHeight0;
                        translationY = left - (viewHeight - viewWidth) / 2;
                        break;
                    default:
                        break;
                }

                view.setTranslationX(translationX);
                view.setTranslationY(translationY);
                ((RelativeLayout.LayoutParams) view.getLayoutParams()).setMargins(0, 0, 0, 0);
            }

        } catch (Exception e) {
            Logger.error("Rotation failed: ", e.getMessage());
        }

    }


    /**
     * Builds the content view only when canvasConfig exists. The shadow backdrop is added before
     * the content so it draws beneath it, and show starts the step's animation last.
     */
    public void createCanvas(Context context, RelativeLayout.LayoutParams layoutParams, ActionHost.CtaEventListener listener, Campaign campaign) {
        try {
            boolean hasRotation = false;
            if (this.canvasConfig != null) {
                final RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
                // Rotation is needed when a portrait step gets landscape params or the reverse.
                // Example: a portrait step with 1920x1080 params gets width 1080 plus the portrait
                // status-bar height and height 1920. A landscape step with 1080x1920 params gets
                // width 1920 and height 1080 minus the landscape status-bar height.
                if ((promotion.isPortrait() && overlayParams.width > overlayParams.height) ||
                        promotion.isLandscape() && overlayParams.width < overlayParams.height) {
                    hasRotation = true;
                    int width = overlayParams.width;
                    if (promotion.isLandscape()) {
                        width -= ViewUtils2.getLandscapeStatusBarHeight(context);
                    }

                    overlayParams.width = overlayParams.height + ((promotion.isPortrait()) ? ViewUtils2.getPortraitStatusBarHeight(context) : 0);
                    overlayParams.height = width;
                }

                overlayView = new RoundedContainer(context, promotion, canvasConfig, overlayParams, listener);
                if (hasRotation) {
                    rotateView(layoutParams.width, layoutParams.height, overlayView);
                    // This view's own size is set to the swapped value while children are added,
                    // then restored from layoutParams below and followed by requestLayout.
                    if (promotion.isPortrait()) {
                        this.getLayoutParams().height = layoutParams.width;
                    }
                    if (promotion.isLandscape()) {
                        this.getLayoutParams().width = layoutParams.height;
                    }
                }
                if (canvasConfig.isVisible()) {
                    CtaImageView close = WidgetFactory2.createCloseButton(context, campaign.getCampaignId(), listener);
                    overlayView.addView(close);
                }
            }
            try {
                if (canvasConfig != null && canvasConfig.getDropShadow() != null) {

                    backdropView = new FrameLayout(context);
                    RelativeLayout.LayoutParams params;
                    // The shadow uses the base view's layoutParams field, swapped the same way
                    // when rotated, so it lines up with the rotated content.
                    if (hasRotation) {
                        params = new RelativeLayout.LayoutParams(this.layoutParams.height, this.layoutParams.width);
                    } else {
                        params = this.layoutParams;
                    }
                    WidgetFactory2.applyShadow(backdropView, params, canvasConfig);
                    if (hasRotation) {
                        rotateView(this.layoutParams.width, this.layoutParams.height, backdropView);
                    }
                    this.addView(backdropView);
                }
            } catch (Exception e) {
                Logger.error("failed to add shadow " + e.getMessage());
            }
            this.addView(overlayView);
            if (hasRotation) {
                if (promotion.isPortrait()) {
                    this.getLayoutParams().height = layoutParams.height;
                }
                if (promotion.isLandscape()) {
                    this.getLayoutParams().width = layoutParams.width;
                }
                this.requestLayout();
            }
            show(promotion.getAnimation());
        } catch (Exception e) {
            Logger.error("failed to create main canvas " + e.getMessage());
        }
    }

    public final void notifyStepChanged() {
        if (promotion != null) {
            if (promotion.isStepType2()) {
                if (promotion.getElement() != null && promotion.getElement().isSkippable()) {
                    final ElementStep element = promotion.getElement();
                    if (listener2 != null) {
                        promotion.getLaunchInfo().setSkipped(true);
                        listener2.onCtaSelected(element.getCtaId(), "abbi://wt/step", promotion.getCampaignId());
                    }
                } else if (listener != null) {
                    listener.onComplete();
                }


            }
        }

    }
}
