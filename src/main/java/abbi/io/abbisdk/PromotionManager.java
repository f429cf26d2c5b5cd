/*
 * Process-wide singleton that counts promotion impressions and starts or stops the campaign repost
 * schedule. Its ImpressionState holds the time of the last impression in seconds, a count of
 * static-trigger impressions and a per-promotion count of every impression. markImpression updates
 * all three, and pause and resume just stop and start sampling.
 */
package abbi.io.abbisdk;

import app.promo.TriggerType;
import app.promo.ViewUtils2;

import java.util.HashMap;
import java.util.Map;

public class PromotionManager {

    public static final PromotionManager INSTANCE = new PromotionManager();

    public static PromotionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Mutable counters with no synchronization; callers share the instance returned by getState
     * until resetState replaces it.
     */
    public static class ImpressionState {
        public long lastImpressionTime;

        public int impressionCount;
        public Map<String, Integer> impressionsPerPromotion = new HashMap<>();

        public Map<String, Integer> getImpressionsPerPromotion() {
            return impressionsPerPromotion;
        }

        public int getCount() {
            return impressionCount;
        }
    }

    public ImpressionState state = new ImpressionState();

    /**
     * Only STATIC triggers raise the global count, but every trigger raises that promotion's own
     * count. For example, one STATIC call and one call with another trigger for "a" leave
     * impressionCount at 1 and the map with a=2.
     */
    public final void recordImpression(String pId, TriggerType tt) {
        if (tt == TriggerType.STATIC) {
            state.impressionCount += 1;
            SdkLog.verbose("increaseImpressionsCounter() -- promotion : " + pId + " , static, increase capping. cap= %d", state.impressionCount);
        }

        Map<String, Integer> impressionsPerId = state.getImpressionsPerPromotion();

        int value = 0;
        if (impressionsPerId.containsKey(pId)) {
            value = impressionsPerId.get(pId);
        }
        value += 1;
        impressionsPerId.put(pId, value);
    }

    public ImpressionState getState() {
        return state;
    }

    public void markImpression(String promotionId, TriggerType tt) {
        state.lastImpressionTime = ViewUtils2.currentTimeSeconds();
        SdkLog.verbose("updateLastImpressionTimestamp() new timestamp: %s", state.lastImpressionTime);
        recordImpression(promotionId, tt);
    }


    /**
     * Clears both counters on the current state object but keeps lastImpressionTime.
     */
    public void resetCounters() {
        state.impressionCount = 0;
        state.getImpressionsPerPromotion().clear();
    }

    public void resetState() {
        // Swaps in a fresh object, so a state fetched earlier through getState keeps its old
        // values.
        state = new ImpressionState();
    }

    public void startSampling() {
        try {
            SdkLog.debug("startSampling() called.");
            CampaignManager.getInstance().scheduleRepost();
        } catch (Exception e) {
            SdkLog.debug("startSampling#run() error: " + e.getMessage());
        }
    }

    public void stopSampling() {
        try {
            CampaignManager.getInstance().cancelRepost();
            SdkLog.debug("stopSampling() called. Stopping PromotionDecider.");
            // Only the timestamp is cleared on stop; the impression counters are kept.
            state.lastImpressionTime = 0;
        } catch (Exception e) {
            SdkLog.error("stopSampling#run() error: " + e.getMessage());
        }
    }

    public void pauseState() {
        stopSampling();
    }

    public void resumeState() {
        startSampling();
    }
}
