/*
 * Holds a goal read from JSON: the base record takes the shared fields, then the expression string
 * and attributes object are read, and an achieved flag starts false until set.
 */
package app.promo;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class RuleBasedGoal extends TaskRecord {

    public boolean achieved = false;
    public String expression;
    public JSONObject attributes;

    public RuleBasedGoal(JSONObject jsonObj) {
        super(jsonObj);

        try {
            // Missing keys give an empty expression and a null attributes object, not an
            // exception.
            this.expression = jsonObj.optString( "expression" );
            this.attributes = jsonObj.optJSONObject( "attributes" );
        } catch ( Exception e ) {
            SdkLog.error( "WMRuleBasedGoalObject " + e.getMessage() );
        }
    }

    public void setAchieved( boolean achieved ) {
        this.achieved = achieved;
    }

    public void setExpression( String expression ) {
        this.expression = expression;
    }

    public boolean getAchieved() {
        return achieved;
    }

    public String getExpression() {
        return expression;
    }

    public JSONObject getAttributes() {
        return attributes;
    }
}
