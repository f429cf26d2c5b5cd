/*
 * Returns the first value listed for a header name in a multi-valued header map, or null when the
 * map, the key's list, or its entries are missing.
 */
package app.promo;

import java.util.List;
import java.util.Map;

public class HeaderChecker {
    public static String getFirstHeaderValue(Map<String, List<String>> headers, String key){
        if (headers == null) return null;
        if (headers.get(key) == null || headers.get(key).size() <= 0) return null;

        return headers.get(key).get(0);
    }

    public static String getHeader(Map<String, List<String>> headers, String key){
        return getFirstHeaderValue(headers, key);
    }
}
