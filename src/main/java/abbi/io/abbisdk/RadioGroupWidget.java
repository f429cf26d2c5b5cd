/*
 * A radio-button group that acts as a call-to-action input whose value is the index of the checked
 * child. Checking a button marks the group answered, notifies the weakly held WidgetListener and
 * writes the index into the weakly held InputWidget. setValue goes the other way: it checks the
 * child at an index, which fires the same onCheckedChanged path through the group's listener.
 * isValid passes unless the group is mandatory and no check change has happened.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.promo.CtaWidget;
import app.promo.InputWidget;

import java.lang.ref.WeakReference;

public class RadioGroupWidget extends RadioGroup implements CtaWidget, RadioGroup.OnCheckedChangeListener {

    /**
     * Weak references keep this widget from holding the input model or listener alive, so each use
     * checks get() for null.
     */
    public WeakReference<InputWidget> widgetRef;
    public WeakReference<WidgetListener> listenerRef;

    public long ctaId;
    public boolean mandatory = false;
    /**
     * This is set true by any check change, including a clear that reports checkedId -1, and is
     * never reset here.
     */
    public boolean answered = false;

    public RadioGroupWidget(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long id) {
        this.ctaId = id;
    }

    @Override
    public void setListener(WidgetListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public Object getValue() {

        if (getCheckedRadioButtonId() == -1) {
            // no radio buttons are checked
            return -1;
        }

        try {
            View radioButton = findViewById(getCheckedRadioButtonId());
            // indexOfChild counts all children, so any non-button child placed before the checked
            // one shifts the result; for example, the third child returns 2.
            return indexOfChild(radioButton);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return -1;
        }

    }

    @Override
    public boolean isValid() {
        return !mandatory || answered;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        answered = true;
        // The listener is notified before the input widget receives the new index.
        if (listenerRef != null && listenerRef.get() != null) listenerRef.get().onWidgetUpdated(this);
        if (widgetRef != null && widgetRef.get() != null) widgetRef.get().setValue(getValue());
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object answer) {
        if (answer == null) {
            return;
        }
        try {
            int index = Integer.parseInt(answer.toString());
            // -1 means no selection and leaves the group untouched. A non-numeric answer, an
            // out-of-range index (null child) or a child that is not an AppCompatRadioButton ends
            // in the catch and is only logged.
            if (index != -1) {
                View child = getChildAt(index);
                ((AppCompatRadioButton) child).setChecked(true);
            }
        } catch (Exception ex) {
            Logger.error("failed to setValue " + ex.getMessage());
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widgetRef = new WeakReference<>(widget);
    }
}
