/*
 * Builds a leaf rule that compares how many times a tracked event has occurred against a target
 * count. The plain evaluate always returns 0. create returns a subclass whose evaluateConditions
 * decodes the first operand as Base64 JSON, counts the matching events through EventTracker and
 * applies the named operator from Expressions.operators.
 */
package abbi.io.abbisdk;

import java.util.List;

import app.promo.EventTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompletionRule extends BaseRule {
    public CompletionRule() {
        super(1);
    }

    @Override
    public Integer evaluate(List<Expressions.ConditionArg> values) {
        return 0;
    }

    public static CompletionRule create() {
        return new CompletionRule() {

            @Override
            public boolean usesConditionArgs() {
                return true;
            }

            @Override
            public boolean isLeaf() {
                return true;
            }

            // The decoded JSON supplies name, session, an optional attributes array (only its
            // first entry filters the count), operator, and value as the target. Any exception is
            // logged and gives 0: no operands, an empty attributes array, or a non-numeric value.
            // An undecodable payload and an unknown operator also give 0.
            @Override
            public Integer evaluateConditions(List<Expressions.ConditionArg> operands) {
                try {
                    String jsonStr = operands.get(0).getValue();
                    if (jsonStr != null) {
                        JSONObject decodeCond = ActivityProvider.decodeBase64Json(jsonStr);
                        if (decodeCond != null) {
                            String event = decodeCond.optString("name");
                            String sessionName = decodeCond.optString("session");
                            JSONArray attributes = decodeCond.optJSONArray("attributes");
                            String operator = decodeCond.optString("operator");
                            int v1 = 0;
                            if (attributes != null) {
                                JSONObject attribute = (JSONObject) attributes.get(0);
                                String key = attribute .optString("key");
                                String keyOperator = attribute.optString("operator");
                                String keyValue = attribute.optString("value");
                                v1 = EventTracker.getInstance().countEvents(event, sessionName, key, keyOperator, keyValue);
                            } else {
                                v1 = EventTracker.getInstance().countEvents(event, sessionName, null, null, null);
                            }
                            int v2 = Integer.parseInt(decodeCond.optString("value"));
                            if (Expressions.operators.containsKey(operator)) {
                                Expressions.OperatorBinder conditionOperator = Expressions.operators.get(operator);
                                // The target goes first and the count second: with value "3" and 5
                                // counted events, apply receives ("3", "5").
                                return conditionOperator.apply(String.valueOf(v2), String.valueOf(v1));
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }
                return 0;
            }
        };
    }
}
