/*
 * Builds an in-memory app configuration from a server JSON payload. The constructor stores the
 * payload and runs parseAppDefinition once, which reads "__ctx__", takes "caps" from it and passes
 * its "app" object through a fixed sequence of section parsers that fill the public fields. A
 * section that is absent leaves its field defaults in place, and most parsers catch their own
 * exceptions so later sections still run. Order matters: parseLanguages reads
 * multiLanguageEnabled, which parseAccountSettings sets earlier. Some parsers act beyond the
 * fields: runtime config can install an uncaught-exception handler and register filtered events on
 * the ActivityTracker singleton, and app type 11 turns on SdkCredentials debug mode.
 */
package app.promo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.WMElementDescription;
import abbi.io.abbisdk.ScreenRules;
import abbi.io.abbisdk.SdkCredentials;
import abbi.io.abbisdk.SdkLog;

/**
 * The parsed values live in the public fields; nothing in this class puts entries into the
 * JSONObject it extends.
 */
public class AppDefinition extends JSONObject {

    /**
     * Raw payload, kept because "enabled" and "languages" are read from its top level rather than
     * from "__ctx__".
     */
    public final JSONObject source;
    public JSONObject ctx;
    /**
     * Replaced by the "caps" object of "__ctx__"; when that is missing, or "__ctx__" itself is
     * missing, it gets imps_delta 30000 and max_session_imps 10.
     */
    public JSONObject caps = new JSONObject();
    /**
     * Becomes null when "app" has no "actions" array, because optJSONArray returns null; readers
     * must check.
     */
    public JSONArray actions = new JSONArray();
    public ArrayList<AttributeDefinition> attributes = new ArrayList<>();
    public ArrayList<WMElementDescription> ignoredViews = new ArrayList<>();
    public JSONObject elements = new JSONObject();
    /**
     * Stays null unless runtime config supplies a non-empty "competitive_libraries_prefix" array.
     */
    public String[] competitiveLibraryPrefixes;
    public JSONObject monitoring = null;
    /**
     * Held in milliseconds, while the payload gives the interval in seconds.
     */
    public int powerModeIntervalMs = 5000;
    public int powerModeTaps = 5;
    public String passwordVersion = "1";
    public boolean accessibilityEnabled = false;
    public boolean focusRequested = false;
    public boolean customBalloonEnabled = false;
    public boolean globalStorageEnabled = false;
    public boolean captureSwt = false;
	public boolean disablePromoCaching = false;
    public int windowWidthPercent = 20;
    public int windowHeightPercent = 20;
    public boolean enabled;
    public JSONObject lists;
    /**
     * The three offline limits are set by parseOfflineMode, either all from the payload or all
     * from its defaults.
     */
    public int offlineRecords;
    public int offlineFiles;
    public int offlineDays;
    /**
     * Stays 0 when the type is "random", since the interval is then not read.
     */
    public int maybeFrequencyInterval;
    public String maybeFrequencyType;
    public String screenshotMode = "off";
    public boolean accountApprovalEnabled = false;
    public boolean multiLanguageEnabled = false;
    public JSONObject langNames;
    public JSONObject locales;
    public ScreenRules feFlags = null;
    /**
     * Seconds; 1800 equals the 30 * 60 default used in parseRuntimeConfig.
     */
    public long fetchInterval = 1800;
    public boolean updateSwtFootprintOnFirstUiStep = true;
    public boolean ctaManagerStorageEnabled = true;
    /**
     * False unless runtime config has an "events" object, which then defaults it to true.
     */
    public boolean eventsEnabled = false;

