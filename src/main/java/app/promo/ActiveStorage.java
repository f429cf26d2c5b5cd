/*
 * Decides which content provider holds shared storage. getActiveSharedStorageUri scans the
 * installed packages for a provider whose authority ends with a fixed suffix and returns a content
 * URI for the first match. If none is found, it enables this app's own DataContentProvider and
 * returns that provider's URI. isSessionActive reports whether the tracker's app configuration has
 * global storage turned on. Both read state from the ActivityTracker singleton, so their results
 * depend on it having a current activity or a loaded configuration.
 */
package app.promo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.util.List;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkLog;
import app.provider.DataContentProvider;

public class ActiveStorage {

    /** returns the uri of the first installed shared storage provider, or enables and returns this app's own provider **/
    public static Uri getActiveSharedStorageUri(){

        // Stays null when there is no current activity or any step throws, so callers must handle
        // a null URI.
        Uri activeAuthorityUri = null;

        try {
            Context context =  ActivityTracker.getInstance().getCurrentActivity();

            if (context != null){
                boolean brokerFound = false;
                PackageManager pm = context.getPackageManager();
                // GET_PROVIDERS makes the package manager fill each PackageInfo's providers field;
                // without that flag nothing here could match.
                List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
                for (PackageInfo info: packageInfos) {
                    if(info.providers !=null && info.providers.length>0) {
                        for (ProviderInfo providerInfo:info.providers) {
                            // Packages are checked in the order the package manager returns them,
                            // so the first matching authority wins.
                            if (providerInfo != null && providerInfo.authority !=null && providerInfo.authority.endsWith(".abbi.io.abbisdk.api.WMContentProvider")) {
                                brokerFound = true;
                                activeAuthorityUri = DataContentProvider.buildContentUri(providerInfo.authority);
                                break;
                            }
                        }
                        // The inner break only leaves the provider loop; this second break also
                        // stops the package scan.
                        if (brokerFound)
                            break;
                    }
                }
                
                //no provider found, enable this app's provider and return its uri
                if(!brokerFound) {
                    // DONT_KILL_APP keeps the running process alive while the component state
                    // changes.
                    pm.setComponentEnabledSetting(new ComponentName(context, DataContentProvider.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    activeAuthorityUri = DataContentProvider.CONTENT_URI;
                }
            }

        } catch (Exception e) {
            SdkLog.error("failed to get Active Shared Storage Content Uri " + e.getMessage());
        }

        return activeAuthorityUri;

    }


    /**
     * False when no configuration has been loaded yet.
     */
    public static boolean isSessionActive(){
        AppDefinition appConf = ActivityTracker.getInstance().getAppConfig();
        return appConf!=null && appConf.isGlobalStorageEnabled();

    }



}
