/*
 * Contract for an input control tied to a call-to-action id, exposing its value, type, validity
 * and listener.
 */
package app.promo;

import abbi.io.abbisdk.WidgetListener;

public interface CtaWidget {
    void setWidget(InputWidget editText);
    long getCtaId();
    String getType();
    void setValue(Object value);
    Object getValue();
    boolean isValid();
    void setListener(WidgetListener listener);
}
