/*
 * Keeps one shared instance whose map goes from context id to field texts. loadLanguage fetches
 * another language and, on success, replaces the map through clearContexts and loadContexts, while
 * translate reads the map and falls back to stored shared maps. Map access goes through the
 * instance's lock.
 */
package app.promo;

import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The campaign texts of the content language: contexts (a translation key) map fields ("text",
 * "placeholder", ...) to the translated text. Contexts loaded in memory come first; otherwise the
 * stored translations are read.
 */
public class TranslationManager {

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile TranslationManager instance;

    public final Map<String, Map<String, String>> contexts = new HashMap<>();
    public String languageId;

    public static TranslationManager getInstance() {
        if (instance == null) {
            synchronized (TranslationManager.class) {
                if (instance == null) {
                    instance = new TranslationManager();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance builds an empty manager, while callbacks of fetches started earlier
     * still write into the old instance they belong to.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Merges into the current map: a context id already present is replaced as a whole, other
     * contexts stay, and values that are not JSON objects are skipped.
     */
    public synchronized void loadContexts(JSONObject translations) {
        Iterator<String> ids = translations.keys();
        while (ids.hasNext()) {
            String contextId = ids.next();
            JSONObject context = translations.optJSONObject(contextId);
            if (context != null) {
                Map<String, String> fields = new HashMap<>();
                Iterator<String> keys = context.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    fields.put(key, context.optString(key));
                }
                contexts.put(contextId, fields);
            }
        }
    }

    /**
     * Fetches the translations of another language and loads them.
     */
    public void loadLanguage(final String languageCode) {
        if (languageCode == null || languageCode.equals(languageId)) {
            return;
        }
        final String previousLanguageId = languageId;
        // languageId changes before the response arrives, so a second call for the same code while
        // the fetch is pending returns early at the check above.
        languageId = languageCode;
        SdkCore.getInstance().getTranslations(languageCode, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                if (response != null) {
                    // Clear and load take the lock separately, so a translate call made in between
                    // can find no context and read the stored map instead.
                    clearContexts();
                    loadContexts(response);
                }
            }

            @Override
            public void onFailure(JSONObject response, Error error) {
                SdkLog.error("failed to load language " + languageCode);
                // Restores the previous id only if no other language was requested since;
                // otherwise the newer request's id is kept.
                if (languageCode.equals(languageId)) {
                    languageId = previousLanguageId;
                }
            }
        });
    }

    public synchronized void clearContexts() {
        contexts.clear();
    }

    public String translate(String key, String field) {
        if (key == null) {
            return null;
        }
        Map<String, String> fields;
        synchronized (this) {
            fields = contexts.get(key);
        }
        // When the key is missing from memory, the stored map is read instead; an exception there
        // is logged and treated as not found, giving null.
        if (fields == null) {
            try {
                fields = SdkDataManager.getInstance().getSharedMap(key);
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        }
        return fields == null ? null : fields.get(field);
    }

    public String lookupContextual(String key, String field) {
        return translate(key, field);
    }
}
