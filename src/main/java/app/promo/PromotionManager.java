/*
 * Keeps the campaign catalogue for a session. It takes the server's campaign list and filters it
 * by enablement, impression cap, between-sessions interval and stored CTA status. It then loads
 * each chosen campaign from storage or the server and sorts the resulting static and launcher id
 * lists by priority. Loading fans out through processPromotion, and once loadedCount equals
 * totalCount it fires onDataFetched. Each loaded campaign also prefetches its images and the
 * campaigns its CTAs, rich-text links and connected steps point to, with requestedIds stopping
 * repeat fetches in fetchFirstPromotion and fetchLinkedPromotion.
 */
package app.promo;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.ClickActionHandler;
import abbi.io.abbisdk.ElementStateManager;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.PromotionEvaluator;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.Step;
import abbi.io.abbisdk.UserData;
import promo.CampaignManager;
import promotion.Campaign;
import promotion.CampaignEnums;

/**
 * Holds mutable campaign state in public fields, and the getters return the same list and map
 * instances, so callers see and can change this object's data directly.
 */
public class PromotionManager {

    /**
     * Set in handleCampaignResponse from the parsed context and read through getContextId; it
     * stays null until a response has been handled.
     */
    public String contextId;

    /**
     * Maps an API trigger key, the campaign's launch tag, to the ids of loaded campaigns carrying
     * it; filled by indexPromotionTag, with ids kept in arrival order and duplicates allowed.
     */
    public final Map<String, List<String>> promotionIdsByKey = new HashMap<>();
    /**
     * Ids of visible statically triggered campaigns other than currentPromotionId; A/B variants
     * are removed and the list is sorted by PromotionState index when a load round completes.
     */
    public final List<String> staticPromotionIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Ids of campaigns whose message type is LAUNCHER, filled by processPromotion and sorted by
     * the same index rule as the static list.
     */
    public final List<String> launcherPromotionIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts campaigns processed, or whose download failed, in the current load; increments come
     * from separate HTTP callbacks, and the count is compared with totalCount to detect
     * completion.
     */
    public final AtomicInteger loadedCount = new AtomicInteger();
    /**
     * Number of campaigns selected by handleCampaignResponse; completion fires only when
     * loadedCount equals it exactly.
     */
    public int totalCount;
    /**
     * Key is a map from onboarding item name to its completion goal, value is the owning campaign
     * id; written by cacheOnboardingList and left untouched by clearPromotionLists.
     */
    public final Map<Map<String, String>, String> onboardingListIds = new HashMap<>();
    /**
     * Per-campaign display state holding position, size, CTA url, timestamp and an index used as
     * sort priority; storePromotion adds a default entry only when none exists, while
     * processPromotion always replaces it.
     */
    public final Map<String, PromotionState> promotionStates = new HashMap<>();
    /**
     * Ids whose content has been requested or processed; fetchFirstPromotion and
     * fetchLinkedPromotion return early for ids already here, while refreshPromotion does not look
     * at it.
     */
    public final Set<String> requestedIds = new HashSet<>();
    /**
     * Ids handed to SdkDataManager.removeKeys in loadPromotionsContent; both that method and
     * fetchFirstPromotion add to it, and nothing in this class removes from it.
     */
    public final Set<String> pendingIds = new HashSet<>();

    /**
     * Built from the context's ab_testings object; a later response without that object leaves the
     * previous value in place.
     */
    public AbTestings abTestings = null;
    /**
     * Id last passed to fetchFirstPromotion; processPromotion keeps this id out of
     * staticPromotionIds.
     */
    public String currentPromotionId = null;

