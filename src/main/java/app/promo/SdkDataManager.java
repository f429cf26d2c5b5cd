package app.promo;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkCredentials;
import abbi.io.abbisdk.SdkLog;

/**
 * Per-app, per-user promotion state: display times, impression counts and session counters. Each
 * is kept in memory and mirrored to the data store under `userKey`.
 */
public class SdkDataManager {

    public static String SDK_PACKAGE_NAME = "io.abbi.abbisdk";
    public static String DEFAULT_PACKAGE_NAME = "io.abbi.abbisdk.default";
    /**
     * Guards lazy creation in `getInstance`. `instance` is volatile so the double-checked read
     * sees a fully built object.
     */
    public static final Object LOCK = new Object();

    public static volatile SdkDataManager instance = null;


    public String userId;
    public String userKey;

    public final String storageKey;
    public final Map<String, StateRecord> promotions = new HashMap<>();
    public final Map<String, Integer> impressions = new HashMap<>();
    public final Map<String, Integer> sessionCounters = new HashMap<>();

    public final SharedPrefsManager storage;
    public final SharedDataStore dbStore;


    /**
     * Initiate a new instance of SdkDataManager class.
     */
    public SdkDataManager() {
        storage = new SharedPrefsManager();
        Context context = ViewUtils2.getCurrentContext();
        dbStore = new SharedDataStore(context);
        // The storage key depends only on the app key, through its CRC32, so it stays the same
        // across users on the same app.
        storageKey = DEFAULT_PACKAGE_NAME + "__wm__" + Crc32Util.crc32(SdkCredentials.getAppKey());
        storage.initPrefs(storageKey);
        this.userId = storage.getDeviceId();
        // `userKey` must be built before it is used to move prefs and load data below. Every load
        // reads from it.
        buildUserKey();
        // Prefs kept under the old device-id name are copied into the user key's prefs and the old
        // names cleared. Then legacy and user data are moved into the db store before the maps are
        // loaded from it.
        storage.clearPrefsByName(userKey);
        removeLegacyKey();
        loadUserData();
        loadPromotions();
        loadImpressions();
        loadSessionCounters();
    }

