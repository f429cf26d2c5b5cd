/*
 * Fetches attribute values from named variable sources and stores each returned value in the SDK
 * as the user id, a session property or a user property. fetchVariables saves the field list in
 * filters, collects the getter arguments of fields with no data source or the "app_api" source,
 * and starts one RetryTask per recognised source, each with its own callback from createCallback.
 * Those callbacks run when results arrive and read filters at that moment, so a later
 * fetchVariables call with non-empty inputs changes what pending results are matched against.
 */
package app.promo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigSender {

    /**
     * Null until fetchVariables passes its empty-input checks; shared by every callback this
     * instance creates.
     */
    public ArrayList<AttributeDefinition> filters;

    public final PromoCallback createCallback() {
        return new PromoCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    Iterator<String> keys = result.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();

                        // An "id" key identifies the user with its value instead of being
                        // matched against the filters.
                        if(key.equalsIgnoreCase("id")) {
                            SdkFacade.setUserId(result.optString(key));
                        } else if(filters != null) {
                            for(AttributeDefinition item : filters) {
                                // Matching ignores case on both sides, and the property is named
                                // by getterArgument, not by the key: key "EMAIL" matching field
                                // "email" is stored under "email". A key that matches several
                                // fields is stored once per match.
                                if(item.getterArgument() != null && item.getterArgument().toLowerCase().equals(key.toLowerCase())) {
                                    if (item.isAppPublic()) {
                                        SdkFacade.setSessionProperty(item.getterArgument(), result.optString(key));
                                    } else {
                                        SdkFacade.setUserProperty(item.getterArgument(), result.optString(key));
                                    }
                                }
                            }
                        }
                    }
                } catch(final Exception ex) {
                    SdkLog.error(ex.getMessage());
                }
            }

            @Override
            public void onComplete() {
                SdkLog.error("WMPlugin data-fetching had failed");
            }
        };
    }

    public void fetchVariables(JSONArray variableSources, ArrayList<AttributeDefinition> customFields) {
        // Either list being null or empty returns before filters is touched, leaving any earlier
        // list in place.
        if(customFields == null || customFields.size() <= 0)
            return;

        if(variableSources == null || variableSources.length() <= 0)
            return;

        filters = customFields;

        try {
            final String[] appApiSources = collectAppApiNames(customFields);

            if (appApiSources == null || appApiSources.length == 0)
                return;

            for (int i = 0; i < variableSources.length(); i++) {
                final String sourceName = variableSources.getJSONObject(i).optString("name");
                // optString yields an empty string for a missing name, which matches no case below
                // and is skipped.
                if(sourceName == null)
                    continue;

                RetryTask fetcher = null;

                final PromoCallback callback = createCallback();

                switch (sourceName) {
                    case "sf_vars":
                        fetcher = new SalesforceUserQuery(appApiSources, callback);
                        break;
                    case "wd_vars":
                        fetcher = new Environment(appApiSources, callback);
                        break;
                }

                if(fetcher == null)
                    continue;

                fetcher.retry();
            }
        } catch(final Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    /**
     * Keeps fields whose data source is null, empty or "app_api": sources null, "app_api" and
     * "crm" yield two names. A null getterArgument is kept as a null entry.
     */
    public final String[] collectAppApiNames(ArrayList<AttributeDefinition> customFields) {
        final ArrayList<String> list = new ArrayList<>();

        for(AttributeDefinition item : customFields) {
            // only fields without a data source or served by the app API
            if (!TextUtils.isEmpty(item.getDataSource()) && !item.getDataSource().equals("app_api"))
                continue;

            list.add(item.getterArgument());
        }

        return list.toArray(new String[list.size()]);
    }
}
