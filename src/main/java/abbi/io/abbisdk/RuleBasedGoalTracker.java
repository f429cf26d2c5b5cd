/*
 * Tracks rule-based goals taken from the config's send_goal and send_tracked_event actions that
 * carry a goal_id. A worker thread re-evaluates each goal's expression about once a second. When
 * an expression turns achieved after not being achieved, a tracked event of type "RBG" is sent
 * with resolved attributes plus the session user attributes. Foreground broadcasts start sampling
 * and background broadcasts stop it. registerExpressions also passes interaction values from every
 * action expression to ElementStateManager.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import app.promo.AppDefinition;
import app.promo.AttributeDefinition;
import app.promo.ExpressionParser;
import app.promo.RuleBasedGoal;
import app.promo.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleBasedGoalTracker implements EventBus.BusListener {
    /**
     * Delay between the end of one evaluation pass and the next, because each pass reposts itself
     * after it finishes.
     */
    public int sampleIntervalMs = 1000; // sample every 1 second
    /**
     * Emptied and refilled by reloadRules; sampling starts only when this list is non-empty.
     */
    public ArrayList<RuleBasedGoal> ruleGoals = new ArrayList<>();
    public AppDefinition config;
    /**
     * Non-null while a sampling loop is scheduled; setting it to null stops the loop from
     * reposting.
     */
    public Runnable samplingTask = null;
    public WorkerThread sampler;

    /**
     * The goals must be loaded and the sampler created before startSampling, which needs a
     * non-empty goal list and a worker to post to.
     */
    public RuleBasedGoalTracker(AppDefinition config){
        EventBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");

        this.config = config;
        loadRuleGoals();
        registerExpressions();
        sampler = new WorkerThread("RuleBasedGoal");
        startSampling();
    }

    /**
     * The id is the text after the first underscore, so "$ATT_12" looks up attribute "12". A
     * getter starting with ABBI, APP_PUBLIC or APP is resolved by ExpressionParser; APP_PUBLIC is
     * tested before APP because it also starts with APP. Any other getter is returned as written,
     * and the last matching definition wins. With no match, no attributes, or no underscore (the
     * index error is caught), the result is "".
     */
    public final String resolveAttribute(String originalValue){
        String retVal = "";
        try {
            String[] tempValue = originalValue.split("_");
            String id = tempValue[1];
            ArrayList<AttributeDefinition> aArray = this.config.getAttributes();
            if (aArray != null){
                for (int i = 0; i< aArray.size(); i++){
                    AttributeDefinition temp = aArray.get(i);
                    String att_id = temp.getId();
                    if(att_id != null && att_id.equals(id)){
                        String getter = temp.getGetter();
                        if (getter != null) {
                            if (getter.startsWith("ABBI")){
                                return ExpressionParser.findAbbiValue(getter);
                            } else if (getter.startsWith("APP_PUBLIC")){
                                return ExpressionParser.findPublicValue(getter);
                            } else if (getter.startsWith("APP")){
                                return ExpressionParser.findAppValue(getter);
                            }
                            retVal = getter;
                        }
                    }
                }
            }
        } catch (Exception e){
            Logger.error("stopSampling#run() error: " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Each attribute string is resolved by the same prefixes as in resolveAttribute, with $ATT
     * values looked up through it; other strings are kept verbatim. A null attribute object or any
     * JSON error returns null, which stops evaluateGoal from sending an event.
     */
    public final HashMap<String, Object> resolveAttributes(RuleBasedGoal goal){
        try {
            if ( goal.getAttributes()== null)
                return null;

            Iterator<String> iter = goal.getAttributes().keys();
            HashMap<String, Object> map = new HashMap<>();
            while (iter.hasNext()) {
                String key = iter.next();
                String temp = goal.getAttributes().getString(key);
                if (temp.startsWith("ABBI")){
                    temp = ExpressionParser.findAbbiValue(temp);
                }else if (temp.startsWith("APP_PUBLIC")) {
                    temp = ExpressionParser.findPublicValue(temp);
                } else if (temp.startsWith("APP")){
                    temp = ExpressionParser.findAppValue(temp);
                } else if (temp.startsWith("$ATT")) {
                    temp = resolveAttribute(temp);
                }
                map.put(key, temp);
            }
            return map;
        }catch(Exception e) {
            Logger.error(e.toString());
        }
        return null;
    }

    /**
     * Goals without an expression are skipped. An exception from the evaluator ends this pass, and
     * the remaining goals wait for the next tick.
     */
    public final void evaluateRuleGoals(){
        try {
            for (final RuleBasedGoal ruleBaseGoal : this.ruleGoals) {
                String expression = ruleBaseGoal.getExpression();
                if (expression == null) {
                    continue;
                }
                Expressions.ParsedExpression result = SegmentationEvaluator.evaluate(expression);
                evaluateGoal(result, ruleBaseGoal);
            }
        } catch (Exception e) {
            Logger.error("evalExpr, " + e.toString());
        }
    }

    @Override
    public void onBroadcast(String key, Bundle data){
        Logger.verbose("onBroadcastEvent() called with key: %s", key);
        switch (key) {
            case "walkme.sdk.IS_APP_FOREGROUND":
                // A broadcast without the flag counts as foreground.
                boolean isForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                if(isForeground) {
                    Logger.debug("foreground startSample");
                    startSampling();
                } else {
                    Logger.debug("background stopSampling");
                    stopSampling();
                }
                break;
        }
    }
    /**
     * An event fires only on a transition from not achieved to achieved. The flag is updated on
     * every pass, so the results false, true, true, false, true send events on the second and
     * fifth passes. When resolveAttributes returns null, nothing is sent, but the flag still
     * advances.
     */
    public final void evaluateGoal(Expressions.ParsedExpression result, RuleBasedGoal ruleBaseGoal){
        try {
            boolean isAchived = ruleBaseGoal.getAchieved();
            // The evaluator's returned expression replaces the stored one and is used on the next
            // pass.
            if (result.hasExpression()) {
                ruleBaseGoal.setExpression(result.getExpression());
            }

            // check that we receive fullfilled goal and it was not fullfilled before
            if (!isAchived && result.isAchieved()) {
                // fire goal event
                Map<String , Object> meta = resolveAttributes(ruleBaseGoal);
                Map<String, Object> userAtt = UserData.getInstance().getSessionData().getUserAttributes();

                if (meta != null)
                    meta.put("users",userAtt);


                if(meta != null) {
                    SdkCore.sendTrackedEvent(ruleBaseGoal.getGoalId(),meta,"RBG");
                    String stringMeta = meta.toString();
                    Logger.debug("Rule Base Goals Event Sent, goal-id:"+ruleBaseGoal.getGoalId() + " Attribute: "+stringMeta);
                }
            }
            // update goal
            ruleBaseGoal.setAchieved(result.isAchieved());
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public void reloadRules(){
        // The list is cleared first because loadRuleGoals only appends. Sampling keeps its current
        // state.
        this.ruleGoals.clear();
        loadRuleGoals();
        registerExpressions();
    }

    /**
     * Actions whose expression is missing or unreadable are logged and skipped; the rest still
     * contribute their interaction values.
     */
    public final void registerExpressions(){
        List<String> filters = new ArrayList<>();
        JSONArray actions = config.getActions();
        for (int i = 0; i < actions.length(); i++) {
            try {
                JSONObject action = actions.getJSONObject(i);
                filters.addAll(ScreenUtils.extractInteractionValues(action.getString("expression")));
            }catch (Exception e){
                Logger.error(e.getMessage());
            }
        }

        ElementStateManager.getInstance().applyStates(filters, config.getElements());
    }

    /**
     * An action becomes a goal only if its type is send_goal or send_tracked_event and its goal_id
     * is non-empty. An exception ends the scan, but goals added before it are kept.
     */
    public final void loadRuleGoals() {
        try {
            JSONArray rulesArray = this.config.getActions();
            if (rulesArray != null) {
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleObject = rulesArray.getJSONObject(i);
                    boolean isSendGoalOrEvent = ruleObject.optString("type").equals("send_goal")|| ruleObject.optString("type").equals("send_tracked_event");
                    if(isSendGoalOrEvent && !TextUtils.isEmpty( ruleObject.optString("goal_id"))) {
                        RuleBasedGoal ruleBasedGoal = new RuleBasedGoal(ruleObject);
                        this.ruleGoals.add(ruleBasedGoal);
                        Logger.info("Start tracking rule-based goal from server: \n" + "ID: " + ruleBasedGoal.getGoalId() + " ; "
                                + "Expression: " + (ruleBasedGoal.getExpression() != null ? ruleBasedGoal.getExpression() : "")
                                + " ; Atts: " + (ruleBasedGoal.getAttributes() == null ? "" : ruleBasedGoal.getAttributes()));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("setRuleBaseArrayList, " + e.toString());
        }
    }

    /**
     * The null check on samplingTask keeps repeated foreground broadcasts from starting a second
     * loop. The task runs at once, then reposts itself after each pass while samplingTask is still
     * set.
     */
    public final synchronized void startSampling() {
        try {
            if (!this.ruleGoals.isEmpty() && this.samplingTask == null) {
                this.samplingTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateRuleGoals();
                            if (samplingTask != null) {
                                sampler.postDelayed(samplingTask, sampleIntervalMs);
                            }
                        } catch (Exception error) {
                            Logger.error(error.getMessage());
                        }
                    }
                };
                sampler.post(samplingTask);
            }
        } catch (Exception e) {
            Logger.error("failed to start sample " + e.getMessage());
        }
    }

    public void stopSampling() {
        try {
            // Nulling the task first means a pass already running does not repost.
            this.samplingTask = null;
            sampler.quit();
        }catch (Exception e){
            Logger.error("failed to stop sample " + e.getMessage());
        }
    }
}
