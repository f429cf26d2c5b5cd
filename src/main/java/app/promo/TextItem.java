/*
 * Holds one text entry with a fixed key and enabled flag, plus a label, text and rank that can
 * change. A null key or text becomes "" at construction, while the label may stay null and rank
 * starts at 0.
 */
package app.promo;

public class TextItem {
    public String label;
    public final String key;
    public String text;
    public final boolean enabled;
    public int rank;

    public TextItem(String _key, String _text, String _label, boolean isEnabled) {
        key = _key == null ? "" : _key;
        text = _text == null ? "" : _text;
        label = _label;
        enabled = isEnabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String newLabel) {
        this.label = newLabel;
    }

    public String getKey() {
        return key;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
