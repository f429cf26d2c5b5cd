/*
 * Defines two trigger kinds with integer codes -1 and 1. getTypeName names only STATIC, so
 * TRIGGER_API reports Unknown.
 */
package app.promo;

public enum TriggerType {

    TRIGGER_API(-1),
    STATIC(1);

    public final int value;

    TriggerType(int campVal) {
        value = campVal;
    }

    public static TriggerType[] allValues() {
        return new TriggerType[]{TRIGGER_API, STATIC};
    }

    public int getValue() {
        return this.value;
    }

    public String getTypeName() {
        if (this.value == STATIC.value) {
            return "Static";
        }
        return "Unknown";
    }
}
