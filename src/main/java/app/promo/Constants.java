/*
 * Holds shared literals: the default step CTA URI, the action names that mark swipe and input
 * steps, highlight sizing defaults and class names resolved by reflection.
 */
package app.promo;

public final class Constants {

    public static final String FULL_STEP_DATA_URI = "abbi://wt/step";

    public static final String STEP_SWIPE = "swipe";
    public static final String STEP_INPUT = "input";

    public static final int DEFAULT_HIGHLIGHT_PADDING_DP = 8;
    public static final int DEFAULT_HIGHLIGHT_RADIUS_DP = 40;
    /**
     * HighlightOverlay divides the shorter view side by this to get its corner radius.
     */
    public static final int DEFAULT_RADIUS_RATIO = 20;

    public static final String REST_CLIENT_MANAGER_CLASS = "com.salesforce.androidsdk.app.SalesforceSDKManager";
    public static final String API_VERSION_STRINGS_CLASS = "com.salesforce.androidsdk.rest.ApiVersionStrings";
    public static final String REST_REQUEST_CLASS = "com.salesforce.androidsdk.rest.RestRequest";
    public static final String USER_ACCOUNT_MANAGER_CLASS = "com.salesforce.androidsdk.accounts.UserAccountManager";
}
