package abbi.io.abbisdk;

import app.promo.ExpressionParser;
import app.promo.TaskExecutors;

/**
 * Expands the APP_PUBLIC/APP/ABBI/GOAL_COUNT placeholders of a step's segmentation expression off
 * the calling thread, then hands the expanded expression and the given id to the callback. A
 * missing expression or a failed expansion hands null.
 */
public class StepElementResolver {
    public String expression;
    public String id;
    public ResultCallback callback;

    public interface ResultCallback {
        void onResult(String resolvedExpression, String id);
    }

    public StepElementResolver(String expression, String id, ResultCallback callback) {
        this.expression = expression;
        this.id = id;
        this.callback = callback;
    }

    /**
     * Runs the expansion on the parallel executor and returns at once. The callback then fires on
     * that worker thread, never on the caller's, and promotionId only labels the error log.
     */
    public void resolve(final String promotionId) {
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                String resolved = null;
                try {
                    if (expression != null) {
                        resolved = ExpressionParser.expandExpressions(expression);
                    }
                } catch (Exception e) {
                    SdkLog.error("failed to resolve the expression of " + promotionId + ": " + e.getMessage());
                }
                // This sits outside the try, so the callback fires exactly once per resolve, with
                // null for a missing expression or a failed expansion.
                callback.onResult(resolved, id);
            }
        });
    }
}