    public static SdkDataManager getInstance(){
        SdkDataManager result = instance;

        if (result == null) {
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    instance = result = new SdkDataManager();
                }
            }
        }
        return result;
    }

    /**
     * Reset the singleton instance of the class
     */
    public static void resetInstance(){
        // The next `getInstance` builds a fresh object. A caller that kept the old reference keeps
        // using it.
        instance = null;
    }


    /**
     * Save the last time a promotion was displayed to the user
     * @param promoId The promotion ID.
     */
    public final void savePromotionTimestamp(final String promoId) {
        StateRecord wmPromoStatus = new StateRecord();
        wmPromoStatus.setTime(new Date().getTime());

        promotions.put(promoId, wmPromoStatus);
        // On the main thread `saveMap` hands the live map to a background task, so later changes
        // to the map can reach that write.
        saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOS", promotions);
    }

    /**
     * Load all promotion ID's that have been displayed to the current user and their show time.
     */
    public final void loadPromotions() {
        try {
            JSONObject publishedPromos = dbStore.getNestedJson(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOS");
            if(publishedPromos != null) {
                Iterator<String> keys = publishedPromos.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only entries stored as JSON strings are parsed into a status. Other value
                    // types are skipped silently.
                    if (publishedPromos.opt(key) instanceof String) {
                        JSONObject promoStatus = new JSONObject(publishedPromos.opt(key).toString());
                        StateRecord wmPromoStatus = new StateRecord();
                        wmPromoStatus.readJson(promoStatus);
                        promotions.put(key, wmPromoStatus);
                    }
                }
            }
        } catch (Exception err){
            // Any failure stops the load and is only logged. Entries already put into the map
            // stay.
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
        }
    }

    /**
     * Save impression for a given promotion ID.
     * @param promoId The promotion ID.
     */
    public void recordImpression(final String promoId) {
        // Recording an impression also stamps the display time and restarts that promotion's
        // session counter at 0.
        int count = getImpressions(promoId);
        impressions.put(promoId, count + 1);
        saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressions);
        savePromotionTimestamp(promoId);
        resetSessionCounter(promoId);

    }

    /**
     * Decrement the impression count for a given promotion ID.
     * @param promoId The promotion ID.
     */
    public void decrementImpression(final String promoId) {
        int count = getImpressions(promoId);
        // The count never goes below zero. For example, 0 stays 0 and 3 becomes 2.
        impressions.put(promoId, count > 0 ? count - 1 : 0);
        saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressions);
    }

    /**
     * get impressions count for a given a promotion id
     * @param promoId promotion Id
     * @return impression count
     */
    public int  getImpressions(String promoId) {
        return impressions.containsKey(promoId) ? impressions.get(promoId) : 0;
    }

    /**
     * Load impressions data (for how much each promotion had been displayed).
     */
    public final void loadImpressions() {
        try {
            JSONObject publishedPromos = dbStore.getNestedJson(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTIONS_IMPRESSION");
            if(publishedPromos != null) {
                Iterator<String> keys = publishedPromos.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only integer values are loaded, so a count saved in another number form is
                    // dropped.
                    if (publishedPromos.opt(key) instanceof Integer) {
                        impressions.put(key, (Integer) publishedPromos.opt(key));
                    }
                }
            }
        } catch (Exception err){
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
        }
    }

    /**
     * save promotion status
     * @param promotionId promotion Id
     * @param promotionStatus promotion Status
     */
    public void updatePromotion(String promotionId, String promotionStatus) {
        StateRecord wmPromoStatus = new StateRecord();
        wmPromoStatus.setState(promotionStatus);
        // A "maybe" status stores the time from `PeriodUtils.computeExpiry` instead of the current
        // time.
        wmPromoStatus.setTime(promotionStatus.equals("abbi://maybe") ? PeriodUtils.computeExpiry() : new Date().getTime());
        promotions.put(promotionId, wmPromoStatus);
        SdkLog.debug( "updated promotionId: " + promotionId + " promoStatus : " + wmPromoStatus );
        saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOS", promotions);
    }

    /**
     * Get promotion status
     * @param promotionId The promotion ID.
     * @return the stored promotion status, or null if there is none
     */
    public String getPromotionStatus(String promotionId) {
        if(promotions.containsKey(promotionId))
            return promotions.get(promotionId).getState();

        return null;
    }

    /**
     * Get all stored promotion statuses
     * @return the stored promotion statuses by promotion ID
     */
    public Map<String, StateRecord> getPromotions() {
        // This returns the live map, not a copy.
        return promotions;
    }

    /**
     * Get a stored value from shared preferences.
     * @param key The key to fetch.
     * @return Object
     */
    public Object getRawValue(String key, String defaultValue) {
        return storage.getObjectValue(key, defaultValue);
    }

    /**
     * Save a value under the storage key in shared preferences.
     * @param key The key to set.
     * @param value The value to set.
     */
    public void putSystemValue(String key, String value) {
        storage.putSimulateValue(storageKey, key, value);
    }

    /**
     * Save a value under the user key in shared preferences.
     * @param key The key to set.
     * @param value The value to set.
     */
    public void putUserValue(String key, String value) {
        storage.putSimulateValue(userKey, key, value);
    }

    /**
     * Load the session counters of the promotions.
     */
    public final void loadSessionCounters() {
        try {
            JSONObject publishedPromos = dbStore.getNestedJson(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");
            if(publishedPromos != null) {
                Iterator<String> keys = publishedPromos.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (publishedPromos.opt(key) instanceof Integer) {
                        sessionCounters.put(key, (Integer) publishedPromos.opt(key));
                    }
                }
            }
        } catch (Exception err){
            SdkLog.error(String.format("Failed to load data from shared preferences : %s", err.getMessage()));
        }
    }

    /**
     * get sessionCounters
     * @return sessionCounters
     */
    public Map<String, Integer> getSessionCounters() {
        return sessionCounters;
    }

    /**
     * Reload the promotions, impressions and session counters.
     */
    public void reloadPromotionData() {
        loadPromotions();
        loadImpressions();
        loadSessionCounters();
    }

    public void reloadStoredData() {
        reloadPromotionData();
    }


    /**
     * Remove a value stored under the storage key.
     * @param key The key to remove.
     */
    public void removeSystemValue(String key) {
        storage.removeKey(storageKey, key);
    }

    /**
     * Check whether the value still has to be stored at this key.
     * @param table table name
     * @param key The required key to fetch
     * @return true if no value is stored at this key.
     */
    public boolean needsStoring(String table, String key) {
        // On the main thread this returns true without querying, as if no value were stored.
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return true;
        }
        return dbStore.needsStoring(table, key);
    }

    /**
     * Get an object stored under the storage key.
     * @param table table name
     * @param key The key to fetch.
     * @return Object
     */
    public Object getStoredObject(String table, final String key) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getObject(storageKey, table, key);
    }

    /**
     * Get the values of a table from the data store.
     * @param table table name
     * @return the stored values
     */
    public Map<String, String> getSharedMap(final String table) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getTranslations(table);
    }

    /**
     * Save a value in the data store.
     * @param key The key to update.
     * @param value The value to set.
     */
    public void saveValue(final String key, final String value) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // Writes from the main thread run in the background and return before they finish.
            // Other threads write inline.
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.updateValue(key, value);
                }
            });
        }else{
            dbStore.updateValue(key, value);
        }
        
    }

    /**
     * Save a string value in the data store.
     * @param table The table to update.
     * @param key The key to set.
     * @param value The value to set.
     */
    public void saveStringValue(final String table, final String key, final String value, final String fallback) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.saveSetting(table, key, value, fallback);
                }
            });
        }else {
            dbStore.saveSetting(table, key, value, fallback);
        }

    }

    /**
     * Get a value from the data store.
     * @param table table name
     * @return the stored value
     */
    public String fetchValue(final String table) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getTranslation(table);
    }

    public void putSharedObject(final String tableName, final String key, final Object value) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.putValue(storageKey, tableName, key, value);
                }
            });
        }else{
            dbStore.putValue(storageKey, tableName, key, value);
        }

    }

    public final void saveMap(final String prefsId, final String tableName, final String key, final Map value) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.putMap(prefsId, tableName, key, value);
                }
            });
        }else{
            dbStore.putMap(prefsId, tableName, key, value);
        }

    }

    public void putObjectForUser(final String table, final String key, final Object value) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.putValue(userKey, table, key, value);
                }
            });
        }else{
            dbStore.putValue(userKey, table, key, value);
        }

    }

    /**
     * Get an object stored under the user key.
     * @param table table name
     * @param key The key to fetch.
     * @return Object
     */
    public Object getUserObject(final String table, final String key) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getObject(userKey, table, key);
    }

    public Map<String, ?> getAllValues(final String key) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getMap(userKey, key);
    }

    /**
     * Get a string stored under the user key.
     * @param table table name
     * @param key The required key to fetch.
     */
    public String getStringValue(final String table, final String key) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getString(userKey, table, key);
    }
    /**
     * Get stored values in shared preferences.
     * @param key The required key to fetch.
     */
    public String readUserValue(final String key) {
        return storage.getPrefValue(userKey, key);
    }

    /**
     * Get stored values in shared preferences.
     * @param key The required key to fetch.
     */
    public String readSystemValue(final String key) {
        return storage.getPrefValue(storageKey, key);
    }

    /**
     * Save a map under the storage key in shared preferences.
     * @param key The key to set.
     * @param value The map to save.
     */
    public void saveUserMap(final String key, final Map value) {
        storage.saveSimulateData(storageKey, key, value);
    }

    public void saveSimulateGoalNames(final String key, final Map value) {
        saveUserMap(key, value);
    }

    /**
     *
     * get user id
     */
    public String getUserIdentifier() {
        return this.storage.getUserId();
    }

    public String getDeviceKey() {
        return storage.getFallbackDeviceId();
    }

    /**
     * Remove the given keys from the data store.
     */
    public void removeKeys(Set<String> keys) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.cleanPromotions(keys);
                }
            });
        }else{
            dbStore.cleanPromotions(keys);
        }

    }

    /**
     * Save the given json in the data store.
     * @param configJson the json to save
     */
    public void saveJson(final JSONObject configJson) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    dbStore.replaceTranslations(configJson);
                }
            });
        }else{
            dbStore.replaceTranslations(configJson);
        }

    }

    /**
     * Set the user id. If no user id was stored before, the user data moves to the new
     * user key; otherwise the instance is dropped and the SDK restarts.
     */
    public void setUserId(String userId) {
        // A previous id counts as set only if it is non-empty. An empty string is treated the same
        // as no id.
        String previous = this.storage.getPrefValue(storageKey, "userId");
        storage.setUserId(userId);
        if ( TextUtils.isEmpty( previous ) ){
            final String prevKey = userKey;
            this.userId = userId;
            buildUserKey();
            // Data moves from the old key only when both keys were built. `buildUserKey` leaves
            // `userKey` unchanged if encoding fails.
            if(prevKey != null && userKey != null){
                storage.copyPrefs(prevKey, userKey);
                dbStore.updateUserDataField(prevKey, userKey);
            }

        }else{
            // When the user switches from one set id to another, no data is moved. The singleton
            // is dropped and the SDK restarts, so a new instance loads state for the new key.
            instance = null;
            SdkCore.restartSdk(false);
        }
    }

    public void saveAbTestPromotions(Map<String, String> abtestPromotions) {
        try {
            saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTION_FOR_AB_TEST", abtestPromotions);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * @return ab test promotions stored
     */
    public Map<String, String> getAbTestPromotions(){
        Map<String, String> abTestPromotions = new HashMap<>();

        try {
            JSONObject stored = dbStore.getNestedJson(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTION_FOR_AB_TEST");
            if(stored != null) {
                Iterator keys = stored.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (stored.opt(key) instanceof String) {
                        abTestPromotions.put(key, stored.optString(key));
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return abTestPromotions;
    }

    public void saveGroupPromotions(Map<String, String> groupPromotions) {
        try {
            saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTION_FOR_GROUP", groupPromotions);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * @return group promotions stored
     */
    public Map<String, String> getGroupPromotions(){
        Map<String, String> groupPromotions = new HashMap<>();

        try {
            JSONObject stored = dbStore.getNestedJson(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTION_FOR_GROUP");
            if(stored != null){
                Iterator keys = stored.keys();
                while(keys.hasNext()){
                    String key = (String) keys.next();
                    if(stored.opt(key) instanceof String){
                        groupPromotions.put(key, stored.optString(key));
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return groupPromotions;
    }

    /**
     * Clear the stored device data and rebuild the user key.
     */
    public void reset() {
        storage.clearSimulateDeviceData();
        this.userId = storage.getDeviceId();
        buildUserKey();
    }

    public final void buildUserKey(){
        try {
            // The user key is the URL-encoded form of userId, `__wm__` and the CRC32 of the app
            // key, so it differs per user and per app.
            userKey = URLEncoder.encode(
                    userId
                            + "__wm__"
                            + Crc32Util.crc32(SdkCredentials.getAppKey()), "UTF-8");
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Get the user key.
     */
    public static String getUserKey(SdkDataManager instance) {
        return instance.userKey;
    }

    public static SharedDataStore getDbStore(SdkDataManager instance) {
        return instance.dbStore;
    }

    public static String getStorageKey(SdkDataManager instance) {
        return instance.storageKey;
    }

    /**
     * Reset the session counter of a promotion.
     * @param key promoId
     */
    public final void resetSessionCounter(String key){
        sessionCounters.put( key, 0 );
        saveMap(userKey, SDK_PACKAGE_NAME,"ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public void incrementSessionCounters() {
        // Counters can only be increased for promotions that already have an entry, which
        // `resetSessionCounter` creates. A null value counts as 0.
        for (String key : sessionCounters.keySet()) {
            Integer counter = sessionCounters.get(key);
            if (counter == null){
                counter = 0;
            }
            sessionCounters.put(key, counter + 1);
        }
        saveMap(userKey, SDK_PACKAGE_NAME, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionCounters);
    }

    public HashMap<Long, String> getSimulateGoalNames() {
        try {
            HashMap<Long, String> goalsNames = new HashMap<>();
            String goalNamesJson = storage.getPrefValue(storageKey, "POWER_MODE_SIMULATE_GOALS_NAMES");
            JSONObject simulateGoalsNamesObject = null;
            if (!TextUtils.isEmpty(goalNamesJson)) {
                simulateGoalsNamesObject = new JSONObject(goalNamesJson);
            }
            if (simulateGoalsNamesObject != null) {
                Iterator<?> keys = simulateGoalsNamesObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (simulateGoalsNamesObject.opt(key) instanceof String) {
                        // Keys must be numeric strings. A non-numeric key throws, and then the
                        // method returns null instead of a partial map.
                        goalsNames.put(Long.valueOf(key), (String) simulateGoalsNamesObject.opt(key));
                    }
                }
            }
            return goalsNames;
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

    public void clearSimulateGoalNames() {
        storage.removeKey(storageKey, "POWER_MODE_SIMULATE_GOALS_NAMES");
    }

    public final void loadUserData(){
        // Legacy session data is moved only when a saved `WalkMeUser` object exists. Prefs are
        // saved to the db store before they are cleared, and the session is then written back.
        if(userKey != null){
            JSONObject savedSession = storage.getJsonObject(userKey, "WalkMeUser");
            if(savedSession != null){
                Map copiedPrefs = storage.getPrefsToCopy(userKey);
                if(copiedPrefs != null){
                    dbStore.saveAll(copiedPrefs, userKey);
                    storage.clearPrefs(userKey);
                    storage.copyFromJson(savedSession, userKey);

                }
            }
        }
    }

    public final void removeLegacyKey(){
        if(storage.hasKey(storageKey, SDK_PACKAGE_NAME)){
            storage.removeKey(storageKey, SDK_PACKAGE_NAME);
        }
    }

    public String getContextId(String key){
        if(Looper.myLooper() == Looper.getMainLooper()){
            SdkLog.error("Tried to get data from db on main thread");
            return null;
        }
        return dbStore.getContextId(key);
    }
}
