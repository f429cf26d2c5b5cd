/*
 * Evaluates a condition template that may contain STEP_ELEMENT_VISIBLE(n) and
 * STEP_ELEMENT_EXISTS(n) markers, where n is a numeric step id. resolve() either reports the
 * template as it stands or calls resolveMarkers(). resolveMarkers() records in expectedResults
 * which steps need checking and starts one lookup per step through checkStep(), which picks a
 * server query or an on-screen search. Each lookup ends in putResult(). Only once every expected
 * step has an entry in results is the template rewritten by substituteResults() and handed, with
 * the tag, to the weakly held callback. Server lookups answer through a callback, so results may
 * fill in any order.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import promotion.Campaign;
import app.promo.ActionHost;
import app.promo.CampaignCache;
import promo.CampaignManager;
import app.promo.ElementStep;
import app.promo.ExpressionParser;
import app.promo.FlowStateHolder;
import app.promo.ViewTarget;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a condition template whose step markers need element lookups before the result is reported.
 */
public class CtaTracker {
    /**
     * Held weakly so the tracker does not keep the receiver alive; once it is collected, results
     * are still recorded but nothing is reported.
     */
    public WeakReference<ResultCallback> callback;
    /**
     * Step id to lookup outcome; getResult() treats a missing id as false.
     */
    public HashMap<Integer, Boolean> results = new HashMap<>();
    /**
     * Step id to the mustBeVisible flag used for its lookup: true for visible markers, false for
     * exists markers. Its key set is the list of steps putResult() waits for.
     */
    public HashMap<Integer, Boolean> expectedResults = new HashMap<>();
    public String tag;
    public String template;
    public static String existsToken = "STEP_ELEMENT_EXISTS";
    public static String visibleToken = "STEP_ELEMENT_VISIBLE";

    public CtaTracker(String template, String tag, ResultCallback callback) {
        this.callback = new WeakReference<>(callback);
        this.tag = tag;
        // A null or empty template is stored as "" so later contains() calls never see null;
        // resolve() then reports "false".
        this.template = TextUtils.isEmpty(template) ? "" : ExpressionParser.expandExpressions(template);
    }

    public final Boolean getResult(Integer stepUuid) {
        return results.containsKey(stepUuid) ? results.get(stepUuid) : false;
    }

