/*
 * Builds a form input view from a widget description, choosing a rating control, text field,
 * checkbox group or radio group by the widget's input type. Each branch applies background and
 * layout params through WidgetFactory2, fills in its type-specific content, and records the
 * mandatory flag and CTA id. A shared step then binds the widget, pre-fills any value and tells a
 * WidgetListener about it. An exception while building returns null; an exception in the shared
 * step is only logged, and the view is still returned.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;

import promotion.Campaign;
import app.promo.CtaWidget;
import app.promo.InputWidget;
import app.promo.StyleParser;
import app.promo.Decoration;
import app.promo.TranslationManager;
import app.promo.Widget;

public class WidgetFactory {
    @SuppressLint("RestrictedApi")
    public static View createView(Context context, Campaign promotion, Widget element, RelativeLayout.LayoutParams params, ActionHost.CtaEventListener actionListener){
        CtaWidget input = null;
        InputWidget inputElement = (InputWidget) element;
        View inputView = null;
        try {
            ElementStyle style = StyleParser.parse(inputElement.getStyleJson());
            // A null input type becomes an empty string so the switch does not throw. Like any
            // unknown type, it matches no case and leaves both input and inputView null.
            switch (inputElement.getInputType() != null ? inputElement.getInputType() : "")
            {
                case "rate":
                {

                    RatingQuestionView rateView = new RatingQuestionView(context);
                    input = rateView;
                    inputView = rateView;
                    WidgetFactory2.applyBackground(inputView, params, style);

                    // Width and height are resolved from the style specs, with the view's current
                    // layout params passed alongside. They are then handed to the rating setup
                    // together with the rate range and icon.
                    int w = ActivityProvider.parseDimension("width", style.getWidthSpec(), inputView.getLayoutParams().width);
                    int h = ActivityProvider.parseDimension("height", style.getHeightSpec(), inputView.getLayoutParams().height);
                    rateView.setup(inputElement.getRateStart(), inputElement.getRateEnd(), inputElement.getRateIcon(), w, h, style);
                    rateView.setMandatory(inputElement.isMandatory());
                    rateView.setCtaId(inputElement.getCtaId());
                    break;

                }
                case "text":
                {
                    TextInputField textView = new TextInputField(context);
                    input = textView;
                    inputView = textView;
                    WidgetFactory2.applyBackground(inputView, params, style);
                    WidgetFactory2.bindTextView(context, textView, inputElement, style, promotion, params, actionListener);
                    inputView.setEnabled(true);
                    inputView.setFocusableInTouchMode(true);
                    textView.setCtaId(inputElement.getCtaId());

                    // A placeholder is looked at only when the widget has one. A non-empty
                    // translation wins over the raw text: a translation "Your name" replaces the
                    // placeholder "Name".
                    if(!TextUtils.isEmpty(inputElement.getPlaceholder())) {
                        String hint = TranslationManager.getInstance().translate(inputElement.getTranslationKey(), "placeholder");
                        textView.setHint(!TextUtils.isEmpty(hint) ? hint : inputElement.getPlaceholder());
                    }

                    // A non-empty style content colour is used as the hint colour, and parseColor
                    // must accept it or the whole build returns null.
                    if(!TextUtils.isEmpty(style.getContent()))
                        textView.setHintTextColor(Color.parseColor(style.getContent()));

                    textView.setMandatory(inputElement.isMandatory());

                    break;
                }
                case "checkbox":
                {
                    CheckboxGroupWidget checkboxBag = new CheckboxGroupWidget(context);
                    input = checkboxBag;
                    inputView = checkboxBag;

                    if(inputView instanceof LinearLayout)
                        ((LinearLayout)inputView).setOrientation(LinearLayout.VERTICAL);

                    WidgetFactory2.applyBackground(inputView, params, style);

                    if(inputElement.getOptions() != null) {
                        for (Widget component : inputElement.getOptions()) {
                            // Each option is built through createComponentView with the group's
                            // layout params and cast to a checkbox. A component of another view
                            // type throws, which ends the whole build with null. Null results are
                            // simply skipped.
                            final AppCompatCheckBox checkbox = (AppCompatCheckBox) WidgetFactory2.createComponentView(context, promotion, component, (RelativeLayout.LayoutParams) inputView.getLayoutParams(), actionListener);
                            if(checkbox != null) {
                                RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) checkbox.getLayoutParams();
                                // Option margins are cleared so options stack without gaps inside
                                // the group.
                                cParams.setMargins(0, 0, 0, 0);
                                checkbox.setLayoutParams(cParams);
                                checkbox.setEnabled(true);

                                // getDirection is compared directly, so a null direction throws
                                // and the whole build returns null.
                                if (promotion.getDirection().equals("rtl"))
                                    ViewCompat.setLayoutDirection(checkbox, View.LAYOUT_DIRECTION_RTL);
                                Decoration decoration = style.getDecoration();
                                if (decoration != null) {
                                    // Default tints are blue when checked and white when
                                    // unchecked. Each is replaced only by a non-empty decoration
                                    // colour.
                                    int colorChecked = Color.BLUE;
                                    int colorUnchecked = Color.WHITE;

                                    if(!TextUtils.isEmpty(decoration.getCheckedColor()))
                                        colorChecked = Color.parseColor(decoration.getCheckedColor());
                                    if(!TextUtils.isEmpty(decoration.getUncheckedColor()))
                                        colorUnchecked = Color.parseColor(decoration.getUncheckedColor());

                                    // ColorStateList picks the first matching state set. The
                                    // negated state_checked entry therefore applies to unchecked
                                    // boxes, and the second entry applies to checked ones.
                                    final ColorStateList colorStateList = new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_checked},
                                                    new int[]{android.R.attr.state_checked}
                                            },
                                            new int[]{
                                                    colorUnchecked,
                                                    colorChecked
                                            }
                                    );

                                    // setSupportButtonTintList is restricted AppCompat API, which
                                    // is why the method suppresses the RestrictedApi lint check.
                                    checkbox.setSupportButtonTintList(colorStateList);
                                }

                                // add the checkbox to the checkbox group
                                checkboxBag.addCheckBox(checkbox);
                            }
                        }
                    }

                    checkboxBag.setMandatory(inputElement.isMandatory());
                    checkboxBag.setCtaId(inputElement.getCtaId());
                    break;
                }

                // Works like the checkbox branch, except that options are added as plain child
                // views of the group instead of through a group-specific add method.
                case "radio": {
                    RadioGroupWidget radioBag = new RadioGroupWidget(context);
                    input = radioBag;
                    inputView = radioBag;

                    if(inputView instanceof LinearLayout)
                        ((LinearLayout)inputView).setOrientation(LinearLayout.VERTICAL);

                    WidgetFactory2.applyBackground(inputView, params, style);

                    if(inputElement.getOptions() != null) {
                        for (Widget component : inputElement.getOptions()) {
                            final AppCompatRadioButton radio = (AppCompatRadioButton) WidgetFactory2.createComponentView(context, promotion, component, (RelativeLayout.LayoutParams) inputView.getLayoutParams(), actionListener);
                            if(radio != null) {
                                RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) radio.getLayoutParams();
                                cParams.setMargins(0, 0, 0, 0);
                                radio.setLayoutParams(cParams);
                                radio.setEnabled(true);

                                if (promotion.getDirection().equals("rtl"))
                                    ViewCompat.setLayoutDirection(radio, View.LAYOUT_DIRECTION_RTL);
                                Decoration decoration = style.getDecoration();
                                if (decoration != null) {
                                    int colorChecked = Color.BLUE;
                                    int colorUnchecked = Color.WHITE;

                                    if(!TextUtils.isEmpty(decoration.getCheckedColor()))
                                        colorChecked = Color.parseColor(decoration.getCheckedColor());
                                    if(!TextUtils.isEmpty(decoration.getUncheckedColor()))
                                        colorUnchecked = Color.parseColor(decoration.getUncheckedColor());

                                    final ColorStateList colorStateList = new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_checked},     // Unchecked
                                                    new int[]{android.R.attr.state_checked}       // Checked
                                            },
                                            new int[]{
                                                    colorUnchecked,
                                                    colorChecked
                                            }
                                    );
                                    radio.setSupportButtonTintList(colorStateList);
                                }

                                // add the radio to the radio bag
                                ((LinearLayout) inputView).addView(radio);
                            }
                        }
                    }

                    radioBag.setMandatory(inputElement.isMandatory());
                    radioBag.setCtaId(inputElement.getCtaId());

                    break;
                }
            }

            // Every matched case sets input, so this early return happens only for an unmatched
            // type, where inputView is null as well.
            if(input == null)
                return inputView;
        }
        catch (Exception ex)
        {
            SdkLogger.error(ex.getMessage());
            // a view that failed while being built is not returned
            return null;
        }

        // A failure in this second block is logged but does not discard the built view. setWidget
        // runs before any pre-filled value is applied.
        try {
            input.setWidget(inputElement);
            if(inputElement.getValue() != null)
                input.setValue(inputElement.getValue());

            // Only listeners that also implement WidgetListener are told about the new widget.
            if(actionListener instanceof WidgetListener)
                ((WidgetListener)actionListener).onWidgetCreated(input);
        }
        catch (Exception ex)
        {
            SdkLogger.error(ex.getMessage());
        }

        return inputView;
    }
}
