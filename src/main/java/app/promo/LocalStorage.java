package app.promo;

import android.content.Context;
import android.content.SharedPreferences;

import abbi.io.abbisdk.SdkCore;

import org.json.JSONObject;

/**
 * Small key store for JSON documents kept across launches (the app definition, the campaign
 * data, the power-mode token), in the app's SharedPreferences.
 */
public class LocalStorage {

    public static final String PREFS_NAME = "abbi_local_storage";

    public static final LocalStorage instance = new LocalStorage();

    public static LocalStorage getInstance() {
        return instance;
    }

    /**
     * Null when SdkCore has no application. Every method here checks for that, so writes are then
     * dropped and reads return null.
     */
    public final SharedPreferences getPrefs() {
        Context context = SdkCore.getOrCreateApplication();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // apply() makes the value readable at once in this process and writes it to disk in
            // the background.
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * put and store do the same write as putString.
     */
    public void put(String key, String value) {
        putString(key, value);
    }

    public void store(String key, String value) {
        putString(key, value);
    }

    public void remove(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * The stored document, or null when the key is absent; a stored text that is not JSON throws.
     */
    public JSONObject getJson(String key) throws Exception {
        SharedPreferences prefs = getPrefs();
        String value = prefs == null ? null : prefs.getString(key, null);
        return value == null ? null : new JSONObject(value);
    }

    public JSONObject getJsonValue(String key) throws Exception {
        return getJson(key);
    }

    public JSONObject get(String key) throws Exception {
        return getJson(key);
    }
}
