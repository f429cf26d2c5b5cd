package abbi.io.abbisdk;

import android.text.TextUtils;

/**
 * Wait step: it ends once the step's validation expression holds. Each attempt expands and
 * evaluates the expression; a false result lets StepRunner try again, up to 40 times 500 ms
 * apart. A step without an expression ends at once.
 */
public class StepConditionEvaluator implements ElementSource {

    @Override
    public int getMaxRetries() {
        // With the 500 ms delay, 40 attempts spread the wait over about 20 seconds.
        return 40;
    }

    @Override
    public int getDelay() {
        return 500;
    }

    @Override
    public void doAction(Step step, final StepRunner.StepHandler handler) {
        String condition = step.getValidation();
        if (TextUtils.isEmpty(condition)) {
            handler.handleInput(null);
            return;
        }
        new StepElementResolver(condition, String.valueOf(step.getStepId()), new StepElementResolver.ResultCallback() {
            @Override
            public void onResult(String resolvedExpression, String id) {
                // An empty expansion counts as a failed attempt, so the runner tries again; only a
                // true evaluation finishes the step.
                if (!TextUtils.isEmpty(resolvedExpression) && SegmentationEvaluator.evaluate(resolvedExpression).getResult()) {
                    handler.handleInput(null);
                } else {
                    handler.onAttemptDone(false);
                }
            }
        }).resolve(step.getPromotionId());
    }
}
