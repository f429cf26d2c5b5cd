/*
 * Stand-in for the Salesforce Mobile SDK's com.salesforce.androidsdk.app.SalesforceSDKManager (not in this
 * build: it signs its user in to Salesforce's servers). Only the members that app.promo.SalesforceUserQuery
 * reaches by reflection: its rest client answers that class's User query from the records signIn gives.
 */
package com.salesforce.androidsdk.app;

import com.salesforce.androidsdk.rest.RestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesforceSDKManager {

    public static String userId;
    static JSONArray users = new JSONArray();

    /** Signs userId in; the rest client then answers from these User records (each with an "Id"). */
    public static void signIn(String userId, JSONArray users) {
        SalesforceSDKManager.userId = userId;
        SalesforceSDKManager.users = users;
    }

    public static SalesforceSDKManager l() {
        return new SalesforceSDKManager();
    }

    public ClientManager g() {
        return new ClientManager();
    }

    public static class ClientManager {
        public RestClient peekRestClient() {
            return new RestClient();
        }
    }

    public static class RestClient {
        /** SELECT <fields> FROM User WHERE id='<id>': the record with that id, with the named fields only. */
        public RestResponse sendSync(RestRequest request) throws JSONException {
            Matcher query = Pattern.compile("SELECT (.*) FROM User WHERE id='(.*)'").matcher(request.query);
            query.matches();
            List<String> fields = Arrays.asList(query.group(1).toLowerCase().split(", "));
            JSONArray records = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!query.group(2).equals(user.optString("Id")))
                    continue;
                JSONObject record = new JSONObject();
                for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (fields.contains(key.toLowerCase()))
                        record.put(key, user.get(key));
                }
                records.put(record);
            }
            return new RestResponse(new JSONObject().put("records", records));
        }
    }

    public static class RestResponse {
        private final JSONObject json;

        RestResponse(JSONObject json) {
            this.json = json;
        }

        public JSONObject asJSONObject() {
            return json;
        }
    }
}
