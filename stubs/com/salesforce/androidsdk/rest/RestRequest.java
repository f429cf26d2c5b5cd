/*
 * Stand-in for the Salesforce Mobile SDK's com.salesforce.androidsdk.rest.RestRequest (not in this build).
 * Only the factory that app.promo.SalesforceUserQuery calls by reflection; the query goes to
 * app.SalesforceSDKManager's rest client.
 */
package com.salesforce.androidsdk.rest;

public class RestRequest {

    public final String query;

    RestRequest(String query) {
        this.query = query;
    }

    public static RestRequest getRequestForQuery(String apiVersion, String query) {
        return new RestRequest(query);
    }
}
