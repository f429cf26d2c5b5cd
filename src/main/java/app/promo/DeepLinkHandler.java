/*
 * Dispatches an incoming deep-link Intent to SDK actions on a background task. The URI's query
 * parameters become a map, the first path segment picks the action, and the second segment, where
 * it is used, carries an event name, user id or campaign id. A link whose scheme lacks the
 * expected marker or the app key does nothing, and errors both inside the task and while
 * scheduling it are logged, not thrown.
 */
package app.promo;

import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkCredentials;
import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    public static void handleDeepLink(final Intent intent) {
        try {
            // The Uri is read before the task is scheduled, so a null intent fails here and
            // reaches the outer catch.
            final Uri data = intent.getData();
            TaskExecutors.executeParallel(new Runnable() {
                public void run() {
                    try {
                        if (data != null) {
                            String scheme = data.getScheme();
                            // Both checks are substring matches, not equality, so the marker and
                            // the app key may appear anywhere in the scheme; if either is missing
                            // the link is ignored.
                            if (scheme != null && scheme.contains("com.walkme") && scheme.contains(SdkCredentials.getAppKey())) {
                                List<String> pathSegments = data.getPathSegments();
                                HashMap<String, Object> eventParams = new HashMap<>();
                                List<UrlQuerySanitizer.ParameterValuePair> queryList = null;
                                if (data.getQuery() != null) {
                                    // queryList stays null when the link has no query, and
                                    // trigger_campaign relies on that to choose between dismissing
                                    // and tagging.
                                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(intent.getDataString());
                                    queryList = sanitizer.getParameterList();
                                    for (int i = 0; i < queryList.size(); i++)
                                        eventParams.put(queryList.get(i).mParameter, queryList.get(i).mValue);
                                }
                                // With no path segments, get(0) throws; the same happens with
                                // get(1) in the cases that need a second segment, and the inner
                                // catch logs it and drops the link.
                                switch (pathSegments.get(0)) {
                                    // send_goal and send_tracked_event behave the same: the second
                                    // segment is the event name and all query parameters go with
                                    // it, with the literal "API" as the third argument.
                                    case "send_goal": {
                                        SdkLog.info("WMDeepLink - send_goal");
                                        String name = pathSegments.get(1);
                                        SdkCore.sendTrackedEvent(name, eventParams, "API");
                                        break;
                                    }
                                    case "send_tracked_event": {
                                        SdkLog.info("WMDeepLink - send_tracked_event");
                                        String eventName = pathSegments.get(1);
                                        SdkCore.sendTrackedEvent(eventName, eventParams, "API");
                                        break;
                                    }
                                    // The two attribute cases differ only in which SdkFacade
                                    // method they call, and all their data comes from the query.
                                    case "set_user_attribute": {
                                        SdkLog.info("WMDeepLink - set_user_attribute");
                                        SdkFacade.setSessionProperties(eventParams);
                                        break;
                                    }
                                    case "set_private_user_attribute": {
                                        SdkLog.info("WMDeepLink - set_private_user_attribute");
                                        SdkFacade.setUserProperties(eventParams);
                                        break;
                                    }
                                    case "set_user_id": {
                                        SdkLog.info("WMDeepLink - set_user_id");
                                        String userId = pathSegments.get(1);
                                        SdkCore.setUserId(userId);
                                        break;
                                    }
                                    case "restart_sdk": {
                                        SdkLog.info("WMDeepLink - restart_sdk");
                                        SdkCore.restartSdk(true);
                                        break;
                                    }
                                    case "trigger_campaign": {
                                        SdkLog.info("WMDeepLink - trigger_campaign");
                                        String campaignUuid = pathSegments.get(1);
                                        // With no query the campaign is dismissed. With a query,
                                        // only the value of the first pair is used, whatever its
                                        // name, so …/trigger_campaign/abc?x=123 tags campaign abc
                                        // with 123.
                                        if (queryList == null) {
                                            SdkFacade.dismissCampaign(campaignUuid);
                                        } else {
                                            String externalUuid = queryList.get(0).mValue;
                                            SdkFacade.setTag(campaignUuid, externalUuid);
                                        }
                                        break;
                                    }
                                    default:
                                        //NO-OP
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        SdkLog.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Only failures before the task is scheduled end up here, such as a null intent.
            SdkLog.error("Can't initialized deep link " + e);
        }
    }
}
