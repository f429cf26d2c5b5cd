/*
 * A group of checkboxes that acts as one form input. Its value is the list of checked positions,
 * in the order the boxes were added. Each change of a check notifies the weakly held listener and
 * writes the new list back into the weakly held InputWidget, and setValue drives the boxes from
 * such a list.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.promo.CtaWidget;
import app.promo.InputWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The multi-select twin of RadioGroupWidget: its value is the list of checked option positions.
 */
public class CheckboxGroupWidget extends LinearLayout implements CtaWidget, CompoundButton.OnCheckedChangeListener {

    public WeakReference<InputWidget> widgetRef;
    public WeakReference<WidgetListener> listenerRef;
    /**
     * Positions in the value are indexes into this list, so the order in which boxes are added
     * fixes each option's position.
     */
    public final List<AppCompatCheckBox> checkBoxes = new ArrayList<>();

    public long ctaId;
    public boolean mandatory = false;

    public CheckboxGroupWidget(Context context) {
        super(context);
    }

    public void addCheckBox(AppCompatCheckBox checkBox) {
        checkBoxes.add(checkBox);
        checkBox.setOnCheckedChangeListener(this);
        addView(checkBox);
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long id) {
        this.ctaId = id;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setListener(WidgetListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    public Object getValue() {
        // Walks the boxes in order. Three boxes with the first and last checked give [0, 2]; with
        // none checked the result is an empty list.
        List<Integer> checked = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                checked.add(i);
            }
        }
        return checked;
    }

    @Override
    public boolean isValid() {
        // Valid unless the widget is mandatory and nothing is checked.
        return !mandatory || !((List<?>) getValue()).isEmpty();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both targets are held weakly and may already be gone, so each is checked before use. The
        // listener hears first, and then the widget receives the fresh list.
        if (listenerRef != null && listenerRef.get() != null) listenerRef.get().onWidgetUpdated(this);
        if (widgetRef != null && widgetRef.get() != null) widgetRef.get().setValue(getValue());
    }

    /**
     * Takes a list of option positions and checks exactly those.
     */
    @Override
    public void setValue(Object value) {
        if (!(value instanceof List)) {
            return;
        }
        List<?> positions = (List<?>) value;
        for (int i = 0; i < checkBoxes.size(); i++) {
            // Boxes missing from the list are unchecked. contains compares boxed Integers, so the
            // positions must be Integers. Each box whose state changes fires onCheckedChanged.
            checkBoxes.get(i).setChecked(positions.contains(i));
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widgetRef = new WeakReference<>(widget);
    }
}
