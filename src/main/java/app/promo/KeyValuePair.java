/*
 * Holds a string key and value, turning null constructor inputs into empty strings; the key is
 * fixed, but setValue may later store null.
 */
package app.promo;

public class KeyValuePair {
    public final String key;
    public String value;
    public int uid;

    public KeyValuePair(String key, String value) {
        this.key = key == null ? "" : key;
        this.value = value == null ? "" : value;
    }

    public String getKey() {
        return this.key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() { return this.value; }
}
