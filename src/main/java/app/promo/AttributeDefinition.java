/*
 * Holds one entry of the app definition's "attributes" array: its id, getter expression and data
 * source, each read with optString so a missing key becomes an empty string. getterArgument
 * extracts the text inside the getter's first parentheses, and isAppPublic tests the getter's
 * prefix.
 */
package app.promo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AttributeDefinition {
    public String getter;
    public String id;
    public String dataSource;

    public AttributeDefinition(JSONObject attr) {
        try {
            this.id = attr.optString("_id");
            this.getter = attr.optString("getter");
            this.dataSource = attr.optString("data_source");
        } catch (Exception e) {

        }
    }

    /**
     * The lazy group stops at the first ")". Example: "APP_PUBLIC(score)" yields "score", "f()"
     * yields an empty string, and a getter with no parentheses yields null.
     */
    public String getterArgument() {
        try {
            Pattern p = Pattern.compile("\\((.*?)\\)");
            if (getter != null) {
                Matcher m = p.matcher(getter);
                if (m.find() && m.groupCount() > 0) {
                    return m.group(1);
                }
            }
        } catch (Exception e) {
        }

        return null;

    }

    public String getGetter() {
        return getter;
    }

    public String getId() {
        return id;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * False for a null getter; an empty getter also gives false, since it lacks the prefix.
     */
    public boolean isAppPublic() {
        if (getter == null)
            return false;
        return getter.startsWith("APP_PUBLIC");
    }


}
