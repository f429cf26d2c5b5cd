package abbi.io.abbisdk;

/**
 * Evaluates segmentation filter expressions
 */
public class SegmentationEvaluator {

    public static final Expressions engine = new Expressions();

    /**
     * Evaluates an expression; an empty expression evaluates to true
     *
     * @param expression the filter expression
     * @return the parsed result of the evaluation
     */
    public static Expressions.ParsedExpression evaluate(String expression) {
        // Defaults to a false result, so an evaluation that throws yields false rather than an
        // exception.
        Expressions.ParsedExpression parsedExpression = new Expressions.ParsedExpression(false, "", false);
        try {
            // A null expression throws here; the outer catch logs it and the default false result
            // is returned.
            if (expression.isEmpty()) {
                SdkLog.verboseWithSource(SdkLog.LogCategory.SEGMENTATION, "Expression is empty, return true");
                parsedExpression.setResult(true);
            } else {
                try {
                    // Inner catch keeps the result false and logs the expression text that failed.
                    parsedExpression = engine.evaluate(expression);
                } catch (Exception ex) {
                    SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION, "Failed to eval exp:" + expression + " with error: " + ex.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            SdkLog.printIfEnabled(e);
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION, "===ERR eval " + expression + " , " + e.getLocalizedMessage());

        }

        return parsedExpression;
    }
}
