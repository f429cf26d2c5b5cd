package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes how to find one view again: by Android ID and its resource name when type is 0,
 * otherwise by class name and child index, with listType able to make the index irrelevant.
 */
public final class MappedView {
    public int type;
    public int listType;
    public int indexOfChild;
    public int id;
    public String idName;
    public String className;
    public boolean useDecorView = false;

    /** constructor from a view **/
    public MappedView(View view) {
        this(view, -1);
    }

    /** constructor from a view with index of child **/
    public MappedView(View view, int indexOfChild) {
        // mapped by id only if the view has an Android ID above 1000 that resolves back to this view
        if (((this.id = view.getId()) != View.NO_ID) && findViewIn(view.getRootView()) == view && (this.id > 1000) ) {
            this.type = 0;
            this.idName = resourceNameOf(view.getContext(), this.id);
        } else {
            this.type = 1;
        }
        // -1 means no index was recorded, and findViewIn then takes the string-view without
        // checking position.
        this.indexOfChild = indexOfChild;
        this.className = view.getClass().getCanonicalName();
    }

    /** constructor used when creating a widget from the json. note that we're setting the `type`
        attribute based on `id` when it's missing. **/
    public MappedView(JSONObject jo) {
        this.listType = jo.optInt("listType", -1);
        this.indexOfChild = jo.optInt("indexOfChild", 0);
        this.idName = jo.optString("idName", "");
        this.id = jo.optInt("id", -1);
        // A stored suspectType wins; without one, any id other than -1 gives type 0.
        this.type = jo.optInt("suspectType", (this.id != View.NO_ID ? 0 : 1) );
        // May be null here; findViewIn then fails in Class.forName and falls back to the
        // string-view.
        this.className = jo.optString("viewClassCanonicalName", null);
        SdkLog.debug("findViewById() initialized MappedView with data: %s", this.toString());
    }

