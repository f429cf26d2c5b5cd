/*
 * Picks one promotion per group and returns the rest. groupByGroupId buckets promotions under each
 * id in their groups array, and selectPromotions chooses a keeper per group: the stored choice,
 * else the first promotion with a saved status, else a random one. The promotions not chosen come
 * back in one list, and the stored choices are saved back through SdkDataManager.
 */
package app.promo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import abbi.io.abbisdk.SdkLog;
import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionGrouper {

    /**
     * Disabled promotions are kept only in blocking state. A promotion listed under several groups
     * lands in each bucket: A in [g1] and B in [g1, g2] give g1:[A, B] and g2:[B].
     */
    public static Map<String, List<JSONObject>> groupByGroupId(List<JSONObject> promotionsList) {
        Map<String, List<JSONObject>> promoMap = new HashMap<>();
        for (JSONObject promo : promotionsList) {
            if (!SdkConfig.getInstance().isBlockingState() && !promo.optBoolean("enabled", false)) {
                continue;
            }
            // A failure while reading one promotion's groups is logged, and the buckets it already
            // joined keep it.
            try {
                JSONArray groupIds = promo.optJSONArray("groups");
                if (groupIds != null)
                    for (int i = 0; i < groupIds.length(); i++) {
                        List<JSONObject> promoList = promoMap.get(groupIds.getString(i));
                        if (promoList == null)
                            promoList = new ArrayList<>();
                        promoList.add(promo);
                        promoMap.put(groupIds.getString(i), promoList);
                    }
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }
        return promoMap;
    }

    public static List<JSONObject> selectPromotions(List<JSONObject> promotionsList) {

        Map<String, List<JSONObject>> promoMap = groupByGroupId(promotionsList);

        Map<String, String> selectedPromotions = SdkDataManager.getInstance().getGroupPromotions();

        List<JSONObject> filteredPromotions = new ArrayList<>();
        try {
            for (String groupId : promoMap.keySet()) {
                List<JSONObject> promoList = promoMap.get(groupId);

                if (promoList != null) {

                    String selectedPromotionId = selectedPromotions.get(groupId);
                    if (TextUtils.isEmpty(selectedPromotionId)) {
                        for (JSONObject p : promoList) {
                            if (SdkDataManager.getInstance().getPromotionStatus(p.optString("_id")) != null) {
                                selectedPromotionId = p.optString("_id");
                                break;
                            }
                        }
                        if (TextUtils.isEmpty(selectedPromotionId)) {
                            // Only a random pick is written to the stored map; a choice found
                            // through a saved status is used but not stored.
                            selectedPromotionId = promoList.get(new Random().nextInt(promoList.size())).optString("_id");
                            selectedPromotions.put(groupId, selectedPromotionId);
                        }
                    }

                    StringBuilder selectedPromotionsDebug = new StringBuilder();
                    // Every promotion except the chosen one is collected, so a promotion in two
                    // groups can appear twice if it loses in both, and if no id matches, the whole
                    // group is returned.
                    for (JSONObject p : promoList) {
                        if (p.optString("_id").equals(selectedPromotionId))
                            continue;

                        selectedPromotionsDebug.append(String.format("%s, ", p.optString("_id")));
                        filteredPromotions.add(p);
                    }

                    SdkLog.debug(String.format("Selected promotion: %s for group: %s. Filtering out promotions: %s", selectedPromotionId, groupId, selectedPromotionsDebug.toString()));
                }
            }

            // Reached only when the loop finished without an exception; a failure skips saving and
            // returns the list built so far.
            SdkDataManager.getInstance().saveGroupPromotions(selectedPromotions);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return filteredPromotions;
    }

}
