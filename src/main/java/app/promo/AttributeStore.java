/*
 * Keeps user attribute values in memory and chooses the source of each lookup. attributes is the
 * local view, and pendingAttributes holds values set since the last upload body was built. set and
 * setAll also hand values to SdkDataManager.putObjectForUser under publicAttributeKey, the key the
 * constructor reads back into the local view. get tries shared storage during an active session
 * first, then treats "app.key" names as a key in another store, then the local map, then the store
 * named by providerAuthority. attachPendingAttributes drains the pending map into a copy of a
 * request body; most remaining methods are aliases.
 */
package app.promo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkLog;

public class AttributeStore {
	
	
	/**
	 * Local view: filled from stored values at construction, by set, setAll and putLocal, and by
	 * privateAttributes.put.
	 */
	public final Map<String, Object> attributes = new HashMap<>();
    /**
     * Emptied each time attachPendingAttributes builds a body.
     */
    public final Map<String, Object> pendingAttributes = new HashMap<>();
	public final Map<String, Object> publicAttributes = new HashMap<>();
	/**
	 * The host's user properties: in the local view and queued for sending like the others, but
	 * not persisted; clearing them takes them out of the local view too.
	 */
	public final Map<String, Object> privateAttributes = new HashMap<String, Object>() {
		@Override
		public Object put(String key, Object value) {
			attributes.put(key, value);
			pendingAttributes.put(key, value);
			return super.put(key, value);
		}

		@Override
		public void clear() {
			// Removes each of this map's keys from the local view, whichever method last wrote it,
			// but leaves pendingAttributes untouched, so values queued before clear are still
			// sent.
			for (String key : keySet()) {
				attributes.remove(key);
			}
			super.clear();
		}
	};
	public static String publicAttributeKey = "SP_PUBLIC_ATTRIBUTE";
	public static String providerAuthority = "com.walkme.sp";
	
    /**
     * Returns the first source that answers. A shared-storage value comes back as a String from
     * the cursor's "value" column; any failure there is logged and the lookup continues.
     */
    public Object get(String key) {
		
		// Shared storage is queried only during an active session, with the key passed as the
		// query's selection argument and only the first row read.
		if (ActiveStorage.isSessionActive()) {
			Context currentContext = ActivityTracker.getInstance().getCurrentActivity();
            try {
				if (currentContext != null) {
					Uri sharedUri = ActiveStorage.getActiveSharedStorageUri();
					if (sharedUri != null) {
						Cursor cursor = currentContext.getContentResolver().query(sharedUri, null, key, null, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									int valueColumnIndex = cursor.getColumnIndex("value");
									if (valueColumnIndex >= 0) {
										return cursor.getString(valueColumnIndex);
									}
								}
							} finally {
								// The finally block closes the cursor even when a value is
								// returned from inside the try.
								cursor.close();
							}
						}
					}
				}
            } catch (Exception e) {
                SdkLog.error("failed to get data from global storage " + e.getMessage());
            }
		}
			// Handle Optional app name feature:
		try {
			// Text before the first dot names the store and the rest is the key: "other.color"
			// reads "color" from "other", and "a.b.c" reads "b.c" from "a". A null key makes
			// indexOf throw; the error is logged and the final line runs.
			int nameIndex = key.indexOf(".");
			if (!TextUtils.isEmpty(key) && nameIndex != -1) {
				String appName = key.substring(0, nameIndex);
				String realKey = key.substring(nameIndex + 1);
				return SdkDataManager.getInstance().getRawValue(appName, realKey);
			}
		} catch (Exception e) {
			SdkLog.error("failed to handle with user's attribute " + e.getMessage());
		}
        // A key held locally wins even when its value is null; otherwise the providerAuthority
        // store is asked.
        return attributes.containsKey(key) ? attributes.get(key) : SdkDataManager.getInstance().getRawValue(providerAuthority, key);
		
    }
	
	public Map<String, Object> getPublicAttributes() {
		return publicAttributes;
	}
	
	/**
	 * Loads values stored by earlier set calls into the local view only, not into
	 * pendingAttributes, so they are not queued for sending again.
	 */
	public AttributeStore(){
		Map<String, ?> values = SdkDataManager.getInstance().getAllValues(publicAttributeKey);
		if (values != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("List of public user attributes:\n");
			for (String key: values.keySet()) {
				builder.append("Key: ").append(key).append(" ; Value: ").append(values.get(key)).append("\n");
				this.attributes.put(key, values.get(key));
			}
			SdkLog.info(builder.toString());
 		}
	}

    /**
     * Returns null when nothing is pending. Otherwise it copies obj through a string round trip so
     * the caller's object is not changed, and adds the pending map under "__attributes__" with
     * "type" set to "users". If copying fails, null is returned and the pending values stay
     * queued.
     */
    public JSONObject attachPendingAttributes(JSONObject obj) {
        JSONObject currentStore = null;
        try {
            if (!pendingAttributes.isEmpty()) {
                currentStore = new JSONObject(obj.toString());
                JSONObject attributes = new JSONObject(this.pendingAttributes);
                currentStore.put("__attributes__", attributes);
                // The pending map is cleared once its contents are in the body, so each value is
                // sent in only one body.
                this.pendingAttributes.clear();
                currentStore.put("type", "users");
            }
        } catch (Exception e) {
            SdkLog.error("failed to add to JSON " + e.getMessage());
        }
        return currentStore;
    }

    /**
     * Writes to the local view, the pending queue and the stored values, in that order.
     */
    public void set(String key, Object value) {
        attributes.put(key, value);
        pendingAttributes.put(key, value);
        SdkDataManager.getInstance().putObjectForUser(publicAttributeKey, key, value);
    }

	public void setAll(Map<String, Object> values) {
		attributes.putAll(values);
		pendingAttributes.putAll(values);
		for (String key: values.keySet()) {
            SdkDataManager.getInstance().putObjectForUser(publicAttributeKey, key, values.get(key));
		}
	}

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Local only: the value is neither queued for sending nor stored.
     */
    public void putLocal(String name, Object value) {
        attributes.put(name, value);
    }

    public boolean isPendingEmpty() {
        return pendingAttributes.isEmpty();
    }

    public Map<String, Object> getPrivateAttributes() {
        return privateAttributes;
    }

    public Map<String, Object> getProperties() {
        return privateAttributes;
    }

    /**
     * This, getCounters, getUserAttributes and getValues all return the same live attributes map;
     * writing through them changes only the local view, without queueing or storing.
     */
    public Map<String, Object> getSessionProperties() {
        return attributes;
    }

    public Map<String, Object> getCounters() {
        return attributes;
    }

    public Map<String, Object> getUserAttributes() {
        return attributes;
    }

    public Map<String, Object> getValues() {
        return attributes;
    }

    public Object getValue(String key) {
        return get(key);
    }

    public void putAttribute(String key, Object value) {
        set(key, value);
    }

    public void putAttributes(Map<String, Object> values) {
        setAll(values);
    }

    public void storeValues(Map<String, Object> values) {
        setAll(values);
    }

    /**
     * Reports only whether values are pending, not whether any attributes exist.
     */
    public boolean isEmpty() {
        return isPendingEmpty();
    }

    public JSONObject buildUsersBody(JSONObject obj) {
        return attachPendingAttributes(obj);
    }

    public void setAttribute(String key, Object value) {
        set(key, value);
    }

    public Object getPreferenceValue(String key) {
        return get(key);
    }
}
