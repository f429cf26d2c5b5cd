/*
 * Tracks which message and scope pairs were triggered, in one set for the current session and one
 * for earlier sessions. Each trigger is stored as "message,scope" plus a "message,ANY" twin. The
 * singleton loads both sets from SdkDataManager when the session config enables storage.
 * markTriggered adds to the current set, rollOverSession moves that set into the previous one, and
 * getTriggeredForPrefix reads scopes back from the previous set. With storage disabled, the sets
 * live only in memory.
 */
package app.promo;

import android.text.TextUtils;

import abbi.io.abbisdk.UserData;
import abbi.io.abbisdk.SdkLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ComponentRegistry {

    public static String storageGroup = "CTA_MANAGER";
    public static String currentSessionKey = "CTA_TRIGGERED_CURRENT_SESSION";
    public static String previousSessionKey = "CTA_TRIGGERED_PREVIOUS_SESSION";
    public static ComponentRegistry instance;
    public Set<String> previousTriggered = new HashSet<>();
    public Set<String> currentTriggered = new HashSet<>();
    public boolean enabled = true;


    /**
     * The first call constructs the instance, which reads the storage setting and the stored sets
     * once; later calls reuse it.
     */
    public static ComponentRegistry getInstance() {
        if (instance == null) {
            instance = new ComponentRegistry();
        }
        return instance;
    }

    public ComponentRegistry() {
        try {
            AppDefinition config = UserData.getInstance().getCurrentSession();
            // A null session config leaves enabled true and both sets empty.
            if (config != null) {
                enabled = config.isCtaManagerStorageEnabled();
                if (enabled) {
                    Object obj = SdkDataManager.getInstance().getUserObject(storageGroup, previousSessionKey);
                    if (obj != null) {
                        previousTriggered = parseSet(obj);
                    }
                    obj = SdkDataManager.getInstance().getUserObject(storageGroup, currentSessionKey);
                    if (obj != null) {
                        currentTriggered = parseSet(obj);
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    // Parses a set stored in its toString() form, e.g. "[a, b]"
    public final HashSet<String> parseSet(Object obj) {
        try {
            // Strips the first and last characters, the brackets: "[a, b]" gives "a, b" and then
            // the set {a, b}, while "[]" gives an empty string and so an empty set.
            String value = obj.toString().substring(1, obj.toString().length() - 1);
            if (!TextUtils.isEmpty(value)) {
                String[] values = value.split(", ");
                return new HashSet<String>(Arrays.asList(values));
            }
        } catch (Exception e) {
            SdkLog.error("failed to convert Object to hashSet " + e.getMessage());
        }
        return new HashSet<>();
    }

    public void markTriggered(String messageID, String scope) {
        try {

            // Example: message m1 with scope OK adds "m1,OK" and "m1,ANY".
            String key = String.format("%s,%s", messageID, scope);
            String anyKey = String.format("%s,%s", messageID, "ANY");
            currentTriggered.add(key);
            currentTriggered.add(anyKey);
            if (enabled) {
                // Saves the set object itself; parseSet reads such a stored value back through its
                // toString form.
                SdkDataManager.getInstance().putObjectForUser(storageGroup, currentSessionKey, currentTriggered);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());

        }
    }

    public boolean isTriggeredInCurrentSession(String key) {
        return currentTriggered != null && currentTriggered.contains(key);
    }

    public void rollOverSession() {
        if (currentTriggered != null) {
            // The previous set accumulates across every rollover; nothing here clears it.
            previousTriggered.addAll(currentTriggered);
            currentTriggered.clear();
        }
        // Both sets are written even when the current set was already empty.
        if (enabled) {
            SdkDataManager.getInstance().putObjectForUser(storageGroup, currentSessionKey, currentTriggered);
            SdkDataManager.getInstance().putObjectForUser(storageGroup, previousSessionKey, previousTriggered);
        }
    }

    public boolean isTriggeredInPreviousSession(String key) {
        return previousTriggered != null && previousTriggered.contains(key);
    }


    /**
     * Example: a previous set of {"m1,OK", "m1,ANY"} with prefix "m1" gives [OK], because
     * splitting on "," yields the scope and the ANY twins are left out.
     */
    public ArrayList<String> getTriggeredForPrefix(String prefix) {
        ArrayList<String> matches = new ArrayList<>();
        for (String entry : previousTriggered) {
            if (entry.startsWith(prefix)) {
                String[] parts = entry.split(",");
                if (parts.length > 1) {
                    if (!parts[1].equals("ANY"))
                        matches.add(parts[1]);
                }
            }
        }
        return matches;
    }

    public void reportClick(String campaignId, String cta) {
        markTriggered(campaignId, cta);
    }

    public boolean isMatched(String key) {
        return isTriggeredInCurrentSession(key);
    }

    public boolean isFlagged(String key) {
        return isTriggeredInPreviousSession(key);
    }

    public ArrayList<String> getInteractedCtas(String campaignId) {
        return getTriggeredForPrefix(campaignId);
    }

    /**
     * Rolls the session over, so the triggers of the session that just ended become previous ones.
     */
    public void start() {
        rollOverSession();
    }
}
