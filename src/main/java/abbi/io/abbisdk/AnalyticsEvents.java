/*
 * Builds analytics payloads for walkthrough steps, slides and promotions and hands them to
 * AnalyticsTracker. Each public sender fills its own event-specific keys into a fresh JSONObject.
 * It then passes the object to sendEvent or sendPromoEventWithAttributes, which add the shared
 * campaign keys such as promotion id, trigger, revision and sequence. Click and display handlers
 * also update local counting through SdkDataManager, PromoManager and PromotionManager. Those
 * updates are skipped for campaigns that are excluded, played in overlay state, triggered or
 * chained. Every method catches Exception and only logs it, so a failed report never reaches the
 * caller.
 */
package abbi.io.abbisdk;

import app.promo.ActionHost;
import app.promo.FlowStateHolder;
import app.promo.PromoManager;
import app.promo.SdkDataManager;
import promotion.Campaign;
import promotion.CampaignEnums;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsEvents {

    /**
     * Maps a numeric step content type to the label sent as "content_type", for example 2 gives
     * "popup-step". Any value outside 0 to 8, such as 9 or -1, falls through the switch and yields
     * the empty string.
     */
    public static String getContentTypeName(int contentType) {
        String contentTypeName = "";
        switch (contentType) {
            case 0:
                contentTypeName = "Spotlight";
                break;
            case 1:
                contentTypeName = "Balloon";
                break;
            case 2:
                contentTypeName = "popup-step";
                break;
            case 3:
                contentTypeName = "wait";
                break;
            case 4:
                contentTypeName = "wm-data";
                break;
            case 5:
                contentTypeName = "split";
                break;
            case 6:
                contentTypeName = "pending";
                break;
            case 7:
                contentTypeName = "connected";
                break;
            case 8:
                contentTypeName = "swt-action";
                break;

        }
        return contentTypeName;
    }

    public static void sendStepImpression(ActionHost campaign, Step step, Step prevStep) {
        try {
            JSONObject params = new JSONObject();
            // A step's own id is preferred; without one, its list position is used. For example,
            // an id-less third step reports 2, and a step not in the list reports -1 from indexOf.
            params.put("step_idx", step.getStepId() != null ? step.getStepId() : campaign.getSteps().indexOf(step));
            if (prevStep != null) {
                int prevIndex = -1;
                // When the previous step has an id and is the very same object as the current
                // step, as on a replay, the previous index is reported as -1 rather than its own
                // id.
                if (prevStep.getStepId() != null)
                    prevIndex = prevStep == step ? -1 : prevStep.getStepId();
                else
                    prevIndex = campaign.getSteps().indexOf(prevStep);
                params.put("prev_step_idx", prevIndex);
            }

            params.put("content_type", getContentTypeName(step.getContentType()));
            // getPlayInfo() must be non-null for both play fields; if it is null, the resulting
            // exception is caught below and nothing is sent.
            params.put("play_reason", step.getPlayInfo().getPlayReason());
            params.put("play_count", step.getPlayInfo().getPlayCount());
            sendEvent(campaign, params, AnalyticsTracker.EventType.STEP_IMP);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public static void sendStepClick(ActionHost campaign, Step step, Step prevStep, int clickReason) {
        if (step == null)
            return;
        long actionId = -1L;
        String actionType = null;
        JSONObject params = new JSONObject();
        // Without an action, the click is reported with cta id -1 and a null click type. Under
        // org.json, putting null removes the key, so "clk_type" is then absent from the payload.
        if (step.getAction() != null) {
            actionId = step.getAction().getCtaId();
            actionType = step.getAction().getClickType();
        }
        sendStepClickDetails(campaign, step, prevStep, clickReason, actionId, actionType);
    }

    /**
     * Builds a STEP_CLK payload from an explicit CTA id and click type. Callers that already know
     * the action, or have none, can report without going through the step's action. The step and
     * previous-step indexing follows the same rules as sendStepImpression.
     */
    public static void sendStepClickDetails(ActionHost campaign, Step step, Step prevStep, int clickReason, long actionId, String actionType) {
        if (step == null)
            return;
        try {
            JSONObject params = new JSONObject();
            params.put("cta_id", actionId);
            params.put("clk_type", actionType);
            params.put("step_idx", step.getStepId() != null ? step.getStepId() : campaign.getSteps().indexOf(step));
            if (prevStep != null) {
                int prevIndex = -1;
                if (prevStep.getStepId() != null)
                    prevIndex = prevStep == step ? -1 : prevStep.getStepId();
                else
                    prevIndex = campaign.getSteps().indexOf(prevStep);
                params.put("prev_step_idx", prevIndex);
            }
            // The click reason is passed through as given; WalkthroughPlayer always sends 0.
            params.put("clk_reason", clickReason);
            params.put("content_type", getContentTypeName(step.getContentType()));
            params.put("play_reason", step.getPlayInfo().getPlayReason());
            params.put("play_count", step.getPlayInfo().getPlayCount());
            sendEvent(campaign, params, AnalyticsTracker.EventType.STEP_CLK);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public static void sendPromoClick(ActionHost campaign, String clk_type) {
        try {
            JSONObject params = new JSONObject();
            // The current session attributes are embedded as a nested JSON object under
            // "__attributes__", so the event carries the attribute state at click time.
            Map<String, Object> sessionAttributes = UserData.getInstance().getSessionData().getAttributes();
            params.put("clk_type", clk_type);
            params.put("content_type", campaign.getContentInfo() != null ? campaign.getContentInfo().getTypeName(): "");
            params.put("play_count", campaign.getPlayCount());
            params.put("__attributes__", new JSONObject(sessionAttributes));
            // PROMO_CLK is the one event type that sendEvent routes to trackEvent instead of
            // onTrackEvent.
            sendEvent(campaign, params, AnalyticsTracker.EventType.PROMO_CLK);
            // Counting is updated only after the event is queued; if building the payload throws,
            // the counter update is skipped as well.
            updateEventPromotions(campaign, clk_type);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public static void sendPromoImpression(Campaign promotion) {
        try {
            JSONObject params = new JSONObject();
            // Impressions carry no extra keys of their own; every field comes from
            // sendPromoEventWithAttributes.
            sendPromoEventWithAttributes(promotion, params, AnalyticsTracker.EventType.PROMO_IMP);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public static void sendPromoClickWithCta(Campaign campaign, long cta_id, String clk_type) {
        try {
            JSONObject params = new JSONObject();
            params.put("clk_type", clk_type);
            params.put("cta_id", cta_id);
            sendPromoEventWithAttributes(campaign, params, AnalyticsTracker.EventType.PROMO_CLK);
            updateEventPromotions(campaign, clk_type);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public static void sendSlideChanged(Campaign campaign, Integer currentSlide, Integer previousSlide, int currentSubSequence, int previousSubSequence, int playCount) {
        try {
            JSONObject params = new JSONObject();
            if (campaign.hasStepIndexes()) {
                int slidIdx = currentSlide != null ? currentSlide : -1;
                int prevSlide = previousSlide != null ? previousSlide : -1;
                params.put("step_idx", slidIdx);
                params.put("prev_step_idx", prevSlide);
            }
            params.put("sub_sequence_id", currentSubSequence);
            params.put("prev_sub_sequence_id", previousSubSequence);
            params.put("clk_type", "abbi://SlideChanged");
            params.put("content_type", "slide");
            params.put("play_count", playCount);
            sendEvent(campaign, params, AnalyticsTracker.EventType.STEP_CLK);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    public static void updateEventPromotions(Campaign campaign, String clk_type) {
        try {
            // Uncounted plays (excluded, overlay, triggered or chained) leave the stored counters
            // untouched. This mirrors the guard in incrementDisplayCount.
            if (campaign.isExcludedFromCounting() || FlowStateHolder.getInstance().isOverlayState() || campaign.getPlayContext().isTriggered() || campaign.getPlayContext().isChained()) {

                SdkLog.debug("Don't updateEventPromotions (maybe,ok...)");
                return;
            }

            String promoId = campaign.getPromotionId();
            // A null clk_type throws here; it is caught and logged as an error, so no counter
            // changes.
            if (clk_type.equals("abbi://maybe"))
                SdkDataManager.getInstance().decrementImpression(promoId);
            SdkDataManager.getInstance().updatePromotion(promoId, clk_type);

        } catch (Exception e) {
            SdkLog.error("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }
    }

    /**
     * Adds the shared campaign fields plus session attributes and sends the event through
     * trackEvent whatever its type. The source object is filled in place, so the caller's
     * JSONObject ends up holding every key.
     */
    public static void sendPromoEventWithAttributes(Campaign campaign, JSONObject source, AnalyticsTracker.EventType eventType) {
        try {
            JSONObject params = source;
            Map<String, Object> sessionAttributes = UserData.getInstance().getSessionData().getAttributes();
            params.put("promotion_id", campaign.getPromotionId());
            params.put("trigger", campaign.getPlayContext().getTrigger());
            if (campaign.getPlayContext().isTriggered() || campaign.getPlayContext().isChained()) {
                // For campaigns launched through the trigger API, the API id stands in for the
                // triggering campaign id; other triggered or chained plays report the campaign
                // that launched them.
                params.put("triggering_campaign_id", campaign.getPlayContext().getLaunchType() == CampaignEnums.LaunchType.TRIGGER_API ? campaign.getPlayContext().getTriggeringApiId() : campaign.getPlayContext().getTriggeringCampaignId());
                params.put("triggering_campaign_type", campaign.getPlayContext().getTriggeringCampaignType());
            }
            params.put("content_type", campaign.getContentInfo() != null ? campaign.getContentInfo().getTypeName() : "");
            params.put("play_count", campaign.getPlayCount());
            params.put("promotion_revision_id", campaign.getRevisionId());
            params.put("sequence_id", campaign.getPlayContext().getSequenceId());
            params.put("__attributes__", new JSONObject(sessionAttributes));
            AnalyticsTracker.getInstance().trackEvent(eventType, params);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

    /**
     * Records one counted display of a promotion. The impression is stored first, the campaign is
     * then removed from PromoManager, and PromotionManager is told about it only when impression
     * info exists.
     */
    public static void incrementDisplayCount(Campaign campaign) {
        try {
            String promoId = campaign.getPromotionId();
            // The same four conditions as updateEventPromotions prevent a play from being counted.
            if (campaign.getPlayContext().isTriggered() || campaign.getPlayContext().isChained() || campaign.isExcludedFromCounting() || FlowStateHolder.getInstance().isOverlayState())
                return;
            SdkLog.debug("increment display count for promotion id = %s", promoId);
            SdkDataManager.getInstance().recordImpression(promoId);

            PromoManager.getInstance().removeCampaign(promoId);
            if(campaign.getImpressionInfo() != null)
                PromotionManager.getInstance().markImpression(promoId, campaign.getImpressionInfo());

        } catch (Exception ex) {
            SdkLog.error("failed to update Promotion counter " + ex.getMessage());
        }
    }

    /**
     * Slide counterpart of sendStepImpression; the step index keys follow the same hasStepIndexes
     * and null-to -1 rules as sendSlideChanged.
     */
    public static void sendSlideImpression(Campaign campaign, Integer currentIndex, Integer prevIndex, int currentSubSequenceId, int prevSubSequenceId, int playCount) {
        try {
            JSONObject params = new JSONObject();
            if (campaign.hasStepIndexes()) {
                int index = currentIndex != null ? currentIndex : -1;
                int prevStep = prevIndex != null ? prevIndex : -1;
                params.put("step_idx", index);
                params.put("prev_step_idx", prevStep);
            }
            params.put("sub_sequence_id", currentSubSequenceId);
            params.put("prev_sub_sequence_id", prevSubSequenceId);
            params.put("content_type", "slide");
            params.put("play_count", playCount);
            sendEvent(campaign, params, AnalyticsTracker.EventType.STEP_IMP);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }


    /**
     * Adds the shared campaign keys to params and dispatches it. Unlike
     * sendPromoEventWithAttributes, it adds neither content type, play count nor session
     * attributes, so callers put those in themselves.
     */
    public static void sendEvent(Campaign promotion, JSONObject params, AnalyticsTracker.EventType eventType) {
        try {
            params.put("promotion_id", promotion.getPromotionId());
            params.put("trigger", promotion.getPlayContext().getTrigger());
            if (promotion.getPlayContext().isTriggered() || promotion.getPlayContext().isChained()) {
                params.put("triggering_campaign_id", promotion.getPlayContext().getLaunchType() == CampaignEnums.LaunchType.TRIGGER_API ?
                        promotion.getPlayContext().getTriggeringApiId() : promotion.getPlayContext().getTriggeringCampaignId());
                params.put("triggering_campaign_type", promotion.getPlayContext().getTriggeringCampaignType());

            }
            params.put("promotion_revision_id", promotion.getRevisionId());
            params.put("sequence_id", promotion.getPlayContext().getSequenceId());
            // Promotion clicks go through trackEvent; step impressions, step clicks and slide
            // events go through onTrackEvent.
            if (eventType == AnalyticsTracker.EventType.PROMO_CLK)
                AnalyticsTracker.getInstance().trackEvent(eventType, params);
            else
                AnalyticsTracker.getInstance().onTrackEvent(eventType, params);
        } catch (Exception ex) {
            SdkLog.printIfEnabled(ex);
        }
    }

}