    /**
     * A null payload is accepted: ctx stays null, caps gets the default limits, and enabled is
     * false.
     */
    public AppDefinition(JSONObject src) {
        this.source = src;
        parseAppDefinition();
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

    /**
     * Changes the flag only when "global_storage" is present; a present section without "enabled"
     * gives false.
     */
    public final void parseGlobalStorage(JSONObject custom) {
        try {
            JSONObject globalStorage = custom.optJSONObject("global_storage");

            if (globalStorage != null) {
                globalStorageEnabled = globalStorage.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            SdkLog.error("parseCustomBalloon failed");
        }
    }

    public ArrayList<WMElementDescription> getIgnoredViews() {
        return ignoredViews;
    }

    /**
     * A missing "type" reads as an empty string, which is not "random", so "interval" is read (0
     * if missing). Example: {"type":"fixed","interval":3} gives interval 3, while
     * {"type":"random","interval":3} leaves it at 0.
     */
    public final void parseMaybeFrequency(JSONObject custom) {
        try {
            JSONObject maybeFrequency = custom.optJSONObject("maybe_frequency");

            if (maybeFrequency != null) {
                maybeFrequencyType = maybeFrequency.optString("type");
                if (!maybeFrequencyType.equals("random")) {
                    maybeFrequencyInterval = maybeFrequency.optInt("interval");
                }
            }
        } catch (Exception e) {
            SdkLog.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    /**
     * With no "offline_mode", the limits default to 5 days, 1000 files and 10 records; with the
     * section present, any missing key becomes 0 rather than its default.
     */
    public final void parseOfflineMode(JSONObject custom) {
        JSONObject offlineMode = custom.optJSONObject("offline_mode");
        if (offlineMode != null) {
            offlineDays = offlineMode.optInt("num_of_days");
            offlineFiles = offlineMode.optInt("num_of_files");
            offlineRecords = offlineMode.optInt("num_of_records");
        } else {
            offlineDays = 5;
            offlineFiles = 1000;
            offlineRecords = 10;
        }
    }

    public boolean isAccountApprovalEnabled() {
        return accountApprovalEnabled;
    }

    /**
     * Converts the interval from seconds to milliseconds. Example: 3 gives 3000; 0, a negative
     * value or a missing key gives 5000. The taps and password version keep 5 and "1" when
     * missing.
     */
    public final void parsePowerMode(JSONObject custom) {
        JSONObject power = custom.optJSONObject("power_mode");
        if (power != null) {
            int interval = power.optInt("interval", -1);
            powerModeIntervalMs = (interval > 0) ? interval * 1000 : 5000;
            powerModeTaps = power.optInt("num_of_taps", 5);
            passwordVersion = power.optString("password_version", "1");
        }
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    /**
     * Reads everything inside one try block, so an exception at any step skips the steps after it
     * while keeping values already assigned.
     */
    public final void parseRuntimeConfig(JSONObject at) {
        try {
            JSONObject custom = at.optJSONObject("runtime_config");
            if (custom != null) {
                fetchInterval = custom.optLong("fetch_interval", 30 * 60);
                ctaManagerStorageEnabled = custom.optBoolean("cta_manager_storage_enabled", true);
                updateSwtFootprintOnFirstUiStep = custom.optBoolean("update_swt_footprint_on_first_ui_step", true);
                JSONObject event = custom.optJSONObject("events");
                if (event != null) {
                    eventsEnabled = event.optBoolean("enabled", true);
                }
                JSONObject errorHandling = custom.optJSONObject("error_handling");
                // The uncaught-exception handler is installed when "error_handling" is missing or
                // its "enabled" is not false; it is never installed when "runtime_config" itself
                // is absent.
                if (errorHandling == null || errorHandling.optBoolean("enabled", true)) {
                    ActivityTracker.getInstance().installUncaughtHandler();
                }
                parseFilteredEvents(custom);
                JSONObject minPercents = custom.optJSONObject("window_min_percents");
                if (minPercents != null) {
                    // Each percentage falls back to 20 separately when its key is missing.
                    windowWidthPercent = minPercents.optInt("width", 20);
                    windowHeightPercent = minPercents.optInt("height", 20);
                }

                JSONArray names = custom.optJSONArray("competitive_libraries_prefix");
                if (names != null && names.length() > 0) {
                    // The array is sized from the payload and filled in order, replacing any
                    // earlier one.
                    competitiveLibraryPrefixes = new String[names.length()];
                    for (int i = 0; i < names.length(); i++) {
                        competitiveLibraryPrefixes[i] = names.getString(i);
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public boolean isFocusRequested() {
        return focusRequested;
    }

    public boolean isCustomBalloonEnabled() {
        return customBalloonEnabled;
    }

    public boolean isGlobalStorageEnabled() {
        return globalStorageEnabled;
    }

    public JSONObject getLists() {
        return lists;
    }

    public int getOfflineRecords() {
        return offlineRecords;
    }

    public int getOfflineDays() {
        return offlineDays;
    }

    public int getOfflineFiles() {
        return offlineFiles;
    }

    public int getMaybeFrequencyInterval() {
        return maybeFrequencyInterval;
    }

    public String getMaybeFrequencyType() {
        return maybeFrequencyType;
    }

    public int getWindowHeightPercent() {
        return windowHeightPercent;
    }

    public int getWindowWidthPercent() {
        return windowWidthPercent;
    }

    public JSONObject getLangLocales() {
        return locales;
    }

    public JSONObject getLangNames() {
        return langNames;
    }

    public int getPowerModeIntervalMs() {
        return powerModeIntervalMs;
    }

    public int getPowerModeTaps() {
        return powerModeTaps;
    }

    public String getPasswordVersion() {
        return passwordVersion;
    }

    public String getScreenshotMode() {
        return screenshotMode;
    }

    /**
     * Order of work: ctx and caps first, then the "app" sections, then fields read from the top
     * level (enabled, languages), then lists, and the app type last. An exception anywhere is
     * logged and leaves fields already set as they are.
     */
    public final void parseAppDefinition() {
        try {
            ctx = source != null ? source.optJSONObject("__ctx__") : null;
            // Default type 10 is kept when ctx or "app" is missing, or "type" is absent;
            // applyAppType treats it as a no-op.
            int appType = 10;
            if (ctx != null) {
                caps = ctx.optJSONObject("caps");
                if (caps == null) {
                    // put returns the same object, so the chain yields one object holding both
                    // default limits.
                    caps = new JSONObject().put("imps_delta", 30000).put("max_session_imps", 10);
                }
                JSONObject app = ctx.optJSONObject("app");
                if (app != null) {
                    actions = app.optJSONArray("actions");
                    // Like actions, elements may become null when the key is absent.
                    elements = app.optJSONObject("elements");
                    appType = app.optInt("type", 10);
                    // Section parsers share only the "app" object; parseAccountSettings must stay
                    // ahead of parseLanguages below.
                    parseAttributes(app);
                    parseCaptureConfig(app);
                    parsePowerMode(app);
                    parseRuntimeConfig(app);
                    parseOfflineMode(app);
                    parseAccessibility(app);
                    parseCustomBalloon(app);
                    parseGlobalStorage(app);
                    parseMaybeFrequency(app);
                    parseAccountSettings(app);
                    parseFeFlags(app);
                    monitoring = app.optJSONObject("monitoring");
                    captureSwt = app.optBoolean("capture_swt");
                    screenshotMode = app.optString("screenshotMode", "off");
					disablePromoCaching = app.optBoolean("disable_promo_caching", false);
                }
            } else {
                // With no ctx, the defaults go into the caps object created at field
                // initialisation.
                caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }
            // Read from the top-level payload, not from "__ctx__"; false when the payload is null
            // or the key is missing.
            enabled = source != null && source.optBoolean("enabled", false);
            // Depends on multiLanguageEnabled, already set by parseAccountSettings above.
            parseLanguages();
            parseLists();
            applyAppType(appType);
        } catch (Exception e) {
            SdkLog.error("=== ERR Failed parse app def model");
        }
    }

    public boolean isCtaManagerStorageEnabled() {
        return ctaManagerStorageEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    public boolean isMultiLanguageEnabled() {
        return multiLanguageEnabled;
    }

    public boolean isDisablePromoCaching() {
        return disablePromoCaching;
    }

    /**
     * Leaves lists null when ctx or its "lists" key is missing.
     */
    public final void parseLists() {
        if (ctx != null) {
            lists = ctx.optJSONObject("lists");
        }
    }

    /**
     * Skipped unless multi-language is enabled, so langNames and locales then stay null; each can
     * also be null when its own key is missing.
     */
    public final void parseLanguages() {
        try {
            if (source != null && multiLanguageEnabled) {
                JSONObject langs = source.optJSONObject("languages");
                if (langs != null) {
                    langNames = langs.optJSONObject("lang_name");
                    locales = langs.optJSONObject("locales");
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to parse MultiLangData" + e.getMessage());
        }
    }

    /**
     * Scans actions for an entry named "track_activity_callback". If an entry is not a JSON
     * object, getJSONObject throws, the error is logged and false is returned even if a later
     * entry matches.
     */
    public boolean hasTrackActivityCallback() {
        try {
            if (actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    String name = action.optString("name");
                    if (!TextUtils.isEmpty(name) && name.equals("track_activity_callback"))
                        return true;
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * Only type 11 changes anything; other values never turn debug mode off.
     */
    public final void applyAppType(int appType) {
        if (appType == 11) {
            SdkCredentials.setDebugEnabled(true);
        }
    }

    /**
     * Both flags keep their field values unless "accessibility" is present, and then each defaults
     * to false separately.
     */
    public final void parseAccessibility(JSONObject custom) {
        try {
            JSONObject accessibility = custom.optJSONObject("accessibility");
            if (accessibility != null) {
                accessibilityEnabled = accessibility.optBoolean("enabled", false);
                focusRequested = accessibility.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception e) {
            SdkLog.error("parseAccessibility failed");
        }
    }

    public boolean isUpdateSwtFootprintOnFirstUiStep() {
        return updateSwtFootprintOnFirstUiStep;
    }

    public JSONArray getActions() {
        return actions;
    }

    /**
     * optBoolean without a default gives false for a missing key.
     */
    public final void parseAccountSettings(JSONObject custom) {
        try {
            JSONObject accountSettings = custom.optJSONObject("account_settings");
            if (accountSettings != null) {
                accountApprovalEnabled = accountSettings.optBoolean("account_approval_enabled");
                multiLanguageEnabled = accountSettings.optBoolean("multi_language_enabled");
            }
        } catch (Exception e) {
            SdkLog.error("parseMaybeFrequency failed " + e.getMessage());
        }
    }

    public ArrayList<AttributeDefinition> getAttributes() {
        return this.attributes;
    }

    /**
     * The new list is assigned only after the loop finishes. When "attributes" is absent (null
     * array) or any entry is not an object, the exception is swallowed and the previous list is
     * kept.
     */
    public final void parseAttributes(JSONObject custom) {
        try {
            ArrayList<AttributeDefinition> attrs = new ArrayList<AttributeDefinition>();
            JSONArray jsonArray = custom.optJSONArray("attributes");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject attr = jsonArray.getJSONObject(i);
                attrs.add(new AttributeDefinition(attr));
            }
            this.attributes = attrs;
        } catch (Exception e) {
        }
    }

    public JSONObject getCaps() {
        return caps;
    }

    /**
     * Each "ignored_views" entry is a string holding JSON, parsed a second time into an element
     * description; empty strings are skipped. Views are appended to the existing list, and a bad
     * entry stops the loop but keeps those already added.
     */
    public final void parseCaptureConfig(JSONObject custom) {
        try {
            JSONObject captureConfig = custom.optJSONObject("capture_config");
            if (captureConfig != null) {
                JSONArray jsonArray = captureConfig.optJSONArray("ignored_views");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String elementStr = jsonArray.getString(i);
                        if (!TextUtils.isEmpty(elementStr)) {
                            // new JSONObject(String) throws on text that is not a JSON object,
                            // which ends the loop through the catch.
                            JSONObject element = new JSONObject(elementStr);
                            ignoredViews.add(new WMElementDescription(element));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Changes the flag only when "custom_balloon" is present; a missing "enabled" then gives
     * false.
     */
    public final void parseCustomBalloon(JSONObject custom) {
        try {
            JSONObject balloon = custom.optJSONObject("custom_balloon");
            if (balloon != null) {
                customBalloonEnabled = balloon.optBoolean("enabled", false);
            }
        } catch (Exception e) {
            SdkLog.error("parseCustomBalloon failed");
        }
    }

    public String[] getCompetitiveLibraryPrefixes() {
        return competitiveLibraryPrefixes;
    }

    public JSONObject getElements() {
        return elements;
    }

    /**
     * Collects every "filtered_sdk_events" string and registers them with the ActivityTracker only
     * when the array is non-empty; a failure while reading entries skips registration altogether.
     */
    public final void parseFilteredEvents(JSONObject at) {
        List<String> events = new ArrayList<>();
        try {
            JSONArray filterEvents = at.optJSONArray("filtered_sdk_events");
            if (filterEvents != null && filterEvents.length() > 0) {
                for (int i = 0; i < filterEvents.length(); i++) {
                    events.add(filterEvents.getString(i));
                }
                ActivityTracker.getInstance().addExtraKeys(events);
            }
        } catch (Exception e) {
            SdkLog.error("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    public ScreenRules getFeFlags() {
        return feFlags;
    }

    /**
     * The "fe_flags" object is passed to ScreenRules as null when the key is absent; if
     * construction throws, feFlags stays null.
     */
    public final void parseFeFlags(JSONObject at) {
        try {
            JSONObject feFlagsJson = at.optJSONObject("fe_flags");
            feFlags = new ScreenRules(feFlagsJson);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors the account setting only; langNames and locales may still be null.
     */
    public boolean hasLanguages() {
        return isMultiLanguageEnabled();
    }

    public boolean isAccessibleContentEnabled() {
        return isAccessibilityEnabled();
    }

    /**
     * Without account approval, previewed content may be edited.
     */
    public boolean isPreviewEditable() {
        return !isAccountApprovalEnabled();
    }

    /**
     * True when a walk-through's display is counted at its start rather than at its first UI step.
     */
    public boolean isSessionEnded() {
        return !isUpdateSwtFootprintOnFirstUiStep();
    }
}
