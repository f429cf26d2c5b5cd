/*
 * Stand-in for the Salesforce Mobile SDK's com.salesforce.androidsdk.accounts.UserAccountManager (not in
 * this build). Only the members that app.promo.SalesforceUserQuery calls by reflection: the user that
 * app.SalesforceSDKManager.signIn signed in.
 */
package com.salesforce.androidsdk.accounts;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class UserAccountManager {

    public static UserAccountManager h() {
        return new UserAccountManager();
    }

    public ArrayList<UserAccount> d() {
        return new ArrayList<>(Collections.singletonList(new UserAccount()));
    }

    public static class UserAccount {
        public JSONObject g() throws JSONException {
            return new JSONObject().put("userId", SalesforceSDKManager.userId);
        }
    }
}
