/*
 * Keeps one process-wide snapshot of device, app, user and session attributes and turns it into a
 * JSON payload through toJson. getInstance creates the snapshot lazily. The constructor registers
 * for configuration-change broadcasts, samples device state through initSessionData, and reads or
 * creates persisted identifiers through SdkDataManager. Any exception during construction is
 * logged, so a partly filled object can be returned. Permission, network, biometric, accessibility
 * and orientation values are kept as strings that the update methods refresh. identifyUser swaps
 * the user identity in place, and resetInstance rebuilds the whole snapshot, starting a new
 * session.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.promo.AppDefinition;
import app.promo.AttributeStore;
import app.promo.UiDefaults;
import app.promo.SdkDataManager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData implements BroadcastRegistry.BroadcastListener {

    /**
     * volatile, so the unlocked first read in getInstance sees a reference that was published
     * inside the lock.
     */
    public static volatile UserData instance;
    public static final Object instanceLock = new Object();


    public String locale;
    public String sessionId;
    public String userId;
    public String appUserId;
    public long userCreationTs;
    public String deviceModel;
    /**
     * These string defaults remain in place whenever the constructor stops early or a context is
     * unavailable. toJson then sends them as they are.
     */
    public String osVersion = "-1";
    public String appVersion = "NO VERSION";
    public String appName;
    public String bundleId;
    public String sdkVersion = "-1";
    /**
     * Flags are kept as the strings "true" and "false", not as booleans, and are sent that way in
     * toJson.
     */
    public String isNewUser = "false";
    public String pushEnabled = "false";
    public long startTimeMillis;
    /**
     * Accumulated by addPausedTime in seconds and subtracted from wall time in
     * getActiveDurationSeconds. identifyUser resets it to 0.
     */
    public long pausedSeconds = 0;
    /**
     * Set only by setCurrentSession, so it times the current AppDefinition rather than the whole
     * app session in startTimeMillis.
     */
    public long sessionStartMillis;
    public String orientation;
    public int screenState;
    public String timezone = "-1";
    public String sessionTag;
    public String networkType = "NA";
    public String cameraEnabled = "false";
    public String contactsEnabled = "false";
    public String locationEnabled = "false";
    public String installationId = "-1";
    public String wmSdkOrg = "";
    public AppDefinition currentSession;
    /**
     * getSessionData, getAttributeStore, getUserData and getAppData all return this same object.
     * identifyUser replaces it, so a reference taken earlier still points at the old store.
     */
    public AttributeStore sessionData = new AttributeStore();
    public String accessibilityState ="unknown";
    public  String biometricState = "not_supported";
    public String language;
    public String appSessionId;
    public String sessionCount;
    public String simulatedPowerMode;

    public UserData() {
        try {

            // Registering here makes later configuration changes reach onBroadcast, which
            // refreshes the orientation.
            BroadcastRegistry.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");

            // This runs before the new-user check because it sets startTimeMillis, which is
            // persisted below as the creation time. Without an application context,
            // startTimeMillis stays 0 and 0 is what gets stored.
            initSessionData();

            appUserId = SdkDataManager.getInstance().getUserIdentifier();

            Context context = SdkFacade.getApplication();
            // Falls back to the current activity when no application is registered. This context
            // is used only for the package version, name and label below.
            Context appContext = context != null ? context.getApplicationContext() : ActivityTracker.getInstance().getCurrentActivity();
            userId = SdkDataManager.getInstance().getDeviceKey();
            // A stored simulated device id takes precedence over the device key as userId.
            String deviceId = readSimulateDeviceId();

            if (deviceId != null) {
                userId = deviceId;
            }

            appSessionId = UUID.randomUUID().toString();
            SdkDataManager.getInstance().incrementSessionCounters();
            // A missing installation id marks a first run: the user is flagged as new, a random
            // installation id is created, and the start time is stored as the creation timestamp.
            if (SdkDataManager.getInstance().readUserValue("installation_id") == null) {
                isNewUser = "true";
                SdkDataManager.getInstance().putUserValue("installation_id", UUID.randomUUID().toString());
                SdkDataManager.getInstance().putUserValue("user_creation_ts", String.valueOf(startTimeMillis));
            }

            // Re-reading makes installationId reflect the persisted value, whether it was just
            // created or came from an earlier run.
            String iid = SdkDataManager.getInstance().readUserValue("installation_id");
            if (iid != null) installationId = iid;


            // parseLong throws if the stored timestamp is missing or not numeric. The outer catch
            // then skips all later steps, leaving sdkVersion, deviceModel, osVersion and the app
            // fields at their defaults.
            userCreationTs = Long.parseLong(SdkDataManager.getInstance().readUserValue("user_creation_ts"));
            sdkVersion = "2.18.0";

            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;


            if (appContext != null) {
                try {
                    PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (Exception e) {
                    // Any failure to read package info keeps the "NO VERSION" default.
                    appVersion = "NO VERSION";
                }
            }

            // Reading the simulation settings can also switch the SDK into debug mode, as a side
            // effect of readSimulatedPowerMode.
            simulatedPowerMode = readSimulatedPowerMode();


            if (appContext != null) {
                bundleId = appContext.getPackageName();
                appName = getAppLabel(appContext);
            }

            language = SdkDataManager.getInstance().readUserValue("language");
        } catch (Exception e) {
            // Fields assigned before the failure keep their values. The constructor itself does
            // not propagate an Exception.
            Logger.debug("ABUserData error. message: %s", e.getMessage());
        }
    }

    /**
     * Double-checked locking: the re-read inside the lock makes only the first caller construct
     * the instance, and the local temp avoids a second volatile read on the fast path.
     */
    public static UserData getInstance() {
        UserData temp = instance;
        if (temp == null) {
            synchronized (instanceLock) {
                temp = instance;
                if (temp == null) {
                    instance = temp = new UserData();
                }
            }
        }
        return temp;
    }

    /**
     * Builds a fresh instance at once. That produces a new sessionId, appSessionId and start time,
     * increments the session counters again, and registers the new object for broadcasts.
     * clearInstance only drops the reference, so the next getInstance call rebuilds it.
     */
    public static void resetInstance() {
        instance = null;
        getInstance();
    }

    public static void clearInstance() {
        instance = null;
    }

    public static void resetSession() {
        resetInstance();
    }

    public static void release() {
        clearInstance();
    }

    /**
     * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used. If
     * that is null, toString throws and the method returns null.
     */
    public static String getAppLabel(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * Does nothing while a simulated device id is stored, for an empty id, or for the current id.
     * Otherwise the new id becomes both appUserId and userId, the user is marked new, the creation
     * time and active-time clock restart, and the attributes are cleared. The existing
     * installation id is written back unchanged.
     */
    public void identifyUser(String newAppUserId) {
        if(TextUtils.isEmpty(readSimulateDeviceId()) && !TextUtils.isEmpty(newAppUserId) && !newAppUserId.equals(appUserId)){
            appUserId = newAppUserId;
            userId = newAppUserId;
            SdkDataManager.getInstance().setUserId(newAppUserId);
            isNewUser = "true";
            SdkDataManager.getInstance().putUserValue("installation_id", installationId);
            startTimeMillis = System.currentTimeMillis();
            pausedSeconds = 0;
            SdkDataManager.getInstance().putUserValue("user_creation_ts", String.valueOf(startTimeMillis));
            sessionData = new AttributeStore();
        }
    }


    public String getAppUserId() {
        return appUserId;
    }

    /**
     * Enrolled fingerprints give "enabled", and hardware without enrollment gives "disabled". With
     * no hardware, no manager or an error, the previous value stays, which starts as
     * "not_supported".
     */
    @SuppressLint("MissingPermission")
    public final void updateFingerprintState(Context appContext) {
        try {

            FingerprintManager fingerprintManager = (FingerprintManager) appContext.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {


                if (fingerprintManager.hasEnrolledFingerprints()) {

                    biometricState = "enabled";

                } else if (fingerprintManager.isHardwareDetected()) {

                    biometricState = "disabled";
                }
            }
        } catch (Exception e) {

            Logger.error("Failed to check fingerprint state " + e.getMessage());
        }

    }

    /**
     * Either the fingerprint or the biometric permission is enough. With neither, biometricState
     * is left untouched.
     */
    public final void checkFingerprintPermission(Context appContext) {

        boolean A_PERMISSION = ActivityProvider.hasPermission(appContext, Manifest.permission.USE_FINGERPRINT);
        if (A_PERMISSION || ActivityProvider.hasPermission(appContext, "android.permission.USE_BIOMETRIC")) {

            updateFingerprintState(appContext);

        }
    }

    public void setWmSdkOrg(String value){

        wmSdkOrg = value;
    }

    public void setSdkOrg(String value){
        setWmSdkOrg(value);
    }

    /**
     * Without ACCESS_NETWORK_STATE the network is never queried, so networkType keeps its "NA"
     * default or its earlier value.
     */
    public final void checkNetworkPermission(Context appContext) {

        boolean hasNetworkPermission = ActivityProvider.hasPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE);
        if (hasNetworkPermission) {

            updateNetworkState(appContext);

        }

    }

    public final void updateNetworkState(Context appContext) {


        try {

            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null){

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork != null) {

                    // Other network types leave the previous value untouched
                    if (activeNetwork.getType() == 1) {
                        networkType = "WIFI";
                    } else if (activeNetwork.getType() == 0) {
                        networkType = "3G";
                    }

                } else {

                    // Having a connectivity service but no active network means the device is
                    // offline.
                    networkType = "OFFLINE";
                }

            }

        } catch (Exception e) {

            // A failure resets the type to "NA", whereas a missing connectivity service leaves the
            // old value.
            networkType= "NA";

            Logger.error("Failed to Update Network State");
        }

    }

    /**
     * Maps the codes set by updateOrientation: "PRT_REG" gives portrait, and anything else,
     * including null before the first update, gives landscape.
     */
    public String getScreenOrientation() {
        if (orientation != null && orientation.equals("PRT_REG")) {
            return "portrait";
        } else {
            return "landscape";
        }

    }

    /**
     * Each field receives "approved", "not_approved" or "unknown" from checkPermissionState.
     */
    public final void updatePermissionStates(Context appContext) {
        cameraEnabled = checkPermissionState(appContext, Manifest.permission.CAMERA);
        contactsEnabled = checkPermissionState(appContext, Manifest.permission.READ_CONTACTS);
        locationEnabled = checkPermissionState(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /**
     * Only the configuration-change key triggers work, and any other key is only logged. A null
     * key throws in equals, and that exception is caught and logged.
     */
    @Override
    public void onBroadcast(String eventKey, Bundle data) {

        try {

            Logger.debug("onBroadcastEvent() called with key: %s", eventKey);

            if (eventKey.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                updateOrientation();
            }

        } catch (Exception e) {

            Logger.error(e.getMessage());
        }
    }

    /**
     * Result codes other than granted or denied, and any exception, map to "unknown".
     */
    public final String checkPermissionState(Context appContext, String permissionId) {
        try {
            int permissionResult = ContextCompat.checkSelfPermission(appContext, permissionId);
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                return "approved";
            } else if (permissionResult == PackageManager.PERMISSION_DENIED) {
                return "not_approved";
            } else {
                return "unknown";
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return "unknown";
        }
    }


    /**
     * "unknown" means the check failed, which is distinct from "false" for notifications turned
     * off.
     */
    public final String checkNotificationsEnabled(Context appContext) {
        try {
            boolean areEnabled = NotificationManagerCompat.from(appContext.getApplicationContext()).areNotificationsEnabled();
            return areEnabled ? "true" : "false";
        } catch (Exception e) {

            Logger.error("failed to check if notifications enabled or disabled " + e.getMessage());
            return "unknown";
        }

    }

    public String getTimezone() {
        return timezone;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Active time is wall time since startTimeMillis minus the sum passed to addPausedTime. The
     * difference is in seconds, as is pausedSeconds. For example, 10,000 ms elapsed and
     * pausedSeconds of 2 gives 10.0 - 2 = 8.0. Returns 0 before initSessionData has set
     * a start time.
     */
    public double getActiveDurationSeconds() {
        if (startTimeMillis > 0) {
            long diff = (System.currentTimeMillis() - startTimeMillis);
            double sessionTimeSeconds = diff / 1000.0;
            return sessionTimeSeconds - pausedSeconds;

        } else {
            return 0;
        }
    }

    /**
     * Measures from the last setCurrentSession call without subtracting pauses. For example, 2,500
     * ms elapsed gives 2.5. Returns 0.0 before any session is set.
     */
    public double getSessionDurationSeconds() {
        if (sessionStartMillis > 0) {
            final long diff = (System.currentTimeMillis() - sessionStartMillis);
            return ((double) diff / 1000.0);
        }
        return 0.0;
    }

    /**
     * Does nothing without an application context, which leaves startTimeMillis at 0 so
     * getActiveDurationSeconds returns 0. Otherwise it starts a new sessionId and clock and
     * refreshes every sampled device state.
     */
    public void initSessionData() {
        Context context = SdkFacade.getApplication();
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return;

        startTimeMillis = System.currentTimeMillis();
        sessionId = UUID.randomUUID().toString();
        screenState = 0;
        locale = Locale.getDefault().toString();
        checkNetworkPermission(appContext);
        checkFingerprintPermission(appContext);
        pushEnabled = checkNotificationsEnabled(appContext);
        timezone = TimeZone.getDefault().getID();
        updateOrientation();
        updatePermissionStates(appContext);
        updateAccessibilityState(appContext);
    }

    /**
     * True only when a current session exists and that session has a track-activity callback.
     */
    public boolean hasActiveSession() {
        return currentSession != null && currentSession.hasTrackActivityCallback();
    }

    /**
     * Null values such as appName are left out, because org.json's put removes the key when the
     * value is null. If a put throws, the keys already added are still returned.
     */
    public JSONObject toJson() {
        JSONObject userData = new JSONObject();
        try {
            userData.put("uid", userId);
            userData.put("system_name", "Android");
            userData.put("osid", osVersion);
            userData.put("did", deviceModel);
            userData.put("appvid", appVersion);
            userData.put("appn", appName);
            userData.put("dorien", orientation);
            userData.put("locale", locale);
            userData.put("sdk_ver", sdkVersion);
            userData.put("session_id", sessionId);
            userData.put("app_session_id",appSessionId);
            userData.put("is_new_user", isNewUser);
            userData.put("is_push_enabled", pushEnabled);
            // user_creation_ts and session_duration are sent as strings, while client_ts is a
            // numeric epoch value in milliseconds that does not depend on the UTC calendar zone.
            userData.put("user_creation_ts", userCreationTs + "");
            userData.put("api_ver", UiDefaults.sdkVersion);
            userData.put("session_duration", String.valueOf(getActiveDurationSeconds()));
            userData.put("network", networkType);
            userData.put("timezone", timezone);
            userData.put("bundle_id", bundleId);
            userData.put("client_ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
            userData.put("is_camera_enabled", cameraEnabled);
            userData.put("is_contacts_enabled", contactsEnabled);
            userData.put("is_location_enabled", locationEnabled);
            userData.put("installation_id", installationId);
            userData.put("wmSDKOrg", wmSdkOrg);
            userData.put("is_biometric_enabled", biometricState);

            if (!TextUtils.isEmpty(language)) {
                userData.put("language", language);
            }
            // app_user_id is omitted when it is empty or starts with "default_".
            if(!TextUtils.isEmpty(appUserId) && !appUserId.startsWith("default_")){
                userData.put("app_user_id", appUserId);
            }

        } catch (Exception e) {
            Logger.debug("parsing error. message: %s", e.getMessage());

        }
        return userData;
    }

    /**
     * Every non-portrait configuration, including undefined, is coded "LSL". Without an
     * application context the previous value stays.
     */
    public void updateOrientation() {

        Context context = SdkFacade.getApplication();
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return;
        int currentOrientation = appContext.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "PRT_REG";
        } else {
            orientation = "LSL";
        }

    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Restarts the clock read by getSessionDurationSeconds, even when the session passed in is
     * null.
     */
    public void setCurrentSession(AppDefinition currentSession) {
        sessionStartMillis = System.currentTimeMillis();
        this.currentSession = currentSession;
    }

    public AppDefinition getCurrentSession() {
        return currentSession;
    }

    public String getNetworkType() {
        return networkType;
    }

    public AttributeStore getSessionData() {
        return sessionData;
    }

    public AttributeStore getAttributeStore() {
        return sessionData;
    }

    public AttributeStore getUserData() {
        return sessionData;
    }

    public void setSessionCount(String newSessionCount) {
        try {
            sessionCount = newSessionCount;
            Logger.info("Current session count: " + sessionCount + ", Current session ID: " + sessionId);
        }catch (Exception e){
            Logger.error("failed to set Session counter " + e.getMessage());
        }


    }

    public int getScreenState() {
        return screenState;
    }

    public void setScreenState(int screenState) {
        this.screenState = screenState;
    }

    /**
     * Seconds are summed exactly as given, and the total reduces getActiveDurationSeconds one for
     * one.
     */
    public void addPausedTime(long seconds) {
        pausedSeconds += seconds;
    }

    public String getCameraEnabled() {
        return cameraEnabled;
    }

    public String getContactsEnabled() {
        return contactsEnabled;
    }

    public String getLocationEnabled() {
        return locationEnabled;
    }

    public String getLocale() {
        return locale;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Re-queries the accessibility services on each call when an application context exists.
     * Otherwise it returns the last stored state.
     */
    public String getAccessibilityState(){

        Context context = SdkFacade.getApplication();

        if (context != null) {

            Context appContext = context.getApplicationContext();

            if (appContext != null) {

                updateAccessibilityState(appContext);

            }

        }

        return accessibilityState ;
    }

    /**
     * The state is "enabled" as soon as any enabled service id contains either service name, and
     * "disabled" when none does. Any exception, including one from a null manager, gives
     * "unknown".
     */
    public final void updateAccessibilityState(Context appContext) {

        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

            for (AccessibilityServiceInfo serviceInfo : accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                if (serviceInfo.getId().contains("TalkBackService") || serviceInfo.getId().contains("SelectToSpeakService")) {
                    accessibilityState = "enabled";
                    return;
                }
            }

            accessibilityState = "disabled";


        } catch (Exception e) {
            Logger.error("failed to check if accessibility is on");
            accessibilityState = "unknown";

        }

    }

    public String getPushEnabled() {
        return pushEnabled;
    }


    public String getBiometricState() {

        return biometricState;
    }

    public void setSessionTag(String tag) {
        sessionTag = tag;
    }

    public String getSessionTag() {
       return sessionTag;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSessionCount() {

        return sessionCount;
    }

    /**
     * Turns comma-separated numeric ids into a JSON object with promotion_ids from promotions,
     * action_ids from goals, and mode "simulate", then Base64-encodes its UTF-8 bytes without line
     * breaks. For example, "5,7" and "" give promotion_ids [5,7] and empty action_ids. An entry
     * that does not parse as a Long, such as " 7" with a space, makes the method return null.
     */
    public final String buildSimulatedPowerMode(String promotions, String goals) {
        try {
            JSONObject json = new JSONObject();

            JSONArray a1 = new JSONArray();
            Long[] p = null;
            if(!TextUtils.isEmpty(promotions)){
                String[] promoStrings = promotions.split(",");
                p = new Long[promoStrings.length];
                for (int i = 0; i < promoStrings.length; i++) {
                    p[i] = Long.valueOf(promoStrings[i]);
                    a1.put(p[i]);
                }
            }

            JSONArray a2 = new JSONArray();
            Long [] g = null;
            if(!TextUtils.isEmpty(goals)){
                String[] goalStrings = goals.split(",");
                g = new Long[goalStrings.length];

                for (int i = 0; i < goalStrings.length; i++) {
                    g[i] = Long.valueOf(goalStrings[i]);
                    a2.put(g[i]);
                }
            }

            json.put("action_ids", a2);
            json.put("promotion_ids", a1);
            json.put("mode", "simulate");


            String result = json.toString();
            try {
                // On UnsupportedEncodingException the unencoded JSON string is returned instead.
                result = Base64.encodeToString(result.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.printIfEnabled(e);
            }

            return result;

        }catch (Exception e){

            Logger.debug("parsing error. message: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Acts only when at least one setting is stored, and treats the missing one as an empty list.
     * A successful build also calls AbbiSdk.setDebugMode.
     */
    public final String readSimulatedPowerMode(){

        String promotions = SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_PROMOTIONS");
        String goals = SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_GOALS_IDS");

        if(promotions != null || goals != null){
            String simulatedPowerMode = buildSimulatedPowerMode(promotions != null ? promotions : "",goals != null ? goals : "");

            if (simulatedPowerMode != null) {
                Logger.info("====================== SIMULATE  MODE power mode ====================");
                AbbiSdk.setDebugMode(1739);
            }

            return simulatedPowerMode;

        }
        return null;
    }

    /**
     * Returns null on failure as well as when no value is stored.
     */
    public final String readSimulateDeviceId() {

        try {
            return SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_DEVICE_ID");

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return null;
    }


    public String getSimulatedPowerMode(){

        return simulatedPowerMode;
    }

    public AttributeStore getAppData() {
        return sessionData;
    }

    /**
     * These alias getters delegate to the primary getters. getDeviceId returns the model string,
     * the same value toJson sends as "did".
     */
    public String getDeviceId() {
        return getDeviceModel();
    }

    public String getOsId() {
        return getOsVersion();
    }

    public String getAppVersionId() {
        return getAppVersion();
    }

    public String getSessionsCount() {
        return getSessionCount();
    }

    public double getSessionDuration() {
        return getSessionDurationSeconds();
    }

    public String getDeviceOrientation() {
        return getScreenOrientation();
    }

    public String getAccessibility() {
        return getAccessibilityState();
    }

    public String getBiometricEnabled() {
        return getBiometricState();
    }
}
