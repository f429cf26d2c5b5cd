/*
 * Value holder for a keyed promo entry; the constructor turns a null key, label or value into an
 * empty string and a null version into "-1".
 */
package app.promo;

public class PromoItem {
    public final String key;
    public int position;
    public String version;
    public String label;
    public String value;

    public PromoItem(String key, String version, String label, String value) {
        this.key = key == null ? "" : key;
        this.version = version == null ? "-1" : version;
        this.label = label == null ? "" : label;
        this.value = value == null ? "" : value;
    }

    /**
     * Unlike the constructor, the setters store null as given, so getters can return null after a
     * set.
     */
    public void setVersion(String version) {
        this.version = version;
    }
    public String getLabel() {
        return label;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getKey() {
        return key;
    }
    public String getVersion() {
        return version;
    }
}
