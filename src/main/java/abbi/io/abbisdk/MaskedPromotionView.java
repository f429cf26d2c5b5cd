/*
 * Builds a promotion view from a campaign step. It parses the active step's style JSON into an
 * ElementStyle and sets the content placement to top or bottom. It then walks the step's
 * components, adding a RoundedContainer for a promotion component and picking a mask color for a
 * mask component. When a mask component was seen, that color becomes the background. The view is
 * then shown with an animation taken from styleConfig, the step or the host's default, in that
 * order. Nothing is built or shown when the step has no active step or no style JSON.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import app.promo.ActionHost;
import app.promo.UiDefaults;
import app.promo.ScreenData;
import app.promo.StyleParser;
import app.promo.ViewUtils2;

import org.json.JSONObject;

/**
 * Promotion view that can draw a colored mask behind its content.
 */
@SuppressLint("ViewConstructor")
public class MaskedPromotionView extends PromotionBaseView {

    public boolean hasMask;


    public MaskedPromotionView(Context context, Campaign step, RelativeLayout.LayoutParams layoutParams
    ) {
        super(context, layoutParams);

        // The cast throws ClassCastException when the campaign is not an ActionHost.
        ActionHost scheduledStep = (ActionHost) step;

        Step activeUiStep = scheduledStep.getStep();

        if (activeUiStep != null) {
            JSONObject jsonObject = activeUiStep.getStyleJson();
            if (jsonObject == null) {
                return;
            }
            ElementStyle config = StyleParser.parse(jsonObject);

            // Extra text decides placement: "top" in any letter case gives top, and any other
            // non-empty value gives bottom. With no extra text, bottom is set only when the
            // content text is empty; otherwise the parsed content is kept.
            if (!TextUtils.isEmpty(config.getExtraText())) {

                if (config.getExtraText().equalsIgnoreCase("top")) {
                    config.setContent("top");
                } else {
                    config.setContent("bottom");
                }

            } else {

                if (TextUtils.isEmpty(config.getContentText())) {
                    config.setContent("bottom");
                }
            }
            int maskColor = UiDefaults.overlayColor;

            if (activeUiStep.getComponents() != null) {
                for (ActionRef component : activeUiStep.getComponents()) {
                    int id = component.getCanvasId();
                    // A component whose canvas id has no entry, or whose entry has no style, gets
                    // a null componentStyle.
                    ScreenData screenDate = (ScreenData) activeUiStep.getCanvasObjects().get(id);
                    ElementStyle componentStyle =
                            (screenDate != null && screenDate.getStyle() != null ? StyleParser.parse(screenDate.getStyle()) : null);
                    switch (component.getType()) {
                        case COMPONENT_TYPE_PROMOTION:
                            // Steps flagged as tooltips get no RoundedContainer; otherwise the new
                            // container is also stored as overlayView.
                            if (!activeUiStep.hasTooltipFlag()) {
                                overlayView = new RoundedContainer(context, activeUiStep, config, layoutParams, null);
                                addView(overlayView);
                            }
                            break;

                        case COMPONENT_TYPE_MASK:
                            // hasMask is set even when the color falls back to the default, so any
                            // mask component yields a background.
                            hasMask = true;
                            if (componentStyle != null && componentStyle.getUrl() != null) {

                                try {
                                    // The style's url field is parsed as a color and its alpha is
                                    // scaled by the title parsed as a float. Any parse failure,
                                    // including a null or non-numeric title, falls back to the
                                    // default overlay color.
                                    maskColor = ViewUtils2.multiplyAlpha(Color.parseColor(componentStyle.getUrl()), Float.parseFloat(componentStyle.getTitle()));
                                } catch (Exception e) {
                                    maskColor = UiDefaults.overlayColor;
                                }

                            } else {
                                maskColor = UiDefaults.overlayColor;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            if (hasMask) {
                setBackgroundColor(maskColor);
            }

            // An animation already held in styleConfig wins; otherwise the step's own animation is
            // used, then the host's default.
            if (styleConfig == null) {
                styleConfig = activeUiStep.getAnimation();
                if (styleConfig == null) {
                    styleConfig = scheduledStep.getDefaultAnimation();
                }
            }

            show(styleConfig);
        }

    }

    public boolean isMaskApplied() {
        return hasMask;
    }
}
