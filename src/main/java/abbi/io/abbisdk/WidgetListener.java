/*
 * Callbacks for step action listeners that also follow form widgets as they are created, shown and
 * updated.
 */
package abbi.io.abbisdk;

import app.promo.CtaWidget;
import app.promo.EnableListener;

public interface WidgetListener extends ActionHost.StepActionListener {
    void onWidgetCreated(CtaWidget widget);
    void onComponentShown(EnableListener listener);
    void onWidgetUpdated(CtaWidget widget);
}
