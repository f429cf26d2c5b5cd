/*
 * Form input widget that adds input type, placeholder, option bounds, rating type and a mandatory
 * flag to what InputWidgetBase parses, and holds the value entered at runtime. For rating inputs,
 * the option bounds double as the scale's start and end, and the rating type serves as its icon.
 */
package app.promo;

import java.util.List;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class InputWidget extends InputWidgetBase {

    public String ratingType;
    public int minOptions;
    public int maxOptions;
    public String inputType;
    public String placeholder;
    public Object value;
    public boolean mandatory;

    public InputWidget(JSONObject input, String itemName) {
        super(input, itemName);
        this.inputType = input.optString("inputType");
        this.placeholder = input.optString("placeholder");
        // A missing key gives 0 for the bounds, an empty string for inputType, placeholder and
        // ratingType, and false for mandatory.
        this.minOptions = input.optInt("minOptions");
        this.maxOptions = input.optInt("maxOptions");
        ratingType = input.optString("ratingType");
        this.mandatory = input.optBoolean("mandatory");
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * The choices of a checkbox or radio input are its child widgets.
     */
    public List<Widget> getOptions() {
        return getWidgets();
    }

    public int getRateStart() {
        // Rating scales reuse minOptions and maxOptions, so a widget with minOptions 1 and
        // maxOptions 5 rates from 1 to 5.
        return getMinOptions();
    }

    public int getRateEnd() {
        return getMaxOptions();
    }

    public String getRateIcon() {
        return getRatingType();
    }

    public int getMaxOptions() {
        return maxOptions;
    }

    public int getMinOptions() {
        return minOptions;
    }

    public String getInputType() {
        return inputType;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getRatingType() {
        return ratingType;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        // Adds the input settings to the base JSON; neither mandatory nor the runtime value is
        // written.
        JSONObject predicatJson = super.toJson();
        try {
            predicatJson.put("inputType", this.inputType);
            predicatJson.put("placeholder", this.placeholder);
            predicatJson.put("minOptions", this.minOptions);
            predicatJson.put("maxOptions", this.maxOptions);
            predicatJson.put("ratingType", this.ratingType);

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return predicatJson;
    }
}