    /**
     * tries to find a match using the R.id based on <idName> and
     * using the int value stored in <id>.
     */
    public View findViewIn(View rootView) {
        try {
            // Looked up before the decor-view fallback so a hit in the given root takes priority.
            View viewFromInt    = rootView.findViewById(id);
            View viewFromString = null;

            if (idName != null) {
                try {
                    // An unresolved name gives -1 from resourceIdOf, which is passed to
                    // findViewById like any other id.
                    viewFromString = rootView.findViewById(resourceIdOf(rootView.getContext(), idName));
                } catch (Exception e) {
                    SdkLog.debug("ERR findViewById(getResourceInt " + e.getLocalizedMessage());
                }
            }

            // A view outside the given root can still be found in the current activity's window;
            // peekDecorView does not create one if none exists.
            if (viewFromInt == null) {
                SdkLog.debug("findViewById()  viewFromInt is null try getDecorView");
                Activity curAct = ActivityTracker.getInstance().getCurrentActivity();
                if (null != curAct) {
                    View decorView = curAct.getWindow().peekDecorView();
                    if (null != decorView)
                        viewFromInt = decorView.findViewById(id);
                }
            }

            // one of the views is null - return the other and log it
            if (viewFromInt == null) {
                SdkLog.debug("findViewById() viewFromInt is null.");
                return viewFromString;
            }

            // the string-view is null - return the int-view and log it
            if (viewFromString == null) {
                SdkLog.debug("findViewById() viewFromInt and viewFromString are null.");
                return viewFromInt;

            // both views are the same - return one of them and log it
            } else if (viewFromInt == viewFromString) {
                SdkLog.debug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
                return viewFromInt;
            }

            // if the recorded class can't be loaded, the string-view is returned.
            try {
                Class viewClass = Class.forName(className);
                boolean stringClassMatches = viewClass.isAssignableFrom(viewFromString.getClass());
                boolean intClassMatches    = viewClass.isAssignableFrom(viewFromInt.getClass());
                SdkLog.debug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s", viewFromString.getClass().getCanonicalName(), viewFromInt.getClass().getCanonicalName(), className);

                if (stringClassMatches) {

                    // if we have a matching string-view, but no matching int-view, returned the string-view.
                    if (!intClassMatches) {
                        SdkLog.debug("findViewById() view-string has the same class, view-int doesn't.");
                        return viewFromString;
                    }

                    // both views have the same class, return the one with the same index or the string-view.
                    SdkLog.debug("findViewById() both views had the same classes. searching via index");

                    // No recorded index, so position cannot break the tie.
                    if (this.indexOfChild == -1) {
                        return viewFromString;

                    } else if (viewFromString.getParent() instanceof ViewGroup && ((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == this.indexOfChild) {
                        SdkLog.debug("findViewById() view-string has the right index of %s", this.indexOfChild);
                        return viewFromString;

                    } else if (viewFromInt.getParent() instanceof ViewGroup && ((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == this.indexOfChild) {
                        SdkLog.debug("findViewById() view-int has the right index of", this.indexOfChild);
                        return viewFromInt;
                    }

                    // return the string view by default.
                    SdkLog.debug("findViewById() no view had the right index. returning default view-string.");
                    // Neither parent is a ViewGroup at the recorded index; the string-view wins
                    // ties.
                    return viewFromString;

                // if view-int has the same class, return it.
                } else if (intClassMatches) {
                    SdkLog.debug("findViewById() view-int has the right class.");
                    return viewFromInt;
                }

                // if we've reached here, then both views have the wrong class. returning view-string.
                SdkLog.debug("findViewById() both views have the wrong type of class. returning view-string");
                return viewFromString;

            } catch (Exception ex) {
                SdkLog.error("Failed to get proper view in findViewById#1. error: %s", ex.getMessage());
                return viewFromString;
            }
        } catch (Exception ex) {
            // some error occurred, null is returned.
            SdkLog.error("Failed to get proper view in findViewById#2. error: %s", ex.getMessage());
            return null;
        }
    }

    /** resource ID name to ID int **/
    public static int resourceIdOf(Context context, String rawIdString) {
        int id;
        try {
            if (rawIdString == null) {
                SdkLog.debug("resource name returned null. stopping.");
                throw new NullPointerException("ID name is null.");
            }

            String pack = context.getPackageName();
            id = context.getResources().getIdentifier(rawIdString, "id", pack);

            if (id == 0) {
                // This result may be 0 when neither package knows the name; 0 is returned as is,
                // not -1.
                return Resources.getSystem().getIdentifier(rawIdString, "id", context.getPackageName());
            } else {
                return id;
            }
        } catch (Exception e) {
            SdkLog.error("ERR  getResourceInt , Couldn't find id of resource name");
        }
        return -1;
    }

    public static String resourceNameOf(Context context, int id) {
        // Stays empty rather than null when the lookup fails.
        String idName = "";
        try {
            idName = context.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            SdkLog.error("ERR getResourceName ," +
                    "Couldn't find id of resource name" +
                    e.getLocalizedMessage());
        }
        return idName;
    }

    /* create a list of MappedView objects from a JSONArray */
    public static List<MappedView> listFromJson(JSONArray chain) {
        List<MappedView> l = new ArrayList<>();
        // One bad element stops the loop; elements parsed before it are still returned.
        try {
            for (int i = 0; i < chain.length(); i++) {
                JSONObject jo = chain.getJSONObject(i);
                MappedView mappedView = new MappedView(jo);
                l.add(mappedView);
            }
        } catch (Exception e) {
            SdkLog.error("failed " + e.getMessage());
        }
        return l;
    }

    /* create a JSONArray from a list of MappedView objects */
    public static JSONArray listToJson(List<MappedView> chain) {
        JSONArray arr = new JSONArray();
        try {
            for (MappedView mappedView : chain)
                arr.put(mappedView.toJson());
        } catch (Exception e) {
            SdkLog.error("failed " + e.getMessage());
        }
        return arr;
    }

    /** finds the view inside the topmost view **/
    public View findMappedView() {

        View rootView = ViewUtils2.findTopmostView();
        // Both checks are needed: the flag and the returned view are tested separately.
        if (!ViewUtils2.hasTopmostView() || rootView == null)
            return null;

        return findViewIn(rootView);
    }

    /**
     * finds the current view in the activity's decor view
     */
    public View findViewInActivity(Activity curActivity) {
        View decorView = ViewUtils2.getDecorView(curActivity);
        return decorView != null ? findViewIn(decorView) : null;
    }

    /**
     * finds the current view in a fragment or in the activity's decor view
     */
    public View findViewInScreen(Activity curActivity, Fragment curFragment) {
        if (curActivity == null)
            return null;

        View root;
        // useDecorView skips the fragment and activity and searches the topmost view.
        if (useDecorView) {
            return findMappedView();
        } else if (curFragment != null && curFragment.getView() != null && null != (root = findViewIn(curFragment.getView()))) {
            return root;
        } else {
            return findViewInActivity(curActivity);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MappedView))
            return false;
        MappedView mv = ((MappedView) o) ;
        boolean r = false;
        if (this.id == mv.id && this.type == mv.type && this.listType == mv.listType &&
                 (this.isIndexIgnored() || this.indexOfChild == mv.indexOfChild || mv.indexOfChild == -1 || this.indexOfChild == -1)
                && this.idName != null && this.idName.equals(mv.idName)
                && (this.className == null ? mv.className == null : this.className.equals(mv.className))
                ) {
            r = true;
        }
        return r;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * when TRUE, we'll look for the view in the topmost view.
     * @param use
     */
    public void setUseDecorView(boolean use) {
        this.useDecorView = use;
    }

    public boolean matchesId(int id) {
        return id == this.id;
    }

    public String getViewClassName() { return className; }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getIndexOfChild() {
        return indexOfChild;
    }

    public int getListType() { return listType; }

    public final boolean isIndexIgnored() {
        // List types 20 and 10 are the ones where child position is not compared.
        return listType == 20 || listType == 10;
    }

    public final boolean isMapped() {
        return type == 0;
    }

    // json

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("suspectType", type);
            jsonObject.put("listType", listType);
            jsonObject.put("indexOfChild", indexOfChild);
            jsonObject.put("idName", idName);
            jsonObject.put("id", id);
            jsonObject.put("viewClassCanonicalName", className);
            return jsonObject;
        } catch (Exception e) {
            SdkLog.error("failed to create json object " + e.getMessage());

        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "MappedView{" +
                "type=" + type +
                ", listType=" + listType +
                ", indexOfChild=" + indexOfChild +
                ", id=" + id +
                ", idName='" + idName + '\'' +
                ", className='" + className + '\'' +
                '}';
    }
}
