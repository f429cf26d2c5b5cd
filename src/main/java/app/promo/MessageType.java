/*
 * Lists message kinds, each tied to the string held in value, and gives some of them a
 * human-readable label.
 */
package app.promo;

public enum MessageType {
    PROMOTION("PROMOTION_BUILDER"),
    WALKTHROUGH("WALKTHROUGH"),
    SWT("SWT"),
    SPLIT("SWT_SPLIT"),
    PENDING("SWT_PENDING"),
    SURVEY("SURVEY"),
    LAUNCHER("LAUNCHER"),
    NATIVE_SURVEY("NATIVE_SURVEY"),
    WAIT_FOR("WAIT_FOR"),
    DATA("WM_DATA"),
    CONNECTED("SWT_CONNECTED"),
    SWT_ACTION("SWT_ACTION"),
    NATIVE_RATE_US("NATIVE_RATE_US");

    public final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getTypeName() {
        return getValue();
    }

    public String getDisplayName() {
        return displayName();
    }

    /**
     * Builds a new array in declaration order on every call, with the same content as values().
     */
    public static MessageType[] all() {
        return new MessageType[]{PROMOTION, WALKTHROUGH, SWT, SPLIT, PENDING, SURVEY, LAUNCHER, NATIVE_SURVEY, WAIT_FOR, DATA, CONNECTED, SWT_ACTION, NATIVE_RATE_US};
    }

    /**
     * Switches on value, not on the constant. SURVEY and NATIVE_SURVEY both give "Survey", and
     * NATIVE_RATE_US returns its own string. SPLIT, PENDING, WAIT_FOR, DATA, CONNECTED and
     * SWT_ACTION get the empty string.
     */
    public String displayName() {
        String str = this.value;
        switch (str) {
            case "SURVEY":
            case "NATIVE_SURVEY":
                return "Survey";
            case "LAUNCHER":
                return "Launcher";
            case "WALKTHROUGH":
                return "Walk-Thru";
            case "SWT":
                return "Smart Walk-Thru";
            case "PROMOTION_BUILDER":
                return "ShoutOut";
            case "NATIVE_RATE_US":
                return "NATIVE_RATE_US";
            default:
                return "";
        }
    }
}
