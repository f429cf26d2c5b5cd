package app.promo;

import abbi.io.abbisdk.Operators;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Log of the custom (tracked) events: each is sent as a goal and kept with its properties and
 * session, so completion and goal rules can count them. Completed onboarding items are kept per
 * list.
 */
public class EventTracker {

    public static final String STORAGE_KEY = "TRACKED_EVENTS";

    public static volatile EventTracker instance;

    public final List<JSONObject> events = new ArrayList<>();
    public final Map<String, Set<String>> completedItems = new HashMap<>();

    /**
     * Created and loaded on first use. After stop(), the next call builds a new tracker and loads
     * it again from storage.
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            start();
        }
        return instance;
    }

    public static synchronized void start() {
        // The tracker is published only after load() returns.
        EventTracker tracker = new EventTracker();
        tracker.load();
        instance = tracker;
    }

    public static synchronized void stop() {
        instance = null;
    }

    public final synchronized void load() {
        try {
            JSONObject stored = LocalStorage.getInstance().getJson(STORAGE_KEY);
            JSONArray list = stored == null ? null : stored.optJSONArray("events");
            // A missing store leaves the list empty. An entry that fails to parse stops loading
            // there, and the entries before it are kept.
            for (int i = 0; list != null && i < list.length(); i++) {
                events.add(list.getJSONObject(i));
            }
        } catch (Exception e) {
            SdkLog.error("failed to load tracked events " + e.getMessage());
        }
    }

    public final synchronized void save() {
        try {
            JSONObject stored = new JSONObject();
            // Every save rewrites the whole list. Nothing here removes events, so the stored list
            // grows with each track().
            stored.put("events", new JSONArray(events));
            LocalStorage.getInstance().putString(STORAGE_KEY, stored.toString());
        } catch (Exception e) {
            SdkLog.error("failed to save tracked events " + e.getMessage());
        }
    }

    /**
     * Records the event and sends it to the stats server as a goal with its properties as
     * attributes and the trigger ("API" for the host's calls).
     */
    public void track(String name, Map properties, String trigger) {
        // Built outside the try, so the goal is still sent when recording or saving fails.
        JSONObject attributes = new JSONObject(properties);
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("properties", attributes);
            event.put("session", UserData.getInstance().getSessionId());
            event.put("ts", System.currentTimeMillis());
            // track() itself is not synchronized, so the add takes the lock. save() takes the lock
            // separately.
            synchronized (this) {
                events.add(event);
            }
            save();
        } catch (Exception e) {
            SdkLog.error("failed to record tracked event " + e.getMessage());
        }
        SdkCore.getInstance().sendGoalReached(name, attributes, trigger);
    }

    /**
     * Counts the recorded events with this name, in all sessions for "any" and in the current
     * session otherwise; with an attribute key, only those whose property matches the operator.
     */
    public synchronized int countEvents(String name, String session, String attrKey, String attrOperator, String attrValue) {
        // Null, empty and "any" all mean every session.
        boolean anySession = TextUtils.isEmpty(session) || "any".equals(session);
        String currentSession = anySession ? null : UserData.getInstance().getSessionId();
        // An unknown operator name gives null. Then no event passes an attribute filter, and the
        // count is 0.
        Operators.Operator operator = TextUtils.isEmpty(attrKey) ? null : Operators.createOperators().get(attrOperator);
        int count = 0;
        for (JSONObject event : events) {
            if (!event.optString("name").equals(name)) {
                continue;
            }
            if (!anySession && !event.optString("session").equals(currentSession)) {
                continue;
            }
            if (!TextUtils.isEmpty(attrKey)) {
                JSONObject properties = event.optJSONObject("properties");
                if (properties == null || !properties.has(attrKey) || operator == null
                        || operator.evaluate(attrValue, properties.optString(attrKey)) != 1) {
                    continue;
                }
            }
            count++;
        }
        return count;
    }

    public int getGoalCount(String name) {
        return countEvents(name, "any", null, null, null);
    }

    public synchronized void markCompleted(String listId, String value, String session) {
        // Each list keeps an item once, in the order it was first completed.
        Set<String> items = completedItems.get(listId);
        if (items == null) {
            items = new LinkedHashSet<>();
            completedItems.put(listId, items);
        }
        items.add(value);
    }

    /**
     * The completed items of an onboarding list, comma separated.
     */
    public synchronized String buildOnboardingValue(String listId) {
        Set<String> items = completedItems.get(listId);
        // An unknown list gives "".
        return items == null ? "" : TextUtils.join(",", items);
    }
}
