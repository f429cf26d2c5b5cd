/*
 * Holds the signed-in user's session: token, account, roles, locale, device id and the app urls
 * from the login response. updateFromJson reads a response into these fields, passes the token to
 * ApiClient and stores the whole response in ConfigCache under a fixed key; loadToken reads it
 * back and clearToken removes it. Permission checks derive from the parsed roles, and many methods
 * return another field under a second name.
 */
package app.promo;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.ApiClient;
import abbi.io.abbisdk.SdkCredentials;
import abbi.io.abbisdk.SdkLog;

public class UserSession {
    public String accountId;
    public String token;
    public long loginTime;
    public long fetchedAt;
    public ArrayList<Role> roles;
    public String locale;
    public boolean debugMode;
    public String deviceId;
    public String captureUrl;
    public String appId;
    public String appUrl;
    public String integrationUrl;
    public boolean cautionAcknowledged;

    public UserSession() {
        // Roles start empty, and the permission checks treat an empty list as full access.
        this.roles = new ArrayList<>();
        this.debugMode = false;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setDebugMode(boolean isDebug) {
        this.debugMode = isDebug;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getCaptureUrl() {
        return captureUrl;
    }

    public String getIntegrationUrl() {
        // Returns an empty string rather than null when no integration url was received.
        return integrationUrl != null ? integrationUrl : "";
    }

    public String getLocale() {
        return locale;
    }

    public JSONObject loadToken() {
        try {
            return ConfigCache.getInstance().getJson("POWER_MODE_TOKEN");
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
            return null;
        }
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        if (deviceId == null) {
            // Filled lazily from the encoded credentials on the first request and kept afterwards.
            deviceId = SdkCredentials.getEncodedCredentials();
        }
        return deviceId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public final ArrayList<Role> parseRoles(JSONArray roleArray) {
        ArrayList<Role> roles = new ArrayList<>();
        if (roleArray != null) {
            try{
                for(int i=0; i< roleArray.length(); i++) {
                    // A non-string entry, JSON null included, fails this cast. The catch then ends
                    // the loop, so only the roles parsed before that entry are returned.
                    String roleVal = (String) roleArray.get(i);
                    Role role;
                    switch (roleVal) {
                        case "admin": role = Role.ADMIN; break;
                        case "publisher": role = Role.PUBLISHER; break;
                        case "contentEditor": role = Role.CONTENT_EDITOR; break;
                        // Unrecognized names become UNKNOWN; for example, ["admin","viewer"] gives
                        // [ADMIN, UNKNOWN].
                        default: role = Role.UNKNOWN; break;
                    }
                    roles.add(role);
                }

            }catch (Exception e) {
                SdkLog.error("failed to parse role "+e.getMessage());
            }
        }
        return roles;
    }

    public enum Role {
        ADMIN("admin"),
        PUBLISHER("publisher"),
        CONTENT_EDITOR("contentEditor"),
        UNKNOWN("unknown");

        public final String value;

        Role(String v) {
            this.value = v;
        }

        public static Role[] allRoles() {
            return new Role[]{ADMIN, PUBLISHER, CONTENT_EDITOR, UNKNOWN};
        }
    }

    public boolean canEditContent() {
        // An empty role list grants editing; otherwise CONTENT_EDITOR must be present, so
        // ["admin"] alone gives false.
        return this.roles.size() == 0 || this.roles.contains(Role.CONTENT_EDITOR);
    }

    public boolean canPublish() {
        // Unless the list is empty, both CONTENT_EDITOR and PUBLISHER are required: ["publisher"]
        // gives false, while ["contentEditor","publisher"] gives true.
        return this.roles.size() == 0 || (this.roles.contains(Role.CONTENT_EDITOR) && this.roles.contains(Role.PUBLISHER));
    }

    public void clearToken() {
        try {
            ConfigCache.getInstance().remove("POWER_MODE_TOKEN");
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    public void updateFromJson(JSONObject response) {
        try {
            // optString gives an empty string when the token is missing, and that empty value is
            // still set on ApiClient.
            String t = response.optString("token");
            this.token = t;
            ApiClient.setAppKey(t);
            JSONObject user = response.optJSONObject("user");
            if (user != null) {
                this.accountId = user.optString("account_id");
                JSONArray _rolesArray = user.optJSONArray("role");
                // Roles are replaced only when the response has a role array; otherwise the
                // previous roles stay.
                if (_rolesArray != null) {
                    this.roles = parseRoles(_rolesArray);
                }
                JSONObject sdk = user.optJSONObject("sdk");
                if (sdk != null) {
                    this.captureUrl = sdk.optString("capture_url");
                    this.appId = sdk.optString("app_id");
                    // The null fallbacks keep these two null when absent, while captureUrl and
                    // appId become empty strings.
                    this.appUrl = sdk.optString("app_url", null);
                    this.integrationUrl = sdk.optString("integration_url", null);
                }
            }
            this.loginTime = response.optLong("login_time");
            // Records the local time of this update, separately from the server's login_time.
            this.fetchedAt = System.currentTimeMillis();
            // The whole response is stored, not only the token, so loadToken returns the full JSON
            // object.
            saveToStorage(response);
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    public final void saveToStorage(JSONObject tokenObj) {
        try {
            String value = tokenObj.toString();
            if (!TextUtils.isEmpty(value)) {
                ConfigCache.getInstance().store("POWER_MODE_TOKEN", value);
            }
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    public JSONObject getSessionInfo() {
        return loadToken();
    }

    public void clear() {
        // Only the stored response is removed; the in-memory fields keep their values.
        clearToken();
    }

    public void clearConfiguration() {
        clearToken();
    }

    public void cacheConfiguration(JSONObject response) {
        updateFromJson(response);
    }

    public String getAuthToken() {
        return getToken();
    }

    public String getBaseUrl() {
        // Returns appId, as getDfa and getAppKey also do, while getTestDfa returns the token.
        return getAppId();
    }

    public String getDfa() {
        return getAppId();
    }

    public String getTestDfa() {
        return getToken();
    }

    public String getAppKey() {
        return getAppId();
    }

    public String getAppUrlTemplate() {
        return getAppUrl();
    }

    public boolean canEdit() {
        return canEditContent();
    }

    public boolean isEditAllowed() {
        return canEditContent();
    }

    public boolean isEditRestricted() {
        return !canPublish();
    }

    public boolean isCautionAcknowledged() {
        return cautionAcknowledged;
    }

    public void setCautionAcknowledged(boolean acknowledged) {
        this.cautionAcknowledged = acknowledged;
    }

    public boolean isEditMode() {
        return canEditContent();
    }
}
