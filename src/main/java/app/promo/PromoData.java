/*
 * Mutable holder for one promo record: key, value and label strings plus a long timestamp, exposed
 * both as public fields and through matching getters and setters.
 */
package app.promo;

public class PromoData {

    /**
     * Stored as given by setTimestamp; no unit or clock is applied here.
     */
    public long timestamp;

    public String key;
    public String value;
    public String label;

    public String getKey() {
        return key;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
