/*
 * Builds the widget object for one JSON element description, choosing the class from its "type"
 * and, for groups, its "groupType", and handing the same JSON and scope string to that class's
 * constructor.
 */
package app.promo;

import org.json.JSONObject;

public class ElementFactory {
    public static Widget createElement(JSONObject data, String scope) {
        String elementType = data.optString("type");
        Widget element = null;
        if (elementType != null) {
            // With org.json, optString returns an empty string for a missing key, so an element
            // with no "type" reaches the default branch and becomes a plain Widget.
            switch (elementType) {
                case "group":
                    String groupType = data.optString("groupType");
                    if (groupType != null) {
                        switch (groupType) {
                            case "carousel":
                                element = new CarouselConfig(data, scope);
                                break;

                            case "survey-item":
                                element = new InputWidgetBase(data, scope);
                                break;

                            case "onboarding-list-item":
                                element = new OnboardingListItemElement(data, scope);
                                break;

                            // Groups with an unknown or missing groupType fall back to a generic
                            // WidgetGroup.
                            default:
                                element = new WidgetGroup(data, scope);
                        }
                    }
                    break;

                case "input":
                    element = new InputWidget(data, scope);
                    break;


                default:
                    element = new Widget(data, scope);
                    break;
            }
        }
        return element;
    }
}
