/*
 * Turns a click target URL into the campaign it opens. The result carries the campaign's id and an
 * icon type constant chosen from the campaign's message type.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.text.TextUtils;

import app.promo.CampaignCache;
import app.promo.SdkIcons;
import app.promo.MessageType;
import app.promo.SafeStartLink;

public class CampaignLookup {

    /**
     * Returns null when the URL is neither a safe-start link nor a promotion link, when no id can
     * be read from it, or when the cache holds no campaign under that name.
     */
    public static CampaignInfo resolveTarget(String targetUrl) {
        String promotionId = null;
        if (ClickActionHandler.isSafeStart(targetUrl)) {
            SafeStartLink safeStartLink = new SafeStartLink(targetUrl);

            if (!TextUtils.isEmpty(safeStartLink.getPromotionId())) {
                promotionId = safeStartLink.getPromotionId();
            }

        } else if (ClickActionHandler.isPromotion(targetUrl)) {

            String[] parts = targetUrl.split("promotion/");

            if (parts.length > 1) {
                promotionId = parts[1];
            }
        }

        if (!TextUtils.isEmpty(promotionId)) {

            // The id taken from the URL is matched against campaign names, but the result carries
            // the campaign's own id.
            Campaign campaign = CampaignCache.getInstance().findCampaignByName(promotionId);
            if (campaign != null) {
                String type = null;
                MessageType messageType = campaign.getMessageType();
                if (messageType != null) {
                    // Native surveys and plain surveys share one type. A null message type, or one
                    // that is not listed, leaves type null.
                    switch (messageType) {
                        case NATIVE_SURVEY:
                        case SURVEY:
                            type = SdkIcons.SURVEY_TYPE;
                            break;
                        case SWT:
                            type = SdkIcons.SWT_TYPE;
                            break;
                        case WALKTHROUGH:
                            type = SdkIcons.WALKTHROUGH_TYPE;
                            break;
                        case LAUNCHER:
                            type = SdkIcons.LAUNCHER_TYPE;
                            break;
                        case PROMOTION:
                            type = SdkIcons.PROMOTION_TYPE;
                            break;
                        default:
                            break;
                    }
                }
                return new CampaignInfo(campaign.getId(), type);
            }
        }

        return null;
    }

    public static class CampaignInfo {
        /**
         * Stays the empty string when a null id is given, so getPromotionId never returns null.
         */
        public String promotionId = "";
        public String type;

        public CampaignInfo(String id, String type) {

            if (id != null) {
                promotionId = id;
            }

            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getPromotionId() {
            return promotionId;
        }

        /**
         * The text shown for a step that links to the campaign: the campaign's kind.
         */
        public String getText() {
            return type;
        }
    }
}
