/*
 * A lazily created singleton that finds .ttf and .otf files in the app's assets, caches them in a
 * JSON object keyed by base name, and turns a font name into a Typeface. buildFontsCache walks the
 * asset tree through scanAssetFonts. getFontNames builds the cache if needed and lists its keys
 * together with the field names of R$font classes. loadTypeface tries a cached path as a file,
 * then as an asset, then a font resource of that name. fontsMap is shared, and loadTypeface reads
 * it without the lock that getFontNames holds.
 */
package app.promo;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;

public class FontCache {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    public static volatile FontCache sInstance;
    public static final Object sLock = new Object();
    /**
     * Null until the first build; each entry maps a base name to an object holding name, path and
     * type.
     */
    public JSONObject fontsMap = null;

    public static FontCache getInstance() {
        // Reading the field once into a local keeps the usual path to one volatile read. The
        // second check inside the lock stops two racing threads from each creating an instance.
        FontCache instance = sInstance;
        if (instance == null) {
            synchronized (sLock) {
                instance = sInstance;
                if (instance == null) {
                    instance = new FontCache();
                    sInstance = instance;
                }
            }
        }
        return instance;
    }

    public Typeface loadTypeface(final Context context,String fontName) {
        String path;
        Typeface typeface = null;

        try {
            // Only names already in the cache are tried here; loadTypeface never builds the cache
            // itself.
            if (fontsMap!=null && fontsMap.opt(fontName) != null){
                path = ((JSONObject) fontsMap.opt(fontName)).optString("path");
                try{//try by file
                    // Cached paths are relative to the assets root, such as "fonts/Bold.ttf"; if
                    // the file attempt throws or returns null, the asset lookup below runs.
                    typeface=  Typeface.createFromFile(path);
                }catch (Exception e){
                    // fall back to assets below
                }

                if (typeface==null){
                    typeface = Typeface.createFromAsset(context.getAssets(), path);//expect to find name.ttf|otf in folder
                }

            }else{
                SdkLog.debug("mFontsMap not in cache ");
            }

        } catch (Exception e) {
            SdkLog.debug("Err getFontTypeFace :" + e.toString());
        }

        // fall back to font resources
        try {
            // The check is strictly greater than O, so this fallback runs from API 27 on and skips
            // Android 8.0. An unknown name yields id 0, getFont throws, and the empty catch leaves
            // typeface null.
            if (typeface ==null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) { //Android 8.0
                int fontResourceID = context.getResources().getIdentifier(fontName, "font", context.getPackageName()); // get the Font's ID
                typeface = context.getResources().getFont(fontResourceID);    // Retrieve the typeface
            }

        }catch (Exception e){
        }

        return typeface;
    }


    /**
     * Return a list of font names from the assets cache and from R.font.
     * returned array can be empty
     *
     * @return font names that can be passed to {@link #loadTypeface(Context, String)}.
     */
    public synchronized JSONArray getFontNames( Application app) {

        // Resource names are added only when fontsMap is non-null. After a build attempt it is,
        // because buildFontsCache assigns a new object before scanning.
        JSONArray fontsArr = new JSONArray();

        try {
            String tmp;

            if (fontsMap == null) {
                SdkLog.debug("mFontsMap not in cache");
                ensureFontsCache();
            }

            if (fontsMap != null) {
                Iterator<String> keys = fontsMap.keys();

                while (keys.hasNext()) {
                    tmp = keys.next();
                    fontsArr.put(tmp);
                }

                //get from resources r.font
                try {
                    String pkg = app.getPackageName();
                    String[] parts = pkg.split("\\.");
                    // Tries pkg.R$font and then drops the last segment each pass. For a.b.c it
                    // tries a.b.c, then a.b; the first segment alone is never tried, because the
                    // loop stops at i > 0.
                    for (int i = parts.length - 1; i > 0; i--) {
                        try {
                            Class font = Class.forName(pkg + ".R$font");
                            for (Field field : font.getDeclaredFields()) {
                                boolean isDup = false;
                                // Each field is compared against every name gathered so far, so a
                                // name found in both assets and resources, or in several packages,
                                // is listed once.
                                for (int j = 0; j < fontsArr.length(); j++) {
                                    if (fontsArr.getString(j).equals(field.getName())) {
                                        isDup = true;
                                    }
                                }
                                if (!isDup) {//add only if not listed yet
                                    fontsArr.put(field.getName());
                                }
                            }
                        } catch (Throwable t) {
                        }
                        // A package without an R$font class throws in Class.forName and is skipped
                        // by the empty catch; the walk moves up either way.
                        pkg = pkg.replace("." + parts[i], "");//go up in package
                    }
                } catch (Throwable t) {
                    SdkLog.error("getting fonts from resources: " +t.getMessage());
                }
            }

        } catch (Exception e) {
            SdkLog.debug("===ERR Failed getFontsNames :" + e.toString());
        }

        return fontsArr;
    }

