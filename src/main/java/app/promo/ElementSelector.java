/*
 * Describes how to locate a UI element by type, text, depth, place order, test tag, content
 * description, an optional node path and an optional nested selector for a list. It is built
 * either by parsing a JSON string or from explicit values. toJson writes the same keys back, so a
 * parsed selector can be serialized and parsed again.
 */
package app.promo;

import android.text.TextUtils;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class ElementSelector {

    public String type;
    public String text;
    public Integer depth;
    public Integer placeOrder;
    public String testTag;
    public String contentDescription;
    public NodePath xpath;
    public ElementSelector listDesc;
    public boolean isTextField = false;

    public final String typeKey = "type";
    public final String xpathKey = "xpath";
    public final String textKey = "text";
    public final String depthKey = "depth";
    public final String placeOrderKey = "placeOrder";
    public final String testTagKey = "testTag";
    public final String contentDescriptionKey = "contentDescription";
    public final String listDescKey = "list_desc";

    public ElementSelector(String data) {

        try {
            JSONObject selector = new JSONObject(data);

            type = selector.optString(typeKey);
            // optString returns an empty string for a missing key, so contains never sees null
            // here. Any type containing "TextField" marks the selector as a text field.
            isTextField = type.contains("TextField");
            text = selector.optString(textKey);
            // optInt yields 0 for a missing or non-numeric key, so after a successful parse depth
            // and placeOrder are never null, unlike with the values-based constructor.
            depth = selector.optInt(depthKey);
            placeOrder = selector.optInt(placeOrderKey);
            testTag = selector.optString(testTagKey);
            contentDescription = selector.optString(contentDescriptionKey);
            JSONObject nodePathData = selector.optJSONObject(xpathKey);
            xpath = nodePathData != null ? new NodePath(nodePathData) : null;

            JSONObject listDescData = selector.optJSONObject(listDescKey);
            // The nested list selector is turned back into a string and parsed by this same
            // constructor, so selectors can nest to any depth.
            listDesc = listDescData != null ? new ElementSelector(listDescData.toString()) : null;
        } catch (Exception e) {
            // On malformed JSON the error is logged, and any field not yet assigned keeps its
            // default: null, with isTextField false.
            SdkLog.error("failed to parse : " + e.getMessage());
        }
    }

    public ElementSelector(String type, String text, Integer depth, Integer placeOrder, String testTag, String contentDescription, NodePath xpath, ElementSelector listDesc) {
        this.type = type;
        this.text = text;
        this.depth = depth;
        this.placeOrder = placeOrder;
        this.testTag = testTag;
        this.contentDescription = contentDescription;
        this.xpath = xpath;
        this.listDesc = listDesc;
        // The null check is needed here because this constructor takes type straight from the
        // caller.
        isTextField = type != null && type.contains("TextField");
    }

    public boolean isTextField() {
        return isTextField;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public Integer getDepth() {
        return depth;
    }

    public ElementSelector getListDesc() {
        return listDesc;
    }

    public Integer getPlaceOrder() {
        return placeOrder;
    }

    public String getTestTag() {
        return testTag;
    }

    public String getText() {
        // An empty text is reported as null, so callers need only one check.
        return !TextUtils.isEmpty(text)? text : null;
    }

    public String getType() {
        return type;
    }

    public NodePath getXpath() {
        return xpath;
    }

    public JSONObject toJson() {
        JSONObject serialized = new JSONObject();
        try {
            serialized.put(typeKey, type);
            // org.json's put with a null value removes the key, so null fields are left out of the
            // output.
            serialized.put(textKey, text);
            serialized.put(depthKey, depth);
            serialized.put(placeOrderKey, placeOrder);
            serialized.put(testTagKey, testTag);
            serialized.put(contentDescriptionKey, contentDescription);
            if (xpath != null) {
                serialized.put(xpathKey, xpath.toJson());
            }
            if (listDesc != null) {
                serialized.put(listDescKey, listDesc.toJson());
            }

        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        return serialized;
    }
}
