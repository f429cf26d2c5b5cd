package promo;

import app.promo.ActionHost;
import app.promo.Step;

/**
 * The name app.promo.Step goes by where the step model abbi.io.abbisdk.Step is also in scope.
 */
public class StepState extends Step {
    /**
     * Passes its arguments to app.promo.Step and adds nothing.
     */
    public StepState(ActionHost host, boolean completed, boolean hasDetails, boolean visible) {
        super(host, completed, hasDetails, visible);
    }
}
