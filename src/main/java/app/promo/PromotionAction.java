/*
 * Holds the action, type and cta strings of a JSON object and writes them back under the same
 * keys.
 */
package app.promo;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class PromotionAction {
    public String action;
    public String type;
    public String cta;

    public PromotionAction(JSONObject entity) {
        try {
            // optString turns a missing key into an empty string; a null entity throws, is logged,
            // and leaves all three fields null.
            this.action = entity.optString("action");
            this.type = entity.optString("type");
            this.cta = entity.optString("cta");
        } catch (final Exception ex) {
            SdkLog.error("WMPromotionsActionsObject " + ex.getMessage());
        }
    }

    public String getAction() {
        return action;
    }

    public String getCta() {
        return cta;
    }

    public String getType() {
        return type;
    }

    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();

        try {
            // The org.json put removes the key when given null, so fields left null are omitted
            // from the output.
            obj.put("action", action);
            obj.put("type", type);
            obj.put("cta", cta);
        } catch (Exception e) {
            SdkLog.error("Exception: " + e.getMessage());
        }

        return obj;
    }
}
