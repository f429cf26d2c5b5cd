/*
 * Static helpers for promotions: recording when a campaign was seen, telling whether the SDK is
 * ready, and checking impression caps against the app configuration.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;

import app.promo.AppDefinition;
import abbi.io.abbisdk.CampaignManager;
import app.promo.FlowStateHolder;
import app.promo.SdkDataManager;
import promotion.Campaign;

import org.json.JSONObject;

public class PromoUtils {

    /**
     * Stores the current time in milliseconds under the user-scoped seen-timestamp key, with the
     * campaign id as sub-key.
     */
    public static void recordPromoSeen(@NonNull Campaign campaign) {
        long nowInMilis = System.currentTimeMillis();
        SdkDataManager.getInstance().putObjectForUser("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(campaign.getId()), nowInMilis);
    }

    /**
     * Ready only when a current campaign exists and the flow is in overlay state.
     */
    public static boolean isSdkReady() {
        if (CampaignManager.getInstance().getCurrentCampaign() == null) {
            return false;
        }
        return FlowStateHolder.getInstance().isOverlayState();
    }

    /**
     * Passes when the session count is below the cap and the rule's own count is at most the cap,
     * which comes from "max_session_static_imps" (default 3). With cap 3, a session count of 2 and
     * a rule count of 3 pass, while a session count of 3 fails. A missing or null rule entry
     * counts as 0. A missing app config fails the check, while any exception is logged and the
     * check passes.
     */
    public static boolean isValidCapping(String ruleId, @NonNull PromotionManager.ImpressionState capping) {
        try {
            int dynamicImpressionsPerSession = capping.getCount();
            Integer impressionsPerRule = 0;
            if (capping.getImpressionsPerPromotion().containsKey(ruleId)) {
                impressionsPerRule = capping.getImpressionsPerPromotion().get(ruleId);
                impressionsPerRule = impressionsPerRule != null ? impressionsPerRule : 0;
            }

            //We get the capping caps
            AppDefinition appDefinition = ActivityTracker.getInstance().getAppConfig();
            if (appDefinition == null) {
                return false;
            }
            JSONObject caps = appDefinition.getCaps();
            int maxPromotionsImpressions = caps.optInt("max_session_static_imps", 3);

            return (dynamicImpressionsPerSession < maxPromotionsImpressions) && (impressionsPerRule <= maxPromotionsImpressions);
        } catch (Exception e) {
            SdkLog.error("isValidCapping failed for campaign " + ruleId + " with error: " + e.getMessage());
            return true;
        }
    }

}
