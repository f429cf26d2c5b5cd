/*
 * Widget holding a group type and an ordered list of child widgets built from a JSON object of
 * keyed entries. Children are created by ElementFactory in sorted key order, and toJson writes
 * them back under keys renumbered from 0.
 */
package app.promo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class WidgetGroup extends Widget {
    public String groupType;
    public List<Widget> widgets;

    public WidgetGroup(JSONObject group, String itemName) {
        super(group, itemName);

        this.groupType = group.optString("groupType");

        JSONObject itemElements = group.optJSONObject("widgets");
        // A missing or empty widgets object leaves widgets null, and getWidgets and getChildren
        // then return null.
        if (itemElements != null && !(itemElements.length() ==0)) {
            this.widgets = new ArrayList<Widget>();

            ArrayList keys = new ArrayList<String>();

            Iterator<String> iter = itemElements.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                if (key != null) {
                    keys.add(key);
                }
            }

            // JSON object keys have no fixed order, so they are sorted with
            // ViewUtils.numericStringComparator before the children are built.
            Collections.sort(keys, ViewUtils.numericStringComparator());

            for (Object item : keys) {
                try {
                    JSONObject el = itemElements.getJSONObject((String) item);
                    Widget element = ElementFactory.createElement(el, itemName);
                    this.widgets.add(element);
                } catch (Exception e) {
                    SdkLog.error("Can't add widget object from JSON - " + e.getMessage());
                }

            }
        }
    }

    @Override
    public JSONObject toJson() {

        JSONObject predicatJson = super.toJson();

        try {
            if (this.widgets != null) {
                JSONObject widgetsJson = new JSONObject();
                for(int i = 0; i<widgets.size(); i++) {
                    // Keys become "0", "1" and so on in list order, so the original key names are
                    // not kept.
                    widgetsJson.put(String.valueOf(i),this.widgets.get(i).toJson());
                }
                predicatJson.put("widgets",widgetsJson);
            }
            predicatJson.put("groupType", this.groupType);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return predicatJson;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getLayoutType() {
        return getGroupType();
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    @Override
    public List<Widget> getChildren() {
        return widgets;
    }
}
