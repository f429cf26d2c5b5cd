/*
 * Maps an integer type code to a new ElementSource instance, with one concrete class for each code
 * from 2 to 8. Every call builds a fresh object, so callers never share an instance.
 */
package app.promo;

import abbi.io.abbisdk.DefaultPolicy;
import abbi.io.abbisdk.DescriptionProvider;
import abbi.io.abbisdk.ElementSource;
import abbi.io.abbisdk.FallbackPromotionConfig;
import abbi.io.abbisdk.NullElementSource;
import abbi.io.abbisdk.SetUserAttributeStep;
import abbi.io.abbisdk.SplitStep;
import abbi.io.abbisdk.StepConditionEvaluator;
import abbi.io.abbisdk.SwtScrollStep;

public class ContentFactory {
    /**
     * Codes 0 and 1 and any unlisted value, negatives included, give a DescriptionProvider, so the
     * method never returns null.
     */
    public static ElementSource create(int type) {
        ElementSource elementSource;
        switch (type) {
            case 0:
            case 1:
                elementSource = new DescriptionProvider();
                break;
            case 2:
                elementSource = new FallbackPromotionConfig();
                break;
            case 3:
                elementSource = new StepConditionEvaluator();
                break;
            case 4:
                elementSource = new SetUserAttributeStep();
                break;
            case 5:
                elementSource = new SplitStep();
                break;
            case 6:
                elementSource = new DefaultPolicy();
                break;
            case 7:
                elementSource = new NullElementSource();
                break;
            case 8:
                elementSource = new SwtScrollStep();
                break;
            default:
                elementSource = new DescriptionProvider();
                break;
        }
        return elementSource;
    }
}
