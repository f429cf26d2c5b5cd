/*
 * Builds schedule rules for the expression engine. One checks the current hour of the week against
 * a 168-character mask; the other checks whether the current time lies between two millisecond
 * timestamps. Both evaluators return 1 for a match and 0 for no match, for bad input or for any
 * caught exception. Every instance reports itself required, with a default result of 0.
 */
package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.List;

public class ScheduleRule extends BaseRule {

    public ScheduleRule(int ruleType) {
        super(ruleType);
    }

    /**
     * Weekly rule: reads the first argument as the mask and always reports itself validated.
     */
    public static ScheduleRule createWeeklyScheduleRule() {
        return new ScheduleRule(1) {

            @Override
            public boolean isValidated() {
                return true;
            }

            @Override
            public Integer evaluate(List<ExpressionEngine.ConditionArg> conditionArg) {
                try {
                    if (conditionArg.size() > 0) {
                        String exp = conditionArg.get(0).getValue();

                        // one character per hour of the week (7 * 24)
                        if (exp != null && exp.length() == 168) {
                            Calendar cal = Calendar.getInstance();
                            int weekday = cal.get(Calendar.DAY_OF_WEEK);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the index covers 0 to 167;
                            // Tuesday (3) at 14:00 gives 2 * 24 + 14 = 62.
                            int index = (weekday - 1) * 24 + hour;

                            SdkLog.debug("innerExp - " + exp);
                            SdkLog.debug("weekday*24 - " + (weekday - 1) * 24);
                            SdkLog.debug("hour - " + hour);
                            SdkLog.debug("(exp.charAt((weekday*24)+hour))) - " + exp.charAt(index));

                            return exp.charAt(index) == '1' ? 1 : 0;
                        }
                    }

                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }

                // Reached for an empty argument list, a null mask, or a mask that is not exactly
                // 168 characters long.
                return 0;
            }
        };
    }

    /**
     * Time range rule: needs two arguments, the start and end in epoch milliseconds.
     */
    public static ScheduleRule createTimeRangeRule() {
        return new ScheduleRule(2) {

            @Override
            public Integer evaluate(List<ExpressionEngine.ConditionArg> conditionArg) {
                try {
                    if (conditionArg.size() > 1) {

                        String value1 = conditionArg.get(0).getValue();
                        String value2 = conditionArg.get(1).getValue();

                        if (value1 != null && value2 != null) {
                            long now = System.currentTimeMillis();

                            // Both ends are inclusive: with start 1000 and end 2000, a now of 1500
                            // or 2000 gives 1 and 2001 gives 0. A non-numeric bound throws, is
                            // logged and yields 0.
                            if (now < Long.parseLong(value1) || now > Long.parseLong(value2)) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }

                return 0;
            }
        };
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public Integer evaluateDefault(List<Integer> conditionArg) {
        return 0;
    }
}
