package app.promo;

import org.json.JSONObject;

/**
 * A campaign label of power mode: its id (the key it is listed under, which campaigns'
 * campaign_labels hold), its name and its colour.
 */
public class CustomLabel {

    public final String id;
    public final String name;
    public final String decoration;

    public CustomLabel(String key, JSONObject data) {
        this.id = key;
        // Null data gives empty name and colour rather than null. A missing key also gives "" from
        // optString.
        this.name = data != null ? data.optString("name") : "";
        this.decoration = data != null ? data.optString("color") : "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDecoration() {
        return decoration;
    }
}
