package abbi.io.abbisdk;

import org.json.JSONObject;

public class JsonHelper {

    /** parses a JSON object string, or returns null when it is not one */
    public static JSONObject parse(String json) {
        // Every parse failure is caught, so callers test for null instead of handling an
        // exception.
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }
}
