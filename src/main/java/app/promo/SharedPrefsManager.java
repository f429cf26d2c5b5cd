/*
 * Reads and writes SharedPreferences for device identity, simulated-device data and preference
 * migration. String values pass through crypto, encrypted on write and decrypted on read, only
 * while SdkCredentials reports initialization; otherwise they are stored as plain text. The static
 * prefs handle set by initPrefs is the main file that getDeviceId, getUserId, setUserId and
 * getFallbackDeviceId use, while other methods open files by name through the application context
 * and skip their work when it is unavailable. Many methods catch and log exceptions instead of
 * throwing.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkCredentials;
import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;
import org.json.JSONObject;

public class SharedPrefsManager {

    /**
     * Last id resolved by getDeviceId; setUserId skips its write when the new id equals it, but
     * does not update it.
     */
    public String cachedUserId;
    public final AdLogger crypto;
    /**
     * Static, so every instance shares the handle from the latest initPrefs; until a context is
     * found it stays null and the identity methods that read it skip their lookup.
     */
    public static SharedPreferences prefs;


    public SharedPrefsManager() {
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        crypto = new AdLogger(activity);
    }

    /**
     * A missing key gives null. The value's string form is decrypted only when credentials are
     * initialized; if decryption throws, the raw stored value is returned after logging.
     */
    public final Object getValueFromMap(Map<String, ?> map, String key) {
        Object value = map.get(key);
        try {
            if (SdkCredentials.isInitialized() && value != null)
                value = crypto.decrypt(value.toString());
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return value;
    }

    /**
     * Same rule as getValueFromMap for a single getString read, which throws before the try if the
     * stored value is not a String.
     */
    public final String getDecryptedString(SharedPreferences sp, String key) {
        String value = sp.getString(key, null);
        try {
            if (SdkCredentials.isInitialized() && value != null)
                value = crypto.decrypt(value);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return value;
    }

    /**
     * The simulated device id also serves as the name of a preferences file; that file is emptied,
     * not the simulation entry itself.
     */
    public void clearSimulateDeviceData() {
        String deviceId = getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID");
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                Context ctx = SdkFacade.getApplication();
                if (ctx != null) {
                    SharedPreferences prefs = ctx.getSharedPreferences(getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID"), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();
                }
            } catch (Exception e) {
                SdkLog.error("failed to clean simulate sp " + e.getMessage());
            }
        }

    }

    /**
     * A null result is never written, so passing null leaves any existing entry in place, and if
     * encryption throws nothing is put. The caller still has to apply the editor.
     */
    public final void putEncryptedString(SharedPreferences.Editor editor, String key, String value) {
        try {
            if (SdkCredentials.isInitialized())
                value = crypto.encrypt(value);
            if (value != null)
                editor.putString(key, value);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Without an application context prefs keeps whatever an earlier call set; only if it is still
     * null are string entries copied from the default package file into prefName.
     */
    public void initPrefs(String prefName) {
        Context ctx = SdkFacade.getApplication();
        if (ctx != null)
            prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs == null)
           copyOldPrefs(SdkDataManager.DEFAULT_PACKAGE_NAME, prefName);
    }


    /**
     * apply writes asynchronously, so the removal may reach disk after this returns.
     */
    public void removeKey(String keyPrefs, String key) {
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                SharedPreferences sp = ctx.getSharedPreferences(keyPrefs, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(key);
                editor.apply();
            }
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }
    }

    public void putSimulateValue(String prefs, String key, String value) {
        Context ctx = SdkFacade.getApplication();
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();

            putEncryptedString(editor, key, value);
            editor.apply();
        }
    }


    /**
     * Each map key's toString becomes a JSON name and the whole map is stored as one string under
     * key; for example {mode=2} is saved as {"mode":2}. A null map writes nothing.
     */
    public void saveSimulateData(String prefs, String key, Map data) {
        try {
            JSONObject values = new JSONObject();
            if (data != null) {
                Iterator<Object> iter = data.keySet().iterator();
                while (iter.hasNext()) {
                    Object curr = iter.next();
                    values.put(curr.toString(), data.get(curr));
                }

                putSimulateValue(prefs, key, values.toString());
            }
        }
        catch (Exception e) {
            SdkLog.error("failed to update simulate data " + e.getMessage());
        }
    }

    /**
     * Values are written with optString, so numbers and booleans become strings, and they are
     * stored unencrypted; keys already in the file but absent from source are kept.
     */
    public void copyFromJson(JSONObject source, String prefsToCreate) {
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                SharedPreferences sp = ctx.getSharedPreferences(prefsToCreate, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    editor.putString(key, source.optString(key));
                }

                editor.apply();
            }
        } catch (Exception e) {
            SdkLog.error("failed to copySharedPreferences " + e.getMessage());
        }
    }

    /**
     * Lookup order is simulated device id, then userId, then uuid; if none exists, "default_" plus
     * a random UUID is written encrypted under both uuid and deviceId. With prefs null the cached
     * value is returned unchanged.
     */
    public String getDeviceId() {
        if (prefs != null) {
            String key = "uuid";
            if (!TextUtils.isEmpty(getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                cachedUserId = getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID");
            }
            else if (prefs.contains("userId")) {
                cachedUserId = getDecryptedString(prefs, "userId");
            }
            else if (prefs.contains ("uuid")) {
                key = "uuid";
                cachedUserId = getDecryptedString(prefs, key);
            } else {
                cachedUserId = "default_" + UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                putEncryptedString(editor, key, cachedUserId);
                putEncryptedString(editor,"deviceId", cachedUserId);
                editor.apply();
            }
        }

        return cachedUserId;
    }

    /**
     * Copies string entries from the file named by the stored device id into prefsToCreate, then
     * empties that file and the default package file. The copy must come first, and the default
     * file is cleared last because getStoredDeviceId reads it to name the file to clear.
     */
    public void clearPrefsByName(String prefsToCreate) {

        String oldPrefs = getStoredDeviceId();
        copyOldPrefs(oldPrefs, prefsToCreate);
        clearPrefs(getStoredDeviceId());
        clearPrefs(SdkDataManager.DEFAULT_PACKAGE_NAME);
    }

    /**
     * Does nothing when either name is null or empty.
     */
    public final void copyOldPrefs(String prefsToClear, String newPrefs) {
        try {
            if (!TextUtils.isEmpty(prefsToClear) && !TextUtils.isEmpty(newPrefs)){
                copyPrefs(prefsToClear,newPrefs);
            }
        }catch (Exception e){
            SdkLog.error("failed to copy old shared preferences " + e.getMessage());
        }
    }

    public String getUserId() {
        String userId = null;
        if (prefs != null)
            userId = getDecryptedString(prefs, "userId");
        return userId;
    }

    public void clearPrefs(String prefName) {
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                // This local shadows the static prefs field, so the main handle is left as it was.
                SharedPreferences prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();
                }
            }

        } catch (Exception e) {
            SdkLog.error("failed to clear SP " + e.getMessage());
        }
    }

    /**
     * Only String entries are copied, as stored, so encrypted values stay encrypted while ints,
     * booleans, floats and string sets are dropped. The source is read but not cleared, and an
     * empty source writes nothing.
     */
    public void copyPrefs(String prefsToClear, String prefsToCreate) {
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                SharedPreferences oldPrefs = ctx.getSharedPreferences(prefsToClear, Context.MODE_PRIVATE);
                if (oldPrefs != null && !oldPrefs.getAll().isEmpty()) {
                    SharedPreferences newPrefs = ctx.getSharedPreferences(prefsToCreate, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = newPrefs.edit();
                    for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
                        Object value = entry.getValue();
                        String key = entry.getKey();
                        if (value instanceof String)
                            editor.putString(key, (String) value);
                    }
                    editor.apply();
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to copySharedPreferences " + e.getMessage());
        }
    }

    /**
     * Returns the raw stored object without decryption, or null when the key is absent, the
     * context is missing or the read fails.
     */
    public Object getObjectValue(String prefsName, String key) {
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                SharedPreferences sp = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                if (!sp.contains(key))
                    return null;
                else
                    return sp.getAll().get(key);
            }
        }
        catch (Exception e) {
            SdkLog.error(String.format("Failed to get object : %s : %s , %s ", prefsName, key, e.getMessage()));
        }
        return null;
    }


    /**
     * Same order as getDeviceId but read from the default package file, and it never generates,
     * stores or caches an id; null when none is found.
     */
    public String getStoredDeviceId() {
        String deviceId = null;
        Context ctx = SdkFacade.getApplication();
        if(ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(SdkDataManager.DEFAULT_PACKAGE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                //case where we have simulated device
                if (!TextUtils.isEmpty(getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                    deviceId = getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID");
                }
                else if (prefs.contains("userId"))
                    deviceId = getDecryptedString(prefs, "userId");
                else if (prefs.contains("uuid"))
                    deviceId = getDecryptedString(prefs, "uuid");
            }
        }
        return deviceId;
    }

    /**
     * Returns null, not an empty map, when the file is empty or there is no context.
     */
    public Map<String, ?> getPrefsToCopy(String prefsToCopyFrom) {
        Map<String, ?> result = null;
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                SharedPreferences prefs = ctx.getSharedPreferences(prefsToCopyFrom, Context.MODE_PRIVATE);
                if (prefs != null && !prefs.getAll().isEmpty())
                    result = prefs.getAll();
            }
        }
        catch (Exception e) {
            SdkLog.error("failed to getSharedPreferencesToCopyFrom " + e.getMessage());
        }
        return result;
    }

    /**
     * Falls back from userId to deviceId to the system ANDROID_ID setting and writes nothing back;
     * prefs being null gives null.
     */
    public String getFallbackDeviceId() {
        try {
            String id = null;

            if (prefs != null) {
                if (prefs.contains("userId"))
                    id = getDecryptedString(prefs, "userId");
                else if (prefs.contains("deviceId"))
                    id = getDecryptedString(prefs, "deviceId");
                else {
                    Context ctx = SdkFacade.getApplication();
                    if (ctx != null)
                        id = Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
            return id;
        }
        catch (Exception e) {
            SdkLog.error("failed to update device id " + e.getMessage());
        }
        return null;
    }

    /**
     * The file name joins the default package name, a fixed marker and the CRC32 of the app key,
     * so each app key reads its own simulation file.
     */
    public final String getSimulatedValue(String key) {
        return getPrefValue(SdkDataManager.DEFAULT_PACKAGE_NAME + "__wm__" + Crc32Util.crc32(SdkCredentials.getAppKey()), key);
    }

    /**
     * A null prefName or an absent key gives null; a non-string stored value gives an empty
     * object; a parse failure is logged and the empty object created below is returned, as it is
     * when there is no context.
     */
    public JSONObject getJsonObject(String prefName, String key) {
        if (prefName == null) {
            return null;
        }
        JSONObject value = new JSONObject();
        try {
            Context ctx = SdkFacade.getApplication();
            if (ctx != null) {
                SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                if (!sp.contains(key)) {
                    return null;
                }
                Object temp = getValueFromMap(sp.getAll(), key);
                value = temp instanceof String ? new JSONObject((String) temp) : new JSONObject();
            }

        }
        catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return value;
    }

    /**
     * Null when there is no context or the key is absent; otherwise the value after the decryption
     * rule of getDecryptedString.
     */
    public String getPrefValue(String prefName, String key) {
        String prefValue = null;
        Context act = SdkFacade.getApplication();
        SharedPreferences prefs = null;
        if (act != null)
            prefs = act.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null)
            prefValue = getDecryptedString(prefs, key);
        return prefValue;
    }

    /**
     * Skipped while a simulated device id is set, for an empty id, or when the id equals
     * cachedUserId.
     */
    public void setUserId(String userId) {
        try {
            //we don't require new user id in simulator mode
            if (prefs != null && TextUtils.isEmpty(getSimulatedValue("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                if (!TextUtils.isEmpty(userId) && !userId.equals(cachedUserId)) {
                    SdkLog.debug("set new user id " + userId);
                    SharedPreferences.Editor editor = prefs.edit();
                    putEncryptedString(editor, "userId", userId);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * False for a null name, a missing context or a failed check.
     */
    public boolean hasKey(String name, String key) {
        try {
            Context ctx = SdkFacade.getApplication();
            if (name != null && ctx != null) {
                SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
                return prefs.contains(key);
            }
        }
        catch (Exception e) {
            SdkLog.error("failed to check " + e.getMessage());
        }
        return false;
    }
}
