/*
 * Stand-in for the Salesforce Mobile SDK's com.salesforce.androidsdk.rest.ApiVersionStrings (not in this
 * build). Only the member that app.promo.SalesforceUserQuery calls by reflection: the REST API version
 * this stand-in speaks.
 */
package com.salesforce.androidsdk.rest;

import android.content.Context;

public class ApiVersionStrings {

    public static String getVersionNumber(Context context) {
        return "v1.0";
    }
}
