/*
 * Fetches one user record from the Salesforce mobile SDK, which it reaches only through
 * reflection, and passes the first result to the callback. isDone reports ready once a REST client
 * can be obtained. onReady then builds a query that selects ID plus the requested keys for the
 * first stored account's userId, and sends it on a new HandlerThread. Each reflective call tries a
 * descriptive method name first and a short alternative name second, and the background task ends
 * in either notifyResult or notifyFinished.
 */
package app.promo;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkLog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceUserQuery extends RetryTask {

    SalesforceUserQuery(String[] names, PromoCallback callback) {
        super(names, callback);

    }

    @Override
    public void onReady() {
        final String query = buildQuery(keys);

        // A dedicated thread runs the synchronous send away from the caller's thread, and the
        // finally block quits it so each call leaves no looper thread behind.
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object restRequest = createRequest(query);
                    Object restClient = fetchRestClient();

                    Method sendMethod = null;
                    if (restRequest != null && restClient != null) {
                        try {
                            // The method is looked up by the request's runtime class; if neither
                            // name exists, the exception goes to the outer catch and then
                            // notifyFinished.
                            sendMethod = restClient.getClass().getMethod("sendSync", restRequest.getClass());
                        } catch (Exception e) {
                            // Fall back to the alternative method name
                            sendMethod = restClient.getClass().getMethod("g", restRequest.getClass());
                        }
                    }

                    Object restResponse = null;
                    if (sendMethod != null)
                        restResponse = sendMethod.invoke(restClient, restRequest);

                    JSONObject responseJson = null;
                    if (restResponse != null) {
                        try {
                            responseJson = (JSONObject) restResponse.getClass().getMethod("asJSONObject").invoke(restResponse);
                        } catch (Exception e) {
                            // Fall back to the alternative method name
                            responseJson = (JSONObject) restResponse.getClass().getMethod("c").invoke(restResponse);
                        }
                    }

                    JSONArray records = null;
                    if (responseJson != null)
                        records = responseJson.optJSONArray("records");

                    // Only the first record is reported; an empty or missing records array counts
                    // as no result, not as an error.
                    if (records != null && records.length() > 0) {
                        JSONObject contact = records.getJSONObject(0);
                        notifyResult(contact);
                    } else {
                        notifyFinished();
                    }

                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                    notifyFinished();
                } finally {
                    // Runs after either notify call, so the callback executes on this thread
                    // before the thread quits.
                    handlerThread.quit();
                }
            }

        });
    }

    @Override
    public boolean isDone() {
        // Readiness depends only on getting a client; the request class and the user id are not
        // checked until onReady.
        Object restClient = null;
        try {
            restClient = fetchRestClient();
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return restClient != null;
    }

    private Object createRequest(String query) {
        Object result = null;

        try {
            String apiVersion = getApiVersion();
            try {
                Class cls = Class.forName(Constants.REST_REQUEST_CLASS);
                Method m = cls.getMethod("getRequestForQuery", String.class, String.class);
                // A static call taking (apiVersion, query). On failure the class is resolved again
                // for the alternative name, and if that fails too the result stays null.
                result = m.invoke(null, apiVersion, query);
            } catch (Exception e) {
                // Fall back to the alternative method name
                Class cls = Class.forName(Constants.REST_REQUEST_CLASS);
                Method m = cls.getMethod("c", String.class, String.class);
                result = m.invoke(null, apiVersion, query);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return result;
    }

    private String buildQuery(String[] keys) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ID");
        // Empty keys and any key equal to id, ignoring case, are skipped because ID is always
        // selected first. For example, keys {"Email", "id", ""} give SELECT ID, Email FROM User
        // WHERE id='<userId>', and a null userId is appended as the text null.
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("id")) {
                query.append(", ");
                query.append(key);
            }
        }
        query.append(" FROM User WHERE id='").append(getUserId()).append("'");

        return query.toString();
    }

    private Object fetchRestClient() {
        Object result = null;
        try {
            Object wrapper = getClientManager();

            Object manager = null;
            if (wrapper != null)
                manager = wrapper.getClass().getMethod("g").invoke(wrapper);

            try {
                if (manager != null)
                    result = manager.getClass().getMethod("peekRestClient").invoke(manager);
            } catch (Exception e) {
                // Fall back to the alternative method name
                if (manager != null)
                    result = manager.getClass().getMethod("d").invoke(manager);
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return result;

    }

    private String getUserId() {
        String userId = null;
        try {
            Class cls = Class.forName(Constants.USER_ACCOUNT_MANAGER_CLASS);
            // Only element 0 of the returned value is read, and only if that value is an
            // ArrayList; an empty list throws and is logged. userInfo must be a JSONObject or
            // userId stays null.
            Method m = cls.getMethod("h");
            Object accountManager = m.invoke(null);
            if (accountManager != null) {
                Object allUsers = accountManager.getClass().getMethod("d").invoke(accountManager);
                if (allUsers instanceof ArrayList) {
                    Object user = ((ArrayList) allUsers).get(0);
                    if (user != null) {
                        Object userInfo = user.getClass().getMethod("g").invoke(user);
                        if (userInfo instanceof JSONObject) {
                            userId = ((JSONObject) userInfo).optString("userId");
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return userId;
    }

    private String getApiVersion() {
        String version;

        // Tries getVersionNumber with the current activity as the Context, then the alternative
        // name; if both fail, the empty string is passed on to the request builder.
        try {
            Class cls = Class.forName(Constants.API_VERSION_STRINGS_CLASS);
            Method m = cls.getMethod("getVersionNumber", Context.class);
            version = (String) m.invoke(null, ActivityTracker.getInstance().getCurrentActivity());
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
            try {
                Class cls = Class.forName(Constants.API_VERSION_STRINGS_CLASS);
                Method m = cls.getMethod("a", Context.class);
                version = (String) m.invoke(null, ActivityTracker.getInstance().getCurrentActivity());
            } catch (Exception e1) {
                SdkLog.error(e1.getMessage());
                version = "";
            }
        }

        return version;
    }

    private Object getClientManager() {
        Object result = null;

        try {
            Class cls = Class.forName(Constants.REST_CLIENT_MANAGER_CLASS);
            // Any failure to load the class or call its static method gives null, which isDone
            // reports as not ready.
            Method m = cls.getMethod("l");
            result = m.invoke(null);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return result;
    }

}
