/*
 * Campaign that also reads a call-to-action text and numeric id from its JSON; a missing key
 * leaves the text empty or the id 0.
 */
package app.promo;

import org.json.JSONObject;

import promotion.Campaign;

public class CtaPromotion extends Campaign {
    public String ctaText;
    public long ctaId;

    public CtaPromotion(JSONObject data, int launchesLeft) {
        super(data);
        this.ctaText = data.optString("cta");
        this.ctaId = data.optLong("cta_id");
    }

    public String getCtaText() {
        return this.ctaText;
    }

    public long getCtaId() {
        return this.ctaId;
    }
}
