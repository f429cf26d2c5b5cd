/*
 * Callback that receives JSON results and a separate completion notice.
 */
package app.promo;

import org.json.JSONObject;

public interface PromoCallback {
    void onResult(JSONObject result);
    void onComplete();
}