    /**
     * Recursively walks the assets under root, adding each entry whose text after the first dot is
     * in exts, keyed by the text before it. It returns true when root was listed and all its
     * children were scanned. It returns false on a revisited root, on the empty root seen below
     * depth 0, or on any exception, and a false from a child ends the parent's loop and is
     * returned too.
     */
    public final boolean scanAssetFonts(final Context context, final JSONObject outFonts, final String root, final Set<String> exts, final Set<String> visited, final int counter) {
        try {

            AssetManager am = context.getAssets();
            // An already visited root, or the empty root at any depth above 0, stops the recursion
            // here.
            if (!visited.contains(root) && (!(root.equals("") && counter > 0))) {


                visited.add(root);
                String[] dir_list = am.list(root);
                String parent_pref = "";
                if (dir_list != null && dir_list.length > 0) {
                    if (!root.equals("")) {
                        parent_pref = root + "/";
                    }

                    for (String ch : dir_list) {
                        String folder_item = parent_pref + ch;
                        // A file lists as empty and returns true, so the extension test below
                        // applies to it; a directory is scanned completely before this test runs
                        // on its own name.
                        if (!folder_item.equals("") && scanAssetFonts(context, outFonts, folder_item, exts, visited, counter + 1)) {

                            // Splits on every dot: "Bold.ttf" gives name Bold and extension ttf,
                            // while "a.b.ttf" tests b, which isn't in exts, so it is skipped.
                            String[] sp2 = ch.split("\\.");
                            if (sp2.length > 1) { //only if extension exists
                                if (exts.contains(sp2[1])) {
                                    JSONObject jo = new JSONObject();
                                    jo.put("name",sp2[0]);
                                    jo.put("path",folder_item);
                                    jo.put("type","resource");

                                    // When two folders hold the same base name, the entry found
                                    // later replaces the earlier one.
                                    outFonts.put(jo.optString("name"), jo);
                                }else{
                                    SdkLog.debug("not ttf file", 3);
                                }
                            }

                        } else {
                            return false;
                        }
                    }
                }
            } else {
                SdkLog.debug("stackoverflow validation failed " + root, 3);
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public final void buildFontsCache() {

        // A non-empty map returns at once, but an empty one is rebuilt on every call, and each
        // rebuild rescans the assets.
        if (fontsMap != null && fontsMap.length() > 0) {
            SdkLog.debug("initFontsCache already done");
            return;
        }

        try {
            SdkLog.debug("initFontsCache");
            Set<String> exts = new HashSet<String>();
            exts.add("otf");
            exts.add("ttf");
            fontsMap = new JSONObject();

            Set<String> visited = new HashSet<String>();

            // asset font files
            Context app = SdkFacade.getApplication();
            if (app != null) {
                // Starts at the assets root with depth 0, the only depth at which the empty root
                // is accepted.
                scanAssetFonts(app.getApplicationContext(), fontsMap, "", exts, visited, 0);//current app

            }

            SdkLog.debug(fontsMap.toString());

        } catch (Exception e) {
            SdkLog.debug("===== ERR initFontsCache  , err " + e.toString());
        }
    }

    public void ensureFontsCache() {
        buildFontsCache();
    }


}
