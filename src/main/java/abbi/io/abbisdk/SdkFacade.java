/*
 * Static public entry points that forward each call to SdkCore, plus the callback interfaces the
 * host app implements. The target's name often differs from the entry point's own, so check it
 * before changing behaviour: setTag forwards to triggerCampaign, stop to dismissCampaign and flush
 * to stopSdk.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

import app.promo.JsonCallback;
import event.CampaignEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SdkFacade {

    /**
     * Registered through setBridge; methods given a ResultCallback return their answer through it.
     */
    public interface BridgeHandler {
        void onLog(String message);

        void onSinkReady(AttributeSink sink);

        void onMetricsChanged(int first, int second);

        void onRangeRequest(int start, int end, ResultCallback callback);

        void onJsonCallback(JSONObject json, ResultCallback callback);

        void onJsonRequest(JSONObject json, ResultCallback callback);

        void onJsonEvent(JSONObject json);

        void onJsonQuery(JSONObject json, ResultCallback callback);
    }

    /**
     * Callback for campaign events of the SDK
     */
    public interface CampaignListener {

        /**
         * Called when a campaign was shown
         *
         * @param event - A {@link CampaignEvent} object with the information about the current campaign
         */
        void onCampaignShown(CampaignEvent event);

        /**
         * Receives the current event, one permission name, the array of permissions and an
         * SdkMarker.
         */
        void onPermissionRequested(CampaignEvent event, String permission, String[] permissions, SdkMarker marker);

        /**
         * Called when a campaign was dismissed
         *
         * @param event - A {@link CampaignEvent} object with the information about the current campaign
         */
        void onCampaignDismissed(CampaignEvent event);
    }

    /**
     * Forwards the key and value to SdkCore.triggerCampaign.
     */
    public static void setTag(String key, String value) {
        SdkCore.triggerCampaign(key, value);
    }

    public static void stop() {
        SdkCore.dismissCampaign();
    }

    /**
     * Forwards to SdkCore.clearPrivateAttributes.
     */
    public static void start() {
        SdkCore.clearPrivateAttributes();
    }

    public static Application getApplication() {
        return SdkCore.getOrCreateApplication();
    }

    /**
     * Enable debug mode.
     */
    public static void enableDebug() {
        // Forwards true to SdkCore.restartSdk.
        SdkCore.restartSdk(true);
    }

    @Deprecated
    public static void trackEvent(String eventName, Map properties) {
        // Forwards with the source label "API".
        SdkCore.sendTrackedEvent(eventName, properties, "API");
    }

    /**
     * Set a campaign callback for your application - see {@link CampaignListener}
     *
     * @param listener - a {@link CampaignListener} that receives the campaign events
     */
    public static void setListener(CampaignListener listener) {
        SdkCore.setCampaignInfoListener(listener);
    }

    public static void setTrackedKeys(List<String> events) {
        SdkCore.setEventsFilter(events);
    }

    public static void setBridge(BridgeHandler callback) {
        SdkCore.setExternalListener(callback);
    }

    /**
     * Empty marker type passed to onPermissionRequested.
     */
    public interface SdkMarker {
    }

    /**
     * Handed to the host through BridgeHandler.onSinkReady.
     */
    public interface AttributeSink {
        void removeAttribute(String key);

        void setDeviceId(String deviceId);

        void setAppVersion(String version);

        void setAttribute(String key, String value);

        void setIntAttribute(String key, Integer value);

        void setBoolAttribute(String key, boolean value);
    }

    public static void setLogLevel(int level) {
        SdkCore.setDebugMode(level);
    }

    public static void setUserId(String userId) {
        SdkCore.setUserId(userId);
    }

    public static void setLanguage(String language) {
        SdkCore.setLanguage(language);
    }

    /**
     * User properties go through the private attribute calls; the session property methods below
     * use the non-private ones.
     */
    public static void setUserProperty(String name, Object value) {
        SdkCore.setPrivateUserAttribute(name, value);
    }

    public static void setUserProperties(Map<String, Object> attributes) {
        SdkCore.setPrivateUserAttributes(attributes);
    }

    public static void setScreenName(String screenName) {
        SdkCore.setScreenId(screenName);
    }

    public static void setSessionProperty(String name, Object value) {
        SdkCore.setUserAttribute(name, value);
    }

    public static void setSessionProperties(Map<String, Object> attributes) {
        SdkCore.setUserAttributes(attributes);
    }

    /**
     * Clears a user property: it is set to null, which the next users call sends.
     */
    public static void clearProperty(String name) {
        // Uses the same private path as setUserProperty.
        SdkCore.setPrivateUserAttribute(name, null);
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    public static void setCallback(JsonCallback callback) {
        SdkCore.setAnalyticsListener(callback);
    }

    public static void showCampaign(String campaignId, String campaignHash, Activity context) {
        // Forwards to SdkCore.startSdk with the id, hash and activity.
        SdkCore.startSdk(campaignId, campaignHash, context);
    }

    public static void init(String primaryKey, String apiKey, Application app) {
        // Forwards both keys and the application to SdkCore.initSdk.
        SdkCore.initSdk(primaryKey, apiKey, app);
    }

    public static void flush() {
        SdkCore.stopSdk();
    }

    public static void dismissCampaign(String campaignId) {
        // Forwards the id to SdkCore.triggerCampaignById.
        SdkCore.triggerCampaignById(campaignId);
    }

}
