/*
 * Builds Android view trees for grouped promotion widgets. createView parses the group's style and
 * dispatches on its layout type to builders for survey items, carousels, onboarding lists, list
 * rows or lists. Any other type falls back to a plain RelativeLayout that holds one view per
 * child. Each builder first applies the incoming params and style to its root through
 * WidgetFactory2.applyBackground, then reads the root's layout params back to lay out the
 * children. Children are rendered either at once through WidgetFactory2.createComponentView or on
 * demand by a pager or recycler adapter.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.promo.CarouselConfig;
import app.promo.InputWidget;
import app.promo.StyleParser;
import app.promo.ViewIds;
import app.promo.ViewUtils;
import app.promo.Widget;
import app.promo.WidgetGroup;

import java.util.List;

import org.json.JSONObject;

public class GroupViewFactory {

    /**
     * Wraps a CarouselViewPager in a styled RelativeLayout. The pager is built with a themed
     * context from ViewUtils.wrapWithTheme, while the adapter gets the plain context and the
     * root's layout params as applyBackground left them. The cast to CarouselConfig throws
     * ClassCastException for any other WidgetGroup subtype.
     */
    public static View createCarouselView(Context context, Campaign campaignObject, WidgetGroup widget,
                            RelativeLayout.LayoutParams params, ActionHost.CtaEventListener listener, ElementStyle style) {
        RelativeLayout rootRelativeLayout = new RelativeLayout(context);
        WidgetFactory2.applyBackground(rootRelativeLayout, params, style);
        CarouselConfig data = (CarouselConfig) widget;
        Context styledContext = ViewUtils.wrapWithTheme(context);
        ViewPager carouselViewPager = new CarouselViewPager(styledContext, campaignObject.getDirection(), data, listener);
        rootRelativeLayout.addView(carouselViewPager);
        // With no children the pager keeps no adapter and shows no pages.
        if (data.getChildren() != null) {
            final StepPagerAdapter adapter = new StepPagerAdapter(context, data.getChildren(), campaignObject, (RelativeLayout.LayoutParams) rootRelativeLayout.getLayoutParams(), listener, campaignObject.getDirection());
            carouselViewPager.setAdapter(adapter);
        }
        return rootRelativeLayout;
    }

    /**
     * Returns null whenever anything inside throws, for example the cast of a widget that is not a
     * WidgetGroup. The exception is only logged, so callers have to handle a null view.
     */
    public static View createView(Context context, Campaign campaignObject, Widget widget, RelativeLayout.LayoutParams params, ActionHost.CtaEventListener listener) {
        View view = null;
        try {
            WidgetGroup component = (WidgetGroup) widget;
            ElementStyle style = StyleParser.parse(component.getProperties());

            // A null layout type is mapped to the empty string, which matches no case and lands in
            // the default branch; switching on a null String would throw NullPointerException.
            switch (component.getLayoutType() == null ? "" : component.getLayoutType()) {
                case "survey-item":
                    view = createSurveyItemView(context, campaignObject, component, params, listener, style);
                    break;
                case "carousel":
                    view = createCarouselView(context, campaignObject, component, params, listener, style);
                    break;
                case "onboarding-list":
                    view = createOnboardingListView(context, campaignObject, component, params, listener, style);
                    break;

                case "onboarding-list-item":
                case "list-header":
                case "list-item":
                    view = createListItemView(context, campaignObject, component, params, listener, style);
                    break;
                case "list":

                    view = createListView(context, campaignObject, component, params, listener, style);
                    break;
                default:
                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    WidgetFactory2.applyBackground(relativeLayout, params, style);
                    List<Widget> componentList = component.getChildren();
                    if (componentList != null) {
                        for (Widget item : componentList) {
                            // Each child is laid out against the group's params as applyBackground
                            // left them, so child sizing is relative to this container.
                            View componentView = WidgetFactory2.createComponentView(context, campaignObject, item,
                                    (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(),
                                    listener);
                            relativeLayout.addView(componentView);
                        }
                    }
                    view = relativeLayout;
                    break;
            }
        } catch (Exception ignore) {
            Logger.error(ignore.getMessage());
        }
        return view;
    }

    /**
     * Builds a DividerRecyclerView whose rows come from an ItemsAdapter over the group's children.
     * A divider is set only when the style carries a callback reference. The scroll bar sits on
     * the left for an "rtl" campaign and on the right otherwise. Any Throwable from this setup,
     * such as a null style or direction, is logged, and the list is still returned with its
     * background and adapter.
     */
    public static View createListView(Context context, Campaign campaignObject, WidgetGroup widget,
                           RelativeLayout.LayoutParams params, ActionHost.CtaEventListener listener, ElementStyle style) {
        DividerRecyclerView component = new DividerRecyclerView(context);
        try {
            if (style.getCallbackRef() != null) {
                component.setDivider(style.getCallbackRef());
            }
            component.setVerticalScrollBarEnabled(true);
            component.setVerticalScrollbarPosition(
                    (!campaignObject.getDirection().equals("rtl")) ? View.SCROLLBAR_POSITION_RIGHT : View.SCROLLBAR_POSITION_LEFT
            );
        } catch (Throwable exc) {
            Logger.error(exc.getMessage());
        }

        WidgetFactory2.applyBackground(component, params, style);
        List<Widget> componentList = widget.getChildren();
        if (componentList != null) {
            ItemsAdapter adapter = new ItemsAdapter(context, componentList, campaignObject,
                    (RelativeLayout.LayoutParams) component.getLayoutParams(),
                    listener);
            component.setAdapter(adapter);
        }
        return component;
    }

    /**
     * Builds a row container whose margins are zeroed after applyBackground, so rows sit flush
     * whatever margins the incoming params carried. Each child's own style is parsed and applied
     * to it as a background. Children for which createComponentView returns null are skipped
     * rather than added.
     */
    public static View createListItemView(Context context, Campaign campaignObject, WidgetGroup component,
                          RelativeLayout.LayoutParams params, ActionHost.CtaEventListener listener, ElementStyle style) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        WidgetFactory2.applyBackground(relativeLayout, params, style);
        RelativeLayout.LayoutParams listItemParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        // This changes the params object returned by getLayoutParams; the setLayoutParams call
        // that follows makes the layout pick up the change.
        listItemParams.setMargins(0, 0, 0, 0);
        relativeLayout.setLayoutParams(listItemParams);
        List<Widget> componentList = component.getChildren();
        if (componentList != null) {
            for (Widget item : componentList) {
                ElementStyle componentStyle = StyleParser.parse(item.getProperties());
                View componentView = WidgetFactory2.createComponentView(context, campaignObject, item, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), listener);
                if (componentView != null) {
                    WidgetFactory2.applyBackground(componentView, (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams(), componentStyle);
                    relativeLayout.addView(componentView);
                }
            }
        }

        return relativeLayout;
    }

    /**
     * Builds a list with an optional progress indicator above it. The options come from the
     * group's "progressBar" properties object. The text view and the bar are each added only when
     * their flag is true, and both are handed to ProgressListAdapter, which may receive null for
     * either.
     */
    public static View createOnboardingListView(Context context, Campaign campaignObject, WidgetGroup component, RelativeLayout.LayoutParams params,
                          ActionHost.CtaEventListener listener, ElementStyle style) {

        RelativeLayout rootRelativeLayout = new RelativeLayout(context);
        WidgetFactory2.applyBackground(rootRelativeLayout, params, style);
        RelativeLayout.LayoutParams rootRelativeLayoutParams = (RelativeLayout.LayoutParams) rootRelativeLayout.getLayoutParams();
        rootRelativeLayout.setLayoutParams(rootRelativeLayoutParams);

        boolean showProgressText = false;
        boolean showProgressBar = false;
        int barMargin = 0;
        try {
            // Missing keys fall back to false and 0 through the opt getters. A null properties
            // object lands in the catch and leaves both indicators hidden with no offset.
            JSONObject progressBarParams = component.getProperties().optJSONObject("progressBar");
            if (progressBarParams != null) {
                showProgressBar = progressBarParams.optBoolean("show");
                showProgressText = progressBarParams.optBoolean("showText");
                barMargin = progressBarParams.optInt("bar_offset");
            }
        } catch (Exception exc) {
            Logger.error("failed to get progress Bar params " + exc.getMessage());
        }


        TextView progressText = null;
        if (showProgressText) {
            progressText = new TextView(context);
            progressText.setId(ViewIds.PROGRESS_TEXT_ID);
            rootRelativeLayout.addView(progressText);
        }
        ProgressBar progressBar = null;
        if (showProgressBar) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(ViewIds.PROGRESS_BAR_ID);
            rootRelativeLayout.addView(progressBar);
        }

        // The recycler is placed below the progress bar if there is one, else below the progress
        // text, else at the top. bar_offset becomes its top margin in pixels, so a value of 16
        // starts the list 16 px below the indicator.
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = barMargin;

        if (progressBar != null) {
            barParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        } else if (progressText != null) {
            barParams.addRule(RelativeLayout.BELOW, progressText.getId());
        }

        DividerRecyclerView component1 = new DividerRecyclerView(context);
        try {
            if (style.getCallbackRef() != null) {
                component1.setDivider(style.getCallbackRef());
            }
            component1.setVerticalScrollBarEnabled(true);
            component1.setVerticalScrollbarPosition(
                    (!campaignObject.getDirection().equals("rtl")) ? View.SCROLLBAR_POSITION_RIGHT : View.SCROLLBAR_POSITION_LEFT
            );
        } catch (Throwable exc) {
            Logger.error(exc.getMessage());
        }
        WidgetFactory2.applyBackground(component1, params, style);
        List<Widget> componentList = component.getChildren();
        if (componentList != null) {
            ProgressListAdapter adapter = new ProgressListAdapter(context, componentList, campaignObject,
                    (RelativeLayout.LayoutParams) component1.getLayoutParams(),
                    listener, progressText, progressBar, component.getProperties());
            component1.setAdapter(adapter);
        }

        // This runs after the adapter has read the recycler's params, so the adapter sees the
        // params applyBackground set, while the recycler itself is laid out by barParams.
        component1.setLayoutParams(barParams);

        rootRelativeLayout.addView(component1);

        return rootRelativeLayout;
    }

    /**
     * Renders each child directly into one RelativeLayout. Children that are InputWidgets get this
     * group's id as their parent id before their views are created.
     */
    public static View createSurveyItemView(Context context, Campaign campaignObject, WidgetGroup component, RelativeLayout.LayoutParams params,
                          ActionHost.CtaEventListener listener, ElementStyle style) {
        RelativeLayout rootRelativeLayout = new RelativeLayout(context);
        WidgetFactory2.applyBackground(rootRelativeLayout, params, style);
        List<Widget> componentList = component.getChildren();
        if (componentList != null) {
            for (Widget item : componentList) {
                if (item instanceof InputWidget) {
                    item.setParentId(component.getId());
                }

                View componentView = WidgetFactory2.createComponentView(context, campaignObject, item,
                        (RelativeLayout.LayoutParams) rootRelativeLayout.getLayoutParams(),
                        listener);
                rootRelativeLayout.addView(componentView);
            }
        }

        return rootRelativeLayout;
    }
}
