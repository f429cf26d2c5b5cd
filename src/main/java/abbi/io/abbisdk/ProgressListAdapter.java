/*
 * Turns a list of widgets into an onboarding checklist that shows which items are done, a
 * "Completed N%" label and a progress bar. The constructor does all the counting. totalItems is
 * the number of "onboarding-list-item" groups. completedFlags gets one entry per item, true when
 * that item's completionGoal event has been seen in any session; each such item also raises
 * completedCount and is marked completed in EventTracker. The constructor then styles the label
 * and bar from those counts, and onCreateViewHolder later reads completedFlags to restyle done
 * items with a strike-through, faded text and a done icon.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.promo.EventTracker;
import app.promo.FontCache;
import app.promo.ImageCache;
import app.promo.OnboardingListItemElement;
import app.promo.TranslationManager;
import app.promo.ViewUtils2;
import app.promo.WeakHolder;
import app.promo.Widget;
import app.promo.WidgetGroup;

import java.util.ArrayList;
import java.util.List;

import promotion.Campaign;

import org.json.JSONObject;

public class ProgressListAdapter extends ItemsAdapter {
    /**
     * Only groups whose group type is "onboarding-list-item" are counted; this is the bar's max
     * and the divisor of the percentage.
     */
    public int totalItems = 0;
    /**
     * Counts every item whose goal event was seen, whatever its type.
     */
    public int completedCount = 0;
    public Context context2;
    public RelativeLayout.LayoutParams layoutParams2;
    public ActionHost.CtaEventListener styleConfig;
    /**
     * One flag per entry of items2, in the same order; onCreateViewHolder indexes it with
     * viewType.
     */
    public List<Boolean> completedFlags;
    public List<Widget> items2;
    public Campaign config;

    public ProgressListAdapter(Context context, final List<Widget> items, Campaign config, RelativeLayout.LayoutParams layoutParams,
                        ActionHost.CtaEventListener styleConfig, TextView completedBox, ProgressBar progressBar, JSONObject progressBarData) {
        super(context, items, config, layoutParams, styleConfig);

        this.context2 = context;
        this.config = config;
        this.layoutParams2 = layoutParams;
        this.styleConfig = styleConfig;
        this.items2 = items;
        // The size only sets the initial capacity; the list starts empty and the loop below fills
        // it.
        this.completedFlags = new ArrayList<>(items.size());
        String pb_background_color = "#C2EDD1";
        String pb_color = "#00A132";
        String pb_height = "8px";
        String text_color = "#000000";
        String text_size = "16px";
        String text_font = "";
        // A null progressBarData throws inside this try, so the error is logged and every default
        // is kept.
        try {
            // If "progressBar" is present, any key missing from it keeps its default.
            JSONObject pbProperties = progressBarData.optJSONObject("progressBar");
            if (pbProperties != null) {
                pb_background_color = pbProperties.optString("background-color", pb_background_color);
                pb_color = pbProperties.optString("color", pb_color);
                pb_height = pbProperties.optString("height", pb_height);
                JSONObject textProperties = pbProperties.optJSONObject("textProperties");
                if (textProperties != null) {
                    text_color = textProperties.optString("color", text_color);
                    text_size = textProperties.optString("font-size", text_size);
                    text_font = textProperties.optString("font-family", text_font);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to get progress Bar params " + e.getMessage());
        }

        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                String groupType = null;
                // Non-group items and groups with a null type never count toward totalItems.
                if (items2.get(i) instanceof WidgetGroup && ((WidgetGroup) items2.get(i)).getGroupType() != null) {
                    groupType = ((WidgetGroup) items2.get(i)).getGroupType();
                }

                if (groupType != null && groupType.equals("onboarding-list-item") ) {
                    totalItems++;
                }
            }
        }

        // add(i, ...) needs every earlier index filled. An item with null data gets a false entry,
        // so indices stay in line with items2.
        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                JSONObject data = null;
                if (items2.get(i) != null && items2.get(i).getData() != null) {
                    data = items2.get(i).getData();
                }
                if (data != null) {
                    // A missing completionGoal becomes "" and is still looked up. An item counts
                    // as done when countEvents finds at least one match in the "any" session.
                    String value = data.optString("completionGoal", "");
                    if (EventTracker.getInstance().countEvents(value, "any", null, null, null) > 0) {
                        completedFlags.add(i, true);
                        String sessionName = null;
                        if (items2.get(i) != null && items2.get(i).getSessionName() != null) {
                            sessionName = items2.get(i).getSessionName();
                        }
                        // markCompleted runs only when the item has a session name, keyed by
                        // this.config's id; the item counts as completed either way.
                        if (sessionName != null) {
                            EventTracker.getInstance().markCompleted(this.config.getId(), value, sessionName);
                        }
                        completedCount++;
                    } else {
                        completedFlags.add(i, false);
                    }
                } else {
                    completedFlags.add(i, false);
                }
            }
        }


        // Either view may be null, and the bar is placed below completedBox only when the label
        // exists.
        if (completedBox != null) {
            bindCompletionText(context, completedBox, text_color, text_size, text_font);
        }

        if (progressBar != null) {
            bindProgressBar(progressBar, completedBox, pb_background_color, pb_color, pb_height);
        }
    }


    /**
     * Centers the label horizontally. An unparseable textColor makes Color.parseColor throw out of
     * this method and out of the constructor. The font-size string goes through
     * ActivityProvider.parseDimension and ViewUtils2.toDp before it is set in SP.
     */
    public final void bindCompletionText(Context context, TextView completedBox, String textColor, String text_size, String text_font) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        completedBox.setLayoutParams(params);
        // Integer percent: 2 of 3 gives 200/3 = 66%. It shows 0% when totalItems is 0.
        completedBox.setText("Completed " + (totalItems == 0 ? 0 : completedCount * 100 / totalItems) + "%");
        completedBox.setTextColor(Color.parseColor(textColor));
        completedBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.toDp( ActivityProvider.parseDimension("fontSize", text_size, 1)));

        try {
            // An empty font name keeps the default typeface; a font that fails to load is logged
            // and the default stays.
            if (!TextUtils.isEmpty(text_font)) {
                Typeface typeface = FontCache.getInstance().loadTypeface(context, text_font);
                completedBox.setTypeface(typeface);
            }
        } catch (Exception ex) {
            Logger.info("==ERR Failed to apply custom font [" + text_font + "]" +" ==> Default Font"  + ex.getLocalizedMessage());
        }
    }

    /**
     * The bar's progress drawable must be a LayerDrawable with at least three layers, or this
     * throws. Both colors must parse, as in bindCompletionText.
     */
    public final void bindProgressBar(ProgressBar progressBar, TextView completedBox, String pb_background_color, String pb_color, String pb_height) {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ActivityProvider.parseDimension("height", pb_height, 1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        if (completedBox != null) {
            params.addRule(RelativeLayout.BELOW, completedBox.getId());
        }
        // The vertical scale is height divided by 14: a parsed height of 28 gives scaleY 2.0, and
        // 7 gives 0.5.
        progressBar.setScaleY((float) height / 14f);
        progressBar.setLayoutParams(params);
        // Max is totalItems and progress rises by completedCount, so 2 done out of 4 items fills
        // half the bar.
        progressBar.setMax(totalItems);
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable progressDrawable = layerDrawable.getDrawable(0);
        Drawable progressValueDrawable = layerDrawable.getDrawable(2);
        // Layer 0 is painted over with the background color (SRC). Layer 2 is tinted with SRC_IN,
        // so it keeps its shape. Layer 1 is left as is.
        progressDrawable.setColorFilter(Color.parseColor(pb_background_color), PorterDuff.Mode.SRC);
        progressValueDrawable.setColorFilter(Color.parseColor(pb_color), PorterDuff.Mode.SRC_IN);
        progressBar.incrementProgressBy(completedCount);
    }

    /**
     * viewType is used as the item's index in items2 and completedFlags. Done styling applies only
     * when the flag is true and the created view is a RelativeLayout whose first child is a
     * CtaButton; other views are returned unchanged. The two try blocks are independent, so a
     * failure in text styling still lets the icon swap run.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View componentView = WidgetFactory2.createComponentView(context2, config, items2.get(viewType), layoutParams2, styleConfig);
        if (completedFlags.get(viewType) && componentView instanceof RelativeLayout && ((RelativeLayout) componentView).getChildAt(0) instanceof CtaButton) {
            CtaButton ctaButton = (CtaButton) ((RelativeLayout) componentView).getChildAt(0) ;
            {
                JSONObject icon = null;
                try{
                    // The button's whole text gets a strike-through unless the item has a done
                    // style and that style is disabled.
                    final SpannableString spannableString = new SpannableString((ctaButton).getText());
                    // Only OnboardingListItemElement items supply a done style; other items get
                    // the default behavior.
                    ElementStyle setStyleOn = items2.get(viewType) instanceof OnboardingListItemElement
                            ? ((OnboardingListItemElement) items2.get(viewType)).getDoneStyle() : null;
                    if(items2 != null && items2.get(viewType) instanceof OnboardingListItemElement &&
                            setStyleOn != null && !setStyleOn.isEnabled()) {
                        //default behavior when 'disabled'
                    }
                    else {
                        //default behavior when 'enabled' or no info
                        spannableString.setSpan(new StrikethroughSpan(),0,spannableString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    ctaButton.setText(spannableString);

                    OnboardingListItemElement onboardingListItemElement = null;
                    if (items2 != null && items2.get(viewType) instanceof OnboardingListItemElement) {
                        onboardingListItemElement = (OnboardingListItemElement) items2.get(viewType);
                    }

                    // Done text is faded: alpha is 0.5 unless the done style sets its own, and
                    // ViewUtils2.multiplyAlpha combines it with the current text color.
                    int currentTextColor = ctaButton.getCurrentTextColor();
                    float alpha = 0.5f;
                    if (onboardingListItemElement != null && onboardingListItemElement.getDoneStyle() != null &&
                            onboardingListItemElement.getDoneStyle().getAlpha() != null) {
                        alpha = onboardingListItemElement.getDoneStyle().getAlpha();
                    }
                    currentTextColor = ViewUtils2.multiplyAlpha(currentTextColor, alpha);
                    ctaButton.setTextColor(currentTextColor);
                }catch (Exception e){
                    Logger.error("failed to get done params " + e.getMessage());
                }

                try{
                    if (items2 != null) {
                        // For a group, the icon comes from its first child widget's data; for a
                        // single widget, from the widget's own data.
                        if (items2.get(viewType) instanceof WidgetGroup) {
                            WidgetGroup widgetGroup = ((WidgetGroup) items2.get(viewType));
                            if (widgetGroup.getWidgets() != null && widgetGroup.getWidgets().size() > 0 && ((Widget) widgetGroup.getWidgets().get(0)).getData() != null) {
                                JSONObject data = ((Widget) widgetGroup.getWidgets().get(0)).getData();
                                icon = data.optJSONObject("icon");
                            }
                        } else if (items2.get(viewType) != null && items2.get(viewType).getData() != null) {
                            JSONObject data = items2.get(viewType).getData();
                            icon = data.optJSONObject("icon");
                        }

                        if (icon != null) {

                            // doneUrl is loaded through ImageCache into a WeakHolder, and if the
                            // holder's get returns null when the bitmap is ready, no icon is set.
                            // A missing doneUrl becomes "" and is still passed on.
                            String newIconUrl = icon.optString("doneUrl");

                            WeakHolder<CtaButton> holder = new WeakHolder<CtaButton>(ctaButton) {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    CtaButton b = this.get();
                                    if (b != null) {
                                        b.setIcon(bitmap);
                                    }
                                }
                            };

                            ImageCache.getInstance().loadImage(newIconUrl, holder);

                            if (items2.get(viewType) instanceof WidgetGroup) {
                                WidgetGroup widgetGroup = ((WidgetGroup) items2.get(viewType));
                                if (widgetGroup.getWidgets() != null && widgetGroup.getWidgets().size() > 0) {

                                    // Only groups get a label. The translation keyed by the first
                                    // child's id and "doneAccessibilityLabel" comes first, then
                                    // the icon's own doneAccessibilityLabel; if both are empty the
                                    // content description is unchanged.
                                    String label = TranslationManager.getInstance().translate(((Widget) widgetGroup.getWidgets().get(0)).getId(), "doneAccessibilityLabel");
                                    if (TextUtils.isEmpty(label)) {
                                        label = icon.optString("doneAccessibilityLabel");
                                    }

                                    if (!TextUtils.isEmpty(label)) {
                                        ctaButton.setContentDescription(label);
                                    }

                                }
                            }

                        }
                    }

                }catch (Exception e){
                    Logger.error("failed to get new img " + e.getMessage());
                }
            }

        }
        // Every path, styled or not, returns a holder wrapping the created view.
        return new ItemViewHolder(componentView);
    }
}
