/*
 * Turns one JSON object of tests, keyed by test name, into the list of variants the user is not
 * assigned to. The per-test assignments live in the map loaded from SdkDataManager, which
 * pickVariant mutates and which the constructor saves back. The assigned flag records whether any
 * new draw happened during construction, and only then is ScreenTracker refreshed.
 */
package app.promo;

import android.util.Pair;

import abbi.io.abbisdk.ScreenTracker;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/*
A/B Testing:
A test that already has a stored assignment keeps it; every other variant of that test except "control" is collected.
A test without an assignment gets one variant picked at random, weighted by each variant's "amount" (percent);
the remaining non-control variants are collected, and the pick is reported.
Assigned variants are never part of the collected list.
 */

public class AbTestings {

    public final List<String> variants = new ArrayList<>();
    public final Map<String, String> assignments;
    public boolean assigned = false;
    public AbTestings(JSONObject data) {
        assignments = SdkDataManager.getInstance().getAbTestPromotions();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String testName = iterator.next();
            // optJSONObject returns null for a value that is not an object, so such tests are
            // skipped.
            Object obj = data.optJSONObject(testName);
            if (obj instanceof JSONObject) {
                JSONObject test = (JSONObject) obj;
                List<String> temp;
                if (assignments.containsKey(testName)) {
                    temp = otherVariants(test,assignments.get(testName));
                } else {
                    temp = pickVariant(test, testName);
                }
                variants.addAll(temp);
            }
        }
        // Iterates every stored assignment, including tests absent from data, so their variant
        // names are removed from the list too.
        for (String testName :assignments.keySet()) {
            variants.remove(assignments.get(testName));
        }
        // Saves the map even when nothing changed; pickVariant has already put any new draws into
        // it.
        SdkDataManager.getInstance().saveAbTestPromotions(assignments);
        if (assigned) {
            ScreenTracker.getInstance().refresh(null);
        }
    }

    /**
     * Returns the first test in map iteration order whose assignment equals variant, or null.
     */
    public String findTestByVariant(String variant) {
        for (String id : assignments.keySet()) {
            String val = assignments.get(id);
            if (val != null && val.equals(variant)) {
                return id;
            }
        }
        return null;
    }

    public List<String> getVariants() {
        return variants;
    }

    public final List<String> pickVariant(JSONObject testData, String testId) {
        List<String> others = new ArrayList<>();
        try {
            int sum = 0;
            List<Pair<Integer,String>> psc = new ArrayList<>();
            Iterator<String> iterator = testData.keys();
            while (iterator.hasNext()) {
                String testCPN = iterator.next();
                Object variant = testData.optJSONObject(testCPN);
                int sampleSize;
                if (variant instanceof JSONObject) {
                    sampleSize = ((JSONObject) variant).optInt("amount");
                    // sum is cumulative, so each pair holds the upper end of its variant's range.
                    // For example, amounts of 50 for control and 50 for B, in key order, give the
                    // pairs (50, control) and (100, B).
                    sum += sampleSize;
                    Pair<Integer, String> pair =
                            new Pair<>(sum, testCPN);
                    psc.add(pair);
                }
                    // Runs for every key, including keys whose values are not objects.
                    if (!testCPN.equals("control")) {
                        others.add(testCPN);
                    }
            }
            Random rand = new Random();
            // Draws a value from 1 to 100. With the pairs (50, control) and (100, B), a draw of 50
            // picks control and 51 picks B. If the amounts sum to less than the draw, no pair
            // matches: nothing is assigned, and every non-control variant stays collected.
            int pickedVariant = rand.nextInt(100) +1;
            for (Pair<Integer, String> p : psc) {
                if (p.first >= pickedVariant) {
                    // Removing control changes nothing, since control was never added.
                    others.remove(p.second);
                    assignments.put(testId, p.second);
                    SdkLogger.debug("A/B Testing: for Test " + testId + " - " + p.second + " was chosen");
                    reportAssignment(testId, p.second,false);
                    assigned = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Logs the failure; the variants collected so far are still returned.
            SdkLogger.error(e.getMessage());
        }
        return others;
    }

    /**
     * Sends the event as abtest_ followed by testId, with the variant as campaign; the only call
     * in this class passes false for eligibility.
     */
    public void reportAssignment(String testId, String variantId, boolean eligible) {
        try {
            JSONObject data = new JSONObject();
            data.put("campaign", variantId);
            data.put("eligibility", eligible);
            SdkCore.sendEvent("abtest_" + testId, data);
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
        }
    }

    /**
     * Collects every key except the assigned variant and control, including keys whose values are
     * not objects.
     */
    public final List<String> otherVariants(JSONObject testData, String cpnId) {
        List<String> out = new ArrayList<>();
        Iterator<String> iterator = testData.keys();
        while (iterator.hasNext()) {
            String testCPN = iterator.next();
            if (!testCPN.equals(cpnId) && !"control".equals(testCPN)) {
                out.add(testCPN);
            }
        }
        return out;
    }


}
