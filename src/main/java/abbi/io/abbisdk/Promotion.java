/*
 * Model of one promotion: id, name, modification timestamp, element description and optional
 * screen rules. It can be built from server JSON, copied from another promotion, or assembled from
 * parts. toJson writes the data as a JSON string under "data" and the rules as an object under
 * "fe_flags", the same shape the JSON constructor reads.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class Promotion {
    public ScreenRules flags;
    public String id, name;
    public WMElementDescription data;
    public long modificationTs;

    public Promotion() {
    }

    public Promotion(WMElementDescription data, ScreenRules rules) {
        super();
        this.data = data;
        this.flags = rules;
    }

    public Promotion(Promotion p) {
        super();
        // Copying with no data passes null to the WMElementDescription copy constructor.
        this.data = new WMElementDescription(p.getData());
        this.name = p.getName();
        this.id = p.getId();
        this.flags = p.getFlags() != null ? new ScreenRules(p.getFlags()) : null;
    }

    /**
     * "data" holds JSON encoded as a string, so it is parsed a second time. An absent or empty
     * value leaves data null, and a missing "fe_flags" object leaves flags null. Any exception is
     * logged, and the constructor returns with whatever fields were set before it.
     */
    public Promotion(JSONObject promotionJson) {
        try {
            String dataString = promotionJson.optString("data");
            JSONObject flagsJson = promotionJson.optJSONObject("fe_flags");
            this.name = promotionJson.optString("name");
            this.id = promotionJson.optString("id");
            // modification_ts defaults to 0 when the key is absent.
            this.modificationTs = promotionJson.optLong("modification_ts", 0);

            data = TextUtils.isEmpty(dataString) ? null : new WMElementDescription(new JSONObject(dataString));
            this.flags = flagsJson == null ? null : new ScreenRules(flagsJson);

            // The web rule from the flags is passed to the element description only when data,
            // flags and the rule all exist.
            if (data != null && flags != null && flags.getWebRule() != null) {
                data.setWebElemListener(flags.getWebRule());
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public WMElementDescription getData() {
        return data;
    }

    /**
     * getDescription, getStep and getStepInfo all return the same data object as getData.
     */
    public WMElementDescription getDescription() {
        return data;
    }

    public WMElementDescription getStep() {
        return data;
    }

    public WMElementDescription getStepInfo() {
        return data;
    }

    public void setData(WMElementDescription data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Fills only an id or name that is null or empty and keeps values already present; optString
     * returns "" when the cached JSON lacks the key.
     */
    public void fillMissingFields(JSONObject cachedCampaignJson) {
        if (TextUtils.isEmpty(this.id)) {
            this.id = cachedCampaignJson.optString("id");
        }

        if (TextUtils.isEmpty(this.name)) {
            this.name = cachedCampaignJson.optString("name");
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ScreenRules getSettings() {
        return getFlags();
    }

    public ScreenRules getFlags() {
        return flags;
    }

    public long getModificationTs() {
        return modificationTs;
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();

        try {
            root.put("id", id);
            root.put("name", name);

            // Data is left out when it or its JSON form is null. Exceptions from put are
            // swallowed, so a partly filled object can be returned.
            if (this.data != null && data.toJson() != null) {
                root.put("data", this.data.toJson().toString());
            }

            if (this.flags != null) {
                JSONObject rulesJson = this.flags.toJson();
                root.put("fe_flags", rulesJson);
            }

        } catch (Exception e) {
        }

        return root;
    }
}
