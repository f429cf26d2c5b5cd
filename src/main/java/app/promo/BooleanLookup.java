/*
 * Builds a map in which the words TRUE and FALSE, matched in any letter case, give 1 and 0.
 */
package app.promo;

import java.util.Map;
import java.util.TreeMap;

public class BooleanLookup {
    public static Map<String,Integer> createBooleanMap(){
        Map<String,Integer> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.put("TRUE",1);
        map.put("FALSE",0);
        return map;
    }
}
