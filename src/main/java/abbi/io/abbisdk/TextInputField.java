/*
 * An editable text field that acts as a CTA input widget. It is its own TextWatcher, so after
 * every text change it notifies the listener and copies the text into the bound InputWidget. Both
 * links are weak references, so the field does not keep them alive.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import app.promo.CtaWidget;
import app.promo.InputWidget;

import java.lang.ref.WeakReference;

public class TextInputField extends AppCompatEditText implements CtaWidget, TextWatcher {
    public long ctaId;
    public boolean mandatory = false;
    public WeakReference<InputWidget> widgetRef;
    public WeakReference<WidgetListener> listenerRef;

    public TextInputField(Context context) {
        super(context);
        // The field registers itself, so text changes from setText as well as typing reach
        // afterTextChanged.
        addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener is notified before the widget value is updated.
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onWidgetUpdated(this);

        if (widgetRef != null && widgetRef.get() != null)
            widgetRef.get().setValue(getValue());
    }

    @Override
    public void setListener(WidgetListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        // A field that is not mandatory is always valid; a mandatory field is valid once it holds
        // any character, even whitespace.
        return !mandatory || !TextUtils.isEmpty(getText().toString());
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public String getType() {
        return "text";
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widgetRef = new WeakReference<>(widget);
    }

    @Override
    public void setValue(Object value) {
        // Null is ignored and the current text is kept; any other value is shown through toString,
        // which also updates the bound widget through afterTextChanged.
        if (value == null)
            return;
        setText(value.toString());
    }
}
