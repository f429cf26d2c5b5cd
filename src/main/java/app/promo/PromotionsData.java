/*
 * Wraps the promotions JSON payload and reads parts of it: promotion entries under "promotions",
 * the element map under "app"."elements", and the session count under "user". Lookups catch and
 * log their own exceptions, returning an empty list, an empty object or null instead of throwing.
 */
package app.promo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;
import app.promo.ViewUtils2;

public class PromotionsData {
    public final JSONObject data;
    public String sessionCount;

    public PromotionsData(JSONObject data) {
        this.data = data;
    }

    public List<String> getExpressions(){
        List<String> list = new ArrayList<>();
        // Gathers interaction values from each promotion's filter expression; an exception, such
        // as a missing "promotions" key or an entry that is not an object, ends the loop and
        // returns whatever was collected so far.
        try {
            JSONObject promotions = this.data.getJSONObject("promotions");
            for (Iterator<String> it = promotions.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject promotion = promotions.optJSONObject(id);
                JSONObject filter = promotion.optJSONObject("filter");
                if (filter != null) {
                    list.addAll(ViewUtils2.extractInteractionValues(filter.optString("expression")));
                }
            }
        }
        catch (Exception e){
            SdkLog.error("getPromotionDataById() Exception error: %s", e.getMessage());
        }
        return list;
    }

    public JSONObject getPromotionById(String uid) {
        try{
            return this.data.getJSONObject("promotions").getJSONObject(uid);
        }
        catch (Exception e){
            SdkLog.error("getPromotionDataById() Exception error: %s", e.getMessage());
            // A missing promotion yields an empty object, never null.
            return new JSONObject();
        }

    }

    public void setPromotionById(String promotionId, JSONObject promotion) {
        try {
            // Edits the wrapped JSON in place; if "promotions" is absent, optJSONObject gives
            // null, the put throws, and the failure is only logged.
            JSONObject promotions = data.optJSONObject("promotions");
            promotions.put(promotionId,promotion);
        } catch (Exception exception) {
            SdkLog.error("failed to set Promotion Data By Id " + exception.getMessage());
        }
    }

    public JSONObject getElements2(){
        try {
            JSONObject app = this.data.getJSONObject("app");
            if(app.optJSONObject("elements")!=null) {
                return app.optJSONObject("elements");
            }
        }
        catch (Exception e){
            SdkLog.error("getElements() Exception error: %s", e.getMessage());
        }
        return null;
    }

    public String getSessionCount(){
        // The first successful read is cached; after a failure sessionCount stays null, so the
        // next call tries again.
        if(sessionCount!=null) return sessionCount;
        try {
            sessionCount = this.data.getJSONObject("user").getString("SESSION_CNT");
            return sessionCount;
        }
        catch (Exception e){
            SdkLog.error("getSessionCNT() Exception error: %s", e.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
