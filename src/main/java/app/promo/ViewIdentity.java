/*
 * Identifies a view by id, class name and index, and converts to and from JSON using the static
 * key constants. Equality and hashing use only index and class name, so identities with different
 * ids can match as map or set keys.
 */
package app.promo;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class ViewIdentity {
    public int id;
    public String className;
    public int index;
    /**
     * The exact string written and read for the class name; toJson and the JSON constructor both
     * use this constant, so payloads must carry it as spelled here.
     */
    public static String classNameKey = "classsName";
    public static String idKey = "id";
    public static String indexKey = "index";

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getClassName() {
        return className;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(idKey, id);
            // The class name is omitted when null, so a round trip through the JSON constructor
            // turns it into an empty string.
            if (className != null) {
                obj.put(classNameKey, className);
            }
            obj.put(indexKey, index);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return obj;
    }

    public ViewIdentity(int id, String className, int index) {
        this.id = id;
        this.className = className;
        this.index = index;
    }

    /**
     * A missing id or index becomes -1, and a missing class name becomes an empty string.
     */
    public ViewIdentity(JSONObject obj) {
        try {
            this.id = obj.optInt(idKey, -1);
            this.className = obj.optString(classNameKey);
            this.index = obj.optInt(indexKey, -1);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares: index and class name.
        return 31 * index + (className == null ? 0 : className.hashCode());

    }

    @Override
    public boolean equals(Object obj) {
        // null and objects of other types return false.
        if (!(obj instanceof ViewIdentity)) {
            return false;
        }
        boolean res = false;
        try {
            ViewIdentity other = (ViewIdentity) obj;
            // Equal when index and class name match; the id is not compared
            res = (other.getIndex() == getIndex()) && getClassName() != null && getClassName().equals(other.getClassName());
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return res;
    }
}
