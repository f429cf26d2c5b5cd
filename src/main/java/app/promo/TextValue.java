/*
 * AlignmentValue that carries a plain text string.
 */
package app.promo;

public class TextValue extends AlignmentValue {
    public String text;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
