/*
 * Holds a url, a timestamp and a step counter for one item; index and size stay at -1 unless the
 * two-argument constructor sets them.
 */
package app.promo;

public class PromotionState {

    public String url;
    public long timestamp;
    public int position;
    public int index = -1;
    public int size = -1;

    public PromotionState() {
    }

    public PromotionState(int pos, int s) {
        index = pos;
        size = s;
    }

    public String getUrl() {
        return url;
    }

    public void setTimestamp(long timeMillis) {
        timestamp = timeMillis;
    }

    public void setUrl(String key) {
        url = key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public void advance() {
        ++position;
    }

    /**
     * True once position reaches size - 1 (with size 3, after two advance calls), or when url is
     * either of two fixed URLs; with the default size of -1 it is always true.
     */
    public boolean shouldSkip() {
        return position >= size - 1 || (url != null && (url.equals("abbi://never") || url.equals("abbi://maybe")));
    }

}
