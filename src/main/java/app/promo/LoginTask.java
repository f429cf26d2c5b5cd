package app.promo;

/**
 * A row of the `WMTranslation` table: one translated value per context id and key.
 */
public class LoginTask {
    public final String contextId;
    public final String key;
    public final String value;

    /**
     * All fields are final, so a row cannot change once it is built. Any of them may be null.
     */
    public LoginTask(String contextId, String key, String value) {
        this.contextId = contextId;
        this.key = key;
        this.value = value;
    }

    public String getContextId() {
        return contextId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
