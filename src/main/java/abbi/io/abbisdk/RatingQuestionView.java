/*
 * A rating question for a survey. It builds one of three input widgets (stars, smileys or numeric)
 * from a style string, listens for rating changes, and passes each change to a weakly held widget
 * listener and input-widget callback. Validity rests on two flags: a mandatory question counts as
 * valid only once answered is set, either by a rating above zero or by setting a value other than
 * -1.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.promo.CtaWidget;
import app.promo.InputWidget;
import app.promo.RatingControl;

import java.lang.ref.WeakReference;

public class RatingQuestionView extends LinearLayout implements CtaWidget, RatingBar.OnRatingBarChangeListener {
    public RatingControl inputWidget;
    public long ctaId;
    public boolean mandatory = false;
    public boolean answered = false;
    public WeakReference<WidgetListener> listenerRef;
    public WeakReference<InputWidget> widgetCallback;

    public RatingQuestionView(final Context context) {
        super(context);
    }

    /**
     * Arguments are passed on in a different order: the icon style goes first, rateStart becomes
     * ratingHeight, rateEnd becomes ratingIconWidth, width becomes ratingMargin and height becomes
     * ratingPaddingLeft.
     */
    public void setup(int rateStart, int rateEnd, String rateIcon, int width, int height, ElementStyle style) {
        setupWidget(rateIcon, rateStart, rateEnd, width, height, style);
    }

    public void setupWidget(String ratingStyle, int ratingHeight, int ratingIconWidth, int ratingMargin, int ratingPaddingLeft, ElementStyle ratingInputConfig) {
        // A null style throws NullPointerException in the switch. An unknown style builds nothing
        // and leaves inputWidget null, so getValue then returns null.
        switch (ratingStyle) {
            case "stars":
                // Stars always get five items; ratingHeight and ratingIconWidth are not used in
                // this branch.
                inputWidget = new StarRatingBar(getContext(), ratingInputConfig);

                ((StarRatingBar) inputWidget).populate(5, ratingMargin, ratingPaddingLeft);
                addView((View) inputWidget);

                break;
            case "smileys":
                // Smileys use only ratingIconWidth; the style config and the other sizes are not
                // used.
                inputWidget = new StarRatingView(getContext(), ratingIconWidth);
                addView((View) inputWidget, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                break;
            case "numeric":
                inputWidget = new NumberRatingView(getContext(), ratingInputConfig);
                addView((View) inputWidget, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                ((NumberRatingView) inputWidget).layoutButtons(ratingHeight, ratingIconWidth, ratingMargin, ratingPaddingLeft);
                break;
            default:
                break;
        }

        if (inputWidget != null) {
            inputWidget.setListener(this);
        }
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "rate";
    }

    @Override
    public Object getValue() {
        return inputWidget != null ? inputWidget.getValue() : null;
    }

    @Override
    public boolean isValid() {
        // A question that is not mandatory is always valid; a mandatory one only after an answer.
        return !mandatory || answered;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A null rating bar counts as answered whatever the rating; otherwise only ratings above
        // zero do, so a reset to 0 clears answered.
        answered = ratingBar == null || rating > 0;

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onWidgetUpdated(this);
        }

        if (this.widgetCallback != null && this.widgetCallback.get() != null) {
            // The callback receives the widget's current value, not the raw rating argument.
            widgetCallback.get().setValue(getValue());
        }
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(WidgetListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly for updates
        // to arrive.
        listenerRef = new WeakReference<>(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        // Null is ignored. Other values are parsed from their string form: "3" sets answered and
        // passes 3 to the widget, "-1" marks the question unanswered, and non-integer text is
        // logged and changes nothing.
        if (value == null) {
            return;
        }

        try {
            int number = Integer.parseInt(value.toString());
            answered = number != -1;
            if (inputWidget != null) {
                inputWidget.setValue(number);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widgetCallback = new WeakReference<>(widget);
    }
}
