/*
 * Builds a floating campaign bubble. It parses the element's style JSON into an ElementStyle,
 * optionally tints this container's background, then adds a RoundedContainer as content, with an
 * optional shadow frame behind it, and starts the show animation. Afterwards it places the content
 * from the element's initial x/y and docking mode by replacing its RelativeLayout params. Without
 * style JSON the view stays transparent with no content.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.promo.UiDefaults;
import app.promo.DraggableElement;
import app.promo.StyleParser;
import app.promo.ViewUtils2;

import promotion.Campaign;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class StyledBubbleView extends PromotionBaseView {

    public StyledBubbleView(Context context, RelativeLayout.LayoutParams params, Campaign campaign, ActionHost.CtaEventListener listener) {
        super(context, params);

        DraggableElement element = (DraggableElement) campaign;
        JSONObject styleJson = element.getStyleJson();
        // A null style skips both the content and positioning steps below.
        ElementStyle componentConfig = styleJson != null ? StyleParser.parse(styleJson) : null;

        // draw background
        if (componentConfig != null && componentConfig.isSelected()) {
            int color;
            try {
                // The background colour is read from getUrl() and its alpha factor from
                // getTitle(); if either fails to parse, UiDefaults.overlayColor is used.
                color = Color.parseColor(componentConfig.getUrl());
                color = ViewUtils2.multiplyAlpha(color, Float.parseFloat(componentConfig.getTitle()));
            } catch (Exception ignored) {
                color = UiDefaults.overlayColor;
            }

            setBackgroundColor(color);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        // draw content
        if (componentConfig != null) {

            overlayView = new RoundedContainer(context, (DraggableElement) campaign, componentConfig, getLayoutParams(), listener);

            // add drop shadow
            try {
                if (componentConfig.getDropShadow() != null) {
                    backdropView = new FrameLayout(context);
                    WidgetFactory2.applyShadow(backdropView, layoutParams, componentConfig);
                    // The shadow frame is added before overlayView, so it draws beneath the
                    // content.
                    addView(backdropView);
                }
            } catch (Exception ex) {
                Logger.error("failed to add shadow " + ex.getMessage());
            }

            addView(overlayView);

            show(element.getAnimationConfig());

            //parse position and docking, then adjust the inner view's layout params
            try {
                // If either initial coordinate is missing, the content keeps its default params;
                // this return leaves the constructor after show has already run.
                if (element.getInitialX() == null || element.getInitialY() == null) return;

                try {

                    int left = ActivityProvider.toPixelValue(element.getInitialX(), "x");
                    int top = ActivityProvider.toPixelValue(element.getInitialY(), "y");
                    int width = ActivityProvider.parseDimension("width",
                            componentConfig.getWidthSpec(), getLayoutParams().width);

                    // This copy takes only width and height from the content's params, so margins
                    // and rules start fresh.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(overlayView.getLayoutParams());

                    // Horizontal docking uses only the top offset and pins the content to the
                    // right edge when x is positive, otherwise to the left.
                    if (element.getDocking() != null && element.getDocking().equals("horizontal")) {
                        lp.topMargin = top;

                        if (left > 0) {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }

                    } else if (element.getDocking() != null && element.getDocking().equals("vertical")) {
                        lp.leftMargin = left;
                        // The right margin is the usable screen width left after left plus width,
                        // which keeps the content at its own width; for example, screen 1080, left
                        // 100 and width 300 give 680.
                        lp.rightMargin = ViewUtils2.getUsableScreenSize().x - left - width;

                        // A positive y pins the content to the parent's bottom; otherwise no
                        // vertical rule or margin is set.
                        if (top > 0) {
                            // This rule is added to lp, the content's params.
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                    } else {

                        // With no docking or an unrecognised value, the content is placed
                        // absolutely at the given x and y.
                        lp.leftMargin = left;
                        lp.topMargin = top;

                        // assign right margin as well, to keep view of own size
                        lp.rightMargin = ViewUtils2.getUsableScreenSize().x - left - width;
                    }

                    overlayView.setLayoutParams(lp);

                } catch (Exception e) {
                    // Conversion or parsing failures for the coordinates or width land here and
                    // leave the content's params unchanged.
                    Logger.error("failed to set view params " + e.getMessage());
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }

        }
    }
}
