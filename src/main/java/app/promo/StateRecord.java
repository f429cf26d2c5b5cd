/*
 * A serializable state name with a timestamp that round-trips through JSON under the keys "state"
 * and "time"; readJson overwrites both fields and toJson writes them back.
 */
package app.promo;

import java.io.Serializable;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class StateRecord implements Serializable {

    public String state;
    public Long time;

    public StateRecord() {
    }

    public String getState() {
        return state;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void readJson(JSONObject obj) {
        try {
            this.state = obj.optString("state");
            // optLong yields 0 when "time" is missing, so a record read from JSON never has a null
            // time.
            this.time = obj.optLong("time");
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
    }

    public Long getTime() {
        return time;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", state);
            // A null state or time is not written, because JSONObject.put with null removes the
            // key.
            jsonObject.put("time", time);
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
        return jsonObject;
    }
}
