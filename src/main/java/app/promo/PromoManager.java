/*
 * Process-wide holder of promotion state: the last campaign response, the store that parses it, a
 * data-fetched flag, and the current and pending campaigns. setPromoData2 loads a response into
 * the store and caches it outside simulation mode, and restartPromoData2 rebuilds the store from
 * that same response. onDataFetched marks data as ready, flushes queued events and broadcasts a
 * data-fetched event. showCampaign hands a campaign to CampaignManager. Most other methods forward
 * one call to the store.
 */
package app.promo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import abbi.io.abbisdk.BroadcastRegistry;
import abbi.io.abbisdk.CampaignManager;
import abbi.io.abbisdk.EventDispatcher;
import abbi.io.abbisdk.SdkLog;
import promotion.Campaign;
import promotion.CampaignEnums;

public class PromoManager {

    public Campaign currentCampaign;
    public Campaign pendingCampaign;
    public JSONObject promoData = new JSONObject();
    public PromotionManager campaignStore = new PromotionManager();
    public boolean dataFetched = false;
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    public static final PromoManager instance = new PromoManager();

    public static PromoManager getInstance() {
        return instance;
    }

    /**
     * Only this method is synchronized, so overlapping calls to it run one after another.
     */
    public synchronized void setPromoData2(JSONObject data, boolean isPreview) {
        try {
            promoData = data;
            campaignStore.handleCampaignResponse(data, isPreview);
            // In simulation mode the response is applied but not written to ConfigCache, so the
            // stored copy is left unchanged.
            if (!SdkConfig.getInstance().isSimulationMode()) {
                ConfigCache.getInstance().put("PROMOTION_DATA", data.toString());
            }
        } catch (Exception e) {
            SdkLog.error("setPromoData() crashed. error: " + e.getMessage());
        }
    }

    public void restartPromoData2() {
        try {
            dataFetched = false;
            // A new store is built and fed the last response with isPreview false, which drops any
            // state the old store held. dataFetched stays false until onDataFetched runs again.
            campaignStore = new PromotionManager();
            campaignStore.handleCampaignResponse(promoData, false);
        } catch (Exception e) {
            SdkLog.error("restartPromoData() crashed. error: " + e.getMessage());
        }
    }

    public void onDataFetched() {
        dataFetched = true;
        // The default banner is always logged; in simulation mode the simulate banner is logged
        // after it.
        SdkLog.info("====================== DEFAULT  MODE ====================");
        if (SdkConfig.getInstance().isSimulationMode()) {
            SdkLog.info("====================== SIMULATE  MODE ====================");
        }
        // Queued events are flushed before the data-fetched broadcast goes out.
        flushPendingEvents();
        BroadcastRegistry.getInstance().broadcast("walkme.sdk.DATA_FETCHED", null);
    }

    public void triggerPending() {
        showPendingCampaign();
    }

    public boolean isDataFetched() {
        return dataFetched;
    }

    public void resetPromotions() {
        campaignStore.resetPromotions();
    }

    public void setCurrentCampaign(Campaign promo) {
        // Passing null routes through clearCurrent; either way the current campaign ends up null.
        if (promo == null) {
            clearCurrent();
        } else {
            currentCampaign = promo;
        }
    }

    public void clearCurrent() {
        currentCampaign = null;
    }

    public void clearPending() {
        pendingCampaign = null;
    }

    public void reset() {
        // Unlike restartPromoData2, this also drops the stored response, leaving an empty JSON
        // object and an empty store. The current and pending campaigns are kept.
        promoData = new JSONObject();
        campaignStore = new PromotionManager();
        dataFetched = false;
    }

    public void showCurrentCampaign() {
        showCampaign(currentCampaign);
    }

    public void showPendingCampaign() {
        showCampaign(pendingCampaign);
    }

    public final void showCampaign(Campaign campaign) {
        if (campaign != null) {
            // A null campaign is ignored, and a launcher campaign is skipped while CampaignManager
            // reports a launcher already running.
            if(campaign.isLauncher() && CampaignManager.getInstance().hasLauncherRunning()){
                return;
            }
            // The display mode comes from the campaign's own display settings.
            CampaignManager.getInstance().showCampaign(campaign, campaign.getDisplaySettings().getMode());
        }
    }

    public void setPendingCampaign(Campaign promo) {
        pendingCampaign = promo;
    }

    public void removeCampaign(String name) {
        campaignStore.dismissStaticPromotion(name);
    }

    public void removeCampaignFromList(String promotionId) {
        campaignStore.applyAbTestOverride(promotionId);
    }

    public void flushEvents() {
        EventDispatcher.getInstance().flush();
    }

    public final void flushPendingEvents() {
        // Performs the same flush as flushEvents.
        EventDispatcher.getInstance().flush();
    }

    public void clearValue(String promotionId) {
        campaignStore.removeLauncherPromotion(promotionId);
    }

    public void resetTimestamp(String promotionId) {
        campaignStore.removeStaticPromotion(promotionId);
    }

    public void setPromoValue(String sKey, String sValue) {
        campaignStore.setPromotionState(sKey, sValue);
    }

    public String getPromoValue(String key) {
        return campaignStore.getPromotionValue(key);
    }

    public String getSessionId() {
        return campaignStore.getContextId();
    }

    public void refreshCampaigns() {
        campaignStore.clearPromotionLists();
    }

    public void recordCampaign(Campaign promo) {
        campaignStore.prefetchAssets(promo);
    }

    public void recordTimestamp(String promotionId, long timestamp) {
        campaignStore.setPromotionTime(promotionId, timestamp);
    }

    public Campaign getCurrentCampaign() {
        return currentCampaign;
    }

    public void markCampaignShown(Campaign campaign) {
        campaignStore.registerPromotionAssets(campaign);
    }

    public void triggerCampaignById(String id) {
        campaignStore.fetchFirstPromotion(id, CampaignEnums.LaunchType.TRIGGER_API);
    }

    public Campaign getCampaign(String promotionId) {
        return campaignStore.loadPromotion(promotionId);
    }

    public List<String> getCampaignIds() {
        return campaignStore.getLauncherPromotionIds();
    }

    public List<String> getShownCampaigns() {
        return campaignStore.getStaticPromotionIds();
    }

    public List<String> getCampaignList(String listName) {
        // The store may return null for an unknown list name; in that case callers get an empty
        // list instead.
        List<String> promotionIds = campaignStore.getPromotionIdsByKey(listName);
        if(promotionIds != null) {
            return promotionIds;
        }else{
            return new ArrayList<>();
        }
    }

    public Map<Map<String,String>, String> getCampaignStats() {
        return campaignStore.getOnboardingListIds();
    }

    public long getPromoTimestamp(String promotionId) {
        return campaignStore.getPromotionTime(promotionId);
    }
}
