package app.promo;

import org.json.JSONObject;

/**
 * A "survey-item" group: the question's widgets, and the base of the input widgets.
 */
public class InputWidgetBase extends WidgetGroup {

    /**
     * Adds nothing to WidgetGroup; data and scope pass straight through.
     */
    public InputWidgetBase(JSONObject data, String scope) {
        super(data, scope);
    }
}
