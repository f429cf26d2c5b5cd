package app.promo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Result of one HTTP call. Callers override one success and one failure method under the name
 * they use; the other names forward to them.
 */
public interface HttpCallback {

    default void onSuccess(JSONObject response, Map<String, List<String>> headers) {
        httpCallCompletedWithOk(response, headers);
    }

    /**
     * Override one name per chain. An overridden onSuccess or onFailure no longer reaches the
     * httpCallCompleted method unless it calls it.
     */
    default void onFailure(JSONObject response, Error error) {
        httpCallCompletedWithError(response, error);
    }

    default void onError(JSONObject response, Error error) {
        onFailure(response, error);
    }

    default void httpCallCompletedWithOk(JSONObject response, Map<String, List<String>> headers) {
    }

    default void httpCallCompletedWithError(JSONObject response, Error error) {
    }
}
