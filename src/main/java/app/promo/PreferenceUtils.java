package app.promo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the resource texts that the app definition sends (the web bridge's scripts) and reads
 * them back by name.
 */
public class PreferenceUtils {

    public static final String PREFS_NAME = "abbi_resources";

    public static void applyResources(Context context, JSONObject resources) {
        if (context == null || resources == null) {
            return;
        }
        // All keys go through one editor and one apply. Stored names absent from resources keep
        // their old text.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Iterator<String> keys = resources.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, resources.optString(key));
        }
        editor.apply();
    }

    public static String getString(Context context, String name) {
        // Unlike applyResources, this does not check for a null context. An unknown name gives
        // null.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, null);
    }
}
