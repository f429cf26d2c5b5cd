/*
 * Builds rule objects whose evaluate returns 1 for pass and 0 for fail, based on the first
 * condition argument's value. The matched and not-matched factories ask AnalyticsTracker whether
 * that value has been shown. They pass outright while FlowStateHolder reports an overlay state.
 * The detected and not-detected factories ask whether the value is in the current view and have no
 * such bypass. Every variant returns 0 when the list is empty, the first value is null or the
 * tracker call throws, so the "not" variants also fail on missing input.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;

import app.promo.FlowStateHolder;

import java.util.List;

public class CampaignRule extends BaseRule {

    /**
     * Built with type 1; the not-matched variant uses type 0, and the detected variants use the
     * no-argument constructor.
     */
    public static CampaignRule createMatchedRule() {
        return new CampaignRule(1) {
            @Override
            public Integer evaluate(@NonNull List<Conditions.ConditionArg> args) {

                if (FlowStateHolder.getInstance().isOverlayState()) {
                    // While an overlay is active the rule always passes
                    return 1;
                }

                try {
                    if (args.size() > 0 && args.get(0).getValue() != null) {
                        return AnalyticsTracker.getInstance().hasBeenShown(args.get(0).getValue()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    public static CampaignRule createNotMatchedRule() {
        return new CampaignRule(0) {
            @Override
            public Integer evaluate(@NonNull List<Conditions.ConditionArg> args) {
                if (FlowStateHolder.getInstance().isOverlayState()){
                    // While an overlay is active the rule always passes
                    return 1;
                }
                try {
                    if (args.size() > 0 && args.get(0).getValue() != null) {
                        return AnalyticsTracker.getInstance().hasBeenShown(args.get(0).getValue()) ? 0 : 1;
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    public static CampaignRule createDetectedRule() {
        return new CampaignRule() {
            @Override
            public Integer evaluate(@NonNull List<Conditions.ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0).getValue() != null) {
                        return AnalyticsTracker.getInstance().isInCurrentView(args.get(0).getValue()) ? 1 : 0;
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    public static CampaignRule createNotDetectedRule() {
        return new CampaignRule() {
            @Override
            public Integer evaluate(@NonNull List<Conditions.ConditionArg> args) {
                try {
                    if (args.size() > 0 && args.get(0).getValue() != null) {
                        return AnalyticsTracker.getInstance().isInCurrentView(args.get(0).getValue()) ? 0 : 1;
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    /**
     * Passes 1 as the first base argument; the typed constructor passes the same 1 followed by the
     * type.
     */
    public CampaignRule() {
        super(1);
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Always 0, whatever results are passed in.
     */
    @Override
    public Integer combineResults(List<Integer> integers) {
        return 0;
    }

    public CampaignRule(int type) {
        super(1, type);
    }

}
