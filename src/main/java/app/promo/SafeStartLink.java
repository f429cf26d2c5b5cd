package app.promo;

import org.json.JSONObject;

import abbi.io.abbisdk.ActivityProvider;

/**
 * A safe-start link: "abbi://safestart/" followed by Base64 JSON that names the campaign to queue
 * ("promotion_id"), the URL to open first ("url"), the package to open it in and the step index to
 * start at ("step_idx"). A link that does not decode leaves every part null.
 */
public class SafeStartLink {
    public String promotionId;
    public String url;
    public String ctaPackage;
    public Integer stepId;

    public SafeStartLink(String link) {
        // Only the text between the first "safestart/" and any second one is decoded. A link that
        // ends in "safestart/" gives one part, so nothing is read. A null link throws.
        String[] parts = link.split("safestart/");
        if (parts.length > 1) {
            JSONObject data = ActivityProvider.decodeBase64Json(parts[1]);
            if (data != null) {
                promotionId = data.optString("promotion_id", null);
                url = data.optString("url", null);
                // The package keys are the ones custom links use.
                if (data.optBoolean("ctaInternalPackageEnabled", false)) {
                    // The package is read only when the enabled flag is true.
                    ctaPackage = data.optString("ctaInternalPackage", null);
                }
                if (data.has("step_idx")) {
                    // Set only when the key exists. A value that is not a number gives 0.
                    stepId = data.optInt("step_idx");
                }
            }
        }
    }

    public String getPromotionId() {
        return promotionId;
    }

    public String getUrl() {
        return url;
    }

    public String getCtaPackage() {
        return ctaPackage;
    }

    public Integer getStepId() {
        return stepId;
    }
}
