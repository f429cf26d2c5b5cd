/*
 * Copies user attributes from a step's actions into the session's user data. While a
 * shared-storage session is active, it also mirrors each attribute into a content provider table.
 * doAction handles only actions typed set_user_attribute and reports once at the end through
 * handleInput(null). An exception outside the per-key storage block stops the remaining work and
 * reports onAttemptDone(false) instead. Both getMaxRetries and getDelay return zero.
 */
package abbi.io.abbisdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.promo.ActiveStorage;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetUserAttributeStep implements ElementSource {
    @Override
    public int getMaxRetries() {
        return 0;
    }

    @Override
    public void doAction(Step source, StepRunner.StepHandler onResult) {
        try {
            JSONArray actions = source.getStepActions();
            if (actions != null) {
                for (int i = 0; i < actions.length(); i++) {
                    Uri tableUri = null;
                    // get the action
                    JSONObject action = actions.getJSONObject(i);
                    // get the action type
                    String actionType = action.optString("type");
                    // Any other type falls through the switch untouched. A missing type reads as
                    // an empty string from optString and is likewise ignored.
                    switch (actionType) {
                        case "set_user_attribute": {
                            JSONObject attributeObj = action.optJSONObject("attributes");
                            // An action without an attributes object makes optJSONObject return
                            // null. keys() then throws, and the outer catch reports a failed
                            // attempt.
                            Iterator<String> iterator = attributeObj.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // optString stores each value as text, so a number 5 becomes "5"
                                // and a nested object becomes its JSON string.
                                AppSession.getInstance().getUserData().setAttribute(key, attributeObj.optString(key));

                                if (ActiveStorage.isSessionActive()) {
                                    Context context = ActivityTracker.getInstance().getCurrentActivity();
                                    if (context != null) {
                                        try {
                                            tableUri = ActiveStorage.getActiveSharedStorageUri();
                                            if (tableUri != null) {
                                                ContentValues values = new ContentValues();
                                                values.put(key, attributeObj.optString(key));

                                                // The attribute key is passed as the selection.
                                                // Finding at least one row means update, and finding
                                                // none means insert. The cursor is closed in finally
                                                // before either write runs.
                                                Cursor cursor = context.getContentResolver().query(tableUri, null, key, null, null);
                                                boolean exists;
                                                try {
                                                    exists = cursor != null && cursor.moveToFirst();
                                                } finally {
                                                    if (cursor != null) cursor.close();
                                                }
                                                if (exists) {
                                                    // record exists
                                                    // update the record
                                                    context.getContentResolver().update(tableUri, values, null, null);
                                                } else {
                                                    // record doesn't exist
                                                    // create the record
                                                    context.getContentResolver().insert(tableUri, values);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            SdkLogger.error("failed to save wmData to globalStorage " + ex.getMessage());
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            onResult.handleInput(null);
        } catch (Exception ex) {
            SdkLogger.error("DataStep exception: " + ex.getMessage());
            if (onResult != null)
                onResult.onAttemptDone(false);
        }
    }

    @Override
    public int getDelay() {
        return 0;
    }
}
