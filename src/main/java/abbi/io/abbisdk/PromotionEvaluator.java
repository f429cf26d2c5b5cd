/*
 * Lazily created singleton that decides whether a promotion's segmentation filter holds and that
 * rewrites step expressions. Promotion JSON is fetched by id from the PromotionsData listener.
 * evaluatePromotion reads filter.expression and evaluates it with SegmentationEvaluator; if
 * evaluation changed the expression, it writes the new text back into the context and pushes it to
 * the listener. replaceAppConditions turns APP_PUBLIC, APP and GOAL_COUNT comparisons into true,
 * and parseStepExpression applies it only while FlowStateHolder reports the overlay state. Errors
 * are logged and answered with false, an empty object or the unchanged text.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import app.promo.FlowStateHolder;
import app.promo.PromotionsData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionEvaluator {

    /**
     * Volatile so that a thread taking the unlocked path in getInstance sees a fully built
     * instance.
     */
    public static volatile PromotionEvaluator instance = null;
    public static final Object instanceLock = new Object();
    public PromotionsData listener;


    public static PromotionEvaluator getInstance() {
        // Read once into a local so the common path costs a single volatile read; the second check
        // under the lock stops two threads from both creating an instance.
        PromotionEvaluator localInstance = instance;
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PromotionEvaluator();
                }
            }
        }
        return localInstance;
    }

    public void setListener(PromotionsData listener) {
        this.listener = listener;
    }

    public final void notifyContextUpdated(String promoId, JSONObject contextData){
        try {
            if (listener != null) {
                // Exceptions thrown by the listener are caught and logged here, so a failed update
                // never reaches evaluatePromotion.
                listener.setPromotionById(promoId, contextData);
            }
        } catch (Exception e) {
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION,"setPromotionContextJsonObject() failed " + e.getMessage());
        }
    }

    public boolean evaluatePromotion(String promotionId) {
        try {
            SdkLog.verboseWithSource(SdkLog.LogCategory.SEGMENTATION, "Eval promotion expression: "+promotionId);

            JSONObject promotionContext = getPromotionContext(promotionId);
            if(promotionContext != null){
                JSONObject filterObj = promotionContext.optJSONObject("filter");
                String filterExpression = filterObj.optString("expression", null);
                // A missing or empty expression means there is no filter, so the promotion passes.
                if(TextUtils.isEmpty(filterExpression)){
                    return true;
                }
                Expressions.ParsedExpression parsedExpression = SegmentationEvaluator.evaluate(filterExpression);
                try {
                    // Evaluation can return a rewritten expression; it is stored back and sent to
                    // the listener so later calls read the rewritten form.
                    if (parsedExpression.isExpressionChanged()) {
                        filterObj.put("expression", parsedExpression.getExpression());
                        promotionContext.put("filter", filterObj);
                        notifyContextUpdated(promotionId, promotionContext);
                    }
                } catch (Exception e) {
                    // Failing to store the rewrite does not change the answer; the result computed
                    // above is still returned.
                    SdkLog.error("failed to update the expression " + e.getMessage());
                }

                return parsedExpression.getResult();

            }
            // Reached when the listener returned null for this id.
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION,"failed to eval promotion: promoId is empty");
            return false;
        } catch (Exception e) {
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION,"evalPromotionFilter() error: %s", e.getMessage());
        }

        return false;
    }

    public String getFilterExpression(String promoId) {
        JSONObject promotionObject = getPromotionContext(promoId);
        if (promotionObject != null) {
            JSONObject filterObj = promotionObject.optJSONObject("filter");
            if (filterObj != null) {
                // optString gives an empty string when the key is missing, so every kind of miss
                // in this method returns an empty string.
                return filterObj.optString("expression");
            }
        }
        return "";
    }

    public final JSONObject getPromotionContext(String promotionId){
        try {
            JSONObject promotionData;
            // Without a listener, and on any exception, an empty object comes back, so only a
            // listener returning null makes the result null.
            if(listener == null) {
               promotionData =  new JSONObject();
            }else {
                promotionData = listener.getPromotionById(promotionId);
            }

            return promotionData;

        } catch (Exception e) {
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION,"getPromotionContextJsonObject() error: %s", e.getMessage());
            return  new JSONObject();
        }

    }

    public  String parseStepExpression(String expression){
        String expressionsResult = expression;
        try {
            SdkLog.verboseWithSource(SdkLog.LogCategory.SEGMENTATION, "Eval promotion expression");

            // Outside the overlay state, and on failure, the expression is returned unchanged.
            if(FlowStateHolder.getInstance().isOverlayState()){
               expressionsResult =  replaceAppConditions(expression);
            }
        } catch (Exception e) {
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION,"parsedStepExpression() error: %s", e.getMessage());
        }
        return  expressionsResult;
    }

    public static String replaceAppConditions(String expression) {
        String modifiedNestedExpression = expression;

        try {
            // The matcher scans the untouched text, and each find replaces the first remaining
            // comparison with true. For example, APP_PUBLIC(a) == 'x' && APP_PUBLIC(b) != 'y'
            // becomes true && true.
            if (modifiedNestedExpression.contains("APP_PUBLIC")) {
                Pattern pattern = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
                Matcher matcher = pattern.matcher(modifiedNestedExpression);

                while (matcher.find()) {
                    modifiedNestedExpression = modifiedNestedExpression.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }

            // APP conditions are counted on the original expression
            if (expression.contains("APP")) {
                // The pattern needs an opening parenthesis right after APP, so APP_PUBLIC
                // comparisons are not counted; APP(v) == '1' becomes true.
                Pattern pattern = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
                Matcher matcher = pattern.matcher(expression);

                while (matcher.find()) {
                    modifiedNestedExpression = modifiedNestedExpression.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }

            if (modifiedNestedExpression.contains("GOAL_COUNT")) {
                // The value is limited to a single token ending in a digit, so one match covers
                // only one comparison.
                Pattern pattern = Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+([^\\s)]*[0-9])");
                // Matches are counted on the trimmed text but replaced in the untrimmed one;
                // GOAL_COUNT(g1) > 3 becomes true.
                Matcher matcher = pattern.matcher(modifiedNestedExpression.trim());

                while (matcher.find()) {
                    modifiedNestedExpression = modifiedNestedExpression.replaceFirst("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+([^\\s)]*[0-9])", "true");
                }
            }


        } catch (Exception e) {
            // The text replaced so far is returned; a null expression fails on the first contains
            // and comes back as null.
            SdkLog.errorWithSource(SdkLog.LogCategory.SEGMENTATION,e.getMessage());
        }
        return modifiedNestedExpression;
    }

}
