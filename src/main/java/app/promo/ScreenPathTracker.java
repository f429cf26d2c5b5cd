/*
 * Builds a text path naming the current screen from the current activity's simple class name plus
 * its visible fragment, and stores it in currentPath. updateCurrentPath reads the activity from
 * the ActivityTracker singleton. setListLayoutPath and setTabLayoutPath write a path that also
 * carries a list or tab position. buildPath composes the value callers read: a non-empty
 * overridePath replaces everything, otherwise the current path gets a web suffix when both the web
 * flag and the prefix are set.
 */
package app.promo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkLog;

/**
 * class responsible for reading the current path to the screen. actual response occurs on demand.
 */
public final class ScreenPathTracker {

    /**
     * When non-empty, buildPath returns this value verbatim and ignores both the current path and
     * the web suffix.
     */
    public String overridePath;
    /**
     * Value returned by buildPath until any update or layout setter runs.
     */
    public String currentPath = "AB_START";

    public String webPrefix;
    public boolean webEnabled = false;

    /**
     * adds the web prefixes.
     */
    public String buildPath() {
        // Example: currentPath "MainActivity#Home" with webEnabled true and webPrefix "shop" gives
        // "MainActivity#Home|www|shop"; with an empty prefix or the flag off, only
        // "MainActivity#Home" is returned.
        return !TextUtils.isEmpty(overridePath) ? overridePath : (this.currentPath + ((!TextUtils.isEmpty(webPrefix) && webEnabled) ? "|www|" + webPrefix : ""));
    }

    /** returns the class name of the visible fragment of the activity. **/
    @SuppressLint("RestrictedApi")
    public final String getVisibleFragmentName(Activity curActivity) {
        // An empty result means no fragment was found, and callers test for the empty string to
        // decide whether to append a fragment segment.
        String fName = "";
        try {
            if (curActivity instanceof FragmentActivity) {
                androidx.fragment.app.FragmentManager fragmentManager = ((FragmentActivity) curActivity).getSupportFragmentManager();
                List<Fragment> fragmentsList = fragmentManager.getFragments();
                if(fragmentsList != null && fragmentsList.size() > 0) {
                    for (Fragment f : fragmentsList) {
                        // The loop does not break, so the last visible fragment in the manager's
                        // list wins, not the first.
                        if (f != null && f.getUserVisibleHint() && f.isVisible()) {
                            fName = f.getClass().getSimpleName();
                        }
                    }
                }
            } else {
                // Platform activities use the framework FragmentManager, where the name of the top
                // back stack entry is used instead of a fragment class name.
                FragmentManager fragmentManager = curActivity.getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                    // Back stack entries with these two overlay names yield an empty name, so the
                    // path falls back to the activity alone.
                    if (bse.getName().contentEquals("ABCaptureViewFragment") || bse.getName().contentEquals("ABPromotionFragment")) {
                        //if the last added fragment is a tmp fragment added by the SDK
                        return "";
                    }
                    // Uses the name of the last added back stack entry.
                    fName = bse.getName();
                }
            }
        } catch (Throwable e) {
            // Catching Throwable rather than Exception means even errors leave the method
            // returning the name found so far.
            SdkLog.error("===ERR getVisibleFragmentName " + e.getLocalizedMessage());
        }
        return fName;
    }

    /**
     * sets the path to a list node.
     * @param listPos
     * @param curActivity
     */
    public void setListLayoutPath(int listPos, Activity curActivity) {
        if (curActivity != null) {
            try {
                String activityName = curActivity.getClass().getSimpleName();
                String fragName = getVisibleFragmentName(curActivity);
                StringBuilder sbPath = new StringBuilder();
                // Example: activity MainActivity, position 3 and fragment Feed give
                // "MainActivity/ListLayout#3/Feed".
                sbPath.append(activityName).append("/ListLayout").append("#").append(listPos);


                if (!fragName.contentEquals("")) {
                    sbPath.append("/").append(fragName);
                }
                // Replaces any path set by updateCurrentPath until the next update.
                this.currentPath = sbPath.toString();

            } catch (Exception e) {
                SdkLog.error("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage());
            }
        }
    }

    /** sets web enabled **/
    public void setWebEnabled(Boolean webEnabled) {
        this.webEnabled = webEnabled;
    }

    /**
     * sets the web prefix used to mark web containers
     * @param webPrefix
     */
    public void setWebPrefix(String webPrefix) {
        this.webPrefix = webPrefix;
    }

    /** updates the current path. call when the screen changes **/
    public void updateCurrentPath() {
        // A null result, from no current activity or a failure, keeps the previous path instead of
        // clearing it.
        String currentPath = getCurrentScreenFullPath();
        if (currentPath != null)
            this.currentPath = currentPath;
    }

    /**
     * Unlike the list and tab variants, the fragment is joined with '#' and no position is added,
     * e.g. "MainActivity#Feed"; returns null when there is no current activity.
     */
    public final String getCurrentScreenFullPath() {

        String fullPath = null;

        try {

            Activity curActivity = ActivityTracker.getInstance().getCurrentActivity();

            if (curActivity != null) {
                String activityName = curActivity.getClass().getSimpleName();
                String fragName = getVisibleFragmentName(curActivity);

                StringBuilder path = new StringBuilder();
                path.append(activityName);
                if (!fragName.contentEquals("")) {
                    path.append("#").append(fragName);
                }
                fullPath =  path.toString();
            }
        } catch (Exception e) {
            SdkLog.error("===ERR getCurrentScreenFullPath " + e.getLocalizedMessage());
        }

        return fullPath;
    }

    /**
     * sets the path to a tab layout node.
     * @param tabPosition
     * @param curActivity
     */
    public void setTabLayoutPath(int tabPosition, Activity curActivity) {
        if (curActivity != null) {
            try {
                String activityName = curActivity.getClass().getSimpleName();
                String fragName = getVisibleFragmentName(curActivity);
                StringBuilder path = new StringBuilder();
                // Same shape as the list path but with the TabLayout marker, e.g.
                // "MainActivity/TabLayout#0" when no fragment is visible.
                path.append(activityName).append("/TabLayout").append("#").append(tabPosition);

                if (!fragName.contentEquals("")) {
                    path.append("/").append(fragName);
                }
                this.currentPath = path.toString();

            } catch (Exception e) {
                SdkLog.error("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage());
            }
        }
    }

    /** sets the override path **/
    public void setOverridePath(String overridePath) {
        this.overridePath = overridePath;
    }

    public String getOverridePath() {
        return this.overridePath;
    }

    /**
     * The string form is the built path, so it reflects the override and the web suffix.
     */
    @Override
    public String toString() {
        return buildPath();
    }
}
