package abbi.io.abbisdk;

import android.util.Base64;

import app.promo.JsonCallback;

import java.nio.charset.Charset;

/**
 * The app key and secret given to init, and the host's listeners and the debug flag. Until
 * credentials are set the app key is "-1".
 */
public class SdkCredentials {

    /**
     * "-1" is the only value isInitialized treats as unset, and reset restores it. Passing "-1" to
     * setCredentials therefore leaves the SDK uninitialized.
     */
    public static volatile String appKey = "-1";
    public static volatile String appSecret;
    public static volatile boolean debugEnabled;
    public static volatile SdkFacade.CampaignListener loginListener;
    public static volatile JsonCallback callbackListener;

    /**
     * A pause shorter than this only resumes the session.
     */
    public static final long SESSION_TIMEOUT_SECONDS = 10;

    /**
     * Neither value is checked. A null key makes isInitialized true, because only the exact string
     * "-1" counts as unset.
     */
    public static void setCredentials(String key, String secret) {
        appKey = key;
        appSecret = secret;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isInitialized() {
        return !"-1".equals(appKey);
    }

    /**
     * "key:secret" in Base64, sent as the X-ABBI-KEY header.
     */
    public static String getEncodedCredentials() {
        String raw = appKey + ":" + (appSecret == null ? "" : appSecret);
        // NO_WRAP keeps the value on one line with no trailing newline, as a header value needs. A
        // null secret encodes as "key:".
        return Base64.encodeToString(raw.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static SdkFacade.CampaignListener getLoginListener() {
        return loginListener;
    }

    public static void setLoginListener(SdkFacade.CampaignListener listener) {
        loginListener = listener;
    }

    public static JsonCallback getCallbackListener() {
        return callbackListener;
    }

    public static void setCallbackListener(JsonCallback listener) {
        callbackListener = listener;
    }

    public static long getSessionTimeoutSeconds() {
        return SESSION_TIMEOUT_SECONDS;
    }

    /**
     * Step automation runs only in debug mode.
     */
    public static boolean isAutoRefreshEnabled() {
        return debugEnabled;
    }

    /**
     * The listeners are left as they are. Only the key, the secret and the debug flag return to
     * their defaults.
     */
    public static void reset() {
        appKey = "-1";
        appSecret = null;
        debugEnabled = false;
    }
}
