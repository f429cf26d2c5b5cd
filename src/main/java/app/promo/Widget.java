/*
 * Parses a widget JSON object into public fields and can write them back. toJson starts from a
 * copy of the original JSON and puts every field over it, and the copy constructor rebuilds a
 * widget from that output. campaignId and parentId are not part of the JSON, so they are carried
 * over separately, and init clears them again.
 */
package app.promo;

import java.util.List;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

/**
 * One element of a campaign screen (text, image, button, rect, url, input, group...), read from its
 * widget JSON. scope is the id of the promotion or screen the widget belongs to.
 */
public class Widget {
    public String id;
    public String type;
    public String name;
    public String text;
    public String value;
    public String url;
    public String imageUrl;
    public String cta;
    public long ctaId;
    public long actionId;
    public String urlPattern;
    public String translationKey;
    public int canvasId;
    public boolean visible;
    public JSONObject json;
    public JSONObject data;
    public JSONObject style;
    public JSONObject properties;
    public JSONObject richText;
    public String promotionId;
    public String campaignId;
    public String parentId;
    public String screenName;

    /**
     * The parameter named data is the whole widget object, while this.data holds its nested "data"
     * object. A null argument passes the first assignment and then throws inside the try, which is
     * logged, leaving every other field at its Java default, so visible is false.
     */
    public Widget(JSONObject data, String scope) {
        try {
            this.json = data;
            this.data = data.optJSONObject("data");
            this.id = data.optString("id");
            this.type = data.optString("type");
            this.name = data.optString("name");
            // optString without a fallback gives an empty string for missing keys, while
            // urlPattern, translationKey and sessionName below fall back to null.
            this.text = data.optString("text");
            this.value = data.optString("value");
            this.url = data.optString("url");
            this.imageUrl = data.optString("imageUrl");
            this.cta = data.optString("cta");
            this.ctaId = data.optLong("ctaId");
            this.actionId = data.optLong("actionId");
            this.urlPattern = data.optString("urlPattern", null);
            this.translationKey = data.optString("translationKey", null);
            this.canvasId = data.optInt("canvasId");
            this.visible = data.optBoolean("visible", true);
            this.style = data.optJSONObject("style");
            this.properties = data.optJSONObject("properties");
            this.richText = data.optJSONObject("richText");
            this.screenName = data.optString("sessionName", null);
            // scope is stored as promotionId; campaignId and parentId stay null until they are
            // set.
            this.promotionId = scope;
        } catch (Exception e) {
            SdkLog.error("Can't parse widget - " + e.getMessage());
        }
    }

    public Widget(Widget widget) {
        // toJson carries no campaignId or parentId, so they are copied after the JSON round trip.
        this(widget.toJson(), widget.getPromotionId());
        this.campaignId = widget.campaignId;
        this.parentId = widget.parentId;
        this.screenName = widget.screenName;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.json != null) {
                // Reparsing the stored JSON's text gives a new object, so keys with no field here
                // survive and the stored json is not changed by the puts below.
                json = new JSONObject(this.json.toString());
            }
            json.put("id", id);
            json.put("type", type);
            json.put("name", name);
            json.put("text", text);
            json.put("value", value);
            json.put("url", url);
            json.put("imageUrl", imageUrl);
            json.put("cta", cta);
            json.put("ctaId", ctaId);
            json.put("actionId", actionId);
            // With org.json, putting a null value removes the key, so a null urlPattern,
            // translationKey or screenName leaves no entry, and parsing the result reads them back
            // as null.
            json.put("urlPattern", urlPattern);
            json.put("translationKey", translationKey);
            json.put("canvasId", canvasId);
            json.put("visible", visible);
            // style, properties, richText and data are put as the same objects, so a widget copied
            // from this output shares them with the original.
            json.put("style", style);
            json.put("properties", properties);
            json.put("richText", richText);
            json.put("data", data);
            json.put("sessionName", screenName);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /**
     * The key the tooltip text is translated under.
     */
    public String getTextData() {
        return translationKey;
    }

    /**
     * The text shown when no translation is found.
     */
    public String getDefaultText() {
        return text;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Object, so that input widgets can hold their answer under the same getter.
     */
    public Object getValue() {
        return value;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public JSONObject getStyle() {
        return style;
    }

    /**
     * getStyle, getStyleData and getStyleJson all return the same style object.
     */
    public JSONObject getStyleData() {
        return style;
    }

    public JSONObject getStyleJson() {
        return style;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject getRichText() {
        return richText;
    }

    /**
     * A plain widget always returns null here rather than an empty list.
     */
    public List<Widget> getChildren() {
        return null;
    }

    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    public long getActionId() {
        return actionId;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public int getCanvasId() {
        return canvasId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Clears the state set while the widget was shown (campaign, parent and screen), so a copied
     * widget starts as its JSON describes it.
     */
    public void init() {
        this.campaignId = null;
        this.parentId = null;
        // The screen name comes back from the stored JSON, so a value given to setScreenName is
        // dropped, and it is null when the JSON has no sessionName.
        this.screenName = json != null ? json.optString("sessionName", null) : null;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Returns the screenName field, which is what the JSON calls sessionName.
     */
    public String getSessionName() {
        return screenName;
    }
}
