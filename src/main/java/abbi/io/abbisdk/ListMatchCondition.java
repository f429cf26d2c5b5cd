/*
 * Decides whether a value appears in a named list stored as lists/<name>.txt under the current
 * activity's files directory, where each line of the file is a JSON array of entries. Two factory
 * methods build two-argument rules on this lookup: one yields 1 on a match, the other yields 1 on
 * no match, and both yield 1 outright while an overlay state is active.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.json.JSONArray;

import app.promo.FlowStateHolder;

/**
 * Evaluates a condition to see if a given value is present in a pre-defined list. Arguments:
 * the value to look up and the name of the list.
 */
public class ListMatchCondition extends BaseRule {

    public ListMatchCondition(int minArgs, int maxArgs) {
        super(minArgs, maxArgs);
    }

    public static boolean matchesListEntry(String listName, String value) {
        return fileListMatches(listName, value);
    }

    public static boolean fileListMatches(String listName, String value) {
        try {
            // The lookup refuses to run on the main thread. A call made there, with an empty value
            // or with no current activity, gets false, which the not-in-list rule turns into 1.
            if (Looper.getMainLooper() == Looper.myLooper() || value == null || TextUtils.isEmpty(value)) return false;

            Context context = ActivityTracker.getInstance().getCurrentActivity();
            if (context == null) {
                return false;
            }
            // For listName vip the file read is files/lists/vip.txt, because the name is joined
            // into the path exactly as given.
            File file = new File(context.getFilesDir(), "lists/" + listName + ".txt");
            if (!file.exists()) return false;

            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
            // Strip quotes of value if present
            if (value.startsWith("'") && value.endsWith("'")) {
                // A quoted value such as 'gold' becomes gold before matching.
                value = value.substring(1, value.length() - 1);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // each line holds a JSON array of entries
                JSONArray array = new JSONArray(line);
                for (int i = 0; i < array.length(); i++) {
                    String match = array.optString(i);
                    // The value acts as a regular expression that must match the whole entry, so
                    // a.c matches the entry abc. The first hit ends the scan.
                    if (match.matches(value)) return true;
                }
            }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            SdkLog.error("failed to read list " + e.getMessage());
        }
        return false;
    }

    public static ListMatchCondition createInListCondition() {
        return new ListMatchCondition(2, 2) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                if (FlowStateHolder.getInstance().isOverlayState()) return 1;
                if (args.size() > 0 && args.get(0) != null && args.get(0).getValue() != null) {
                    // Argument 0 holds the value and argument 1 the list name, so they are passed
                    // to the lookup in swapped order.
                    return ListMatchCondition.matchesListEntry((args.get(1).getValue()), (args.get(0).getValue())) ? 1 : 0;
                }
                return 0;
            }
        };
    }

    public static ListMatchCondition createNotInListCondition() {
        return new ListMatchCondition(2, 2) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                if (FlowStateHolder.getInstance().isOverlayState()) return 1;
                if (args.size() > 0 && args.get(0) != null && args.get(0).getValue() != null) {
                    // Any failed lookup, including a missing file or an exception, counts as not
                    // in the list, so this rule yields 1 then.
                    return !ListMatchCondition.matchesListEntry((args.get(1).getValue()), (args.get(0).getValue())) ? 1 : 0;
                }
                return 0;
            }
        };
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Integer getDefaultValue(List<Integer> args) {
        return 0;
    }
}