    public final void checkWithServer(Step step, boolean mustDisplayed) {
        try {
            ElementStep elementStep = step.getElement();
            if (elementStep == null)
                return;

            ElementBridge.getInstance().queryElement(elementStep, true, new ElementBridge.ResultCallback() {
                @Override
                public void onResult(ViewTarget target) {
                    // Found only when a target came back and, if visibility is required, it is
                    // visible; a null target, or a hidden one with mustDisplayed set, records
                    // false.
                    boolean found = target == null || (mustDisplayed && !target.isVisible()) ? false : true;
                    CtaTracker.this.putResult(step.getStepUuid(), found);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while issuing the query land here; the step is recorded as
            // not found so the wait in putResult() can still finish.
            putResult(step.getStepUuid(), false);
            SdkLog.printIfEnabled(e);
        }
    }

    public final void checkLocally(Step step, boolean mustBeVisible) {
        if (step.getElement() == null)
            return;

        boolean elementFound = false;
        try {
            // Searches the views of the current activity for the step's element; the activity is
            // wrapped weakly for the search.
            ViewTarget target = ViewFinder.locateElement(new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()), step.getElement(), false, mustBeVisible);
            // Found requires a target with a view and, when mustBeVisible is set, a visible one.
            elementFound = target == null ||
                    target.getView() == null ||
                    (mustBeVisible && !target.isVisible()) ? false : true;
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        // Runs even after an exception, so a failed search is recorded as false rather than left
        // pending.
        putResult(step.getStepUuid(), elementFound);
    }

    public final void checkStep(String campaignUuid, Integer stepUuid, boolean mustBeVisible) {
        // While the overlay state is active the campaign comes from the campaign cache; otherwise
        // from the campaign manager.
        Campaign campaign =
                FlowStateHolder.getInstance().isOverlayState() ? CampaignCache.getInstance().findCampaignByName(campaignUuid) :
                        CampaignManager.getInstance().getCampaign(campaignUuid);
        Step step = campaign != null ? ((ActionHost) campaign).getStep(stepUuid) : null;
        if (step == null || step.getElement() == null)
            return;

        // A server check is used only when the element carries a server-check setting and it is
        // enabled; everything else is searched locally.
        if (step.getElement().getServerCheck() != null && step.getElement().getServerCheck().isServerCheckEnabled()) {
            checkWithServer(step, mustBeVisible);
        } else {
            checkLocally(step, mustBeVisible);
        }
    }

    // Replaces each marker with the result collected for its step
    public final String substituteResults(String template) {
        // Example: with results {12: true, 7: false}, "STEP_ELEMENT_VISIBLE(12) &&
        // STEP_ELEMENT_EXISTS(7)" becomes "true && false".
        if (template.contains(visibleToken)) {
            // The lazy group stops at the first closing parenthesis, so a marker's argument cannot
            // contain ')'.
            String regx = visibleToken + "\\((.*?)\\)";
            Matcher m = Pattern.compile(regx).matcher(template);
            // The matcher walks the string it was built on while replaceFirst rewrites the
            // reassigned copy; since each replacement removes the leftmost remaining marker, the
            // nth match and the nth replacement refer to the same marker.
            while (m.find()) {
                String group = m.group();
                // The id is the text between the parenthesis after the token and the match's
                // closing parenthesis; a non-numeric id throws NumberFormatException, which
                // putResult() turns into a "false" report.
                Integer stepUuid = Integer.valueOf(group.substring(visibleToken.length() + 1, group.lastIndexOf(')')));
                template = template.replaceFirst(regx, String.valueOf(getResult(stepUuid)));
            }
        }

        if (template.contains(existsToken)) {
            String regx = existsToken + "\\((.*?)\\)";
            Matcher m = Pattern.compile(regx).matcher(template);
            while (m.find()) {
                String group = m.group();
                Integer stepUuid = Integer.valueOf(group.substring(existsToken.length() + 1, group.lastIndexOf(')')));
                template = template.replaceFirst(regx, String.valueOf(getResult(stepUuid)));
            }
        }
        return template;
    }

    public final void resolveMarkers(String campaignId) {
        if (template.contains(visibleToken)) {
            String regx = visibleToken + "\\((.*?)\\)";
            Matcher m = Pattern.compile(regx).matcher(template);
            while (m.find()) {
                String group = m.group();
                Integer stepUuid = Integer.valueOf(group.substring(visibleToken.length() + 1, group.lastIndexOf(')')));
                // Visible markers need a visible element, so their lookup runs with mustBeVisible
                // true.
                expectedResults.put(stepUuid, true);
            }
        }

        if (template.contains(existsToken)) {
            String regx = existsToken + "\\((.*?)\\)";
            Matcher m = Pattern.compile(regx).matcher(template);
            while (m.find()) {
                String group = m.group();
                Integer stepUuid = Integer.valueOf(group.substring(existsToken.length() + 1, group.lastIndexOf(')')));
                // Exists markers only need the element present. A step named by both marker kinds
                // ends up with false, because this pass runs second.
                expectedResults.put(stepUuid, false);
            }
        }
        // Lookups start only after both passes, so expectedResults is complete before a
        // synchronous putResult() from checkLocally() checks it for completion.
        for (Integer stepUuid : expectedResults.keySet()) {
            if (stepUuid != null) {
                checkStep(campaignId, stepUuid, expectedResults.get(stepUuid));
            }
        }
    }

    public final void putResult(Integer stepUuid, Boolean value) {
        try {
            results.put(stepUuid, value);
            // Returns until every expected step has a result; the call that fills the last gap
            // triggers the report.
            for (Integer step : expectedResults.keySet()) {
                if (!results.containsKey(step))
                    return;
            }
            if (callback.get() != null)
                callback.get().onResult(substituteResults(template), tag);
        } catch (Exception ex) {
            // Any failure while substituting, such as a malformed step id, is reported as "false".
            if (callback.get() != null)
                callback.get().onResult(String.valueOf(false), tag);
        }
    }

    public void resolve(String campaignId) {
        // Without a receiver there is nothing to report, so no lookups are started.
        if (callback.get() == null)
            return;
        try {
            if (!TextUtils.isEmpty(template)) {
                // Templates without markers need no lookups and are reported unchanged.
                if (template.contains(visibleToken) || template.contains(existsToken)) {
                    resolveMarkers(campaignId);
                } else
                    callback.get().onResult(template, tag);
            } else
                callback.get().onResult(String.valueOf(false), tag);
        } catch (Exception ex) {
            // Errors from parsing step ids or starting lookups report "false".
            callback.get().onResult(String.valueOf(false), tag);
        }
    }

    /**
     * Receives the final template text, or "false" on failure, together with the tracker's tag.
     */
    public interface ResultCallback {
        void onResult(String result, String tag);
    }
}