    /**
     * Registers onboarding-list goals for both campaign shapes: a group has every step's widgets
     * passed on, and a single step has its own widgets passed on, all under the campaign's id. Any
     * exception is logged and swallowed.
     */
    public final void handleOnboardingGoals(Campaign currentCampaign) {

        try {
            // OB campaign
            if (currentCampaign.isGroup()) {
                // Group campaigns are cast to ActionHost to reach their steps; only each step's
                // top-level widgets are passed, and cacheOnboardingList looks one level inside
                // them.
                List<Step> steps = ((ActionHost) currentCampaign).getSteps();
                for (Step step : steps) {
                    if (step.getPromotionWidgets() != null) {
                        List<Widget> widgets = step.getPromotionWidgets();
                        for (Widget widget : widgets) {
                            cacheOnboardingList(currentCampaign.getId(), widget);
                        }
                    }
                }
            } else if (currentCampaign instanceof Step) {
                // OB step
                List<Widget> widgets = ((Step) currentCampaign).getPromotionWidgets();
                if (widgets != null) {
                    for (Widget widget : widgets) {
                        cacheOnboardingList(currentCampaign.getId(), widget);
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("Failed to handle with OnBoarding Goals " + e.getMessage());
        }
    }

    /**
     * Requests the campaign to show first. An id requested before is only marked as the SDK
     * CampaignManager's pending trigger; otherwise it is recorded in requestedIds and pendingIds
     * and downloaded, falling back to the stored JSON when the request fails.
     */
    public void fetchFirstPromotion(final String promotionId, final CampaignEnums.LaunchType launchType) {
        try {
            // Assigned before the early return, so even a repeated request updates the id that
            // processPromotion keeps out of staticPromotionIds.
            currentPromotionId = promotionId;
            if (requestedIds.contains(promotionId)) {
                // Already loaded (or on its way): no second request, the decide loop shows it.
                abbi.io.abbisdk.CampaignManager.getInstance().pendingTriggerId = promotionId;
                return;
            }

            requestedIds.add(promotionId);
            pendingIds.add(promotionId);

            SdkCore.getInstance().getPromotions(promotionId, "-1", new HttpCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                    // Content is saved and given a PromotionState before the id becomes
                    // pendingTriggerId, and queued events are flushed last.
                    storePromotion(jsonObject, promotionId, launchType);
                    abbi.io.abbisdk.CampaignManager.getInstance().pendingTriggerId = promotionId;
                    // This CampaignManager is the imported promo class, a different class from the
                    // fully qualified abbi.io.abbisdk.CampaignManager on the line above.
                    CampaignManager.getInstance().flushEvents();
                }

                @Override
                public void onFailure(JSONObject json, Error error) {
                    SdkLog.error("Couldn't get promotion: " + promotionId);
                    // With no stored copy nothing is saved and no trigger is set, yet the id stays
                    // in requestedIds, so later calls for it return early.
                    final JSONObject localCampaign = loadPromotionJson(promotionId);

                    if (localCampaign != null) {
                        storePromotion(localCampaign, promotionId, launchType);
                        abbi.io.abbisdk.CampaignManager.getInstance().pendingTriggerId = promotionId;
                        CampaignManager.getInstance().flushEvents();
                    }
                }
            });

        } catch (final Exception e) {
            SdkLog.error("==ERR Failed to get first promotion" + e.getMessage());
        }
    }

    /**
     * Chooses the prefetch path by campaign shape: groups go through each of their steps and
     * single steps are scanned directly; other campaigns prefetch nothing.
     */
    public void prefetchAssets(final Campaign campaign) {

        if (campaign.isGroup()) {
            prefetchGroupImages((ActionHost) campaign);
        } else if (campaign instanceof Step) {
            prefetchElementImages((Step) campaign);
        }
    }

    /**
     * Rebuilds a Campaign from the JSON string stored under the id; returns null when nothing is
     * stored, or when parsing or Campaign.create throws, with the error logged.
     */
    public Campaign loadPromotion(String id) {

        Campaign campaign = null;

        String value = SdkDataManager.getInstance().fetchValue(id);

        if (value != null) {
            try {
                final JSONObject promoJson = new JSONObject(value);
                campaign = Campaign.create(promoJson);

            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }

        return campaign;
    }

    /**
     * Used by fetchFirstPromotion and fetchLinkedPromotion. It saves content under the id with the
     * payload's context_id, ensures a PromotionState exists, builds the campaign with its id and
     * launch type, then prefetches its images and linked campaigns. It leaves loadedCount and the
     * static and launcher lists untouched.
     */
    public final void storePromotion(JSONObject promotionJson, String promotionId, CampaignEnums.LaunchType launchType) {
        try {
            if (promotionJson != null) {
                // Both id fields are overwritten with the requested id before saving, so the
                // stored copy carries the id it is filed under.
                promotionJson.put("_id", promotionId);
                promotionJson.put("promotion_id", promotionId);

                SdkDataManager.getInstance().saveStringValue(promotionId, "-1", promotionJson.optString("context_id"), promotionJson.toString());
                if (!promotionStates.containsKey(promotionId)) {
                    promotionStates.put(promotionId, new PromotionState());
                }
                // Built from the JSON just saved; a null result keeps the saved copy and state but
                // skips prefetching.
                Campaign nextCampaign = Campaign.create(promotionJson);

                if (nextCampaign != null) {
                    nextCampaign.setId(promotionId);
                    nextCampaign.getLaunchConfig().setLaunchType(launchType);
                    prefetchAssets(nextCampaign);
                    registerPromotionAssets(nextCampaign);
                }
            } else {
                SdkLog.error("content promotion of id %s returned empty.", promotionId);
            }
        } catch (Exception e) {
            SdkLog.error("Get promotion data by ID error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Handles the received campaigns: filters them and loads their content.
     * If shouldRefreshPromotionContent is set, the locally stored content is used.
     */
    public void handleCampaignResponse(JSONObject promotions, boolean shouldRefreshPromotionContent) {
        // Stored data is reloaded before anything below reads impressions, statuses or revisions.
        // A missing "__ctx__" object makes getJSONObject throw, and the whole response is then
        // dropped with only a log line.
        try {
            SdkDataManager.getInstance().reloadStoredData();
            JSONObject context = promotions.getJSONObject("__ctx__");
            PromotionsData data = new PromotionsData(context);
            trackContext(data);
            PromotionEvaluator.getInstance().setListener(data);
            this.contextId = data.getSessionCount();

            //Store AB testings
            JSONObject abTestings = context.optJSONObject("ab_testings");
            if (abTestings != null) {
                this.abTestings = new AbTestings(abTestings);
            }

            // The campaign list sits under the "*" key; when it is absent, the data-fetched
            // broadcast goes out with nothing loaded.
            final JSONArray promoList = promotions.optJSONArray("*");
            if (promoList != null) {
                List<JSONObject> promotionsJson = new ArrayList<>();
                final StringBuilder campaignsInfo = new StringBuilder();
                campaignsInfo.append("List of campaigns received:\n");
                // Each received campaign adds one numbered row to the log text, which is printed
                // only when at least one campaign arrived.
                for (int i = 0; i < promoList.length(); i++) {
                    JSONObject promoJson = promoList.getJSONObject(i);
                    final String informationRow = describePromotion(i, promoJson);
                    campaignsInfo.append(informationRow);
                    promotionsJson.add(promoJson);
                }
                if (!promotionsJson.isEmpty()) {
                    SdkLog.info(campaignsInfo.toString());
                }
                // A campaign is kept if it passes the display filter or has an API key, so keyed
                // campaigns are loaded even when the filter rejected them.
                List<JSONObject> selectedPromotions = mergeAndDedupe(filterDisplayable(promotionsJson), filterKeyedPromotions(promotionsJson));

                // totalCount is fixed before any download starts, so callbacks that finish early
                // compare against the final number.
                totalCount = selectedPromotions.size();
                // With nothing selected no processPromotion call would reach the completion check,
                // so the broadcast is sent here. The refresh flag, outside blocking state, prefers
                // stored copies; otherwise revisions decide between server and storage.
                if (selectedPromotions.isEmpty()) {
                    notifyDataFetched();
                } else if (shouldRefreshPromotionContent && !SdkConfig.getInstance().isBlockingState()) {
                    loadFreshPromotions(selectedPromotions);
                } else {
                    loadPromotionsContent(selectedPromotions);
                }
                // Runs on the full received list rather than the selected one, so onboarding
                // attributes survive for campaigns that were received but filtered out.
                removeStaleOnboardingAttributes(promotionsJson);
            } else {
                notifyDataFetched();
            }
        } catch (Exception e) {
            SdkLog.error("failed to get data " + e.getMessage());
        }
    }

    /**
     * Uses the stored JSON for each selected campaign when present and downloads it otherwise.
     * Stored copies go through processPromotion with isCached false, which saves only the context
     * id instead of the full content again.
     */
    public final void loadFreshPromotions(List<JSONObject> promotionsJson) {
        try {
            for (JSONObject promoJson : promotionsJson) {
                final JSONObject localPromotionJson = loadPromotionJson(promoJson.optString("_id"));
                // A missing local copy is fetched from the server instead, so it still counts
                // toward totalCount.
                if (localPromotionJson == null) {
                    refreshPromotion(promoJson);
                } else {
                    processPromotion(localPromotionJson, promoJson, false);
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    /**
     * Adds every selected id to pendingIds, prunes storage to that set, then downloads each
     * campaign that needsRefresh and processes the stored copy of the rest.
     */
    public final void loadPromotionsContent(List<JSONObject> promotionsJson) {
        for (JSONObject promotionJson : promotionsJson) {
            pendingIds.add(promotionJson.optString("_id"));
        }

        // Stored entries for ids not pending are removed before content is loaded. pendingIds
        // also keeps ids added earlier by fetchFirstPromotion.
        SdkDataManager.getInstance().removeKeys(pendingIds);

        for (JSONObject promotionJson : promotionsJson) {
            final String promoId = promotionJson.optString("_id");
            if (needsRefresh(promoId, promotionJson)) {
                refreshPromotion(promotionJson);
            } else {
                try {
                    final String localPromoJsonStr = SdkDataManager.getInstance().fetchValue(promoId);
                    if (localPromoJsonStr != null) {
                        final JSONObject localPromotionJson = new JSONObject(localPromoJsonStr);
                        processPromotion(localPromotionJson, promotionJson, false);
                    }
                } catch (Exception e) {
                    SdkLog.error("failed to loadPromotionContent " + e.getMessage());
                }
            }
        }
    }

    /**
     * Unions both lists by object identity, since JSONObject keeps Object equality, so the same
     * list entry found by both filters is kept once; the HashSet gives no defined order, and the
     * lists are sorted later by PromotionState index.
     */
    public final List<JSONObject> mergeAndDedupe(List<JSONObject> displayablePromos, List<JSONObject> taggedPromos) {
        Set<JSONObject> campaignSet = new HashSet<>();
        campaignSet.addAll(displayablePromos);
        campaignSet.addAll(taggedPromos);
        return new ArrayList<>(campaignSet);
    }

    public final boolean needsRefresh(String id, JSONObject promotionJson) {
        try {
            String revisionId = promotionJson.optString("revision_id");
            // An empty revision id, or no stored value at this revision, counts as true
            // here. The true path calls refreshPromotion, which fetches from the server.
            return TextUtils.isEmpty(revisionId) || SdkDataManager.getInstance().needsStoring(id, revisionId);

        } catch (Exception e) {
            SdkLog.error("Failed to handle with cached promotion");
            // An error counts as needing a refresh, which makes the caller download the campaign
            // from the server.
            return true;
        }
    }

    /**
     * Decides which received campaigns may be shown now. Overlay state bypasses every check.
     * Otherwise a campaign must be enabled, or blocking state on, and must pass its stored-status
     * rules, impression cap and between-sessions interval. Then each object the grouper returns is
     * removed from the result.
     */
    public final List<JSONObject> filterDisplayable(List<JSONObject> response) {

        if (SdkConfig.getInstance().isOverlayState()) {
            return response;
        }

        List<JSONObject> campaigns = new ArrayList<>();
        for (JSONObject currentCampaignJson : response) {

            // disabled campaigns are only allowed in blocking state
            if (SdkConfig.getInstance().isBlockingState() || currentCampaignJson.optBoolean("enabled", false)) {
                String id = currentCampaignJson.optString("_id");
                // by default we will show the campaign only once
                int cap = currentCampaignJson.optInt("cap", 1);
                // Example: cap -1 becomes Integer.MAX_VALUE, so impressions >= cap never holds; a
                // missing cap defaults to 1, which blocks the campaign after its first impression.
                if (cap == -1) {
                    cap = Integer.MAX_VALUE;
                }
                // Defaults apply when frequency.betweenSessions is absent: interval 1 with an
                // empty type. When the object exists but lacks "interval", optInt yields 0.
                int intervalToPassAfterImpression = 1;
                String intervalType = "";

                try {
                    final JSONObject frequency = currentCampaignJson.optJSONObject("frequency");
                    if (frequency != null) {
                        final JSONObject betweenSessions = frequency.optJSONObject("betweenSessions");
                        if (betweenSessions != null) {
                            intervalToPassAfterImpression = betweenSessions.optInt("interval");
                            intervalType = betweenSessions.optString("type");
                        }
                    }

                } catch (Exception e) {
                    SdkLog.error("" + e.getMessage());
                }

                SdkDataManager storage = SdkDataManager.getInstance();
                // The stored status is matched against the action strings below; when it is empty,
                // only the cap and interval check applies.
                String cta = storage.getPromotionStatus(id);
                int impressions = storage.getImpressions(id);
                if (TextUtils.isEmpty(cta)) {
                    if ((impressions >= cap) || !PeriodUtils.isPeriodPassed(id, intervalToPassAfterImpression, intervalType)) {
                        SdkLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                        continue;
                    }
                } else if (cta == null) {
                    continue;
                } else {
                    switch (cta) {
                        // The "maybe" status first waits for PeriodUtils.isDeadlinePassed, then
                        // still applies the cap and interval check.
                        case "abbi://maybe":
                            if (!PeriodUtils.isDeadlinePassed(id)) {
                                SdkLog.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", id));
                                continue;
                            }
                            if ((impressions >= cap) || !PeriodUtils.isPeriodPassed(id, intervalToPassAfterImpression, intervalType)) {
                                SdkLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                                continue;
                            }
                            break;
                        // The "never" status excludes the campaign whatever its cap or interval.
                        case "abbi://never":
                            SdkLog.info(String.format("Campaign %s will not be shown because CTA never was tapped", id));
                            continue;
                        // The "ok" and "close" statuses, and any unknown status, get the same cap
                        // and interval check as no status.
                        case "abbi://ok":
                        case "abbi://close":
                        default:
                            if ((impressions >= cap) || !PeriodUtils.isPeriodPassed(id, intervalToPassAfterImpression, intervalType)) {
                                SdkLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                                continue;
                            }
                            break;
                    }
                }

                campaigns.add(currentCampaignJson);
            }
        }

        try {
            // The grouper receives the unfiltered response, and each object it returns is removed
            // from the result by identity; if the grouper throws, the filtered list is returned
            // unchanged.
            List<JSONObject> selectedMutuallyExclusivePromotionts = PromotionGrouper.selectPromotions(response);
            for (JSONObject unchosenCampaign : selectedMutuallyExclusivePromotionts) {
                campaigns.remove(unchosenCampaign);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return campaigns;
    }


    /**
     * Builds one log row. For index 0, id 42, no cap, no key, priority 3 and 2 impressions it
     * gives "1. \tCampaign 42 with impression limit 1 with priority 3 was seen 2 times\n". Extra
     * lines follow for an expired id and for interacted CTAs.
     */
    public final String describePromotion(int i, JSONObject promoJson) {
        final StringBuilder builder = new StringBuilder();

        String id = promoJson.optString("_id");
        int cap = promoJson.optInt("cap", 1);
        String infoMessage = cap == -1 ? "unlimited impressions" : ("impression limit " + cap);
        builder.append(i + 1).append(". \tCampaign ").append(id).append(" with ").append(infoMessage);

        String tag = promoJson.optString("key");
        String keyMessage = TextUtils.isEmpty(tag) ? "" : " with API trigger key " + tag;
        builder.append(keyMessage);

        String priorityMessage = " with priority " + promoJson.optInt("priority", 1);
        builder.append(priorityMessage);

        int impressions = SdkDataManager.getInstance().getImpressions(id);
        builder.append(" was seen ").append(impressions).append(" times\n");

        if (SdkCore.getInstance().isPromoExpired(id)) {
            builder.append("\tCampaign ").append(id).append(" was seen in a previous session\n");
        }

        //Logging the campaign's interacted CTAs
        ComponentRegistry componentRegistry = ComponentRegistry.getInstance();
        final ArrayList<String> ctas = componentRegistry.getInteractedCtas(id);

        if (!ctas.isEmpty()) {
            builder.append("\tCampaign ").append(id).append(" was interacted by these CTAs: ").append(ctas).append("\n");
        }

        return builder.toString();
    }

    /**
     * Broadcasts the data-fetched event with no payload; this is used when there is nothing to
     * load, whereas a completed load calls onDataFetched on CampaignManager instead.
     */
    public void notifyDataFetched() {
        EventBus.getInstance().broadcast("walkme.sdk.DATA_FETCHED", null);
    }

    /**
     * Returns the stored JSON for the id, or null when nothing is stored or the string does not
     * parse.
     */
    public final JSONObject loadPromotionJson(String id) {
        final String localPromoJsonStr = SdkDataManager.getInstance().fetchValue(id);
        if (localPromoJsonStr != null) {
            try {
                return new JSONObject(localPromoJsonStr);

            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Copies list metadata onto downloaded content. Scalar fields always overwrite, becoming 0, ""
     * or false when missing from the meta, and _id is written as a long. Actions are copied only
     * when the payload has none, and the three object fields only when the meta has them. On error
     * a new empty JSONObject is returned, though the payload may already be changed.
     */
    public static JSONObject copyPromotionMeta(JSONObject campaignMeta, JSONObject campaignPayload) {
        // setting meta data of each promotion on the promotion object for further details of this promotion
        try {
            campaignPayload.put("cap", campaignMeta.optInt("cap"));
            campaignPayload.put("priority", campaignMeta.optInt("priority"));
            campaignPayload.put("trigger", campaignMeta.optInt("trigger"));
            campaignPayload.put("type", campaignMeta.optInt("type"));
            campaignPayload.put("_id", campaignMeta.optLong("_id"));
            campaignPayload.put("name", campaignMeta.optString("name"));
            campaignPayload.put("enabled", campaignMeta.optBoolean("enabled"));
            if (campaignPayload.optJSONArray("actions") == null)
                campaignPayload.put("actions", campaignMeta.optJSONArray("actions"));
            if (campaignMeta.optJSONObject("steps_filter") != null)
                campaignPayload.put("steps_filter", campaignMeta.optJSONObject("steps_filter"));
            if (campaignMeta.optJSONObject("start_point") != null)
                campaignPayload.put("start_point", campaignMeta.optJSONObject("start_point"));
            if (campaignMeta.optJSONObject("elements") != null)
                campaignPayload.put("elements", campaignMeta.optJSONObject("elements"));

        } catch (Exception ex) {
            SdkLog.error("Problem inserting promotion meta data to promotion object: " + ex.getMessage());
            return new JSONObject();
        }

        return campaignPayload;
    }

    /**
     * Handles only onboarding-list groups. It collects each child onboarding-list-item's name and
     * completionGoal, "" when absent, into a map stored against the campaign id. It also seeds the
     * "oblist_<id>" session property from EventTracker only when the session has no value for it,
     * so an existing value is not overwritten.
     */
    @SuppressLint("DefaultLocale")
    public final void cacheOnboardingList(String promoId, Widget widget) {
        try {
            // support onboarding list goals which will be used when it will set an attribute
            if (widget instanceof WidgetGroup) {
                String groupType = ((WidgetGroup) widget).getGroupType();
                if (groupType != null && groupType.equals("onboarding-list")) {
                    List<Widget> widgets = ((WidgetGroup) widget).getWidgets();
                    Map<String,String> goals = new HashMap<>();
                    if (widgets!= null) {
                        for (Widget currentWidget : widgets) {
                            String widgetGroupType = ((WidgetGroup) currentWidget).getGroupType();
                            if ( widgetGroupType!= null && widgetGroupType.equals("onboarding-list-item")) {
                                String key = currentWidget.getName();
                                JSONObject properties =  currentWidget.getProperties();
                                goals.put(key, properties.optString("completionGoal",""));
                            }
                        }
                    }
                    // The goals map is the key, so two lists with identical goals end up mapped to
                    // whichever campaign registered last.
                    onboardingListIds.put(goals, promoId);
                    Object value = UserData.getInstance().getSessionData().getValue(String.format("oblist_%s", promoId));
                    if (value == null) {
                        SdkFacade.setSessionProperty(String.format("oblist_%s", promoId), EventTracker.getInstance().buildOnboardingValue(promoId));
                    }

                }
            }
        } catch (Exception e) {
            SdkLog.error("Failed to parse goals " + e.getMessage());
        }
    }

    /**
     * Turns one campaign's content plus its list entry into a loaded campaign: it merges metadata,
     * saves it, files the id as launcher or static, creates its state, indexes its key, prefetches
     * assets, registers onboarding goals and counts it. After every call, including ones that
     * threw inside the try, the completion check runs.
     */
    public final void processPromotion(JSONObject promotionJson, JSONObject campaignJson, boolean isCached) {
        if (promotionJson == null) {
            return;
        }
        try {
            // The id comes from the list entry, not the content, so the saved object carries the
            // id the list used.
            String promoId = campaignJson.optString("_id");
            promotionJson.put("promotion_id", promoId);

            promotionJson = copyPromotionMeta(campaignJson, promotionJson);
            final Campaign promotion = Campaign.create(promotionJson);
            if (promotion != null) {

                // Recorded so later first-promotion or linked fetches of this id are skipped.
                requestedIds.add(promoId);
                final JSONObject context = campaignJson.optJSONObject("context");
                final String contextId = (context != null) ? context.optString("id") : "";
                // isCached is true only on refreshPromotion's success path, where the downloaded
                // content is saved with the list's revision_id for later revision comparison in
                // needsRefresh.
                if (isCached) {
                    SdkDataManager.getInstance().saveStringValue(promoId, campaignJson.optString("revision_id"), contextId, promotionJson.toString());
                } else {
                    SdkDataManager.getInstance().saveValue(promoId, contextId);
                }

                // Launcher campaigns never enter the static list; static ones must also be visible
                // and must not be the current first promotion.
                if (promotion.getMessageType() == MessageType.LAUNCHER) {
                    launcherPromotionIds.add(promoId);
                } else if ((promotion.getTriggerType() == TriggerType.STATIC) && !promotion.isHidden() && !promoId.equals(currentPromotionId)) {
                    staticPromotionIds.add(promoId);
                }

                // Replaces any default state that storePromotion created with one that carries
                // position and size.
                promotionStates.put(promoId, new PromotionState(promotion.getPosition(), promotion.getSize()));

                indexPromotionTag(promotion.getLaunchConfig().getTag(), promoId);
                prefetchAssets(promotion);
                handleOnboardingGoals(promotion);
                registerPromotionAssets(promotion);

                SdkLog.info("Campaign " + promotion.getId() + " was fetched from server:\nCampaign type - " + (promotion.getMessageType() != null ? promotion.getMessageType().getDisplayName() : "") +
                        " ; Campaign trigger - " + (promotion.getTriggerType() != null ? promotion.getTriggerType().getTypeName() : "") + "\n");

                this.loadedCount.incrementAndGet();
            }
        } catch (Exception e1) {
            SdkLog.error("===ERR getPromotionContent " + e1.getLocalizedMessage());
        }
        //check if you have processed all the requested promotions
        if (loadedCount.get() == totalCount) {
            //remove the AB-testing variants from the static promotions
            if (abTestings != null) {
                staticPromotionIds.removeAll(abTestings.getVariants());
            }
            // Both lists are sorted in place by PromotionState index, highest first, only after
            // the A/B variants have been removed.
            sortByPriority(staticPromotionIds, promotionStates);
            sortByPriority(launcherPromotionIds, promotionStates);

            CampaignManager.getInstance().onDataFetched();
        }
    }

    /**
     * Follows each outgoing reference of a campaign: each action's CTA, a step's back-cover CTA,
     * and the connected campaign of qualifying steps in multi-step hosts. Each reference goes to
     * prefetchLinkedPromotion, which ignores nulls and links that do not point to a campaign.
     */
    public void registerPromotionAssets(Campaign currentCampaign) {
        try {
            List<PromotionAction> actions = currentCampaign.getActions();
            for (PromotionAction action : actions) {
                String ctaUrl = action.getCta();
                if (ctaUrl != null) {
                    prefetchLinkedPromotion(ctaUrl);
                }
            }

            if (currentCampaign instanceof Step) {
                if (((Step) currentCampaign).getBackcoverCta() != null) {
                    prefetchLinkedPromotion(((Step) currentCampaign).getBackcoverCta());
                }
            }
            if (currentCampaign.isMultiStep() && currentCampaign instanceof ActionHost) {
                List<Step> steps = ((ActionHost) currentCampaign).getSteps();
                for (Step step : steps) {
                    if (step.getStepType() == 7) {
                        prefetchLinkedPromotion(step.getConnectedCampaign());
                    }
                }

            }
        } catch (Exception e) {
            SdkLog.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * Appends the id to the list for the tag, creating the list on first use; empty or null tags
     * are ignored, and an id processed twice is appended twice.
     */
    public final void indexPromotionTag(String tag, String campaignId) {

        List<String> ids;
        if (!TextUtils.isEmpty(tag)) {
            if (promotionIdsByKey.containsKey(tag)) {
                ids = promotionIdsByKey.get(tag);
                ids.add(campaignId);
            } else {
                ids = new ArrayList<>();
                ids.add(campaignId);
                promotionIdsByKey.put(tag, ids);
            }
        }
    }

    /**
     * Prefetches the linked promotion or safe start promotion that the url points to.
     *
     * @param url of the promotion
     */
    public final void prefetchLinkedPromotion(String url) {
        if (url == null) {
            return;
        }
        if (ClickActionHandler.isPromotion(url) || ClickActionHandler.isSafeStart(url)) {

            CampaignEnums.LaunchType launchType;
            String promoId = "";

            // For a promotion link the id is the text after "promotion/", so ".../promotion/55"
            // gives "55"; safe-start links get their id from SafeStartLink.
            if (ClickActionHandler.isPromotion(url)) {
                launchType = CampaignEnums.LaunchType.LINKED_PROMOTION;
                String[] ss = url.split("promotion/");
                if (ss.length > 1) {
                    promoId = ss[1];
                }
            } else {
                launchType = CampaignEnums.LaunchType.SAFE_START;
                SafeStartLink safeStartUrl = new SafeStartLink(url);
                if (safeStartUrl.getPromotionId() != null) {
                    promoId = safeStartUrl.getPromotionId();
                }
            }

            // Ids of zero or below are not fetched. The id must be numeric text, and a parse error
            // propagates to the caller because this method catches nothing.
            if (Long.parseLong(promoId) <= 0) {
                return;
            }
            fetchLinkedPromotion(promoId, launchType);
        }
    }

    /**
     * Downloads a campaign referenced by another one, once per id. Its content goes through
     * storePromotion, so it gets a saved copy and a default state but joins neither id list and is
     * not counted. On failure the stored copy is used when present.
     */
    public final void fetchLinkedPromotion(final String promotionId, final CampaignEnums.LaunchType launchType) {
        try {
            if (requestedIds.contains(promotionId)) return;

            // storePromotion prefetches the new campaign's own links, so chains are followed
            // recursively, and this set stops cycles between campaigns that link to each other.
            requestedIds.add(promotionId);

            SdkCore.getInstance().getPromotions(promotionId, "-1", new HttpCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                    storePromotion(jsonObject, promotionId, launchType);
                }

                @Override
                public void onFailure(JSONObject json, Error error) {
                    SdkLog.error("Couldn't get promotion: " + promotionId);
                    final JSONObject localCampaign = loadPromotionJson(promotionId);

                    if (localCampaign != null) {
                        storePromotion(localCampaign, promotionId, launchType);
                    }
                }
            });
        } catch (final Exception e) {
            SdkLog.printIfEnabled(e);
            SdkLog.error("==ERR Failed to parse linked promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Scans a step's widgets, nested ones included, for links to other campaigns: the widget url
     * and rich-text "link" attributes. It also warms ImageCache with the image of "img" widgets
     * and the icon url of "btn" widgets.
     */
    public final void prefetchElementImages(final Step step) {
        try {
            List<Widget> widgets = step.getPromotionWidgets();
            List<Widget> elements = widgets != null ?
                    new ArrayList<>(widgets) : new ArrayList<Widget>();
            if (!elements.isEmpty()) {
                // The flattened list holds the top-level widgets followed by every nested
                // descendant, so group containers are scanned as well as their children.
                elements = flattenElements(elements);
                for (Widget currWidget : elements) {
                    String linkedPromoId = currWidget.getUrl();
                    if (currWidget.getRichText() != null) {
                        try {
                            JSONArray array = currWidget.getRichText().optJSONArray("ops");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject value = array.getJSONObject(i);
                                    JSONObject attributes = value.optJSONObject("attributes");
                                    if (attributes != null) {
                                        if (!attributes.optString("link").isEmpty()) {
                                            prefetchLinkedPromotion(attributes.optString("link"));
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            SdkLog.error("failed to get link from rich text " + ex.getMessage());
                        }
                    }
                    // Called for every widget; prefetchLinkedPromotion returns at once for null
                    // and ignores urls that are neither promotion nor safe-start links.
                    prefetchLinkedPromotion(linkedPromoId);

                    //also get the image url from the hotspots (format image) & icon from button
                    if (currWidget.getType().equals("img")) {
                        final String imageUrl = currWidget.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            ImageCache.getInstance().loadImage(imageUrl, null);
                        }
                    } else if (currWidget.getType().equals("btn")) {
                        //has icon that we need to load
                        try {
                            // A button without an "icon" object throws here and is skipped by the
                            // empty catch; loadImage is given no callback.
                            final String imageUrl = currWidget.getProperties().optJSONObject("icon").optString("url");
                            if (!TextUtils.isEmpty(imageUrl)) {
                                ImageCache.getInstance().loadImage(imageUrl, null);
                            }
                        } catch (Exception ex) {
                            // button without icon
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * Records the CTA url on the existing state only; unknown ids are ignored and no state is
     * created.
     */
    public void setPromotionState(String promoId, String cta) {
        PromotionState defaultState = promotionStates.get(promoId);

        if (defaultState != null) {
            defaultState.setUrl(cta);
        }
    }

    /**
     * Records the timestamp under the same rule; getPromotionTime returns 0 for unknown ids.
     */
    public void setPromotionTime(String promoId, long time) {
        PromotionState defaultState = promotionStates.get(promoId);

        if (defaultState != null) {
            defaultState.setTimestamp(time);
        }
    }

    /**
     * Advances the state of a static campaign; ids outside the static list or without state are
     * ignored. removeStaticPromotion later drops the id once that state reports shouldSkip.
     */
    public void dismissStaticPromotion(String promoId) {
        PromotionState promotionState = promotionStates.get(promoId);

        if (staticPromotionIds.contains(promoId)) {
            if (promotionState != null) {
                promotionState.advance();
            }
        }
    }

    /**
     * Returns the live synchronized list, so callers iterating over it must synchronize on it, as
     * Collections.synchronizedList requires.
     */
    public List<String> getStaticPromotionIds() {
        return staticPromotionIds;
    }

    public List<String> getLauncherPromotionIds() {
        return launcherPromotionIds;
    }

    /**
     * Returns the live map; changes made by callers affect onboarding lookups here.
     */
    public Map<Map<String, String>, String> getOnboardingListIds() {
        return onboardingListIds;
    }

    // returns a reference - thread safe design needed
    public List<String> getPromotionIdsByKey(String key) {
        return promotionIdsByKey.get(key);
    }

    public long getPromotionTime(String promoId) {
        PromotionState state = promotionStates.get(promoId);
        return (state != null) ? state.getTimestamp() : 0;
    }

    /**
     * Returns the CTA url set by setPromotionState, or null when none was set or the id is
     * unknown.
     */
    public String getPromotionValue(String promoId) {
        PromotionState state = promotionStates.get(promoId);
        return (state != null) ? state.getUrl() : null;
    }

    /**
     * Removes a static campaign only when its state says it should be skipped; otherwise the id
     * stays in the list.
     */
    public void removeStaticPromotion(String promoId) {
        try {
            PromotionState info = promotionStates.get(promoId);

            if (staticPromotionIds.contains(promoId) && info != null) {
                if (info.shouldSkip()) {
                    staticPromotionIds.remove(promoId);
                }
            }
        } catch (Exception e) {
            SdkLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    /**
     * Removes by value and does nothing when the id is absent.
     */
    public void removeLauncherPromotion(String promoId) {
        try {
            launcherPromotionIds.remove(promoId);
        } catch (Exception e) {
            SdkLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public String getContextId() {
        return contextId;
    }

    /**
     * When the id is a variant of a known A/B test, that assignment is reported with true;
     * otherwise nothing happens.
     */
    public void applyAbTestOverride(String campaignId) {
        if (abTestings != null) {
            final String promotion = abTestings.findTestByVariant(campaignId);
            if (promotion != null) {
                abTestings.reportAssignment(promotion, campaignId, true);
            }
        }
    }

    /**
     * In-place bubble sort that puts the higher PromotionState index first, with N passes over
     * adjacent pairs. Pairs with a missing state are left as they are, and equal indices keep
     * their order. Example with indices [1, 3, 2]: j=0 swaps to [3, 1, 2], and j=1 swaps to [3, 2,
     * 1].
     */
    public final void sortByPriority(List<String> ids, final Map<String, PromotionState> promotionStateMap) {
        try {
            //sorting campaigns
            final int N = ids.size();
            for (int i = 0; i < N; i++) {
                for (int j = 0; j < N - 1; j++) {
                    PromotionState leftState = promotionStateMap.get(ids.get(j));
                    PromotionState rightState = promotionStateMap.get(ids.get(j + 1));
                    if ((leftState != null) && (rightState != null)) {
                        if (rightState.getIndex() > leftState.getIndex()) {
                            String temp = ids.get(j + 1);
                            ids.set((j + 1), ids.get(j));
                            ids.set(j, temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Keeps, in input order, the campaigns that have a non-empty "key".
     */
    public final List<JSONObject> filterKeyedPromotions(List<JSONObject> promotions) {
        //extract the keyed promotions to cache their content
        List<JSONObject> keyedCampaigns = new ArrayList<>();
        String promotionKey;
        for (JSONObject campaign : promotions) {
            promotionKey = campaign.optString("key");
            if (!TextUtils.isEmpty(promotionKey)) {
                keyedCampaigns.add(campaign);
            }
        }
        return keyedCampaigns;
    }

    /**
     * Downloads a campaign's content and processes it as freshly cached. On success
     * processPromotion does the counting. On failure nothing is stored, but loadedCount is still
     * incremented so completion can still fire.
     */
    public final void refreshPromotion(final JSONObject campaignJson) {
        try {
            // load promotion content for the received promotions;
            final String promoId = campaignJson.optString("_id");
            SdkLog.debug("promotion : " + promoId + " has new revisionId, taking promotion from the server");

            SdkCore.getInstance().getPromotions(promoId, "-1", new HttpCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject, Map<String, List<String>> headers) {
                    processPromotion(jsonObject, campaignJson, true);
                }

                @Override
                public void onFailure(JSONObject json, Error error) {
                    SdkLog.error("getPromotionContent#httpCallCompletedWithError() error. res: " + (json != null ? json.toString() : "no json"));

                    if (loadedCount.incrementAndGet() == totalCount) {
                        CampaignManager.getInstance().onDataFetched();
                    }
                }
            });
        } catch (final Exception e) {
            SdkLog.printIfEnabled(e);
            SdkLog.error("==ERR Failed to parse promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Clears "oblist_<id>" session properties whose id is not among the received campaigns,
     * working on a new thread. For example, with session keys oblist_42 and oblist_7 and a
     * received _id of 42, only oblist_7 is set to null. An empty list clears nothing.
     */
    public final void removeStaleOnboardingAttributes(final List<JSONObject> promotions) {
        if (promotions.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> sessionMap = UserData.getInstance().getSessionData().getValues();
                    Set<String> attributePromoIds = new HashSet<>();
                    boolean hasOnBoardingPromotions = false;
                    if (!sessionMap.isEmpty()) {
                        for (String key : sessionMap.keySet()) {
                            if (key.startsWith("oblist_")) {
                                // Splitting "oblist_42" on the prefix yields ["", "42"], so the id
                                // is the second element.
                                String[] split = key.split("oblist_");
                                if (split.length > 1) {
                                    attributePromoIds.add(split[1]);
                                }
                                hasOnBoardingPromotions = true;
                            }
                        }
                        //collect all campaign ids
                        if (hasOnBoardingPromotions) {
                            final Set<String> usedOnBoardingPromotionIds = new HashSet<>();
                            for (JSONObject promoJson : promotions) {
                                // Ids are compared as Long.toString of optLong, so a missing _id
                                // becomes "0".
                                usedOnBoardingPromotionIds.add(Long.toString(promoJson.optLong("_id")));
                            }

                            for (String attr : attributePromoIds) {
                                if (!usedOnBoardingPromotionIds.contains(attr)) {
                                    SdkFacade.setSessionProperty("oblist_" + attr, null);

                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    SdkLog.error("failed to remove unnecessary onBoarding attribute " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns a new list with the given elements first, then each group's flattened children
     * appended recursively; the input list is not modified. For example, [A, G(B, C)] gives [A, G,
     * B, C].
     */
    public final List<Widget> flattenElements(List<Widget> elements) {
        List<Widget> widgets = new ArrayList<>(elements);
        for (Widget element : elements) {
            if (element instanceof WidgetGroup) {
                List<Widget> elementsList = ((WidgetGroup) element).getWidgets();
                if (elementsList != null) {
                    widgets.addAll(flattenElements(elementsList));
                }
            }
        }
        return widgets;
    }

    /**
     * Applies the context's expressions and elements to ElementStateManager when elements are
     * present; errors are only logged.
     */
    public final void trackContext(final PromotionsData promoData) {
        try {
            if (promoData.getElements2() != null) {
                ElementStateManager.getInstance().applyState(promoData.getExpressions(), promoData.getElements2());
            }
        } catch (Exception ex) {
            SdkLog.error(ex.toString());
        }
    }

    /**
     * Prefetches each step of a group; a null step list does nothing.
     */
    public final void prefetchGroupImages(final ActionHost group) {
        final List<Step> steps = group.getSteps();
        if (steps != null) {
            for (Step step : steps) {
                prefetchElementImages(step);
            }
        }
    }

    /**
     * Only the two id lists are cleared; states, onboarding lists, counters and requested ids
     * survive a reset.
     */
    public void resetPromotions() {
        clearPromotionLists();
    }

    public void clearPromotionLists() {
        try {
            // only the promotion lists are cleared, not onboardingListIds
            staticPromotionIds.clear();
            launcherPromotionIds.clear();

        } catch (Exception e) {
            SdkLog.error("Couldn't clearAllPromotionArrays %s", e.getMessage());
        }
    }
}
