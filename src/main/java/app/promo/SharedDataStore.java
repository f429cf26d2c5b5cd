/*
 * Persists SDK data in a Room database through several DAOs, with the AdLogger instance held as
 * cipher providing encrypt and decrypt. Promotion rows hold encrypted content plus a version and a
 * label. Translation rows hold encrypted text per context id. User-data rows hold a whole JSON
 * document per sdk key and name, encrypted or plain according to the row's isEnabled flag. Each
 * user-data put goes through getUserData, parseUserData and saveUserData, so it reads the whole
 * document, changes one key and writes everything back. The database opens lazily, and saveSetting
 * falls back to an in-memory map when it can't store a value.
 */
package app.promo;

import abbi.io.abbisdk.SdkCredentials;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.db.WMDatabase;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SharedDataStore {
    public final AdLogger cipher;
    /**
     * Holds values saveSetting couldn't store, keyed by promotion key. getTranslation reads them
     * only when the database gives no value, and this class never removes entries.
     */
    public final Map<String, String> pendingValues = new HashMap<>();

    public SharedDataStore(Context context) {
        cipher = new AdLogger(context);
    }

    /**
     * Opened lazily by openDatabase and reused afterwards. It stays null while no current context
     * is available, so later calls try to open it again.
     */
    public WMDatabase database;

    public final WMDatabase openDatabase() {
        if (this.database == null) {
            try {
                Context currentActivity = ViewUtils2.getCurrentContext();
                if (currentActivity != null) {
                    // The context comes from ViewUtils2.getCurrentContext().
                    // fallbackToDestructiveMigration drops and recreates the tables when the
                    // schema version changes and no migration is available.
                    this.database = Room.databaseBuilder(currentActivity, WMDatabase.class, "walkme").fallbackToDestructiveMigration().build();
                }
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            }
        }
        return this.database;
    }

    public String getTranslation(String key) {
        WMDatabase db = openDatabase();
        String message = null;
        if (db != null) {
            try {
                // findById can return several rows, and only the first is used. The stored value
                // is decrypted before it is returned.
                final List<PromoItem> promoItems = db.getPromotionDao().findById(key);

                PromoItem promoItem = null;
                if (promoItems.size() > 0) {
                    promoItem = promoItems.get(0);
                }

                if (promoItem != null) {
                    message = cipher.decrypt(promoItem.getValue());
                }
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            }
        }

        // The in-memory map is consulted only when the database is missing, has no row, or
        // decryption gave null, for example after saveSetting fell back to memory.
        if (message == null && pendingValues.containsKey(key)) {
            message = pendingValues.get(key);
        }
        return message;
    }

    public final JSONObject parseUserData(TextItem userDataObject) {
        if (userDataObject != null) {
            try {
                String data;
                // isEnabled marks a row whose label holds ciphertext; otherwise the label is plain
                // JSON text.
                if (userDataObject.isEnabled()) {
                    data = cipher.decrypt(userDataObject.getLabel());
                } else {
                    data = userDataObject.getLabel();
                }

                // An empty label, as in a newly created TextItem, yields null. Text that isn't
                // valid JSON is logged and also yields null.
                if (!TextUtils.isEmpty(data)) {
                    return new JSONObject(data);
                }
            } catch (Exception e) {
                SdkLog.error("failed to get data " + e.getMessage());
            }
        }

        return null;
    }

    public JSONObject getJsonData(String sdkKey, String spName) {
        try {
            TextItem userDataObject = getUserData(sdkKey, spName);
            if (userDataObject != null) {
                return parseUserData(userDataObject);
            }
        } catch (Exception e) {
            SdkLog.error("failed to get data " + e.getMessage());
        }
        return null;
    }

    public JSONObject getNestedJson(String sdkKey, String spName, String name) {
        try {

            TextItem userDataObject = getUserData(sdkKey, spName);

            JSONObject jsonObject = null;
            if (userDataObject != null)
                jsonObject = parseUserData(userDataObject);


            if (jsonObject != null) {
                // The nested value is expected to be JSON text, as putMap writes it. optString
                // also turns a nested JSONObject into text, so both forms parse.
                String currentObject = jsonObject.optString(name, "");

                if (!TextUtils.isEmpty(currentObject))
                    return new JSONObject(currentObject);
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
        return null;
    }

    public final void saveUserData(TextItem userDataObject
            , JSONObject json) {
        try {
            WMDatabase db = openDatabase();
            if (db != null) {
                String toSave;
                // If encrypt returns null, the label is left as it was, and the row is saved with
                // its previous contents.
                if (userDataObject.isEnabled()) {
                    toSave = cipher.encrypt(json.toString());
                    if (toSave != null) {
                        userDataObject.setLabel(toSave);
                    }
                } else {
                    toSave = json.toString();
                    userDataObject.setLabel(toSave);
                }
                // This is reached both for rows created in putValue or putMap and for rows read
                // back from the database.
                db.getUserDataDao().save(userDataObject);
            }
        } catch (Exception e) {
            SdkLog.error("failed to dave data " + e.getMessage());
        }
    }

    public void putValue(String sdkKey, String spName, String key, Object value) {
        try {
            TextItem userDataObject = this.getUserData(sdkKey, spName);
            if (userDataObject == null) {
                // A missing row is created with an empty label, flagged as encrypted when the SDK
                // credentials are initialized. parseUserData then returns null, and a fresh object
                // is used.
                userDataObject = new TextItem(spName, sdkKey, "", SdkCredentials.isInitialized());
            }

            JSONObject json = parseUserData(userDataObject);
            if (json == null) {
                json = new JSONObject();
            }
            // JSONObject.put with a null value removes the key from the document instead of
            // storing null.
            json.put(key, value);

            saveUserData(userDataObject, json);
        } catch (Exception e) {
            SdkLog.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spName, key, value, e.getMessage());
        }
    }

    public synchronized void saveSetting(String key, String version, String label, String value) {
        try {
            WMDatabase db = openDatabase();

            // Encryption runs even without a database. A null result or a missing database sends
            // the plain value to pendingValues instead.
            String encValue = cipher.encrypt(value);
            String keyToWrite = key;
            if (encValue != null && db != null) {
                final List<PromoItem> promoItems = db.getPromotionDao().findById(keyToWrite);

                PromoItem promoItem = null;
                if (promoItems.size() > 0) {
                    promoItem = promoItems.get(0);
                }

                // A new row keeps the given version as it is, including null. Only updates map a
                // null version to "-1".
                if (promoItem == null) {
                    promoItem = new PromoItem(keyToWrite, version, label, encValue);
                    db.getPromotionDao().insert(promoItem);
                } else {
                    // A null version is stored as "-1", which needsStoring treats as always needing
                    // a store.
                    promoItem.setVersion(version == null ? "-1" : version);
                    promoItem.setValue(encValue);
                    db.getPromotionDao().update(promoItem);
                }
            } else {
                // Database unavailable or encryption failed: keep the value in memory.
                pendingValues.put(key, value);
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    public void putMap(String sdkKey, String spName, String key, Map value) {
        try {
            TextItem userDataObject = this.getUserData(sdkKey, spName);
            if (userDataObject == null) {
                userDataObject = new TextItem(spName, sdkKey, "", SdkCredentials.isInitialized());
            }

            JSONObject json = parseUserData(userDataObject);
            if (json == null) {
                json = new JSONObject();
            }

            // The existing entry under key is itself JSON text. It is parsed so that the map
            // entries are merged into it rather than replacing it. Example: stored {"a":1} plus a
            // map {b=2} gives {"a":1,"b":2}.
            JSONObject newJSON = new JSONObject();
            try {
                if (json.opt(key) != null) {
                    newJSON = new JSONObject(json.opt(key).toString());
                }
            } catch (Exception e) {
                SdkLog.error("failed to create json " + e.getMessage());
            }

            if (value != null) {
                // For this key, only StateRecord values are written, each as the text of its JSON.
                // Values of any other type are skipped.
                if (key.equals("ABBI_SDK_PROMOS")) {
                    for (Object mapKey : value.keySet()) {
                        if (value.get(mapKey) instanceof StateRecord) {
                            StateRecord stateRecord = (StateRecord) value.get(mapKey);
                            JSONObject mapValue = stateRecord.toJson();
                            newJSON.put(mapKey.toString(), mapValue.toString());
                        }
                    }
                } else {
                    for (Object mapKey : value.keySet()) {
                        Object mapValue = value.get(mapKey);
                        newJSON.put(mapKey.toString(), mapValue);
                    }
                }

                // The merged object is stored as a string, not as a nested object, which is why
                // getNestedJson parses it back from text.
                json.put(key, newJSON.toString());
            } else {
                // A null map removes the key from the document.
                json.put(key, null);
            }

            saveUserData(userDataObject, json);
        } catch (Exception e) {
            SdkLog.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spName, key, value, e.getMessage());
        }
    }


    public void insertData(String key, String value, boolean encrypted, String sdkKey) {
        try {
            WMDatabase db = openDatabase();
            if (db != null) {
                // The third argument becomes the row's content as given. The encrypted flag only
                // marks the row; this method doesn't encrypt the value.
                db.getUserDataDao().insert(new TextItem(key, sdkKey, value, encrypted));
            }
        } catch (Exception e) {
            SdkLog.error("failed to insert and save data " + e.getMessage());
        }
    }


    public void saveAll(Map<String, ?> sharedPreferencesAll, String sdkKey) {
        for (Map.Entry<String, ?> entry : sharedPreferencesAll.entrySet()) {
            String key = entry.getKey();
            // The entry under this key is skipped, and only String values are copied; preferences
            // of other types are ignored.
            if ("WalkMeUser".equals(key)) {
                continue;
            }

            Object val = entry.getValue();
            if (val instanceof String) {
                insertData(key, val.toString(), SdkCredentials.isInitialized(), sdkKey);
            }
        }
    }

    public void cleanPromotions(final Set<String> promotionIds) {
        // Runs on a parallel executor, so the method returns before the cleanup happens. The set
        // is read into a list only when the task runs.
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    WMDatabase db = databaseOf(SharedDataStore.this);
                    if (db != null) {
                        db.getPromotionDao().clean(new ArrayList<String>(promotionIds));
                    }
                } catch (Exception ex) {
                    SdkLog.error("failed to cleanSavedPromotions " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Static accessor that the anonymous Runnable uses to reach openDatabase on the given store.
     */
    public static WMDatabase databaseOf(SharedDataStore sharedDataStore) {
        return sharedDataStore.openDatabase();
    }

    public synchronized void replaceTranslations(JSONObject translations) {
        try {
            final WMDatabase db = openDatabase();
            if (db != null) {
                // All translations are deleted first and every context is then reinserted, so
                // contexts missing from the input are gone afterwards. Each DAO call commits on
                // its own, so an exception midway leaves only the rows inserted so far.
                db.getTranslationDao().deleteAll();
                Iterator<String> items = translations.keys();
                while (items.hasNext()) {
                    String contextId = items.next();
                    // Entries whose value isn't a JSON object are skipped. optString turns
                    // non-string values into text before they are encrypted.
                    JSONObject context = translations.optJSONObject(contextId);
                    if (context != null) {
                        Iterator<String> contextKeys = context.keys();
                        while (contextKeys.hasNext()) {
                            String key = contextKeys.next();
                            String value = context.optString(key);
                            String enValue = cipher.encrypt(value);
                            db.getTranslationDao().insert(new LoginTask(contextId, key, enValue));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    public Object getObject(String sdkKey, String spName, String name) {
        Object result = null;

        try {
            JSONObject sharedJson = getJsonData(sdkKey, spName);

            // optString skips both missing keys and empty strings, so a stored "" gives null
            // rather than an empty value.
            if (sharedJson != null && !TextUtils.isEmpty(sharedJson.optString(name))) {
                Object value = sharedJson.opt(name);
                if (value != null) {
                    result = value;
                }
            }

        } catch (Exception e) {
            SdkLog.error(String.format("Failed to get object : %s : %s , %s ", spName, name, e.getMessage()));
        }

        return result;
    }

    public String getContextId(String key) {
        String value = null;
        final WMDatabase database = openDatabase();
        if (database != null) {
            // The context id is stored as is, without encryption, unlike the content.
            value = database.getPromotionDao().findContextId(key);
        }
        return value;
    }


    public Map<String, ?> getMap(String sdkKey, String spName) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            // Returns null, not an empty map, when there is no row or the label doesn't parse.
            // Values are raw JSON values, so maps saved by putMap come back as strings.
            JSONObject json = getJsonData(sdkKey, spName);
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.opt(key);
                    map.put(key, value);
                }
                return map;
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    public final TextItem getUserData(String sdkKey, String spName) {
        TextItem userDataObject = null;

        try {
            WMDatabase db = openDatabase();
            if (db != null) {
                // find takes the name first and the sdk key second. Null is returned when the
                // database can't open or the query throws.
                userDataObject = db.getUserDataDao().find(spName, sdkKey);
            }
        } catch (Exception e) {
            SdkLog.error("failed to getWMUserDataObject " + e.getMessage());
        }

        return userDataObject;
    }

    public String getString(String sdkKey, String spName, String key) {
        String value = null;
        try {
            JSONObject sharedJson = getJsonData(sdkKey, spName);

            // Empty strings are treated as absent, so a stored "" comes back as null. Non-string
            // values come back in their text form.
            if (sharedJson != null && !TextUtils.isEmpty(sharedJson.optString(key))) {
                value = sharedJson.optString(key);
            }
        } catch (Exception e) {
            SdkLog.error(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return value;
    }

    /**
     * Searches and retrieves the translations that has the specified context id from the storage.
     *
     * @param contextId The context id.
     * @return A map of the translations if they exist; otherwise, null.
     */
    public Map<String, String> getTranslations(String contextId) {
        Map<String, String> result = null;
        WMDatabase db = openDatabase();
        if (db != null) {
            try {
                List<LoginTask> values = db.getTranslationDao().getByContextId(contextId);
                // No rows gives null, so callers must check for it. The map is created before the
                // loop, so an exception on a later row returns the entries filled in so far.
                if (values != null && !values.isEmpty()) {
                    result = new HashMap<>();
                    for (LoginTask t : values) {
                        String dec = cipher.decrypt(t.getValue());
                        result.put(t.getKey(), dec);
                    }
                }
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Checks whether the promotion with the given version still has to be stored
     *
     * @param promotionId - promotion id we check
     * @param version     - related version
     * @return true if no stored version was found, the stored version is "-1",
     * or it differs from the given version and the given version isn't "-1"
     */
    public boolean needsStoring(String promotionId, String version) {
        WMDatabase database = openDatabase();
        if (database == null) {
            // With no database the answer is always true.
            return true;
        }

        List<PromoItem> promoItems = database.getPromotionDao().findById(promotionId);

        PromoItem promoItem = null;
        if (promoItems.size() > 0) {
            promoItem = promoItems.get(0);
        }

        // Example: with "3" stored, a given "3" gives false, "4" gives true and "-1" gives false.
        // With "-1" stored, every given version gives true.
        String promoVersion = promoItem != null ? promoItem.getVersion() : null;

        // A null version counts as differing from any stored version other than "-1".
        return promoVersion == null || promoVersion.equals("-1") || !promoVersion.equals(version) && !"-1".equals(version);
    }

    public synchronized void updateValue(String key, String value) {
        try {
            WMDatabase db = openDatabase();
            if (db != null) {
                final List<PromoItem> promoItems = db.getPromotionDao().findById(key);

                PromoItem promoItem = null;
                if (promoItems.size() > 0) {
                    promoItem = promoItems.get(0);
                }

                if (promoItem != null) {
                    // Only the label changes, and it is stored without encryption. A key with no
                    // row is ignored rather than created.
                    promoItem.setLabel(value);
                    db.getPromotionDao().update(promoItem);
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    public void updateUserDataField(String sdkKey, String promotionsSet) {
        WMDatabase database = openDatabase();
        if (database != null) {
            final List<TextItem> userDataObjects = database.getUserDataDao().findBySdkKey(sdkKey);
            if (userDataObjects != null) {
                // Every user-data row for this sdk key gets the same text and is updated one at a
                // time. Unlike the other methods, this one doesn't catch exceptions.
                for (TextItem userDataObject: userDataObjects) {
                    userDataObject.setText(promotionsSet);
                    database.getUserDataDao().update(userDataObject);
                }
            }
        }
    }
}
